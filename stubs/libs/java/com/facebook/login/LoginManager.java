// Stand-in for Facebook's LoginManager: login answers on the main looper with the test's user id, or cancelled.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    public static String standInUserId = "fb-10001";
    public static boolean standInCancel = false;

    private static LoginManager instance;
    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * The callbackManager argument is ignored here, unlike Facebook's SDK, which delivers the
     * login result through it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        FacebookCallback<LoginResult> target = callback;
        boolean cancel = standInCancel;
        String userId = standInUserId;
        System.out.println("[Facebook] logInWithReadPermissions " + permissions + " -> "
                + (cancel ? "cancelled" : userId));
        // No login screen is shown and the activity is unused, unlike Facebook's SDK, which opens
        // one.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cancel) {
                target.onCancel();
            } else {
                target.onSuccess(new LoginResult(new AccessToken("fbtoken-" + userId, userId)));
            }
        });
    }
}
