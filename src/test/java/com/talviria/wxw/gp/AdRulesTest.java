package com.talviria.wxw.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talviria.common.WarriorGameInfo;
import com.talviria.configControl.WarriorInterstitialControl;
import com.talviria.core.WarriorGame;
import com.talviria.ltv.WarriorLtvAndEcpm;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AdRulesTest extends GameTestBase {

    @Test
    public void interstitialCountAndPurchaseRulesRefuseAtTheirValue() throws Exception {
        startApp();
        // paused at once: no play time, while the launch time runs on
        controller.pause();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        WarriorInterstitialControl control = WarriorInterstitialControl.getInstance();
        // the server's 1003 is switched off, so a lifetime of 0 s does not refuse
        waitFor("the server rules", () -> control.isCanShowInterstitial("menu", Collections.emptyMap()));
        assertEquals(0, WarriorGameInfo.getInstance().getLifetimeDurationWithSec());
        // past the common cooldown (2 s)
        Thread.sleep(3100);
        assertFalse(control.isCanShowInterstitial("menu", Map.of("daily_purchase", 10)));
        assertFalse(control.isCanShowInterstitial("menu", Map.of("lifetime_purchase", 50.0)));
        assertFalse(control.isCanShowInterstitial("menu", Map.of("lifetime_video", 30)));
        assertFalse(control.isCanShowInterstitial("menu", Map.of("daily_interstitial", 5)));
        assertTrue(control.isCanShowInterstitial("menu", Map.of("daily_purchase", 9.99, "lifetime_purchase", 49.99,
                "lifetime_video", 29, "daily_interstitial", 4)));
        controller.resume();
    }

    @Test
    public void anEmptyServerReplyKeepsTheBundledInterstitialRules() throws Exception {
        WarriorInterstitialControl control = WarriorInterstitialControl.getInstance();
        // the stand-in's wxw_empty config is an empty file
        control.init(RuntimeEnvironment.getApplication(), "wxw_empty");
        startApp();
        waitFor("the empty reply", () -> logged("/config/wxw_empty.json") > 0);
        Thread.sleep(500);
        // past the bundled 120 s launch time
        ShadowSystemClock.advanceBy(Duration.ofSeconds(121));
        assertTrue(control.isCanShowInterstitial("menu", Collections.emptyMap()));
    }

    @Test
    public void ecpmSkipsPlainIntegersAndLtvCountsWithinTheWindow() {
        startApp();
        WarriorLtvAndEcpm ecpm = WarriorLtvAndEcpm.getInstance();
        // the counts are parsed last
        waitFor("the server config", () -> Integer.valueOf(40).equals(ecpm.getLtvNumConfig().get("ltv_top_20")));
        // DE's "3" is no decimal, so DE falls back to Other
        assertEquals(0.25, ecpm.getEcpmToDouble(0, "DE"), 0);
        WarriorGame game = WarriorGame.getInstance();
        assertEquals(List.of(), game.getLtvEvent(3600L, 0.0, 11));
        assertEquals(List.of("ltv_top_50"), game.getLtvEvent(24 * 3600L, 0.0, 12));
        assertEquals(List.of("ltv_top_20"), game.getLtvEvent(24 * 3600L + 1, 0.0, 40));
        assertEquals(List.of(), game.getLtvEvent(72 * 3600L + 1, 0.0, 40));
        // ltv_top_10 has no count: only its revenue reaches it
        assertEquals(List.of(), game.getLtvEvent(168 * 3600L, 9.99, 1000));
        assertEquals(List.of("ltv_top_10"), game.getLtvEvent(168 * 3600L, 10.0, 0));
    }
}
