package com.talviria.gameServer.login.thirdPartyLogin.vk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.safedk.android.utils.Logger;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAuthenticationResult;
import com.talviria.core.WarriorGame;

import java.util.ArrayList;

/**
 * Invisible login step: the first onCreate launches VK login at once, and both handled outcomes
 * finish the activity with a result.
 */
public class WarriorVKLoginActivity extends AppCompatActivity {

    private static String TAG = "WarriorVKLoginAct";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The result callback is registered on every create; only the first create launches the
        // login, since a recreated screen still waits for the result of that one.
        ActivityResultLauncher login = VK.login(this, new ActivityResultCallback<VKAuthenticationResult>() {
            @Override
            public void onActivityResult(VKAuthenticationResult result) {
                if (result instanceof VKAuthenticationResult.Success) {
                    String userID = ((VKAuthenticationResult.Success) result).getToken().getUserId().toString();
                    if (WarriorGame.getInstance().getDebugMode()) {
                        Log.e(TAG, "Success : " + userID);
                    }
                    Intent data = new Intent();
                    data.putExtra("vk_token", userID);
                    // RESULT_FIRST_USER with the user id under "vk_token" means success, and
                    // RESULT_CANCELED means failure. Neither is RESULT_OK, so the caller must
                    // compare against these values.
                    setResult(RESULT_FIRST_USER, data);
                    finish();
                } else if (result instanceof VKAuthenticationResult.Failed) {
                    if (WarriorGame.getInstance().getDebugMode()) {
                        Log.e(TAG, "Failed: " + ((VKAuthenticationResult.Failed) result).getException());
                    }
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });
        if (savedInstanceState == null) {
            login.launch(new ArrayList());
        }
    }

    /**
     * Starts with request code WarriorVKLogin.RC so the caller's onActivityResult can tell this
     * result apart.
     */
    public static void startFrom(Activity act) {
        safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(act,
                new Intent(act, WarriorVKLoginActivity.class), WarriorVKLogin.RC);
    }

    public static void safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(Activity activity, Intent intent,
            int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        // A null intent skips the launch with no error.
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
