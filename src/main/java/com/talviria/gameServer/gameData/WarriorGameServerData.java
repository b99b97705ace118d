/*
 * Sends a player's game data to a remote game server and hands each outcome to a caller-supplied
 * callback. Four public calls cover uploading, fetching and deleting game data and changing the
 * diamond count. Each call first checks the login state, then queues a handler on HttpThread that
 * stores the callback in that type's slot and runs one blocking HTTPS request. The request method
 * always finishes by calling requestCallback, which reads the response, calls the stored callback
 * and clears its slot. Every request carries the app identity and login token as headers.
 */
package com.talviria.gameServer.gameData;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talviria.core.WarriorGame;
import com.talviria.gameServer.core.WarriorGameServer;
import com.talviria.gameServer.login.WarriorGameServerLogin;
import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class WarriorGameServerData {
    private static final String TAG = "WarriorGameServerData";

    /**
     * Picks which callback slot requestCallback fills. RequestData is also the only type for which
     * httpGET adds the USERID header.
     */
    private enum RequestType
    {
        UploadData,
        RequestData,
        DeleteData,
        ModifyDiamond,
    }

    /**
     * Created on the first getInstance call. The constructor is public, so a separate instance
     * made with new has its own callback slots.
     */
    private static WarriorGameServerData m_Inst;

    /**
     * Each request type keeps one callback slot. The queued handler fills it when it runs, and
     * HttpThread runs one handler at a time, so a second call of the same type before the first
     * finishes still gets its own result. Each slot is set to null after its result is dispatched.
     */
    private WarriorGameServerDataUploadCallback m_WarriorGameServerUploadDataCallback;
    private WarriorGameServerDataRequestCallback m_RequestServerGameDataCallback;
    private WarriorGameServerDataDeleteCallback m_DeleteServerGameDataCallback;
    private WarriorGameServerModifyDiamondCallback m_ModifyDiamondCallback;
    /**
     * Set only by the delete handler and read only when a delete succeeds, where it supplies the
     * preferences to clear. It is reset to null after each delete result.
     */
    private Activity m_BindAct = null;

    public static WarriorGameServerData getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorGameServerData();
        }
        return m_Inst;
    }

    public WarriorGameServerData() {

    }

    /**
     * Empty data is checked before the login state, so empty data reports "1001" even when logged
     * out. Both early failures call the callback directly from this call, before anything is
     * queued.
     */
    public void  uploadGameData(String data, WarriorGameServerDataUploadCallback callback) {
        if (data == null || data.isEmpty()) {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "WarriorGameServer data is null, If you want to delete game data, please call deleteGameData");
            }
            callback.onFailed("1001");
            return;
        }

        if (isCanSendRequest() == false) {
            callback.onFailed("1000");
            return;
        }

        // The body is a JSON object with keys uuid, appId and data. Because data is a String
        // value, JSON text passed in is sent as an escaped string, not as a nested object.
        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                // The slot is filled only when the queued handler runs, not at call time, so an
                // early failure never touches it.
                m_WarriorGameServerUploadDataCallback = callback;
                Map<String, String> uploadDataMap = new HashMap<String, String>();
                uploadDataMap.put("uuid", WarriorGameServerLogin.getInstance().getUuid());
                uploadDataMap.put("appId", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
                uploadDataMap.put("data", data);
                String stringReq = JSON.toJSONString(uploadDataMap);
                httpPOST(WarriorGameServer.getInstance().getUploadGameDataUrl(), stringReq, RequestType.UploadData);
            }
        });
    }

    public void requestGameData(WarriorGameServerDataRequestCallback callback) {
        if (isCanSendRequest() == false) {
            callback.onFailed("1000");
            return;
        }

        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                m_RequestServerGameDataCallback = callback;
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "requestGameData " + "请求数据地址：" + WarriorGameServer.getInstance().getRequestGameDataUrl());
                }
                // On HTTP 200 the callback receives the "data" field of the response JSON.
                httpGET(WarriorGameServer.getInstance().getRequestGameDataUrl(), RequestType.RequestData);
            }
        });
    }

    /**
     * The activity is needed because a successful delete clears that context's "WarriorLoginPref"
     * preferences. A null act still deletes on the server but leaves local preferences untouched.
     */
    public void deleteGameData(Activity act, WarriorGameServerDataDeleteCallback callback) {
        if (isCanSendRequest() == false) {
            callback.onFailed("1000");
            return;
        }

        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                m_BindAct = act;
                m_DeleteServerGameDataCallback = callback;
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "requestGameData " + "删除游戏服数据：" + WarriorGameServer.getInstance().getRequestGameDataUrl());
                }

                httpGET(WarriorGameServer.getInstance().getClearGameDataUrl(), RequestType.DeleteData);
            }
        });
    }

    public void modifyDiamondData(int num, WarriorGameServerModifyDiamondCallback callback) {
        if (isCanSendRequest() == false) {
            callback.onFailed("1000");
            return;
        }

        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                m_ModifyDiamondCallback = callback;
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "requestGameData " + "修改钻石数量：" + WarriorGameServer.getInstance().getModifyDiamondUrl());
                }

                // num is appended as decimal text directly after the URL with no separator. For
                // example, -5 adds "-5", so the configured URL must end exactly where the number
                // belongs.
                httpGET(WarriorGameServer.getInstance().getModifyDiamondUrl() + num, RequestType.ModifyDiamond);
            }
        });
    }

    /**
     * Shared guard for all four public calls. A false result maps to error code "1000" at each
     * call site.
     */
    private boolean isCanSendRequest() {
        if (WarriorGameServerLogin.getInstance().isLoginIn() == false) {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "WarriorGameServer not login in");
            }
            return false;
        }
        return true;
    }

    /**
     * Reports success only when the status is 200 and the body has been read. Any other status or
     * any exception leaves isSuccess false and result empty.
     */
    private void httpGET(String urlStr, RequestType reType) {
        boolean isSuccess = false;
        String result = "";
        try {
            URL url = new URL(urlStr);
            HttpsURLConnection urlConn = (HttpsURLConnection) url.openConnection();
            urlConn.setRequestMethod("GET");
            urlConn.setRequestProperty("accept", "*/*");
            urlConn.setRequestProperty("connection", "Keep-Alive");
            urlConn.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            urlConn.setRequestProperty("Content-Type", "application/json");
            urlConn.setRequestProperty("X-WRE-APP-ID", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
            urlConn.setRequestProperty("X-WRE-APP-NAME", WarriorGame.getInstance().getGameConfig("warrior_server_app_name"));
            urlConn.setRequestProperty("X-WRE-VERSION", WarriorGameServer.getInstance().getAppVersion());
            urlConn.setRequestProperty("X-WRE-CHANNEL", WarriorGame.getInstance().getGameConfig("warrior_server_app_channel"));
            urlConn.setRequestProperty("X-WRE-TOKEN", WarriorGameServerLogin.getInstance().getToken());

            // The other GET types rely only on the token header to identify the user.
            if (reType == RequestType.RequestData) {
                urlConn.setRequestProperty("USERID", WarriorGameServerLogin.getInstance().getUserId());
            }

            // A connect or read that takes longer than 10 seconds throws. The catch below turns
            // that into a "1002" failure.
            urlConn.setConnectTimeout(10000);
            urlConn.setReadTimeout(10000);
            urlConn.connect();

            int rescode = urlConn.getResponseCode();

            if (rescode == 200) {
                InputStream in = urlConn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuffer str = new StringBuffer();
                String tmpStr;
                // readLine strips line breaks, so a multi-line body is joined with no newlines.
                // That is harmless for JSON but changes any text that depends on line breaks.
                while ((tmpStr = reader.readLine()) != null) {
                    str.append(tmpStr);
                }
                reader.close();

                isSuccess = true;
                result = str.toString();
                Log.d(TAG, "httpGET result : " + result);
            } else {
                Log.d(TAG, "httpGET 访问url报错 : " + urlConn.getResponseCode());
            }
        } catch (Exception e) {
            Log.e(TAG, "httpGET" + e.getMessage());
        }

        // Kept outside the try so the callback fires exactly once even when the request throws.
        requestCallback(reType,isSuccess, result);
    }

    /**
     * Unlike httpGET, isSuccess starts true and is cleared on a non-200 status or an exception.
     * Both methods reach requestCallback with the same meaning.
     */
    private void httpPOST(String url, final String sendMsg, RequestType reType) {
        boolean isSuccess =true;
        String result = "";
        try
        {
            URL posturl = new URL(url);

            HttpsURLConnection con = (HttpsURLConnection)posturl.openConnection();

            con.setRequestMethod("POST");
            con.setConnectTimeout(10000);//连接超时
            con.setReadTimeout(10000);//读取数据超时
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("X-WRE-APP-ID", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
            con.setRequestProperty("X-WRE-APP-NAME", WarriorGame.getInstance().getGameConfig("warrior_server_app_name"));
            con.setRequestProperty("X-WRE-VERSION", WarriorGameServer.getInstance().getAppVersion());
            con.setRequestProperty("X-WRE-CHANNEL", WarriorGame.getInstance().getGameConfig("warrior_server_app_channel"));
            con.setRequestProperty("X-WRE-TOKEN", WarriorGameServerLogin.getInstance().getToken());

            OutputStream os = con.getOutputStream();
            // The body is written before getResponseCode, which is the call that completes the
            // exchange and waits for the reply.
            os.write(sendMsg.getBytes());
            os.close();

            //获取输入流入
            int responceCode = con.getResponseCode();
            if (responceCode == 200) {
                InputStream in = con.getInputStream();
                //对于字节流，要想有缓存功能，必须在外面套上一个字符流
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                //得到缓存中的字符串
                String tmpStr;
                StringBuffer str = new StringBuffer();
                while ((tmpStr = reader.readLine())!= null) {
                    str.append(tmpStr);
                }
                reader.close();
                result = str.toString();
            } else {
                isSuccess = false;
                Log.d(TAG, "httpPOST 失败! " + con.getResponseCode());
            }

        } catch (Exception e) {
            isSuccess = false;
            Log.d(TAG, "httpPOST 失败: " + e.getMessage());
        }

        requestCallback(reType, isSuccess, result);
    }

    /**
     * Error codes delivered from here are "1002" when the HTTP exchange failed, or the server's
     * errorCode for a rejected upload. Each branch nulls its slot after dispatching, so a later
     * result of the same type must have its slot refilled by its own handler first.
     */
    private void requestCallback(RequestType reType, boolean isSuccess, String result) {
        switch (reType) {
            case UploadData: {
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.d(TAG, "发送游戏数据! isSuccess： " + isSuccess + "  result:" + result);
                }

                // HTTP 200 only means the transport worked; the upload also needs the body's
                // status field to equal "200". For example, a body with status "500" passes its
                // errorCode value on to onFailed.
                if (isSuccess == true) {
                    JSONObject jsonResult = JSONObject.parseObject(result);
                    String status = jsonResult.getString("status");
                    if (status.equals("200")) {
                        m_WarriorGameServerUploadDataCallback.onSuccess();
                    } else {
                        String errorCode = jsonResult.getString("errorCode");
                        m_WarriorGameServerUploadDataCallback.onFailed(errorCode);
                    }
                } else {
                    m_WarriorGameServerUploadDataCallback.onFailed("1002");
                }

                m_WarriorGameServerUploadDataCallback = null;
            }
            break;

            case RequestData: {
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.d(TAG, "请求数据! isSuccess： " + isSuccess + "  result:" + result);
                }

                if (isSuccess == true) {
                    // The response status field is not checked here. If the body has no "data"
                    // key, getString returns null and onSuccess receives null.
                    JSONObject json = JSON.parseObject(result);
                    String gameData = json.getString("data");
                    m_RequestServerGameDataCallback.onSuccess(gameData);
                } else {
                    m_RequestServerGameDataCallback.onFailed("1002");
                }

                m_RequestServerGameDataCallback = null;
            }
            break;

            case DeleteData: {
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.d(TAG, "删除数据! ： " + result);
                }

                // On success, every key in "WarriorLoginPref" is removed. commit writes
                // synchronously before onSuccess runs, so the callback sees the cleared
                // preferences.
                if (isSuccess == true) {
                    if (m_BindAct != null)
                    {
                        SharedPreferences pref = m_BindAct.getSharedPreferences("WarriorLoginPref", android.content.Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.clear();
                        editor.commit();
                    }

                    m_DeleteServerGameDataCallback.onSuccess();
                } else {
                    m_DeleteServerGameDataCallback.onFailed("1002");
                }

                m_DeleteServerGameDataCallback = null;
                m_BindAct = null;
            }
            break;

            case ModifyDiamond: {
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.d(TAG, "修改钻石数量 ： " + result);
                }

                // Any HTTP 200 counts as success; the response body is only logged and never
                // parsed.
                if (isSuccess == true) {
                    m_ModifyDiamondCallback.onSuccess();
                } else {
                    m_ModifyDiamondCallback.onFailed("1002");
                }

                m_ModifyDiamondCallback = null;
            }
            break;
        }
    }
}
