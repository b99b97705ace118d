// Stand-in for Google's GoogleSignInClient: silent sign-in completes on the main looper with the test's account, or cancelled.
package com.google.android.gms.auth.api.signin;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        Task<GoogleSignInAccount> task = new Task<>();
        boolean cancel = GoogleSignIn.standInCancel;
        String id = GoogleSignIn.standInId;
        String email = options.email ? GoogleSignIn.standInEmail : null;
        // This id token is a string built from the id and server client id, unlike Google's, which
        // is a signed JWT.
        String idToken = options.serverClientId != null ? "idtoken-" + id + "-" + options.serverClientId : null;
        System.out.println("[GoogleSignIn] silentSignIn -> " + (cancel ? "cancelled" : id));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cancel) {
                task.complete(null, new ApiException(12501));
            } else {
                task.complete(new GoogleSignInAccount(id, email, idToken), null);
            }
        });
        return task;
    }
}
