/*
 * Checks what app start and the lifecycle do: config, Firebase messaging, the rewarded ad, the
 * version and billing, with time in the foreground counted across pause and resume. It also checks
 * reward deep links, given at launch or to the running app, and expects each code to be claimed
 * from the server once.
 */
package com.talviria.wxw.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessaging;
import com.talviria.advertisement.WarriorRewardedAd;
import com.talviria.common.WarriorGameInfo;
import com.talviria.wxw.gp.iap.WarriorIap;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import standin.StandInServers;

public class StartAppTest extends GameTestBase {

    @Test
    public void startInitialisesEveryModuleAndForwardsTheLifecycle() {
        startApp();
        assertEquals("10001", config("warrior_server_app_id"));
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
        assertTrue(WarriorRewardedAd.getInstance().isReady());
        assertEquals("1.4.5", WarriorGameInfo.getInstance().getVersion());
        // billing is connected: the store answers a product query
        WarriorIap.getProductsList("[\"gem_1\"]");
        assertTrue(unity("OnGetProductListSuccess").contains("gem_1"));

        // The clock moves 30 s before pause, and the lifetime counter reads 30 after resume.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        controller.pause();
        controller.resume();
        assertEquals(30, WarriorGameInfo.getInstance().getLifetimeDurationWithSec());
    }

    @Test
    public void rewardLinkOfTheLaunchIsClaimedOnceAfterLogin() {
        // A reward link in the launch intent is claimed after the first login.
        startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("wxwgp://reward?code=WELCOME100")));
        login();
        waitFor("the claim", () -> claims("WELCOME100") == 1);
        login();
        // The second login is waited for, so a repeated claim would already be logged before the
        // count is checked.
        waitFor("the second login", () -> logged("users/login/new") >= 1);
        assertEquals(1, claims("WELCOME100"));
    }

    @Test
    public void rewardLinkHandedToTheLoggedInAppIsClaimedOnceAtOnce() {
        startApp();
        login();
        // newIntent gives the link to the running, logged-in app, which claims it without another
        // login.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("wxwgp://reward?code=SPRING50")));
        waitFor("the claim", () -> claims("SPRING50") == 1);
        login();
        waitFor("the second login", () -> logged("users/login/new") >= 1);
        assertEquals(1, claims("SPRING50"));
    }

    private static long claims(String code) {
        // Counts getAward requests that carry this code.
        return StandInServers.requestLog().stream().filter(r -> r.contains("code/getAward") && r.contains(code)).count();
    }
}
