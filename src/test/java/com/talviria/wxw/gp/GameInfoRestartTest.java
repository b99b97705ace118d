/*
 * Checks what game info survives a restart: the first run sets a role creation time 600 s ago and
 * plays 30 s, then after 100 s off the SDK loads anew with the same ANDROID_ID. Lifetime goes on
 * from 30 while launch time starts again at 0, so 5 s more give 5 and 35; the role time and the
 * user tag are kept.
 */
package com.talviria.wxw.gp;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.talviria.common.WarriorGameInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public class GameInfoRestartTest extends GameTestBase {

    @Test
    public void keptValuesOutliveARestartAndTheLaunchTimeStartsAgain() throws Exception {
        startApp();
        long created = System.currentTimeMillis() / 1000 - 600;
        activity.setCreateRoleTimeStamp(created);
        int tag = WarriorGameInfo.getInstance().getUserTag();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        controller.pause().stop().destroy();

        // the same device and app data, the SDK loaded anew
        String device = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        freshDevice();
        // The old ANDROID_ID is written back so the restarted SDK sees the same device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(100));
        startApp();
        WarriorGameInfo info = WarriorGameInfo.getInstance();
        assertEquals(0, info.getLaunchDurationTime());
        assertEquals(30, info.getLifetimeDurationWithSec());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertEquals(5, info.getLaunchDurationTime());
        assertEquals(35, info.getLifetimeDurationWithSec());
        assertEquals(created, info.getCreateRoleTimeStamp());
        assertEquals(tag, info.getUserTag());
    }
}
