// Stand-in for ThinkingData's ThinkingAnalyticsSDK: records events and the user profile in memory; nothing is sent.
package cn.thinkingdata.android;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ThinkingAnalyticsSDK {

    public interface DynamicSuperPropertiesTracker {
        JSONObject getDynamicSuperProperties();
    }

    private static final Map<String, ThinkingAnalyticsSDK> instances = new HashMap<>();

    private final List<JSONObject> trackedEvents = new ArrayList<>();
    private final JSONObject userProfile = new JSONObject();
    private DynamicSuperPropertiesTracker tracker;

    /**
     * The context and serverUrl arguments are ignored, and one object is kept per appId; the real
     * SDK uploads tracked events and profile updates to that server, while this stub only keeps
     * them in memory and prints them.
     */
    public static synchronized ThinkingAnalyticsSDK sharedInstance(Context context, String appId, String serverUrl) {
        return instances.computeIfAbsent(appId, id -> new ThinkingAnalyticsSDK());
    }

    public synchronized void setDynamicSuperPropertiesTracker(DynamicSuperPropertiesTracker tracker) {
        this.tracker = tracker;
    }

    public synchronized void track(String eventName, JSONObject properties) {
        JSONObject merged = new JSONObject();
        JSONObject dynamic = tracker != null ? tracker.getDynamicSuperProperties() : null;
        if (dynamic != null) {
            copy(dynamic, merged, false);
        }
        if (properties != null) {
            copy(properties, merged, false);
        }
        JSONObject event = new JSONObject();
        put(event, "event", eventName);
        put(event, "properties", merged);
        trackedEvents.add(event);
        System.out.println("[ThinkingData] track " + event);
    }

    public synchronized void user_set(JSONObject properties) {
        copy(properties, userProfile, false);
        System.out.println("[ThinkingData] user_set -> " + userProfile);
    }

    public synchronized void user_setOnce(JSONObject properties) {
        copy(properties, userProfile, true);
        System.out.println("[ThinkingData] user_setOnce -> " + userProfile);
    }

    public synchronized void user_add(JSONObject properties) {
        for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
            String key = keys.next();
            put(userProfile, key, userProfile.optDouble(key, 0) + properties.optDouble(key));
        }
        System.out.println("[ThinkingData] user_add -> " + userProfile);
    }

    /**
     * This and getUserProfile exist only in this stub, for reading back what was recorded; the
     * real SDK exposes no such getters.
     */
    public synchronized List<JSONObject> getTrackedEvents() {
        return new ArrayList<>(trackedEvents);
    }

    public synchronized JSONObject getUserProfile() {
        return userProfile;
    }

    private static void copy(JSONObject from, JSONObject to, boolean onlyUnset) {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!onlyUnset || !to.has(key)) {
                put(to, key, from.opt(key));
            }
        }
    }

    private static void put(JSONObject to, String key, Object value) {
        try {
            to.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
