/*
 * Logs a user into the game server over HTTPS, either with a caller-built parameter map or with a
 * user id and device id, and binds a third-party account to a user. Each public entry point queues
 * a Handler on HttpThread, and the Handler's action runs a private method that does a blocking
 * JSON POST with app headers drawn from WarriorGame config and WarriorGameServer. On a 200 reply
 * the parsed JSON replaces the uuid, token, user id, login flag and last result held by the single
 * shared instance, which the getters then read. Failures go to analytics with 21 for a non-200
 * status and 22 for an exception, and every path ends by calling the callback with either the
 * result or "1003".
 */
package com.talviria.gameServer.login;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talviria.core.WarriorGame;
import com.talviria.gameServer.core.WarriorGameServer;
import com.talviria.gameServer.login.bridge.WarriorLogin;
import com.talviria.gameServer.login.newBridge.WarriorBindAccountResult;
import com.talviria.gameServer.login.newBridge.WarriorBindThridAccountCallback;
import com.talviria.gameServer.login.newBridge.WarriorLoginBridge;
import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class WarriorGameServerLogin {

    private final static String TAG = "WarriorGameServerLogin";
    /**
     * Created on the first getInstance call and then reused, so all login and bind requests write
     * into the same state fields.
     */
    private static WarriorGameServerLogin m_Inst;

    private String m_Uuid = null;
    private String m_Token = null;
    private String m_UserId = null;
    private JSONObject m_LoginResult = null;
    private boolean m_IsLogin = false;
    private String m_GoogleBind = "0";
    private String m_FacebookBind = "0";
    private String m_IsConflict = "0";

    /**
     * Sends a bind request for the user, device and third account. A successful reply overwrites
     * the stored uuid, token, user id and last result just as a login does, so binding also leaves
     * this instance logged in.
     */
    private void bindWithThirdAccount(String userId, String deviceId, String thirdAccountType, String thirdAccountId, WarriorBindThridAccountCallback<WarriorBindAccountResult> callback) {
        String gameData = "";
        String loginTime = "";
        // Becomes true once the login state has been stored; later failures keep the success result
        boolean isSuccess = false;
        Map<String, String> bindAccountData = new HashMap<String, String>();
        bindAccountData.put("userId", userId);
        bindAccountData.put("deviceId", deviceId);
        // The type gets a suffix only in the request body: "facebook" is sent as "facebook_bind",
        // while analytics and the callback result still get the bare "facebook".
        bindAccountData.put("thirdAccountType", thirdAccountType + "_bind");
        bindAccountData.put("thirdAccountId", thirdAccountId);
        String bindAccountDataJson = JSON.toJSONString(bindAccountData);
        try {
            URL url = new URL(WarriorGameServer.getInstance().getBindAccountUrl());
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Both the connect and read limits are 10 * 1000 = 10000 ms, so a stalled server ends
            // in the IOException branch after about ten seconds in either phase.
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The header values are read from the game config on every request, so a config change
            // applies to the next call.
            connection.setRequestProperty("X-WRE-APP-ID", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
            connection.setRequestProperty("X-WRE-APP-NAME", WarriorGame.getInstance().getGameConfig("warrior_server_app_name"));
            connection.setRequestProperty("X-WRE-VERSION", WarriorGameServer.getInstance().getAppVersion());
            connection.setRequestProperty("X-WRE-CHANNEL", WarriorGame.getInstance().getGameConfig("warrior_server_app_channel"));

            OutputStream output = connection.getOutputStream();
            // getBytes() uses the platform default charset, which is UTF-8 on Android, matching
            // the UTF-8 used to read the reply.
            output.write(bindAccountDataJson.getBytes());
            output.close();

            // Any status other than 200, including other 2xx codes, counts as failure; a 404 is
            // reported with code 21 and the message "404".
            if (connection.getResponseCode() != 200) {
                String errorMessage = "" + connection.getResponseCode();
                Log.d(TAG, "绑定失败, code : " + errorMessage);
                WarriorLoginBridge.getInstance().eventBindAccount(21, thirdAccountType, thirdAccountId, errorMessage);
            } else {
                InputStream input = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                // readLine drops the line breaks, but JSON text cannot hold a raw newline inside a
                // string, so the joined body still parses the same.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                reader.close();
                // An empty or malformed body surfaces as an exception, handled by the catch-all
                // branch and reported with code 22.
                JSONObject json = JSON.parseObject(buffer.toString());
                // Keys missing from the reply leave these fields null, replacing any value from an
                // earlier login.
                m_Uuid = json.getString("uuid");
                m_Token = json.getString("token");
                m_UserId = json.getString("userId");
                loginTime = json.getString("loginTime");
                gameData = json.getString("gameData");
                m_IsLogin = true;
                isSuccess = true;
                m_LoginResult = json;
                String result = JSON.toJSONString(json);
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.d(TAG, "绑定成功! ：" + result);
                }
            }
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            Log.d(TAG, "网络IO异常" + e.getMessage());
            WarriorLoginBridge.getInstance().eventBindAccount(22, thirdAccountType, thirdAccountId, errorMessage);
        } catch (Exception e) {
            String errorMessage = e.getMessage();
            Log.d(TAG, "其他异常" + e.getMessage());
            WarriorLoginBridge.getInstance().eventBindAccount(22, thirdAccountType, thirdAccountId, errorMessage);
        }
        // The callback is invoked on whichever thread runs the Handler, only after the connection
        // work has finished.
        if (isSuccess) {
            callback.onSuccess(new WarriorBindAccountResult(m_UserId, m_Uuid, gameData, loginTime, thirdAccountType, thirdAccountId));
        } else {
            // Status, IO and parse failures all reach the caller as the same "1003"; only the
            // analytics event carries the detail.
            callback.onFailed("1003");
        }
    }

    public static WarriorGameServerLogin getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorGameServerLogin();
        }
        return m_Inst;
    }

    /**
     * Posts an already serialized JSON string. Besides the shared login state, it reads the points
     * balance and three bind flags from the reply and passes the flags on to WarriorLogin.
     */
    private void loginGameServer(String loginParams, WarriorGameServerLoginCallback callback) {
        // Becomes true once the login state has been stored; later failures keep the success result
        boolean isSuccess = false;
        String loginTime = "";
        long total_coins = 0;
        try {
            URL url = new URL(WarriorGameServer.getInstance().getLoginUrl());
            // Logs the full login URL at error level whether or not debug mode is on.
            Log.e(TAG, url.toString());
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-WRE-APP-ID", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
            connection.setRequestProperty("X-WRE-APP-NAME", WarriorGame.getInstance().getGameConfig("warrior_server_app_name"));
            connection.setRequestProperty("X-WRE-VERSION", WarriorGameServer.getInstance().getAppVersion());
            connection.setRequestProperty("X-WRE-CHANNEL", WarriorGame.getInstance().getGameConfig("warrior_server_app_channel"));

            OutputStream output = connection.getOutputStream();
            output.write(loginParams.getBytes());
            output.close();

            if (connection.getResponseCode() != 200) {
                // Unlike the other two requests, the message carries a prefix: a 500 reply is
                // reported as "code:500".
                String errorMessage = "code:" + connection.getResponseCode();
                Log.d(TAG, "游戏服登陆失败 " + errorMessage);
                // Failures here go through WarriorLogin rather than WarriorLoginBridge, so they
                // reach a different analytics call than bind and user-id login failures.
                WarriorLogin.getInstance().event2WarriorAnalytics2(21, errorMessage);
            } else {
                InputStream input = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                reader.close();
                JSONObject json = JSON.parseObject(buffer.toString());
                m_Uuid = json.getString("uuid");
                m_Token = json.getString("token");
                m_UserId = json.getString("userId");
                loginTime = json.getString("loginTime");
                // getLongValue yields 0 when "points" is absent or null, so the callback then
                // reports 0 coins.
                total_coins = json.getLongValue("points");
                // The bind flags are passed on as the raw strings from the reply, or null when a
                // key is absent.
                WarriorLogin.getInstance().setGoogleBind(json.getString("googleBind"));
                WarriorLogin.getInstance().setFacebookBind(json.getString("facebookBind"));
                WarriorLogin.getInstance().setVKBind(json.getString("vkBind"));
                m_IsLogin = true;
                isSuccess = true;
                m_LoginResult = json;
                String result = JSON.toJSONString(json);
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.d(TAG, "游戏服登陆成功! ：" + result);
                }
            }
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            Log.d(TAG, "网络IO异常*" + e.getMessage());
            WarriorLogin.getInstance().event2WarriorAnalytics2(22, errorMessage);
        } catch (Exception e) {
            String errorMessage = e.getMessage();
            Log.d(TAG, "其他异常" + e.getMessage());
            WarriorLogin.getInstance().event2WarriorAnalytics2(22, errorMessage);
        }
        if (isSuccess) {
            callback.onSuccess(m_UserId, m_Uuid, loginTime, total_coins);
        } else {
            callback.onFailed("1003");
        }
    }

    /**
     * Logs in with only a user id and device id against the newer login URL. It stores the same
     * shared state as the other login but does not read a points value.
     */
    private void loginGameServerByUserId(String userId, String deviceId, WarriorGameServerLoginCallback callback) {
        String loginTime = "";
        boolean isSuccess = false;
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        params.put("deviceId", deviceId);
        String loginDataJson = JSON.toJSONString(params);
        try {
            URL url = new URL(WarriorGameServer.getInstance().getNewLoginUrl());
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-WRE-APP-ID", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
            connection.setRequestProperty("X-WRE-APP-NAME", WarriorGame.getInstance().getGameConfig("warrior_server_app_name"));
            connection.setRequestProperty("X-WRE-VERSION", WarriorGameServer.getInstance().getAppVersion());
            connection.setRequestProperty("X-WRE-CHANNEL", WarriorGame.getInstance().getGameConfig("warrior_server_app_channel"));

            OutputStream output = connection.getOutputStream();
            output.write(loginDataJson.getBytes());
            output.close();

            // The branches are in the opposite order from the other two requests, but a 200 reply
            // is still the only success case.
            if (connection.getResponseCode() == 200) {
                InputStream input = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                StringBuffer buffer = new StringBuffer();
                String line = "";

                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                reader.close();

                JSONObject json = JSON.parseObject(buffer.toString());
                m_Uuid = json.getString("uuid");
                m_Token = json.getString("token");
                m_UserId = json.getString("userId");
                loginTime = json.getString("loginTime");
                m_IsLogin = true;
                isSuccess = true;
                m_LoginResult = json;
                String result = JSON.toJSONString(json);
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.d(TAG, "游戏服登陆成功! ：" + result);
                }
            } else {
                String errorMessage = "" + connection.getResponseCode();
                Log.d(TAG, "游戏服登陆失败, code : " + errorMessage);
                // Unlike the other login, failure events here include the userId that was
                // attempted.
                WarriorLoginBridge.getInstance().event2WarriorAnalytics(21, userId, errorMessage, 0);
            }
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            Log.d(TAG, "网络IO异常" + e.getMessage());
            WarriorLoginBridge.getInstance().event2WarriorAnalytics(22, userId, errorMessage, 0);
        } catch (Exception e) {
            String errorMessage = e.getMessage();
            Log.d(TAG, "其他异常" + e.getMessage());
            WarriorLoginBridge.getInstance().event2WarriorAnalytics(22, userId, errorMessage, 0);
        }
        if (isSuccess) {
            // The coin total is always passed as 0, since this reply's points are not read.
            callback.onSuccess(m_UserId, m_Uuid, loginTime, 0);
        } else {
            callback.onFailed("1003");
        }
    }

    /**
     * Returns as soon as the Handler is queued; the bind result arrives later through the
     * callback.
     */
    public void bindThirdAccount(String userId, String deviceId, String thirdAccountType, String thirdAccountId, WarriorBindThridAccountCallback<WarriorBindAccountResult> callback) {
        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                bindWithThirdAccount(userId, deviceId, thirdAccountType, thirdAccountId, callback);
            }
        });
    }

    /**
     * Returns the whole JSON object from the most recent successful login or bind, or null before
     * any success. The not-logged-in message is logged only in debug mode.
     */
    public JSONObject getLoginResult() {
        if (m_LoginResult == null) {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "WarriorGameServerLogin not logged in");
            }
            return null;
        }
        return m_LoginResult;
    }

    /**
     * Null until a login or bind succeeds, and null again if a later success reply lacks "token".
     */
    public String getToken() {
        return m_Token;
    }

    public String getUserId() {
        return m_UserId;
    }

    public String getUuid() {
        return m_Uuid;
    }

    /**
     * Set to true on the first success and never reset here, so it stays true even after a later
     * request fails.
     */
    public boolean isLoginIn() {
        return m_IsLogin;
    }

    /**
     * The map is serialized only when the Handler runs, so changes the caller makes to it before
     * then alter what is sent.
     */
    public void login(Map<String, Object> loginParams, WarriorGameServerLoginCallback callback) {
        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                loginGameServer(JSON.toJSONString(loginParams), callback);
            }
        });
    }

    /**
     * Queues the request and returns at once; the outcome arrives through the callback.
     */
    public void loginWithUserId(String userId, String deviceId, WarriorGameServerLoginCallback callback) {
        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                loginGameServerByUserId(userId, deviceId, callback);
            }
        });
    }

}
