/*
 * Sends the SDK's events to the ThinkingData client, logging each one first when the game runs in
 * debug mode. init must run before the first event, as the client drops events it gets earlier.
 */
package com.talviria.warriorAnalytics;

import android.app.Activity;
import android.util.Log;

import com.talviria.core.WarriorGame;

import org.json.JSONObject;

import java.util.Map;

/**
 * The SDK's own analytics events, tracked on ThinkingData. init starts the client from the game
 * params "warrior_ta_app_id" and "warrior_ta_server_url".
 */
public class WarriorAnalytics {
    private static final String TAG = "WarriorAnalytics";
    private static WarriorAnalytics m_Inst = null;

    public static WarriorAnalytics getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorAnalytics();
        }
        return m_Inst;
    }

    /**
     * Both params are read from the game config at the time of the call.
     */
    public void init(Activity act) {
        WarriorThinkingAnalytics.getInstance().init(act,
                WarriorGame.getInstance().getGameConfig("warrior_ta_app_id"),
                WarriorGame.getInstance().getGameConfig("warrior_ta_server_url"));
    }

    /**
     * The map is wrapped in an org.json JSONObject and goes down the same path as a JSON event.
     */
    public void event(String eventName, Map<String, Object> properties) {
        event(eventName, new JSONObject(properties));
    }

    public void event(String eventName, JSONObject properties) {
        // The debug log prints the name and the whole property object; the event is tracked
        // whether or not debug mode is on.
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.d(TAG, eventName + " " + properties);
        }
        WarriorThinkingAnalytics.getInstance().track(eventName, properties);
    }
}
