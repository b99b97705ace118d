/*
 * Checks login, cloud saves, diamonds and account binding through the Unity bridge WarriorLogin
 * and the lower-level bridge of the same name. Each test starts on a new device id, so its first
 * login creates a new user on StandInServers. Binding goes through GoogleSignIn and VK with ids
 * set on their static fields. The VK flow also needs the sign-in activity run with
 * runActivityForResult. The last test holds HttpThread on a latch to show what a login answers
 * before the dynamic params arrive.
 */
package com.talviria.wxw.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.talviria.common.WarriorLoginType;
import com.talviria.gameServer.core.WarriorGameServer;
import com.talviria.gameServer.gameData.WarriorGameServerData;
import com.talviria.gameServer.gameData.WarriorGameServerModifyDiamondCallback;
import com.talviria.gameServer.login.bridge.WarriorBindAccountResult;
import com.talviria.gameServer.login.bridge.WarriorLoginUnifyResult;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorBindAccountCallback;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorLoginCallBack;
import com.talviria.gameServer.login.thirdPartyLogin.vk.WarriorVKLoginActivity;
import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;
import com.talviria.wxw.gp.login.WarriorLogin;
import com.vk.api.sdk.VK;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import standin.StandInServers;

public class LoginTest extends GameTestBase {

    @Test
    public void loginKeepsTheDeviceUserAndReportsARefusal() {
        startApp();
        WarriorLogin.login();
        String first = unity("OnLoginSuccess");
        // The payload is "digits|digits"; the message text is printed if the match fails.
        assertTrue(first, first.matches("\\d+\\|\\d+"));
        // A second login on the same device returns the same user id.
        assertEquals(first.split("\\|")[0], login());

        StandInServers.reset();
        // After StandInServers.reset, the login is refused and Unity gets code 1003.
        WarriorLogin.login();
        assertEquals("1003", unity("OnLoginFail"));
    }

    @Test
    public void cloudSaveIsSavedReadAndDeleted() {
        startApp();
        // The payload is "<saveId>|<result>". Before login, a save reports false.
        WarriorLogin.setCloudSave(7, "{\"lv\":3}");
        assertEquals("7|false", unity("OnSetCloudSaveResult"));
        login();
        // Empty data also reports false, even after login.
        WarriorLogin.setCloudSave(8, "");
        assertEquals("8|false", unity("OnSetCloudSaveResult"));
        // a second save before the first is answered: each call gets its own answer
        WarriorLogin.setCloudSave(10, "{\"lv\":2}");
        WarriorLogin.setCloudSave(9, "{\"lv\":3}");
        // unity() takes messages in the order they arrived, so save 10 must be answered before
        // save 9.
        assertEquals("10|true", unity("OnSetCloudSaveResult"));
        assertEquals("9|true", unity("OnSetCloudSaveResult"));
        WarriorLogin.getCloudSave();
        // The read returns the data of save 9, the later of the two calls.
        assertEquals("{\"lv\":3}", unity("OnGetCloudSaveSuccess"));
        WarriorLogin.deleteCloudSave();
        assertEquals("true", unity("OnDeleteCloudSaveResult"));
        WarriorLogin.getCloudSave();
        assertNull(unity("OnGetCloudSaveSuccess"));
    }

    @Test
    public void diamondsAreAddedForTheLoggedInUser() {
        startApp();
        List<String> results = new ArrayList<>();
        WarriorGameServerModifyDiamondCallback callback = new WarriorGameServerModifyDiamondCallback() {
            @Override
            public void onSuccess() {
                results.add("ok");
            }

            @Override
            public void onFailed(String code) {
                results.add(code);
            }
        };
        WarriorGameServerData.getInstance().modifyDiamondData(5, callback);
        // Before login, the callback runs at once with 1000, so the result is taken without
        // waiting.
        assertEquals("1000", results.remove(0));
        String userId = login();
        WarriorGameServerData.getInstance().modifyDiamondData(5, callback);
        waitFor("the server", () -> !results.isEmpty());
        assertEquals("ok", results.get(0));
        // StandInServers keeps the gem balance of each user; the new user now has 5.
        assertEquals(5, StandInServers.gems(userId));
    }

