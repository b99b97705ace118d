/*
 * Drives the ads through Robolectric. showAd registers a listener that records each ad event as
 * text, shows the rewarded ad and builds the activity it started; play then fakes a prepared 3 s
 * video. Advancing the main looper's clock checks when the reward fires, that pausing or muting
 * holds the countdown, and how a playback error ends. The other tests check the interstitial gate
 * and the eCPM and LTV values once the server config has arrived after startApp.
 */
package com.talviria.wxw.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.VideoView;

import com.talviria.R;
import com.talviria.advertisement.WarriorMediaActivity;
import com.talviria.advertisement.WarriorRewardedAd;
import com.talviria.configControl.WarriorInterstitialControl;
import com.talviria.core.WarriorGame;
import com.talviria.ltv.WarriorLtvAndEcpm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.StandInServers;

public class AdTest extends GameTestBase {
    /**
     * Events in the order the listener saw them, compared as list text such as "[reward true,
     * close]".
     */
    private final List<String> m_AdEvents = new ArrayList<>();

    /**
     * Needs activity to be running, since the ad activity is built from the next intent that
     * activity started.
     */
    private ActivityController<WarriorMediaActivity> showAd() {
        WarriorRewardedAd.getInstance().setAdListener(new WarriorRewardedAd.AdListener() {
            public void onAdReward(boolean isRewarded) {
                m_AdEvents.add("reward " + isRewarded);
            }

            public void onAdClose() {
                m_AdEvents.add("close");
            }

            public void onAdImpressionRevenue(double price, String unit) {
                m_AdEvents.add("revenue");
            }

            public void onAdFailed(String err) {
                m_AdEvents.add("failed " + err);
            }
        });
        // showAd starts an activity from activity; the shadow hands back that intent so
        // WarriorMediaActivity can be built and set up with it.
        WarriorRewardedAd.getInstance().showAd();
        Intent started = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(WarriorMediaActivity.class, started).setup();
    }

