/*
 * Bridges Unity game calls to helper services and sends results back to Unity as messages. The
 * rating prompt and the crash trigger need the Activity stored by init. Activity lookup and code
 * redemption go through service singletons whose callbacks forward results, as JSON or raw
 * strings, to the Unity object UnityBridgeOtherWarrior. Every call returns at once, and answers
 * arrive later as success or fail messages.
 */
package com.talviria.wxw.gp.other;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.talviria.common.WarriorUtil;
import com.talviria.gameServer.activity.WarriorActivityData;
import com.talviria.gameServer.activity.WarriorGameActivity;
import com.talviria.gameServer.activity.WarriorGameActivityCallback;
import com.talviria.gameServer.redeemCode.WarriorGameServerRedeemCode;
import com.talviria.gameServer.redeemCode.WarriorGameServerRedeemCodeRewardCallback;
import com.talviria.starEvaluation.WarriorStarEvaluation;
import com.talviria.wxw.gp.utils.GameUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WarriorOther {
    private static final String TAG = "WarriorOther";

    /**
     * Set by init and dereferenced by rate and crashTest, so init must run before either of them.
     */
    private static Activity mainActivity;

    public static void init(Activity mainActivity) {
        GameUtils.Log(TAG, "init");

        WarriorOther.mainActivity = mainActivity;
    }

    /**
     * Posts the rating prompt to the Android UI thread whatever thread calls this, and returns
     * before the prompt is shown.
     */
    public static void rate() {
        GameUtils.Log(TAG, "warrior rate");

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameUtils.Log(TAG, "warrior rate run");
                WarriorStarEvaluation.getInstance().show(mainActivity, true);
            }
        });
    }

    /**
     * The country code is looked up here rather than passed in; results reach Unity only through
     * the callback below.
     */
    public static void getActivity(String appId, String activityType, String subType) {
        final String countryCode = WarriorUtil.GetCountryCode();
        GameUtils.Log(TAG, "warrior getActivity : " + appId + "," + activityType + "," + countryCode);

        WarriorGameActivity.getInstance().requestActivityData(countryCode, appId, activityType, subType, new WarriorGameActivityCallback() {
            @Override
            public void onSuccess(List<WarriorActivityData> list) {
                GameUtils.Log(TAG, "warrior getActivity onSuccess");
                GameUtils.Log(TAG, "warrior getActivity onSuccess list count : " + list.size());

                try {
                    JSONObject json = new JSONObject();
                    // Echoes the requested activityType so Unity can tell which request a reply
                    // belongs to.
                    json.put("sendType", activityType);

                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < list.size(); i++) {
                        WarriorActivityData data = list.get(i);
                        JSONObject activityJson = new JSONObject();
                        activityJson.put("instanceID", data.instanceID);
                        activityJson.put("activityType", data.activityType);
                        activityJson.put("previewTime", data.previewTime);
                        activityJson.put("startTime", data.startTime);
                        activityJson.put("settlementTime", data.settlementTime);
                        activityJson.put("endTime", data.endTime);
                        activityJson.put("icon", data.icon);
                        activityJson.put("activityName", data.activityName);
                        activityJson.put("tag", data.tag);
                        activityJson.put("backgroudImg", data.backgroudImg);

                        JSONObject param = new JSONObject();
                        // Copies every content entry as a string field; an empty map yields an
                        // empty content object.
                        for (Map.Entry<String, String> entry : data.content.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();

                            param.put(key, value);
                        }
                        activityJson.put("content", param);

                        jsonArray.put(activityJson);
                    }
                    // data holds the array serialized as text, not as a nested array, so Unity
                    // must decode twice; for two activities it is the string "[{...},{...}]"
                    // inside the outer JSON.
                    json.put("data", jsonArray.toString());
                    GameUtils.Log(TAG, "warrior getActivity onSuccess dataJson : " + json.toString());

                    UnityPlayer.UnitySendMessage("UnityBridgeOtherWarrior", "OnGetActivitySuccess", json.toString());
                } catch (Exception e) {
                    GameUtils.Log(TAG, "warrior getActivity onFailed : " + e.toString());
                }
            }

            @Override
            public void onFailed(String s) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("sendType", activityType);
                    // The service's error text is forwarded unchanged, tagged with the same
                    // sendType as a success reply.
                    json.put("data", s);

                    GameUtils.Log(TAG, "warrior getActivity onFailed : " + json.toString());

                    UnityPlayer.UnitySendMessage("UnityBridgeOtherWarrior", "OnGetActivityFail", json.toString());
                } catch (Exception e) {
                    GameUtils.Log(TAG, "warrior getActivity onFailed : " + e.toString());
                }
            }
        });
    }

    /**
     * Throws from a Runnable on the UI thread, where nothing catches it, so the exception goes to
     * the thread's uncaught-exception handling rather than back to the caller.
     */
    public static void crashTest() {
        GameUtils.Log(TAG, "warrior crashTest");
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                throw new RuntimeException("Test Crash");
            }
        });
    }

    public static void doRedemptionCode(String code) {
        GameUtils.Log(TAG, "warrior doRedemptionCode : " + code);
        // The success and failure strings from the service are forwarded to Unity as they are,
        // with no JSON wrapping.
        WarriorGameServerRedeemCode.getInstance().useRedeemCode(code, new WarriorGameServerRedeemCodeRewardCallback() {
            @Override
            public void onSuccess(String s) {
                GameUtils.Log(TAG, "warrior doRedemptionCode onSuccess ," + s);
                UnityPlayer.UnitySendMessage("UnityBridgeOtherWarrior", "OnDoRedemptionCodeSuccess", s);
            }

            @Override
            public void onFailed(String s) {
                GameUtils.Log(TAG, "warrior doRedemptionCode onFailed ," + s);
                UnityPlayer.UnitySendMessage("UnityBridgeOtherWarrior", "OnDoRedemptionCodeFail", s);
            }
        });
    }

    /**
     * Synchronous form of the lookup used by getActivity; it returns the country code directly to
     * the caller.
     */
    public static String getCountryCode() {
        String code = WarriorUtil.GetCountryCode();
        GameUtils.Log(TAG, "warrior getCountryCode : " + code);
        return code;
    }
}