    @Test
    public void bindingAnAccountBoundElsewhereSwitchesToItsUser() throws Exception {
        startApp();
        String me = login();
        // "mine" is later expected to come back when another device switches to this user.
        WarriorLogin.setCloudSave(1, "mine");
        unity("OnSetCloudSaveResult");
        // A new Google id for each run, so the account is not yet bound to anyone.
        GoogleSignIn.standInId = "g-" + UUID.randomUUID();
        WarriorLogin.bindAccount("google");
        JSONObject bound = new JSONObject(unity("OnBindAccountSuccess"));
        assertEquals(me, bound.getString("userServerId"));
        assertEquals(GoogleSignIn.standInId, bound.getString("accountId"));

        // A nanosecond value as the VK user id keeps it unique for each run.
        VK.standInUserId = System.nanoTime();
        WarriorLogin.bindAccount("vk");
        runActivityForResult();
        assertEquals(String.valueOf(VK.standInUserId), new JSONObject(unity("OnBindAccountSuccess")).getString("accountId"));
        // the system recreates a sign-in screen from its saved state, as on rotation: no second sign-in
        assertFalse(Robolectric.buildActivity(WarriorVKLoginActivity.class).create(new Bundle()).get().isFinishing());

        // the same Google account on another device
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        // Clearing the saved login data together with the new device id makes the next login
        // create a different user.
        app.getSharedPreferences("WarriorLoginPref", Context.MODE_PRIVATE).edit().clear().commit();
        String other = login();
        assertTrue(!other.equals(me));
        WarriorLogin.bindAccount("google");
        JSONObject switched = new JSONObject(unity("OnBindAccountSuccess"));
        // The Google id is already bound to the first user, so binding switches to that user and
        // returns its cloud data. Later logins return that user too.
        assertEquals(me, switched.getString("userServerId"));
        assertEquals("mine", switched.getString("cloudData"));
        assertEquals(me, login());

        // The flag is a static field and outlives the test, so the finally block always clears it.
        GoogleSignIn.standInCancel = true;
        try {
            WarriorLogin.bindAccount("google");
            assertEquals("1004", unity("OnBindAccountFail"));
        } finally {
            GoogleSignIn.standInCancel = false;
        }
    }

    @Test
    public void loginBridgeAnswersEachAccountType() throws Exception {
        // The handler holds HttpThread on the latch until countDown, so the work it would run
        // waits behind it.
        CountDownLatch gate = new CountDownLatch(1);
        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // Built directly rather than through startApp, because startApp waits for the dynamic
        // params, which cannot finish while the latch is closed.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        List<Object> results = new ArrayList<>();
        WarriorLoginCallBack<WarriorLoginUnifyResult> loginCallback = new WarriorLoginCallBack<WarriorLoginUnifyResult>() {
            @Override
            public void onSuccess(WarriorLoginUnifyResult result) {
                results.add(result);
            }

            @Override
            public void onFailed(String code) {
                results.add(code);
            }
        };
        com.talviria.gameServer.login.bridge.WarriorLogin bridge = com.talviria.gameServer.login.bridge.WarriorLogin.getInstance();
        bridge.login(activity, WarriorLoginType.Tourist, loginCallback);
        // Before the dynamic params arrive, the login fails at once with 1000.
        assertEquals("1000", results.remove(0));
        // Opening the latch lets HttpThread go on, so the dynamic params can finish.
        gate.countDown();

        waitFor("dynamic params", () -> WarriorGameServer.getInstance().isRequestDynamicFinish());
        bridge.login(activity, WarriorLoginType.Tourist, loginCallback);
        waitFor("tourist login", () -> !results.isEmpty());
        String tourist = ((WarriorLoginUnifyResult) results.remove(0)).getServerUserId();

        // Facebook and VK logins on the same device map to the tourist's server user. VK also
        // needs its sign-in activity run.
        for (int type : new int[]{WarriorLoginType.Facebook, WarriorLoginType.VK}) {
            bridge.login(activity, type, loginCallback);
            if (type == WarriorLoginType.VK) {
                runActivityForResult();
            }
            waitFor("login " + type, () -> !results.isEmpty());
            assertEquals(tourist, ((WarriorLoginUnifyResult) results.remove(0)).getServerUserId());
        }

        // onFailed gets a step and a code, recorded as "step:code"; a success returns the
        // tourist's server user id.
        bridge.bindThirdAccount(activity, WarriorLoginType.Google, new WarriorBindAccountCallback<WarriorBindAccountResult>() {
            @Override
            public void onSuccess(WarriorBindAccountResult result) {
                results.add(result);
            }

            @Override
            public void onFailed(int step, String code) {
                results.add(step + ":" + code);
            }
        });
        waitFor("bind", () -> !results.isEmpty());
        assertEquals(tourist, ((WarriorBindAccountResult) results.get(0)).getServerUserId());
    }
}