    /**
     * Waits in real time, not on the shadowed clock, and turns an interrupt into a
     * RuntimeException so callers need no throws clause.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Prepares the ad's 3 s video as the player does and returns the player. */
    private static MediaPlayer play(ActivityController<WarriorMediaActivity> ad) {
        // The ad's VideoView must play a resource URI of this app's own package.
        ShadowVideoView shadowVideo = shadowOf((VideoView) ad.get().findViewById(R.id.warrior_reward_ad_show));
        assertTrue(shadowVideo.getVideoURIString().startsWith("android.resource://com.talviria.wxw.gp/"));
        shadowVideo.setDuration(3000);
        MediaPlayer.OnSeekCompleteListener[] seek = new MediaPlayer.OnSeekCompleteListener[1];
        // The subclass captures the seek-complete listener the ad sets during onPrepared and
        // reports the same 3 s duration.
        MediaPlayer player = new MediaPlayer() {
            @Override
            public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
                seek[0] = listener;
            }

            @Override
            public int getDuration() {
                return 3000;
            }
        };
        // onPrepared runs first so the ad has set its seek listener before onSeekComplete is
        // called on it.
        shadowVideo.getOnPreparedListener().onPrepared(player);
        seek[0].onSeekComplete(player);
        return player;
    }

    /**
     * Runs the main-looper tasks that fall due within millis of shadowed time; the ad's countdown
     * advances through these tasks.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void rewardedVideoRewardsAfterTheCountdown() {
        startApp();
        ActivityController<WarriorMediaActivity> ad = showAd();
        MediaPlayer player = play(ad);
        // After 2 s of the 3 s video no event has fired; 1.5 s more pass the end and the reward
        // arrives.
        idle(2000);
        assertTrue(m_AdEvents.isEmpty());
        idle(1500);
        assertEquals("[reward true]", m_AdEvents.toString());
        // Close adds close after the reward, in that order.
        ad.get().findViewById(R.id.btn_close).performClick();
        assertEquals("[reward true, close]", m_AdEvents.toString());

        m_AdEvents.clear();
        ActivityController<WarriorMediaActivity> failing = showAd();
        // An error on a second ad reports failed with the ad's own error text, and close follows
        // when the activity is destroyed.
        shadowOf((VideoView) failing.get().findViewById(R.id.warrior_reward_ad_show)).getOnErrorListener().onError(player, 1, 0);
        failing.pause().stop().destroy();
        assertEquals("[failed 播放失败, close]", m_AdEvents.toString());
    }

    @Test
    public void rewardCountdownWaitsWhileTheVideoIsPaused() {
        startApp();
        ActivityController<WarriorMediaActivity> ad = showAd();
        play(ad);
        // 1 s played, then 5 s paused: no reward at resume shows the countdown did not run while
        // paused.
        idle(1000);
        ad.pause();
        idle(5000);
        ad.resume();
        assertTrue(m_AdEvents.isEmpty());
        // 3.1 s after resume covers the 2 s still left of the 3 s.
        idle(3100);
        assertEquals("[reward true]", m_AdEvents.toString());

        m_AdEvents.clear();
        ActivityController<WarriorMediaActivity> second = showAd();
        play(second);
        // Muting holds the countdown as a pause does: 5 s muted give nothing, and 3.1 s after
        // unmuting give the reward.
        second.get().findViewById(R.id.btn_audio_close).performClick();
        idle(5000);
        assertTrue(m_AdEvents.isEmpty());
        second.get().findViewById(R.id.btn_audio_open).performClick();
        idle(3100);
        assertEquals("[reward true]", m_AdEvents.toString());
    }

    @Test
    public void interstitialGateFollowsTheServerRules() {
        startApp();
        Map<String, Object> noData = Collections.emptyMap();
        WarriorInterstitialControl control = WarriorInterstitialControl.getInstance();
        // launch time past the server's 60 s, short of the bundled 120 s
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        // Polls until level_end is allowed, which shows the server rules are in place.
        waitFor("the server rules", () -> control.isCanShowInterstitial("level_end", noData));
        // menu is refused at once, inside the common cooldown that the passing check began.
        assertFalse(control.isCanShowInterstitial("menu", noData));
        // past the common cooldown (2 s), within level_end's (4 s)
        sleep(3100);
        // shop stays refused after the common cooldown, so a rule of its own refuses it.
        assertFalse(control.isCanShowInterstitial("shop", noData));
        // daily_video 20 is refused and 19 allowed, so the limit refuses from 20 upward.
        assertFalse(control.isCanShowInterstitial("menu", Map.of("daily_video", 20)));
        // level_end is still within its own 4 s cooldown.
        assertFalse(control.isCanShowInterstitial("level_end", noData));
        assertTrue(control.isCanShowInterstitial("menu", Map.of("daily_video", 19)));
    }

    @Test
    public void ecpmAndLtvComeFromTheServerConfig() {
        // The default locale is pinned to US and restored in finally, so the formatted eCPM
        // "1.500000" uses a dot.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            startApp();
            WarriorLtvAndEcpm ecpm = WarriorLtvAndEcpm.getInstance();
            // the LTV counts are parsed last
            waitFor("the server config", () -> ecpm.getLtvNumConfig().containsKey("ltv_top_20"));
            // With 0 the country's configured value is used, 0.85 for US; a nonzero value is cut,
            // not rounded, to six decimals: 1.23456789 gives 1.234567.
            assertEquals(0.85, ecpm.getEcpmToDouble(0, "US"), 0);
            assertEquals("1.500000", ecpm.getEcpm(1.5, "US"));
            assertEquals(1.234567, ecpm.getEcpmToDouble(1.23456789, "US"), 0);
            // The unknown country ZZ falls back to 0.25.
            assertEquals(0.25, ecpm.getEcpmToDouble(0, "ZZ"), 0);
            // 1.6 in the first hour reaches only ltv_top_50, 4.0 reaches ltv_top_20 as well, and
            // at 30 h the same 4.0 reaches ltv_top_20 alone.
            assertEquals("[ltv_top_50]", WarriorGame.getInstance().getLtvEvent(3600L, 1.6, 0).toString());
            assertTrue(WarriorGame.getInstance().getLtvEvent(3600L, 4.0, 0).containsAll(List.of("ltv_top_50", "ltv_top_20")));
            assertEquals("[ltv_top_20]", WarriorGame.getInstance().getLtvEvent(30 * 3600L, 4.0, 0).toString());
        } finally {
            Locale.setDefault(before);
        }
    }
}
