/*
 * Runs player login and third-party account binding on Android. login chooses a path by login
 * type: tourist uses the device id, while Facebook, Google and VK use a cached account id or the
 * provider's own sign-in. loginGameServer then sends loginType, accountId and deviceId to the game
 * server and reports to the stored login callback. bindThirdAccount reuses login and, on success,
 * fetches game data with retries before reporting to a separate bind callback. A lazily created
 * singleton holds the shared state: current type, pending callbacks, bind flag and retry count. A
 * new call replaces whatever callbacks are stored, and each step also emits analytics events with
 * numeric result codes.
 */
package com.talviria.gameServer.login.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.talviria.common.WarriorLoginType;
import com.talviria.deepLink.rewardLink.WarriorRewardLink;
import com.talviria.gameServer.core.WarriorGameServer;
import com.talviria.gameServer.gameData.WarriorGameServerData;
import com.talviria.gameServer.gameData.WarriorGameServerDataRequestCallback;
import com.talviria.gameServer.login.WarriorGameServerLogin;
import com.talviria.gameServer.login.WarriorGameServerLoginCallback;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorBindAccountCallback;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorFBLoginResult;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorFacebookLogin;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorGoogleLogin;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorLoginCallBack;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorTouristLogin;
import com.talviria.gameServer.login.thirdPartyLogin.vk.WarriorVKLogin;
import com.talviria.gameServer.login.thirdPartyLogin.vk.WarriorVKLoginResult;
import com.talviria.warriorAnalytics.WarriorAnalytics;
import com.talviria.warriorAnalytics.WarriorThinkingAnalytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WarriorLogin {

    private final static String TAG = "WarriorLogin";
    /**
     * These three flags change only through setFacebookBind, setGoogleBind and setVKBind, and are
     * read back by the matching getters.
     */
    private boolean m_IsBindGoogle = false ;
    private boolean m_IsBindFacebook = false ;
    private boolean m_IsBindVK = false ;
    /**
     * Set to 1 by bindThirdAccount and reset to 0 when the bind reports success or failure; every
     * login analytics event records it as login_bindAccount.
     */
    private int m_BindAccountOperation = 0; //0-游客直登、纯三方账号登录  1-绑定操作
    /**
     * Created on first getInstance call.
     */
    private static WarriorLogin m_Inst ;
    /**
     * Type of the latest login or bind call; the analytics helpers read it to pick the type name,
     * and bind results copy it.
     */
    private int m_CurrentLoginType ;
    /**
     * Counts requestGameData retries; reset to 0 at the start of each bind.
     */
    private int m_CurrentBindRetryNum = 0 ;
    /**
     * Third-party account id used by the latest Facebook, Google or VK login, whether cached or
     * freshly signed in.
     */
    private String m_TempAccountId = "" ;
    /**
     * Set by bindThirdAccount and cleared after requestGameData reports; the null checks there
     * stop a second report.
     */
    private WarriorBindAccountCallback<WarriorBindAccountResult> m_WarriorBindCallback;
    /**
     * Set by each login call and cleared after it reports success or failure.
     */
    private WarriorLoginCallBack<WarriorLoginUnifyResult> m_WarriorLoginCallBack ;

    /**
     * Maps the current login type to a name; any type other than Facebook, Google or VK gets the
     * same name as the tourist login. Result codes passed in by this class are 11 (start), 13 or
     * 14 (provider sign-in failure), 0 (server failure) and 1 (server success).
     */
    private void event2WarriorAnalytics(int loginResult, long deltaTime) {
        String name;
        if (m_CurrentLoginType == WarriorLoginType.Facebook){
            name = "facebook";
        } else if (m_CurrentLoginType == WarriorLoginType.Google) {
            name = "google";
        } else if (m_CurrentLoginType == WarriorLoginType.VK) {
            name = "vk";
        } else {
            name = "游客";
        }
        Map<String, Object> eventProperties = new HashMap<>();
        // Only a successful server login adds the user id and uuid, read from the
        // WarriorGameServerLogin singleton.
        if (loginResult == 1) {
            eventProperties.put("login_userId", WarriorGameServerLogin.getInstance().getUserId());
            eventProperties.put("login_uuid", WarriorGameServerLogin.getInstance().getUuid());
        }
        eventProperties.put("login_type", name);
        eventProperties.put("login_result", loginResult);
        eventProperties.put("login_bindAccount", m_BindAccountOperation);
        eventProperties.put("login_deltatime", deltaTime);
        WarriorAnalytics.getInstance().event("login", eventProperties);
    }

    /**
     * Every call after the first returns the same object, so all fields act as process-wide login
     * state.
     */
    public static WarriorLogin getInstance(){
        if (m_Inst == null){
            m_Inst = new WarriorLogin();
        }
        return m_Inst;
    }

    /**
     * Only one type and id pair is stored, so the id comes back only when the stored type matches.
     * For example, after a Google login cached "google_bind", a Facebook request returns "", which
     * makes login run the Facebook sign-in.
     */
    private String getLocalCacheAccountId(Activity act, String type) {
        SharedPreferences prefs = act.getSharedPreferences("WarriorLoginPref", Context.MODE_PRIVATE);
        String savedAccountType = prefs.getString("warrior_third_account_type", "");
        String savedAccountId = prefs.getString("warrior_third_account_id", "");
        if (type.equals(savedAccountType)) {
            return savedAccountId;
        } else {
            return "";
        }
    }

    /**
     * Builds the request map, sends it, and on either outcome logs analytics, forwards the result
     * to the stored login callback and clears it.
     */
    private void loginGameServer(String loginType, String accountId, String deviceId) {
        Map<String, Object> map = new HashMap<>();
        map.put("loginType", loginType);
        map.put("accountId", accountId);
        map.put("deviceId", deviceId);
        // Captured here so both callbacks report elapsed milliseconds; a reply 350 ms later logs
        // login_deltatime 350.
        long _curTime = System.currentTimeMillis();
        WarriorGameServerLogin.getInstance().login(map, new WarriorGameServerLoginCallback() {
            @Override
            public void onFailed(String errorCode) {
                event2WarriorAnalytics(0, System.currentTimeMillis() - _curTime);
                Log.e(TAG, String.valueOf(errorCode));
                m_WarriorLoginCallBack.onFailed(errorCode);
                m_WarriorLoginCallBack = null;
            }

            @Override
            public void onSuccess(String serverUserId, String uuid, String loginTime, long rechargePoints) {
                event2WarriorAnalytics(1, System.currentTimeMillis() - _curTime);
                WarriorLoginUnifyResult ret = new WarriorLoginUnifyResult(serverUserId, uuid, loginTime, rechargePoints);
                m_WarriorLoginCallBack.onSuccess(ret);
                // Pushes the server ids to ThinkingData only after the caller has received the
                // success.
                eventUserId2ThinkingData(serverUserId, uuid);
                m_WarriorLoginCallBack = null;
                //领取未领取奖励
                WarriorRewardLink.getInstance().requstReward();
            }
        });
    }

    /**
     * Retries immediately on every failure while the count is at most 5. The count runs 0 to 5
     * before each retry, so a server that always fails sees 7 requests in total before the bind
     * reports failure.
     */
    private void requestGameData() {
        WarriorGameServerData.getInstance().requestGameData(new WarriorGameServerDataRequestCallback() {
            @Override
            public void onFailed(String errorData) {
                if (m_CurrentBindRetryNum <= 5) {
                    m_CurrentBindRetryNum++;
                    requestGameData();
                } else {
                    // Code 2 with event 21 marks failure at the game-data stage, separate from
                    // code 1 for a failed login.
                    if (m_WarriorBindCallback != null){
                        m_BindAccountOperation = 0;
                        m_WarriorBindCallback.onFailed(2, errorData);
                        eventBindAccount(21, errorData);
                        m_WarriorBindCallback = null;
                    }
                }
            }

            @Override
            public void onSuccess(String gameData) {
                if (m_WarriorBindCallback != null){
                    // Ids come from the WarriorGameServerLogin singleton rather than from the
                    // login result.
                    String userId = WarriorGameServerLogin.getInstance().getUserId();
                    String uuid = WarriorGameServerLogin.getInstance().getUuid();
                    eventBindAccount(20, "");
                    m_BindAccountOperation = 0;
                    m_WarriorBindCallback.onSuccess(new WarriorBindAccountResult(userId, uuid, gameData, m_CurrentLoginType));
                    m_WarriorBindCallback = null;
                }
            }
        });
    }

    /**
     * Overwrites any previously cached provider, so only the latest third-party account is
     * remembered. apply updates the preferences in memory at once and writes them to disk in the
     * background.
     */
    private void saveAccountIdToLocalCache(Activity act, String type, String accountId) {
        SharedPreferences prefs = act.getSharedPreferences("WarriorLoginPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("warrior_third_account_id", accountId);
        editor.putString("warrior_third_account_type", type);
        editor.apply();
    }

    /**
     * Prepares bind state, then runs a normal login with its own wrapper callback. Bind events: 1
     * at start, 10 when the login succeeds (which moves on to requestGameData), 11 when it fails.
     * An early login failure such as "1000" also arrives here through the wrapper.
     */
    public void bindThirdAccount(Activity act, int loginType, final WarriorBindAccountCallback<WarriorBindAccountResult> callback){
        m_CurrentBindRetryNum = 0;
        m_WarriorBindCallback = callback;
        m_CurrentLoginType = loginType;
        m_BindAccountOperation = 1;
        eventBindAccount(1, "");
        login(act, loginType, new WarriorLoginCallBack<WarriorLoginUnifyResult>() {
            @Override
            public void onSuccess(WarriorLoginUnifyResult warriorLoginUnifyResult) {
                eventBindAccount(10, "");
                requestGameData();
            }

            @Override
            public void onFailed(String s) {
                eventBindAccount(11, s);
                m_BindAccountOperation = 0;
                m_WarriorBindCallback.onFailed(1, s);
            }
        });
    }

    /**
     * Same naming as event2WarriorAnalytics, but sends an error_reason instead of user ids or
     * elapsed time.
     */
    public void event2WarriorAnalytics2(int loginResult, String errorString) {
        String name;
        if (m_CurrentLoginType == WarriorLoginType.Facebook){
            name = "facebook";
        } else if (m_CurrentLoginType == WarriorLoginType.Google) {
            name = "google";
        } else if (m_CurrentLoginType == WarriorLoginType.VK) {
            name = "vk";
        } else {
            name = "游客";
        }
        Map<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("login_type", name);
        eventProperties.put("login_result", loginResult);
        eventProperties.put("error_reason", errorString);
        eventProperties.put("login_bindAccount", m_BindAccountOperation);
        WarriorAnalytics.getInstance().event("login", eventProperties);
    }

    /**
     * Adds the account id for tourist, Facebook, Google and VK, and the mail only for Google. An
     * unknown type gets only the name, and login_deltatime is always 0.
     */
    public void event2WarriorAnalytics3(int loginResult, String accountId, String mail) {
        String name;
        Map<String, Object> eventProperties = new HashMap<>();
        if (m_CurrentLoginType == WarriorLoginType.Tourist){
            name = "游客";
            eventProperties.put("login_account_id", accountId);
        } else if (m_CurrentLoginType == WarriorLoginType.Facebook) {
            name = "facebook";
            eventProperties.put("login_account_id", accountId);
        } else if (m_CurrentLoginType == WarriorLoginType.Google) {
            name = "google";
            eventProperties.put("login_account_mail", mail);
            eventProperties.put("login_account_id", accountId);
        } else if (m_CurrentLoginType == WarriorLoginType.VK) {
            name = "vk";
            eventProperties.put("login_account_id", accountId);
        } else {
            name = "游客";
        }
        eventProperties.put("login_type", name);
        eventProperties.put("login_result", loginResult);
        eventProperties.put("login_bindAccount", m_BindAccountOperation);
        eventProperties.put("login_deltatime", 0);
        WarriorAnalytics.getInstance().event("login", eventProperties);
    }

    /**
     * Result codes sent from this class are 1, 10, 11, 20 and 21, and other_info carries the error
     * text on failures.
     */
    public void eventBindAccount(int result, String otherInfo) {
        Map<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("result", result);
        eventProperties.put("other_info", otherInfo);
        WarriorAnalytics.getInstance().event("bind_account", eventProperties);
    }

    /**
     * A JSONException is only logged, so no property is set in that case.
     */
    public void eventFacebookId2ThinkingData(String facebookId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("warrior_facebook_user_id", facebookId);
            WarriorThinkingAnalytics.getInstance().setUserProperties("set", jsonObject);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void eventUserId2ThinkingData(String userId, String uuid) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("warrior_game_server_user_id", userId);
            jsonObject.put("warrior_game_server_uuid", uuid);
            WarriorThinkingAnalytics.getInstance().setUserProperties("set", jsonObject);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public boolean getFacebookBindState(){
        return m_IsBindFacebook ;
    }

    public boolean getGoogleBindState(){
        return m_IsBindGoogle ;
    }

    public boolean getVKBindState(){
        return m_IsBindVK ;
    }

    /**
     * The type and callback are stored first so the early failures below reach this call's
     * callback. An exception thrown inside the try is only logged, and the callback is not invoked
     * for it.
     */
    public void login(Activity act, int loginType, final WarriorLoginCallBack<WarriorLoginUnifyResult> callBack){
        m_CurrentLoginType = loginType ;
        m_WarriorLoginCallBack = callBack;

        // Fails with "1000" before any analytics event while WarriorGameServer's dynamic request
        // has not finished.
        if (!WarriorGameServer.getInstance().isRequestDynamicFinish()) {
            m_WarriorLoginCallBack.onFailed("1000");
            return;
        }
        event2WarriorAnalytics(11, 0);
        try {
            String _deviceId = WarriorTouristLogin.getInstance().getAndroidId(act);
            // Tourist login sends empty loginType and accountId, identifying the player by device
            // id alone.
            if(loginType == WarriorLoginType.Tourist){//游客登录
                event2WarriorAnalytics3(12, _deviceId, "");
                loginGameServer("", "", _deviceId);
            } else if(loginType == WarriorLoginType.Facebook) {//facebook登录
                String localCacheAccountId = getLocalCacheAccountId(act, "facebook_bind");
                // An empty cache means no stored Facebook id, so the Facebook sign-in runs;
                // otherwise the cached id goes straight to the server.
                if (localCacheAccountId.equals("")) {
                    WarriorFacebookLogin.getInstance().login(act, new WarriorLoginCallBack<WarriorFBLoginResult>() {
                        @Override
                        public void onSuccess(WarriorFBLoginResult warriorLoginResult) {
                            m_TempAccountId = warriorLoginResult.getUserId();
                            event2WarriorAnalytics3(12, m_TempAccountId, "");
                            // The id is cached before the server login, so later Facebook logins
                            // skip the sign-in even if this server login fails.
                            saveAccountIdToLocalCache(act, "facebook_bind", warriorLoginResult.getUserId());
                            loginGameServer("facebook_bind", warriorLoginResult.getUserId(), _deviceId);
                        }

                        @Override
                        public void onFailed(String errorCode) {
                            // Error "1004" is counted as event 14 and every other error as 13.
                            if (errorCode.equals("1004")) {
                                event2WarriorAnalytics(14, 0);
                            } else {
                                event2WarriorAnalytics(13, 0);
                            }
                            // Skips reporting if the callback has already been cleared.
                            if (m_WarriorLoginCallBack == null)
                                return;
                            m_WarriorLoginCallBack.onFailed(errorCode);
                            m_WarriorLoginCallBack = null;
                        }
                    });
                } else {
                    m_TempAccountId = localCacheAccountId;
                    event2WarriorAnalytics3(12, m_TempAccountId, "");
                    loginGameServer("facebook_bind", localCacheAccountId, _deviceId);
                }
            } else if(loginType == WarriorLoginType.Google) {//Google登录
                String localCacheAccountId = getLocalCacheAccountId(act, "google_bind");
                if (localCacheAccountId.equals("")) {
                    WarriorGoogleLogin.getInstance().login(act, new WarriorLoginCallBack<String>() {
                        @Override
                        public void onFailed(String s) {
                            if (s.equals("1004")) {
                                event2WarriorAnalytics(14, 0);
                            } else {
                                event2WarriorAnalytics(13, 0);
                            }
                            if (m_WarriorLoginCallBack == null)
                                return;
                            m_WarriorLoginCallBack.onFailed(s);
                            m_WarriorLoginCallBack = null;
                        }

                        @Override
                        public void onSuccess(String s) {
                            // Only a fresh Google sign-in sends the mail; the cached path below
                            // passes "".
                            event2WarriorAnalytics3(12, s, WarriorGoogleLogin.getInstance().getMailInfo());
                            m_TempAccountId = s;
                            saveAccountIdToLocalCache(act, "google_bind", s);
                            loginGameServer("google_bind", s, _deviceId);
                        }
                    });
                } else {
                    m_TempAccountId = localCacheAccountId;
                    event2WarriorAnalytics3(12, m_TempAccountId, "");
                    loginGameServer("google_bind", localCacheAccountId, _deviceId);
                }
            } else if (loginType == WarriorLoginType.VK) {
                String localCacheAccountId = getLocalCacheAccountId(act, "vk_bind");
                if (localCacheAccountId.equals("")) {
                    WarriorVKLogin.getInstance().login(act, new WarriorLoginCallBack<WarriorVKLoginResult>() {
                        @Override
                        public void onFailed(String s) {
                            // VK failures are always counted as 13, with no "1004" case.
                            event2WarriorAnalytics(13, 0);
                            if (m_WarriorLoginCallBack == null)
                                return;
                            m_WarriorLoginCallBack.onFailed(s);
                            m_WarriorLoginCallBack = null;
                        }

                        @Override
                        public void onSuccess(WarriorVKLoginResult vkLoginResult) {
                            event2WarriorAnalytics3(12, vkLoginResult.getUserId(), "");
                            m_TempAccountId = vkLoginResult.getUserId();
                            saveAccountIdToLocalCache(act, "vk_bind", m_TempAccountId);
                            loginGameServer("vk_bind", m_TempAccountId, _deviceId);
                        }
                    });
                } else {
                    m_TempAccountId = localCacheAccountId;
                    event2WarriorAnalytics3(12, m_TempAccountId, "");
                    loginGameServer("vk_bind", localCacheAccountId, _deviceId);
                }
            } else {
                // Unknown login types fail with "1001" after the start event has already been
                // sent.
                m_WarriorLoginCallBack.onFailed("1001");
            }
        } catch (Exception e) {
            Log.e(TAG, "login error -> " + e.getMessage());
        }
    }

    /**
     * Only the exact string "1" sets the flag; any other string, including "", clears it, and a
     * null argument throws NullPointerException.
     */
    public void setFacebookBind(String bind){
        if(bind.equals("1")){
            m_IsBindFacebook = true ;
        }else {
            m_IsBindFacebook = false ;
        }
    }

    public void setGoogleBind(String bind){
        if(bind.equals("1")){
            m_IsBindGoogle = true ;
        }else {
            m_IsBindGoogle = false ;
        }
    }

    public void setVKBind(String bind) {
        if(bind.equals("1")){
            m_IsBindVK = true ;
        }else {
            m_IsBindVK = false ;
        }
    }
}
