/*
 * Client for a payment server: each public request method builds a JSON body, posts it to the base
 * URL plus a per-operation path with one shared header set, and turns the JSON reply into calls on
 * the caller's callback. init must succeed before any request is sent, because each request method
 * checks the initialized flag first. A reply whose "status" field is the string "200" goes to
 * onSuccess with an operation-specific string. Any other status goes to onFailed with that status
 * as an int and the reply's "message". Transport failures and thrown errors from the HTTP layer
 * are passed on unchanged.
 */
package com.talviria.purchase;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talviria.common.WarriorGameInfo;
import com.talviria.core.WarriorGame;
import com.talviria.socket.WarriorHttpCallback;
import com.talviria.socket.WarriorHttpTools;

import java.util.HashMap;
import java.util.Map;

public class WarriorPurchaseSystem {

    private static final String TAG = "WarriorPurchaseSystem";
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static WarriorPurchaseSystem m_Inst = null;
    /**
     * Set only by init once an app id is found; every request method reads it before sending
     * anything.
     */
    private boolean m_Inited = false;
    /**
     * Sent as the X-WRE-APP-ID header; it stays empty until init reads it from the game config.
     */
    private String m_AppId = "";
    private String m_ServerUrl = "https://pay-server.example/payment";
    private String m_CreateOrderUrl = "/api/payment/create";
    private String m_VerifyOrderUrl = "/api/payment/android";
    private String m_ConsumeOrderUrl = "/api/payment/finish";
    private String m_ReplenishmentUrl = "/api/payment/supplement";

    /**
     * Later calls return the same object, so the init state and app id carry over to every caller.
     */
    public static WarriorPurchaseSystem getInstance(){
        if (m_Inst == null){
            m_Inst = new WarriorPurchaseSystem();
        }
        return m_Inst;
    }

    public void init(){
        // The app id is re-read on every call, before the duplicate check, so a repeat call still
        // replaces the value the headers use.
        m_AppId = WarriorGame.getInstance().getGameConfig("warrior_server_app_id");
        // With no configured app id the flag stays false, and every later request logs "Not
        // initialized" and returns.
        if (m_AppId.equals("")){
            return;
        }
        // A repeat call after a successful init changes nothing else and logs only in debug mode.
        if (m_Inited){
            if (WarriorGame.getInstance().getDebugMode()){
                Log.d(TAG, "init: 重复初始化");
            }
            return;
        }
        m_Inited = true;
    }

    /**
     * 创建订单
     * @param userId 用户id
     * @param gameOrder 游戏订单号
     * @param goodsId 商品id
     * @param price 价格
     * @param currency 货币符号
     * @param ext 透传数据
     * @param callback 回调函数
     */
    public void createOrder(String userId, String gameOrder, String goodsId, double price, String currency, String ext, WarriorPurchaseCommonCallback callback){
        // Before init this returns after logging, and the callback is never called, so a caller
        // waiting on it gets no reply.
        if (!m_Inited){
            Log.e(TAG, "Not initialized");
            return;
        }
        String url = this.m_ServerUrl + this.m_CreateOrderUrl;
        JSONObject json = new JSONObject();
        json.put("userId", userId);
        json.put("rechargeId", gameOrder);
        json.put("productId", goodsId);
        // The price is sent as text from String.valueOf, so 4.99 becomes "4.99" and 5 becomes
        // "5.0".
        json.put("amount", String.valueOf(price));
        json.put("currency", currency);
        json.put("rechargeInfo", ext);
        // All four request methods build this same header set.
        Map<String,String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-WRE-APP-ID", this.m_AppId);
        headers.put("X-WRE-VERSION", WarriorGameInfo.getInstance().getVersion());
        headers.put("X-WRE-CHANNEL", "android");
        WarriorHttpTools.doHttpPost(url, json.toJSONString(), headers, new WarriorHttpCallback() {
            @Override
            public void onSuccess(String data) {
                JSONObject res = JSON.parseObject(data);
                String status = res.getString("status");
                // This compares the "status" field in the reply body as a string, not the HTTP
                // status code.
                if (status.equals("200")){
                    JSONObject jsonData = res.getJSONObject("data");
                    // The server-assigned serialId is the order number handed to onSuccess;
                    // verifyOrder and consumeOrder take it back as their serialId.
                    String orderNumber = jsonData.getString("serialId");
                    jsonData.getBigDecimal("amountUsd");
                    callback.onSuccess(orderNumber);
                }
                else{
                    String message = res.getString("message");
                    // The status text is parsed into the failure code, so a reply status of "403"
                    // arrives as onFailed(403, message).
                    callback.onFailed(Integer.parseInt(status), message);
                }
            }

            @Override
            public void onFailed(int statusCode, String errMsg) {
                // Failures reported by the HTTP layer reach the caller with their own code and
                // message.
                callback.onFailed(statusCode, errMsg);
            }

            @Override
            public void onThrow(String errMsg) {
                callback.onThrow(errMsg);
            }
        });
    }

