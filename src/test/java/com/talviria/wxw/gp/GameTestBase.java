/*
 * Gives each test a new app on a fresh device, started the way Unity starts it and talking to
 * StandInServers. StandInServers is started once per test class. Before each test, the static
 * m_Inst of every listed SDK singleton is set to null, the recorded Unity messages and the store
 * answers are cleared, and a random ANDROID_ID is written. startApp drives MainActivity to resume
 * and waits for the dynamic-params request to finish. Tests then call the bridges and read what
 * reaches Unity through unity(), which consumes messages in order with the cursor m_Seen.
 */
package com.talviria.wxw.gp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.android.billingclient.api.StoreStandIn;
import com.talviria.core.WarriorGame;
import com.talviria.gameServer.core.WarriorGameServer;
import com.talviria.gameServer.login.thirdPartyLogin.vk.WarriorVKLoginActivity;
import com.talviria.wxw.gp.stat.WarriorStat;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.StandInServers;

/**
 * Starts the app as Unity does, on a fresh device, against the server stand-ins; the SDK's
 * singletons are dropped between tests since the sandbox outlives one test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    /**
     * Each entry is a class name below com.talviria, so "core.WarriorGame" names
     * com.talviria.core.WarriorGame. Every class listed must declare a static field named m_Inst,
     * or freshDevice throws and every test fails in setup. A singleton left out of this list keeps
     * its state from the previous test.
     */
    private static final String[] SINGLETONS = {
            "core.WarriorGame", "gameServer.core.WarriorGameServer", "gameServer.login.WarriorGameServerLogin",
            "gameServer.login.bridge.WarriorLogin", "gameServer.login.newBridge.WarriorLoginBridge",
            "gameServer.gameData.WarriorGameServerData", "gameServer.activity.WarriorGameActivity",
            "gameServer.purchase.WarriorGameServerPurchase", "gameServer.redeemCode.WarriorGameServerRedeemCode",
            "paychannel.WarriorPayChannel", "purchase.WarriorPurchaseSystem", "purchase.bridge.WarriorPayBridge",
            "purchase.bridge.WarriorPayOnlineGame", "configControl.WarriorInterstitialControl", "ltv.WarriorLtvAndEcpm",
            "collect.WarriorMailInfoCollect", "advertisement.WarriorRewardedAd", "advertisement.WarriorRewardedAdData",
            "common.WarriorGameInfo", "dbHelper.WarriorSQLiteTools", "warriorAnalytics.WarriorAnalytics",
            "warriorAnalytics.WarriorThinkingAnalytics", "adjust.WarriorAdjust", "firebaseAnalytics.WarriorFirebaseAnalytics",
            "deepLink.WarriorDeepLink", "deepLink.rewardLink.WarriorRewardLink",
            "gameServer.login.thirdPartyLogin.WarriorFacebookLogin", "gameServer.login.thirdPartyLogin.WarriorGoogleLogin",
            "gameServer.login.thirdPartyLogin.vk.WarriorVKLogin",
    };

    /**
     * Set in freshDevice; controller and activity are set by startApp, or directly by a test that
     * must not wait for the dynamic params.
     */
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /**
     * Index in UnityPlayer.getMessages() of the first message unity() has not yet passed. JUnit 4
     * builds a new instance for each test, and freshDevice clears the messages, so the two start
     * together at 0.
     */
    private int m_Seen;

    @BeforeClass
    public static void startServers() {
        // Runs once before the class's first test, so server state and the request log carry over
        // between tests. IapTest therefore compares counts with values taken just before the
        // action.
        StandInServers.start();
    }

    @Before
    public void freshDevice() throws Exception {
        // the dropped singletons leave their databases open; that is the test's doing, not the app's
        dalvik.system.CloseGuard.setEnabled(false);
        for (String name : SINGLETONS) {
            // Field.set with a null target works only on a static field, so the stored instance is
            // dropped; a non-static m_Inst would throw NullPointerException here.
            Field field = Class.forName("com.talviria." + name).getDeclaredField("m_Inst");
            field.setAccessible(true);
            field.set(null, null);
        }
        // WarriorStat's static game info is not in SINGLETONS, so it is cleared separately.
        WarriorStat.gameInfo = null;
        // With the message list emptied, the new m_Seen of 0 points at the first message of this
        // test.
        UnityPlayer.clearMessages();
        StoreStandIn.reset();
        app = RuntimeEnvironment.getApplication();
        // A new random id for each test makes every test log in as a device the servers have not
        // seen. LoginTest changes it again to act as a second device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
    }

    @After
    public void closeApp() {
        // controller stays null when a test never starts the app. A test that already destroyed
        // the activity is skipped, because destroying it twice would fail.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** MainActivity built through onCreate and onResume, as Unity starts it. */
    protected MainActivity startApp() {
        // A plain launch intent with no action or data; StartAppTest passes its own intent to add
        // a deep link.
        return startApp(new Intent(app, MainActivity.class));
    }

    protected MainActivity startApp(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible in order, as the system
        // would.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Calls into the SDK made before this flag is set fail early. LoginTest relies on that and
        // builds the activity itself.
        waitFor("dynamic params", () -> WarriorGameServer.getInstance().isRequestDynamicFinish());
        return activity;
    }

    protected static void idle() {
        // Runs every task already due on the paused main looper; work other threads post
        // afterwards needs another call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 20 s of wall-clock time. A condition that already holds returns after
        // one idle() with no sleep. fail() throws AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // The short sleep lets other threads post their results to the main looper before
                // the next idle().
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The next message to Unity with this method name, after the ones already taken. */
    protected String unity(String method) {
        // A one-element array, because the lambda can only capture effectively final locals.
        String[] found = new String[1];
        waitFor("UnitySendMessage " + method, () -> {
            List<String[]> messages = UnityPlayer.getMessages();
            // In each record, index 1 is the method name and index 2 is the payload. The scan
            // starts at m_Seen and moves the cursor past the match, so skipped messages for other
            // methods can no longer be taken. For example, with [OnPayFailed, OnPaySuccess],
            // asking for OnPaySuccess first makes a later OnPayFailed request time out. Two
            // messages with the same name are taken in the order they arrived.
            for (int i = m_Seen; i < messages.size(); i++) {
                if (messages.get(i)[1].equals(method)) {
                    m_Seen = i + 1;
                    found[0] = messages.get(i)[2];
                    return true;
                }
            }
            return false;
        });
        // The payload can be null; LoginTest expects null after a cloud save is deleted.
        return found[0];
    }

    /** Logs this device in through the Unity bridge; returns the user id. */
    protected String login() {
        com.talviria.wxw.gp.login.WarriorLogin.login();
        // The OnLoginSuccess payload has the form "digits|digits", and the part before the bar is
        // taken as the user id.
        return unity("OnLoginSuccess").split("\\|")[0];
    }

    /** Does the system's part for an activity that the app started for a result, and hands the result back. */
    protected void runActivityForResult() {
        // Takes the next intent started for a result; if none was started, this is null and the
        // next line throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The child is always built as WarriorVKLoginActivity, whatever the intent names, so this
        // helper fits only the VK sign-in flow. setup() lets the child set its result before it is
        // read.
        ActivityController<? extends Activity> child = Robolectric.buildActivity(
                WarriorVKLoginActivity.class, started.intent).setup();
        ShadowActivity shadowChild = shadowOf(child.get());
        // Delivers the child's result code and intent to MainActivity's onActivityResult.
        shadowOf(activity).receiveResult(started.intent, shadowChild.getResultCode(), shadowChild.getResultIntent());
    }

    /** How many requests the server stand-ins took whose line contains this text. */
    protected static long logged(String part) {
        // Counts log lines that contain the text, over everything logged so far; one request
        // matching on several parts is still counted once.
        return StandInServers.requestLog().stream().filter(r -> r.contains(part)).count();
    }

    protected static String config(String key) {
        // Reads through the WarriorGame singleton, which freshDevice clears, so callers use it
        // only after startApp.
        return WarriorGame.getInstance().getGameConfig(key);
    }
}
