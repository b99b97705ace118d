// Stand-in for Google's GoogleSignIn: gives a client that signs in the test's account (see the stand-in fields).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

public class GoogleSignIn {

    public static String standInId = "g-20001";
    public static String standInEmail = "player@example.com";
    public static boolean standInCancel = false;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }
}
