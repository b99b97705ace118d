/*
 * Runs Facebook login with the public_profile permission and turns the SDK's result into one call
 * on the callback given to login. A single registration, made in the private constructor, routes
 * success, cancel and error through takeCallback. The host activity must forward onActivityResult
 * here, or the CallbackManager delivers none of them.
 */
package com.talviria.gameServer.login.thirdPartyLogin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * Facebook sign-in: "1004" when the player cancels, "1005" on an error.
 */
public class WarriorFacebookLogin {
    private static final String TAG = "WarriorFacebookLogin";
    private static WarriorFacebookLogin m_Inst = null;

    private final CallbackManager m_CallbackManager = CallbackManager.Factory.create();
    /**
     * Holds at most one pending callback. A second login before the first finishes replaces it,
     * and the first is then never called.
     */
    private WarriorLoginCallBack<WarriorFBLoginResult> m_LoginCallback = null;

    public static WarriorFacebookLogin getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorFacebookLogin();
        }
        return m_Inst;
    }

    private WarriorFacebookLogin() {
        // Registered only once, since the singleton builds this object only once.
        LoginManager.getInstance().registerCallback(m_CallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // takeCallback clears the pending callback, so each login is answered once, and
                // SDK results that arrive with none pending are ignored.
                WarriorLoginCallBack<WarriorFBLoginResult> callback = takeCallback();
                if (callback != null) {
                    // Reports the access token's user id and its token string.
                    callback.onSuccess(new WarriorFBLoginResult(loginResult.getAccessToken().getUserId(), loginResult.getAccessToken().getToken()));
                }
            }

            @Override
            public void onCancel() {
                WarriorLoginCallBack<WarriorFBLoginResult> callback = takeCallback();
                if (callback != null) {
                    callback.onFailed("1004");
                }
            }

            @Override
            public void onError(FacebookException e) {
                // Only the log keeps the exception's message; the caller gets just "1005".
                Log.e(TAG, "facebook login error " + e.getMessage());
                WarriorLoginCallBack<WarriorFBLoginResult> callback = takeCallback();
                if (callback != null) {
                    callback.onFailed("1005");
                }
            }
        });
    }

    private WarriorLoginCallBack<WarriorFBLoginResult> takeCallback() {
        WarriorLoginCallBack<WarriorFBLoginResult> callback = m_LoginCallback;
        m_LoginCallback = null;
        return callback;
    }

    public void login(Activity act, WarriorLoginCallBack<WarriorFBLoginResult> callback) {
        m_LoginCallback = callback;
        LoginManager.getInstance().logInWithReadPermissions(act, Arrays.asList("public_profile"));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        m_CallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