    /**
     * 验证订单
     * @param serialId 订单流水号
     * @param jsonData 支付返回的数据
     * @param signature 支付返回的签名
     * @param callback 回调函数
     */
    public void verifyOrder(String serialId, String jsonData, String signature, WarriorPurchaseCommonCallback callback){
        if (!m_Inited){
            Log.e(TAG, "Not initialized");
            return;
        }
        // Sends the server order's serialId together with the purchase data and signature from the
        // payment, so the server can check them.
        String url = this.m_ServerUrl + this.m_VerifyOrderUrl;
        JSONObject json = new JSONObject();
        json.put("serialId", serialId);
        json.put("dataJson", jsonData);
        json.put("sign", signature);
        Map<String,String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-WRE-APP-ID", this.m_AppId);
        headers.put("X-WRE-VERSION", WarriorGameInfo.getInstance().getVersion());
        headers.put("X-WRE-CHANNEL", "android");
        WarriorHttpTools.doHttpPost(url, json.toJSONString(), headers, new WarriorHttpCallback() {
            @Override
            public void onSuccess(String data) {
                JSONObject res = JSON.parseObject(data);
                String status = res.getString("status");
                if (status.equals("200")){
                    // onSuccess receives the literal status "200" and no other reply data.
                    callback.onSuccess(status);
                }
                else{
                    String message = res.getString("message");
                    callback.onFailed(Integer.parseInt(status), message);
                }
            }

            @Override
            public void onFailed(int statusCode, String errMsg) {
                callback.onFailed(statusCode, errMsg);
            }

            @Override
            public void onThrow(String errMsg) {
                callback.onThrow(errMsg);
            }
        });
    }

    /**
     * 消耗订单补单
     * @param serialId 订单流水号
     * @param callback 回调函数
     */
    public void consumeOrder(String serialId, WarriorPurchaseCommonCallback callback){
        if (!m_Inited){
            Log.e(TAG, "Not initialized");
            return;
        }
        // The request carries only the serialId of the order to finish.
        String url = this.m_ServerUrl + this.m_ConsumeOrderUrl;
        JSONObject json = new JSONObject();
        json.put("serialId", serialId);
        Map<String,String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-WRE-APP-ID", this.m_AppId);
        headers.put("X-WRE-VERSION", WarriorGameInfo.getInstance().getVersion());
        headers.put("X-WRE-CHANNEL", "android");
        WarriorHttpTools.doHttpPost(url, json.toJSONString(), headers, new WarriorHttpCallback() {
            @Override
            public void onSuccess(String data) {
                JSONObject res = JSON.parseObject(data);
                String status = res.getString("status");
                if (status.equals("200")){
                    // As in verifyOrder, success passes only the status string.
                    callback.onSuccess(status);
                }
                else{
                    String message = res.getString("message");
                    callback.onFailed(Integer.parseInt(status), message);
                }
            }

            @Override
            public void onFailed(int statusCode, String errMsg) {
                callback.onFailed(statusCode, errMsg);
            }

            @Override
            public void onThrow(String errMsg) {
                callback.onThrow(errMsg);
            }
        });
    }

    /**
     * 获取补单列表
     * @param userId 用户id
     * @param callback 回调函数
     */
    public void getReplenishmentList(String userId, WarriorPurchaseCommonCallback callback){
        if (!m_Inited){
            Log.e(TAG, "Not initialized");
            return;
        }
        // The request asks for this user's pending replenishment orders.
        String url = this.m_ServerUrl + this.m_ReplenishmentUrl;
        JSONObject json = new JSONObject();
        json.put("userId", userId);
        Map<String,String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-WRE-APP-ID", this.m_AppId);
        headers.put("X-WRE-VERSION", WarriorGameInfo.getInstance().getVersion());
        headers.put("X-WRE-CHANNEL", "android");
        WarriorHttpTools.doHttpPost(url, json.toJSONString(), headers, new WarriorHttpCallback() {
            @Override
            public void onSuccess(String data) {
                JSONObject res = JSON.parseObject(data);
                String status = res.getString("status");
                if (status.equals("200")){
                    // The "data" array is turned back into JSON text, so the callback gets a
                    // string it must parse again.
                    JSONArray jsonArray = res.getJSONArray("data");
                    callback.onSuccess(jsonArray.toJSONString());
                }
                else{
                    String message = res.getString("message");
                    callback.onFailed(Integer.parseInt(status), message);
                }
            }

            @Override
            public void onFailed(int statusCode, String errMsg) {
                callback.onFailed(statusCode, errMsg);
            }

            @Override
            public void onThrow(String errMsg) {
                callback.onThrow(errMsg);
            }
        });
    }
}
