/*
 * Forwards game analytics from Unity to an attribution service and an analytics service. The event
 * and user-property calls each build or parse a JSON object and pass it on, silently dropping
 * input that fails to parse. Game info flows the other way: the analytics delegate asks Unity for
 * it, and Unity answers by calling setGameInfo, which fills the shared gameInfo field that the
 * delegate returns.
 */
package com.talviria.wxw.gp.stat;

import android.app.Application;

import com.unity3d.player.UnityPlayer;
import com.talviria.adjust.WarriorAdjust;
import com.talviria.warriorAnalytics.WarriorThinkingAnalytics;
import com.talviria.warriorAnalytics.WarriorThinkingSetSuperPropertiesListener;
import com.talviria.wxw.gp.utils.GameUtils;

import org.json.JSONObject;

public class WarriorStat {

    public static String TAG = "WarriorStat";

    /**
     * Replaced by setGameInfo and returned by the super-properties delegate; it is null until the
     * first valid setGameInfo call.
     */
    public static JSONObject gameInfo;

    public static void initAdjust(Application application) {
        String token = "wxwgp1adjust";
        String env = "";
        WarriorAdjust.getInstance().initSDK(application, token, env);
    }

    public static void trackCustomEvent(String eventToken) {
        GameUtils.Log(TAG, "trackCustomEvent: "+eventToken);
        WarriorAdjust.getInstance().trackCustomEvent(eventToken);
    }

    /**
     * Takes the same event path as the one-argument form, with a revenue amount attached.
     */
    public static void trackCustomEvent(String eventToken, double revenue) {
        GameUtils.Log(TAG, "trackCustomEvent: "+eventToken+","+revenue);
        WarriorAdjust.getInstance().trackCustomEvent(eventToken, revenue);
    }

    public static void setUserCreateProperties(String properties, String setType) {
        GameUtils.Log(TAG, "setUserProperties: "+properties+","+setType);
        // Each recognized value maps to itself, so any setType is passed on unchanged; a null
        // setType throws inside the try, and the call is dropped.
        String type = setType;
        try {
            if(setType.equals("set")) {
                type = "set";
            } else if(setType.equals("setOnce")) {
                type = "setOnce";
            } else if(setType.equals("add")) {
                type = "add";
            }

            // Malformed properties JSON throws here and is swallowed, so nothing reaches the
            // analytics service.
            JSONObject json = new JSONObject(properties);
            WarriorThinkingAnalytics.getInstance().setUserProperties(type, json);
        } catch (Exception e) {

        }
    }

    public static void setUserLastStartTime(String startTime) {
        GameUtils.Log(TAG, "setUserLastStartTime: "+startTime);
        try {
            JSONObject json = new JSONObject();
            json.put("last_game_start_time", startTime);

            // Uses the set type, while the first-pay and first-ad times below use setOnce.
            WarriorThinkingAnalytics.getInstance().setUserProperties("set", json);
        } catch (Exception e) {

        }
    }
    public static void setUserFirstPayTime(String firstPayTime) {
        GameUtils.Log(TAG, "setUserFirstPayTime: "+firstPayTime);
        try {
            JSONObject json = new JSONObject();
            json.put("first_pay_time", firstPayTime);

            WarriorThinkingAnalytics.getInstance().setUserProperties("setOnce", json);
        } catch (Exception e) {

        }
    }

    public static void setUserFirstAdTime(String firstAdTime) {
        GameUtils.Log(TAG, "setUserFirstAdTime: "+firstAdTime);
        try {
            JSONObject json = new JSONObject();
            json.put("first_ad_time", firstAdTime);

            WarriorThinkingAnalytics.getInstance().setUserProperties("setOnce", json);
        } catch (Exception e) {

        }
    }

    /**
     * Invalid JSON leaves the previous gameInfo in place rather than clearing it.
     */
    public static void setGameInfo(String data) {
        GameUtils.Log(TAG, "setGameInfo: "+data);
        try {
            gameInfo = new JSONObject(data);
        } catch (Exception e) {

        }
    }

    public static void setDynamicSuperPropertiesDelegate() {
        GameUtils.Log(TAG, "setDynamicSuperPropertiesDelegate");
        WarriorThinkingAnalytics.getInstance().setDynamicSuperPropertiesDelegate(new WarriorThinkingSetSuperPropertiesListener() {
            @Override
            public JSONObject getGameInfo() {
                //发送消息向Unity，然后Unity主动回调setGameInfo函数进行传递数据
                UnityPlayer.UnitySendMessage("UnityBridgeStatWarrior", "OnGetGameInfo", "");
                // Returns whatever gameInfo holds at this moment, because the message to Unity is
                // answered later; the data therefore comes from the previous setGameInfo call, or
                // is null before the first one.
                return gameInfo;
            }
        });
    }

    public static void trackEvent(String eventName, String properties) {
        GameUtils.Log(TAG, "trackEvent: "+eventName+","+properties);
        try {
            // Unparseable properties drop the whole event rather than tracking it without
            // properties.
            JSONObject json = new JSONObject(properties);
            WarriorThinkingAnalytics.getInstance().track(eventName, json);
        } catch (Exception e) {

        }
    }
}
