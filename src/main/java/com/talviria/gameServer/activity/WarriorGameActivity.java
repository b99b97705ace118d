/*
 * Fetches a user's activity configuration from a remote gateway and hands it to a caller-supplied
 * callback as a list of WarriorActivityData. requestActivityData builds the query URL from the
 * configured app id and the caller's arguments, then queues the blocking HTTPS GET on the shared
 * HttpThread so the caller returns at once. The queued work parses the response's "data" array,
 * calls onSuccess or onFailed, and then sends one analytics event per attempt with an outcome code
 * and the elapsed time. getInstance lazily creates one shared instance that every caller reuses.
 */
package com.talviria.gameServer.activity;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talviria.core.WarriorGame;
import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;
import com.talviria.warriorAnalytics.WarriorAnalytics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class WarriorGameActivity{
    private static final String TAG = "WarriorGameActivity";
    private static WarriorGameActivity m_Inst = null;

    public static WarriorGameActivity getInstance() {
        if(m_Inst == null){
            m_Inst = new WarriorGameActivity();
        }
        return m_Inst;
    }

    //请求后台活动数据
    public void requestActivityData(String countryCode,String version,String activityType,String uniqueId,final WarriorGameActivityCallback callback){
        // The arguments are inserted in the order appId, type, version, country, userId, matching
        // the placeholders, and none of them is URL-encoded, so a value containing '&' or a space
        // changes the query string.
        final String url = String.format("https://gw.api-gateway.example/client-api/rfm/user/activity/get?appId=%s&type=%s&version=%s&country=%s&userId=%s",
                WarriorGame.getInstance().getGameConfig("warrior_server_app_id"),
                activityType,
                version,
                countryCode,
                uniqueId);

        // Nothing runs here except queuing, so the callback fires only later, when HttpThread
        // processes this handler.
        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                doHttpGetRequestActivityData(url,callback);
            }
        });
    }

    /**
     * 发送GET请求
     */
    private void doHttpGetRequestActivityData(String url,final WarriorGameActivityCallback callback){
        //开始时间
        long startTime = System.currentTimeMillis();
        // Any exception reaches the outer catch and is reported as "1002". This includes a
        // connection error, invalid JSON, or a response whose "data" key is missing, which makes
        // array null and array.size() throw.
        try{
            URL realUrl = new URL(url);
            // 打开和URL之间的连接
            HttpsURLConnection connection = (HttpsURLConnection) realUrl.openConnection();
            // 设置通用的请求属性
            connection.setRequestMethod("GET");
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            connection.setRequestProperty("Content-Type", "application/json");
            // 设置连接主机超时（单位：毫秒）
            connection.setConnectTimeout(10000);
            // 设置从主机读取数据超时（单位：毫秒）
            connection.setReadTimeout(10000);
            // 建立实际的连接
            connection.connect();
            // Only status 200 counts as success. Any other status is passed to onFailed as its
            // decimal text, for example 404 becomes "404".
            if (connection.getResponseCode() == 200) {
                InputStream input = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                StringBuffer buffer = new StringBuffer();
                String line;
                // readLine drops line terminators, so a multi-line body is joined into one line;
                // the JSON parser below does not need those newlines.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                reader.close();
                String result = buffer.toString();
                if(WarriorGame.getInstance().getDebugMode()){
                    Log.d(TAG, "httpGET result : "+ result);
                }
                JSONObject jsStr = JSONObject.parseObject(result);
                JSONArray array = jsStr.getJSONArray("data");
                List<WarriorActivityData> list = new ArrayList<WarriorActivityData>();
                for (int i=0;i<array.size();i++){
                    JSONObject obj = array.getJSONObject(i);
                    WarriorActivityData data = new WarriorActivityData(obj);
                    list.add(data);
                }
                callback.onSuccess(list);
                // The event is sent after onSuccess returns, so the recorded time includes the
                // time spent inside the callback.
                event2WarriorAnalytics(1,"",System.currentTimeMillis()-startTime);
            }else{
                Log.d(TAG, "httpGET 访问url报错 : "+ connection.getResponseCode());
                callback.onFailed(String.valueOf(connection.getResponseCode()));
                event2WarriorAnalytics(2,"",System.currentTimeMillis()-startTime);
            }
        }catch (Exception e){
            Log.e(TAG, "httpGET" + e.getMessage());
            callback.onFailed("1002");
            event2WarriorAnalytics(3,"",System.currentTimeMillis()-startTime);
        }
    }

    /**
     * The state codes used by the callers are 1 for success, 2 for a non-200 status and 3 for an
     * exception; every shown caller passes an empty reason.
     */
    private void event2WarriorAnalytics(int state,String reason,long deltaTime){
        Map<String,Object> eventMap = new HashMap<String,Object>();
        eventMap.put("wre_request_activity_state",state);
        eventMap.put("wre_request_activity_reason",reason);
        eventMap.put("wre_request_activity_deltatime",deltaTime);
        WarriorAnalytics.getInstance().event("wre_request_activity",eventMap);
    }
}
