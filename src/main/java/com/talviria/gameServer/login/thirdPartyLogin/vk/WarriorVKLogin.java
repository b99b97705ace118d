/*
 * Keeps the callback of the sign-in in progress from login until the matching activity result
 * arrives, then hands it the outcome and forgets it, so a repeated result calls nothing.
 */
package com.talviria.gameServer.login.thirdPartyLogin.vk;

import android.app.Activity;
import android.content.Intent;

import com.talviria.gameServer.login.thirdPartyLogin.WarriorLoginCallBack;

/**
 * VK sign-in through WarriorVKLoginActivity, whose result comes back with request code RC:
 * RESULT_FIRST_USER carries the VK user id under "vk_token"; anything else is a cancelled sign-in
 * ("1004").
 */
public class WarriorVKLogin {
    /**
     * Request code that onActivityResult matches; results with any other code are ignored.
     */
    public static final int RC = 0x5601;
    private static WarriorVKLogin m_Inst = null;

    /**
     * Null when no sign-in is pending; a second login before the result replaces the first
     * callback, which then never hears back.
     */
    private WarriorLoginCallBack<WarriorVKLoginResult> m_LoginCallback = null;

    public static WarriorVKLogin getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorVKLogin();
        }
        return m_Inst;
    }

    public void login(Activity act, WarriorLoginCallBack<WarriorVKLoginResult> callback) {
        m_LoginCallback = callback;
        WarriorVKLoginActivity.startFrom(act);
    }

    /**
     * Returns without effect when the code is not RC or no login is pending.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC || m_LoginCallback == null) {
            return;
        }
        // The field is cleared before the call, so a login started from inside the callback keeps
        // its new callback instead of having it wiped afterwards.
        WarriorLoginCallBack<WarriorVKLoginResult> callback = m_LoginCallback;
        m_LoginCallback = null;
        // A RESULT_FIRST_USER result without data also counts as cancelled.
        if (resultCode == Activity.RESULT_FIRST_USER && data != null) {
            callback.onSuccess(new WarriorVKLoginResult(data.getStringExtra("vk_token")));
        } else {
            callback.onFailed("1004");
        }
    }
}
