/*
 * Tries a silent Google sign-in that asks for an ID token for the server client id from resources
 * and for the e-mail. It reports the account id, or a failure code, to the callback, and keeps the
 * e-mail of a successful sign-in for getMailInfo.
 */
package com.talviria.gameServer.login.thirdPartyLogin;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.talviria.R;

/**
 * Google sign-in. It reports the account id itself, since the host activity hands its results
 * only to Facebook and VK: "1004" when the player cancels, "1005" on an error.
 */
public class WarriorGoogleLogin {
    /**
     * Compared with the ApiException status code of the sign-in task.
     */
    private static final int SIGN_IN_CANCELLED = 12501;
    private static WarriorGoogleLogin m_Inst = null;

    /**
     * Empty until the first successful sign-in, then the e-mail of the latest one.
     */
    private String m_Mail = "";

    public static WarriorGoogleLogin getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorGoogleLogin();
        }
        return m_Inst;
    }

    public void login(Activity act, final WarriorLoginCallBack<String> callback) {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(act.getString(R.string.server_client_id))
                .requestEmail()
                .build();
        // silentSignIn shows no UI and succeeds only for an account that has already signed in to
        // this app, so no activity result is involved.
        GoogleSignIn.getClient(act, options).silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    GoogleSignInAccount account = task.getResult();
                    m_Mail = account.getEmail();
                    callback.onSuccess(account.getId());
                } else if (task.getException() instanceof ApiException
                        && ((ApiException) task.getException()).getStatusCode() == SIGN_IN_CANCELLED) {
                    callback.onFailed("1004");
                } else {
                    // Reached by every failure that is not an ApiException with the cancel status.
                    callback.onFailed("1005");
                }
            }
        });
    }

    /**
     * The e-mail of the last account signed in.
     */
    public String getMailInfo() {
        return m_Mail;
    }
}
