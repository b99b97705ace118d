// Stand-in for VK's SDK entry point: login answers at once with the test's user id, or cancelled.
package com.vk.api.sdk;

import android.app.Activity;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthenticationResult;
import com.vk.api.sdk.exceptions.VKAuthException;
import com.vk.dto.common.id.UserId;

import java.util.Collection;

public class VK {

    public static long standInUserId = 70001;
    public static boolean standInCancel = false;

    public static ActivityResultLauncher<Collection<?>> login(Activity activity,
            ActivityResultCallback<VKAuthenticationResult> callback) {
        // Unlike the real SDK, which opens VK's login screen and answers later, this launcher
        // ignores the scopes and calls the callback at once on the calling thread.
        return new ActivityResultLauncher<Collection<?>>() {
            @Override
            public void launch(Collection<?> scopes) {
                if (standInCancel) {
                    System.out.println("[VK] login cancelled");
                    callback.onActivityResult(new VKAuthenticationResult.Failed(new VKAuthException("cancelled")));
                } else {
                    System.out.println("[VK] login user " + standInUserId);
                    callback.onActivityResult(
                            new VKAuthenticationResult.Success(new VKAccessToken(new UserId(standInUserId))));
                }
            }
        };
    }
}
