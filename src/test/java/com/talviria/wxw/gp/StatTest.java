/*
 * Checks that analytics calls on WarriorStat reach Adjust, by reading the StandInServers request
 * log, and ThinkingData, by reading the SDK's user profile and tracked events. It also checks that
 * mail info sent through WarriorMailInfoCollect reaches the collector with exactly three fields.
 */
package com.talviria.wxw.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.talviria.collect.WarriorMailInfoCollect;
import com.talviria.wxw.gp.stat.WarriorStat;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.Map;

import standin.StandInServers;

public class StatTest extends GameTestBase {

    @Test
    public void analyticsReachAdjustAndThinkingData() throws Exception {
        startApp();
        WarriorStat.trackCustomEvent("ev1tok");
        // The second event carries revenue 1.5, which the Adjust request sends as revenue=1.5.
        WarriorStat.trackCustomEvent("ev2tok", 1.5);
        waitFor("Adjust events", () -> StandInServers.requestLog().stream().anyMatch(r -> r.contains("event_token=ev1tok"))
                && StandInServers.requestLog().stream().anyMatch(r -> r.contains("event_token=ev2tok") && r.contains("revenue=1.5")));

        // The same app id and server URL as in the app's config, so the profile read here matches
        // the one WarriorStat writes.
        ThinkingAnalyticsSDK ta = ThinkingAnalyticsSDK.sharedInstance(app, config("warrior_ta_app_id"), config("warrior_ta_server_url"));
        // A key unique to each run, so profile values left by earlier tests do not add in.
        String key = "stat_" + System.nanoTime();
        WarriorStat.setUserCreateProperties("{\"" + key + "\":2}", "add");
        WarriorStat.setUserCreateProperties("{\"" + key + "\":3}", "add");
        // "add" sums the values: 2 + 3 = 5.
        assertEquals(5, ta.getUserProfile().getDouble(key), 0);
        WarriorStat.setUserCreateProperties("{\"" + key + "_once\":\"a\"}", "setOnce");
        WarriorStat.setUserCreateProperties("{\"" + key + "_once\":\"b\"}", "setOnce");
        WarriorStat.setUserCreateProperties("{\"" + key + "_set\":\"a\"}", "set");
        WarriorStat.setUserCreateProperties("{\"" + key + "_set\":\"b\"}", "set");
        // setOnce keeps the first value "a"; set keeps the last value "b".
        assertEquals("a", ta.getUserProfile().getString(key + "_once"));
        assertEquals("b", ta.getUserProfile().getString(key + "_set"));

        WarriorStat.setGameInfo("{\"server\":\"s1\"}");
        // Once the delegate is set, the game info fields, here server "s1", are added to each
        // event's own properties.
        WarriorStat.setDynamicSuperPropertiesDelegate();
        WarriorStat.trackEvent("level_up", "{\"lv\":4}");
        List<JSONObject> events = ta.getTrackedEvents();
        JSONObject properties = events.get(events.size() - 1).getJSONObject("properties");
        assertEquals("level_up", events.get(events.size() - 1).getString("event"));
        assertEquals("s1", properties.getString("server"));
        assertEquals(4, properties.getInt("lv"));
        // The delegate's request for game info reaches Unity as OnGetGameInfo with an empty
        // payload.
        assertEquals("", unity("OnGetGameInfo"));
    }

    @Test
    public void mailInfoReachesTheCollector() {
        startApp();
        // A mail unique to each run, so the lookup finds only this upload.
        String mail = "player" + System.nanoTime() + "@example.com";
        WarriorMailInfoCollect.getInstance().setAdjustId("adid-42");
        WarriorMailInfoCollect.getInstance().uploadMailInfo(mail);
        waitFor("the collector", () -> StandInServers.mails().stream().anyMatch(m -> mail.equals(m.get("mail"))));
        Map<String, Object> got = StandInServers.mails().stream().filter(m -> mail.equals(m.get("mail"))).findFirst().get();
        assertEquals("adid-42", got.get("adjustId"));
        assertEquals("wxw-bi-10001", got.get("appId"));
        // Only mail, adjustId and appId are sent.
        assertTrue(got.size() == 3);
    }
}
