package com.talviria.gameServer.login.thirdPartyLogin;

import android.app.Activity;
import android.provider.Settings;

/**
 * A tourist is known by the device: its ANDROID_ID is the device id sent to the game server.
 */
public class WarriorTouristLogin {
    private static WarriorTouristLogin m_Inst = null;

    public static WarriorTouristLogin getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorTouristLogin();
        }
        return m_Inst;
    }

    public String getAndroidId(Activity act) {
        return Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
