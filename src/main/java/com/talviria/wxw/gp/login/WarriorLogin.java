/*
 * Connects the game's account login, third-party account binding and cloud saves to the Warrior
 * SDK. Each static method calls the WarriorLoginBridge or WarriorGameServerData singleton. It
 * reports the outcome through UnitySendMessage to the UnityBridgeACWarrior object. init stores the
 * activity in a static field, and login, deleteCloudSave and bindAccount pass that activity to the
 * SDK, so init has to run before them. getCloudSave and setCloudSave do not use it.
 */
package com.talviria.wxw.gp.login;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.talviria.gameServer.gameData.WarriorGameServerData;
import com.talviria.gameServer.gameData.WarriorGameServerDataDeleteCallback;
import com.talviria.gameServer.gameData.WarriorGameServerDataRequestCallback;
import com.talviria.gameServer.gameData.WarriorGameServerDataUploadCallback;
import com.talviria.gameServer.login.bridge.WarriorLoginUnifyResult;
import com.talviria.gameServer.login.newBridge.WarriorBindAccountResult;
import com.talviria.gameServer.login.newBridge.WarriorBindThridAccountCallback;
import com.talviria.gameServer.login.newBridge.WarriorLoginBridge;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorLoginCallBack;
import com.talviria.wxw.gp.utils.GameUtils;

import org.json.JSONObject;

public class WarriorLogin {

    private static String TAG = "WarriorLogin";

    /**
     * Stays null until init runs. It then holds the activity for the life of the process, and a
     * later init call replaces it.
     */
    private static Activity mainActivity;

    /**
     * init
     */
    public static void init(Activity activity) {
        GameUtils.Log(TAG, "init");
        mainActivity = activity;
    }

    /**
     * login
     */
    public static void login() {
        GameUtils.Log(TAG, "warrior login");
        WarriorLoginBridge.getInstance().login(mainActivity, new WarriorLoginCallBack<WarriorLoginUnifyResult>() {
            @Override
            public void onSuccess(WarriorLoginUnifyResult loginResult) {
                String serverUserId = loginResult.getServerUserId();
                String loginTime = loginResult.getLoginTime();

                GameUtils.Log(TAG, "warrior login onSuccess");
                // Reported as serverUserId|loginTime, e.g. 42|1234. The parts are joined as given,
                // so a null shows up as the text null.
                UnityPlayer.UnitySendMessage("UnityBridgeACWarrior", "OnLoginSuccess", serverUserId + "|" + loginTime);
            }

            @Override
            public void onFailed(String s) {
                GameUtils.Log(TAG, "warrior login onFailed with code " + s);
                UnityPlayer.UnitySendMessage("UnityBridgeACWarrior", "OnLoginFail", s);
            }
        });
    }

    /**
     * 拉取云端存档
     */
    public static void getCloudSave() {
        GameUtils.Log(TAG, "warrior getCloudSave");
        WarriorGameServerData.getInstance().requestGameData(new WarriorGameServerDataRequestCallback() {
            @Override
            public void onSuccess(String s) {
                GameUtils.Log(TAG, "warrior getCloudSave onSuccess : " + s);
                // The save reaches Unity as the same string the server callback delivered.
                UnityPlayer.UnitySendMessage("UnityBridgeACWarrior", "OnGetCloudSaveSuccess", s);
            }

            @Override
            public void onFailed(String s) {
                GameUtils.Log(TAG, "warrior getCloudSave onFailed : " + s);
                UnityPlayer.UnitySendMessage("UnityBridgeACWarrior", "OnGetCloudSaveFail", s);
            }
        });
    }

    /**
     * 设置云存档
     */
    public static void setCloudSave(int sed, String data) {
        // sed never goes to the server. It is only logged and echoed in the result, which lets the
        // receiver pair each result with its call.
        GameUtils.Log(TAG, "warrior setCloudSave : " + sed + "," + data);
        WarriorGameServerData.getInstance().uploadGameData(data, new WarriorGameServerDataUploadCallback() {
            @Override
            public void onSuccess() {
                GameUtils.Log(TAG, "warrior setCloudSave onSuccess");
                // The result text is sed|true or sed|false, e.g. 7|true. Both outcomes use the
                // same Unity method, and the failure reason is only logged.
                UnityPlayer.UnitySendMessage("UnityBridgeACWarrior", "OnSetCloudSaveResult", sed + "|" + true);
            }

            @Override
            public void onFailed(String s) {
                GameUtils.Log(TAG, "warrior setCloudSave onFailed : " + s);
                UnityPlayer.UnitySendMessage("UnityBridgeACWarrior", "OnSetCloudSaveResult", sed + "|" + false);
            }
        });
    }

    /**
     * 删除存档
     */
    public static void deleteCloudSave() {
        GameUtils.Log(TAG, "warrior deleteCloudSave");
        WarriorGameServerData.getInstance().deleteGameData(mainActivity, new WarriorGameServerDataDeleteCallback() {
            @Override
            public void onSuccess() {
                GameUtils.Log(TAG, "warrior deleteCloudSave onSuccess");
                // Both outcomes go to one Unity method as the text true or false, and the failure
                // reason stays in the log.
                UnityPlayer.UnitySendMessage("UnityBridgeACWarrior", "OnDeleteCloudSaveResult", "true");
            }

            @Override
            public void onFailed(String s) {
                GameUtils.Log(TAG, "warrior deleteCloudSave onFailed : " + s);
                UnityPlayer.UnitySendMessage("UnityBridgeACWarrior", "OnDeleteCloudSaveResult", "false");
            }
        });
    }

    /**
     * 绑定第三方账号
     */
    public static void bindAccount(String bindType) {
        GameUtils.Log(TAG, "warrior bindAccount : " + bindType);
        // bindType is passed to the bridge exactly as the caller gave it.
        WarriorLoginBridge.getInstance().bindThirdAccount(mainActivity, bindType, new WarriorBindThridAccountCallback<WarriorBindAccountResult>() {
            @Override
            public void onSuccess(WarriorBindAccountResult result) {
                String userServerId = result.getServerUserId();
                String cloudData = result.getGameData();
                String acccountId = result.getAccountId();

                GameUtils.Log(TAG, "warrior bindAccount onSuccess _accountId: " + acccountId);

                try {
                    JSONObject userInfo = new JSONObject();
                    userInfo.put("userServerId", userServerId);
                    userInfo.put("cloudData", cloudData);
                    // A null account id is sent as the text fake. A null userServerId or cloudData
                    // leaves its key out, because JSONObject.put removes a key when given null.
                    userInfo.put("accountId", acccountId == null ? "fake" : acccountId);
                    GameUtils.Log(TAG, "warrior bindAccount onSuccess _accountId: " + userInfo.getString("accountId"));
                    String userInfoJson = userInfo.toString();
                    GameUtils.Log(TAG, "warrior bindAccount onSuccess: " + userInfoJson);
                    // Unity receives one JSON object, such as
                    // {"userServerId":"42","cloudData":"...","accountId":"fake"}. A JSON error
                    // falls into the empty catch, and then no message is sent.
                    UnityPlayer.UnitySendMessage("UnityBridgeACWarrior", "OnBindAccountSuccess", userInfoJson);
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailed(String s) {

                GameUtils.Log(TAG, "warrior bindAccount onFailed: " + s);
                UnityPlayer.UnitySendMessage("UnityBridgeACWarrior", "OnBindAccountFail", s);
            }
        });
    }
}
