/*
 * Sends a player's email address to a collection endpoint as JSON, together with the tracking id
 * and the app id. uploadMailInfo builds the payload on the calling thread and queues the POST on
 * HttpThread. sendMailInfo2Server performs the request and only logs the outcome.
 */
package com.talviria.collect;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.talviria.core.WarriorGame;
import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class WarriorMailInfoCollect {
    private static final String TAG = "WarriorMailInfoCollect";

    private static WarriorMailInfoCollect m_Inst = null;

    public static WarriorMailInfoCollect getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorMailInfoCollect();
        }

        return m_Inst;
    }

    /**
     * Empty string until setAdjustId is called, so uploads made before then carry an empty id.
     */
    private String m_AdjustId = "";

    private void sendMailInfo2Server(String param){
        String reqUrl = "https://gw.collector.example/mail/add";
        try {
            HttpsURLConnection conn = (HttpsURLConnection) new URL(reqUrl).openConnection();

            // 设置请求方法
            conn.setRequestMethod("POST");
            // 设置请求超时时间
            conn.setConnectTimeout(10000);
            // Connecting and reading each time out after 10 seconds, and the resulting exception
            // is only logged.
            conn.setReadTimeout(10000);

            // 设置是否向HttpURLConnection输出
            conn.setDoOutput(true);

            // 设置contentType
            conn.setRequestProperty("Content-Type", "application/json");

            // 写入要发送的数据
            OutputStream os = conn.getOutputStream();
            // getBytes() with no charset argument encodes with the platform default charset.
            os.write(param.getBytes());
            os.close();

            // Reading the response code completes the request; any status other than 200 is logged
            // as a failure, with no retry.
            int responseCode = conn.getResponseCode();
            // 服务器返回“200 OK”
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "upload success");//请求成功 
            } else {
                Log.e(TAG, "upload failed");//请求失败
            }
            conn.disconnect();
        }catch (IOException e) {
            Log.e(TAG, "网络IO异常" + e.getMessage());
        }catch (Exception e){
            Log.e(TAG, "其他异常" + e.getMessage());
        }
    }

    public void setAdjustId(String id){
        m_AdjustId = id;
    }

    public void uploadMailInfo(String email) {
        Map _param = new HashMap();
        _param.put("mail", email);
        _param.put("adjustId", m_AdjustId);
        // The handler below captures this map, so the values sent are the ones present at call
        // time, even if setAdjustId runs before the send.
        _param.put("appId", WarriorGame.getInstance().getGameConfig("bi_app_id"));

        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                sendMailInfo2Server(JSON.toJSONString(_param));
            }
        });
    }
}
