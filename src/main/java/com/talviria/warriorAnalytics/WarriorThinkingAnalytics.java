/*
 * Holds the one ThinkingAnalyticsSDK instance that init stores, and routes user properties, events
 * and the dynamic super-properties tracker to it. Every method checks the stored instance first,
 * so until init has run each call returns without effect and nothing is queued for later. Calling
 * init again replaces the instance with whatever sharedInstance returns for the new arguments.
 */
package com.talviria.warriorAnalytics;

import android.content.Context;
import android.util.Log;

import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import org.json.JSONObject;

/**
 * The ThinkingData client; calls made before init are dropped.
 */
public class WarriorThinkingAnalytics {
    private static final String TAG = "WarriorThinkingAnalytics";
    private static WarriorThinkingAnalytics m_Inst = null;

    /**
     * Null until init; it is the only state the methods share.
     */
    private ThinkingAnalyticsSDK m_Instance = null;

    public static WarriorThinkingAnalytics getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorThinkingAnalytics();
        }
        return m_Inst;
    }

    public void init(Context context, String appId, String serverUrl) {
        m_Instance = ThinkingAnalyticsSDK.sharedInstance(context, appId, serverUrl);
    }

    /**
     * type is "set", "setOnce" or "add"; any other type is not one ThinkingData takes and is
     * dropped.
     */
    public void setUserProperties(String type, JSONObject properties) {
        if (m_Instance == null) {
            return;
        }
        // type must not be null, since equals is called on it.
        if (type.equals("set")) {
            m_Instance.user_set(properties);
        } else if (type.equals("setOnce")) {
            m_Instance.user_setOnce(properties);
        } else if (type.equals("add")) {
            m_Instance.user_add(properties);
        } else {
            Log.e(TAG, "unknown user property type " + type);
        }
    }

    public void track(String eventName, JSONObject properties) {
        if (m_Instance == null) {
            return;
        }
        m_Instance.track(eventName, properties);
    }

    /**
     * A delegate set before init is not registered at all and is not kept for later.
     */
    public void setDynamicSuperPropertiesDelegate(final WarriorThinkingSetSuperPropertiesListener listener) {
        if (m_Instance == null) {
            return;
        }
        m_Instance.setDynamicSuperPropertiesTracker(new ThinkingAnalyticsSDK.DynamicSuperPropertiesTracker() {
            @Override
            public JSONObject getDynamicSuperProperties() {
                // The listener is only used when the client asks for properties, so a null
                // listener fails then, not at registration; its JSON is returned as is.
                return listener.getGameInfo();
            }
        });
    }
}
