/*
 * Wraps the Adjust SDK in a lazily created singleton. initSDK starts Adjust with the app token and
 * environment, and registers lifecycle callbacks so that Adjust hears each activity's resume and
 * pause; it has to run before any tracking call. parseEventParams fills a name-to-token map that
 * getAdjustEvent reads, so trackLoginEvent sends something only after a "login" entry has been
 * parsed. trackCustomEvent skips the map and takes a raw token.
 */
package com.talviria.adjust;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Adjust: started once from the Application, told of every activity's resume and pause, and given
 * the event tokens of the game params ("warrior_adjust_event": event name → Adjust token).
 */
public class WarriorAdjust {
    private static final String TAG = "WarriorAdjust";
    private static WarriorAdjust m_Inst = null;

    /**
     * Filled only by parseEventParams. A later parse adds new names or overwrites the tokens of
     * names already present, but never removes any.
     */
    private Map<String, String> m_EventTokens = new HashMap<String, String>();

    public static WarriorAdjust getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorAdjust();
        }
        return m_Inst;
    }

    /**
     * An empty environment means production.
     */
    public void initSDK(Application application, String token, String environment) {
        // environment must not be null, since equals is called on it. Any non-empty value goes to
        // Adjust unchanged.
        String env = environment.equals("") ? AdjustConfig.ENVIRONMENT_PRODUCTION : environment;
        Adjust.onCreate(new AdjustConfig(application, token, env));
        // Only resume and pause are forwarded; the other callbacks are empty only because the
        // interface declares them.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                Adjust.onResume();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Adjust.onPause();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public void parseEventParams(String json) {
        // A null json throws here, before the try. An empty one leaves the map as it is.
        if (json.equals("")) {
            return;
        }
        try {
            JSONObject events = JSON.parseObject(json);
            for (String name : events.keySet()) {
                m_EventTokens.put(name, events.getString(name));
            }
        } catch (Exception e) {
            Log.e(TAG, "无法解析adjust事件(" + e.getMessage() + ") -> " + json);
        }
    }

    /**
     * A new event for the token configured under this name, or null when none is.
     */
    public AdjustEvent getAdjustEvent(String name) {
        String token = m_EventTokens.get(name);
        if (token == null) {
            return null;
        }
        return new AdjustEvent(token);
    }

    /**
     * Sends nothing when no "login" token was parsed. For example, after
     * parseEventParams("{\"login\":\"abc123\"}") it tracks an event with token abc123.
     */
    public void trackLoginEvent() {
        AdjustEvent event = getAdjustEvent("login");
        if (event != null) {
            Adjust.trackEvent(event);
        }
    }

    public void trackCustomEvent(String eventToken) {
        Adjust.trackEvent(new AdjustEvent(eventToken));
    }

    /**
     * revenue is in USD.
     */
    public void trackCustomEvent(String eventToken, double revenue) {
        AdjustEvent event = new AdjustEvent(eventToken);
        event.setRevenue(revenue, "USD");
        Adjust.trackEvent(event);
    }

    public String getAdid() {
        return Adjust.getAdid();
    }
}
