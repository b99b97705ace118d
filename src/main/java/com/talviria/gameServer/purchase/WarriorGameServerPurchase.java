/*
 * Sends purchase-order requests to the game server and routes each reply to the callback of its
 * request type. Each public method first checks login, stores its callback, then queues an HTTPS
 * POST on HttpThread; httpPOST runs there and passes the status and response body to
 * requestCallback. requestCallback parses the JSON for that type and calls onSuccess or onFailed.
 * Callbacks are therefore invoked from inside the queued Handler action, on whatever thread
 * HttpThread runs it.
 */
package com.talviria.gameServer.purchase;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talviria.adjust.WarriorAdjust;
import com.talviria.core.WarriorGame;
import com.talviria.gameServer.core.WarriorGameServer;
import com.talviria.gameServer.login.WarriorGameServerLogin;
import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * Lazily created singleton. Each request type keeps only one pending callback, so a second call of
 * the same type before the first reply replaces it, and both replies reach the newer callback;
 * replenishOrder alone keeps its callback when its request runs.
 */
public class WarriorGameServerPurchase {

    private static WarriorGameServerPurchase m_Inst;
    private static final String TAG = "WarriorGSPurchase";

    /**
     * One pending callback per request type. createOrder, verifyOrder and replenishOrder clear
     * theirs only after onSuccess, so a failure leaves it set; costOrder's callback is never
     * cleared here.
     */
    private WarriorGameServerPurchaseCreateOrderCallback m_CreateOrderCallback;
    private WarriorGameServerPurchaseVerifyOrderCallback m_VerifyOrderCallback;
    private WarriorGameServerPurchaseCostOrderCallback  m_CostOrderCallback;
    private WarriorGameServerPurchaseReplenishOrderCallback m_ReplenishOrderCallback;

    /**
     * Tells httpPOST and requestCallback which callback field and which response parser to use for
     * a reply.
     */
    private enum RequestType {
        CreateOrder,
        VerifyOrder,
        CostOrder,
        ReplenishOrder // 补单
    }

    /**
     * Created on the first call and reused afterwards, so the callback fields are shared by every
     * caller.
     */
    public static WarriorGameServerPurchase getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorGameServerPurchase();
        }
        return m_Inst;
    }

    /**
     * Before anything is queued, a logged-out user gets onFailed("1000") at once on the caller's
     * thread; the same check opens all four request methods.
     */
    public void createOrder(final Map<String, Object> param, WarriorGameServerPurchaseCreateOrderCallback callback) {
        if (!isCanRequest()) {
            callback.onFailed("1000");
            return ;
        }
        // Writes userId and afId into the caller's own map, replacing any values already under
        // those keys.
        param.put("userId", WarriorGameServerLogin.getInstance().getUserId());
        param.put("afId", WarriorAdjust.getInstance().getAdid()); //加入  平台设备id

        // Stored before queuing so that the reply finds it; the body is serialized now, so later
        // changes to param are not sent.
        m_CreateOrderCallback = callback;
        startUpThread(
              WarriorGameServer.getInstance().getCreateOrderUrl(),
              JSON.toJSONString(param),
              RequestType.CreateOrder
        );
    }

    public void verifyOrder(Map<String, Object> param, WarriorGameServerPurchaseVerifyOrderCallback callback) {
        if (!isCanRequest()) {
            callback.onFailed("1000");
            return ;
        }
        m_VerifyOrderCallback = callback;
        startUpThread(
              WarriorGameServer.getInstance().getVerifyOrderUrl(),
              JSON.toJSONString(param),
              RequestType.VerifyOrder
        );
    }

    public void costOrder(Map<String, Object> param, WarriorGameServerPurchaseCostOrderCallback callback) {
        if (!isCanRequest()) {
            callback.onFailed("1000");
            return ;
        }
        m_CostOrderCallback = callback;
        startUpThread(
              WarriorGameServer.getInstance().getCostOrderUrl(),
              JSON.toJSONString(param),
              RequestType.CostOrder
        );
    }

    public void replenishOrder(String account, WarriorGameServerPurchaseReplenishOrderCallback callback) { // 补单函数
        if (!isCanRequest()) {
            callback.onFailed("1000");
            return ;
        }
        // The account string is posted as the raw body, not JSON-encoded, although the
        // Content-Type header still says application/json. The callback is kept when the request
        // runs, one at a time on HttpThread, so a second call before the first reply gets its own.
        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                // Assigned inside the action, so each queued replenish request installs its own
                // callback just before its POST runs.
                m_ReplenishOrderCallback = callback;
                httpPOST(WarriorGameServer.getInstance().getReplenishOrderUrl(), account, RequestType.ReplenishOrder);
            }
        });
    }

    private boolean isCanRequest() {
        if (!WarriorGameServerLogin.getInstance().isLoginIn()) {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "WarriorGameServer not login in");
            }
            return false;
        }
        return true;
    }

    /**
     * Wraps one POST in a Handler so that it runs on HttpThread instead of the calling thread.
     */
    private void startUpThread(final String url, final String param, final RequestType requestType) {
        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                httpPOST(url, param, requestType);
            }
        });
    }

    /**
     * Produces a (success, body) pair for requestCallback: an HTTP 200 gives true with the
     * response body; any other status gives false with the error-stream body; an exception gives
     * false with the exception message.
     */
    private void httpPOST(final String url, String sendMsg, RequestType requestType) {
        boolean success = true;
        String recvMsg = "";

        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "httpPOST url:" + url);
            Log.e(TAG, "httpPOST sendMsg:" + sendMsg);
        }

        // The 10-second connect and read timeouts below bound how long the HttpThread handler can
        // block on one request.
        try {
            URL postUrl = new URL(url);
            HttpsURLConnection con = (HttpsURLConnection) postUrl.openConnection();
            // 设置请求方法为 POST
            con.setRequestMethod("POST");
            // 设置连接超时时间
            con.setConnectTimeout(10 * 1000);
            // 设置读取超时时间
            con.setReadTimeout(10 * 1000);
            // 设置可以向URL输出
            con.setDoOutput(true);

            //设置请求格式为JSON
            con.setRequestProperty("Content-Type", "application/json");
            //设置请求包头,参数为key-value键值对
            con.setRequestProperty("X-WRE-APP-ID", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
            con.setRequestProperty("X-WRE-APP-NAME", WarriorGame.getInstance().getGameConfig("warrior_server_app_name"));
            con.setRequestProperty("X-WRE-VERSION", WarriorGameServer.getInstance().getAppVersion());
            con.setRequestProperty("X-WRE-CHANNEL", WarriorGame.getInstance().getGameConfig("warrior_server_app_channel"));
            // Every request carries the login token plus app id, name, version and channel headers
            // taken from config and server state.
            con.setRequestProperty("X-WRE-TOKEN", WarriorGameServerLogin.getInstance().getToken());

            // 发送数据
            con.getOutputStream().write(sendMsg.getBytes());

            //  判断请求是否成功响应码 200 代表访问成功
            if (con.getResponseCode() == 200) {
                // readLine drops line breaks, so a multi-line body reaches the parser as one
                // joined string.
                success = true;
                // 接受返回的数据
                InputStream inputStream = con.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuffer strber = new StringBuffer();
                String line = null;
                while ((line = in.readLine()) != null) {
                    strber.append(line);
                }
                recvMsg = strber.toString();
            } else {
                success = false;
                // Non-200 replies are read from getErrorStream, and that text becomes the message
                // passed on with success false.
                InputStream inputStream = con.getErrorStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuffer strber = new StringBuffer();
                String line = null;
                while ((line = in.readLine()) != null) {
                    strber.append(line);
                }
                recvMsg = strber.toString();
                Log.d(TAG, "httpPOST 2 访问URL失败：" + recvMsg);
            }
        } catch (Exception ex) {
            // An exception message goes on in place of a response body, and the failure branches
            // of requestCallback log or ignore it.
            recvMsg = ex.getMessage();
            success = false;
            Log.d(TAG, "httpPOST 访问URL失败：" + recvMsg);
        }
        // Hands the result to requestCallback unchanged for each known type; an unknown type gets
        // no callback at all.
        if (requestType == RequestType.CreateOrder) {
            requestCallback(success, recvMsg, RequestType.CreateOrder);
        } else if (requestType == RequestType.VerifyOrder) {
            requestCallback(success, recvMsg, RequestType.VerifyOrder);
        } else if (requestType == RequestType.CostOrder) {
            requestCallback(success, recvMsg, RequestType.CostOrder);
        } else if (requestType == RequestType.ReplenishOrder) {
            requestCallback(success, recvMsg, RequestType.ReplenishOrder);
        }
    }

    /**
     * Each branch turns a raw result into one callback call. A transport failure gives a fixed
     * code per type: 1002 create, 1003 verify, 1004 cost, 1009 replenish. Server-side failures use
     * the body's errorCode.
     */
    private void requestCallback(boolean isSuccess, String result, RequestType requestType) {

        if (requestType == RequestType.CreateOrder) {
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.d(TAG, "创建订单! isSuccess： " + isSuccess + "  result:" + result);
            }
            if (isSuccess) {
                // Create success is decided by the body's status field, not the HTTP code; for
                // example {"status":"200","data":{"serialId":"s1","amountUsd":4.99}} gives
                // onSuccess("s1", 4.99).
                JSONObject allData = JSON.parseObject(result);
                String status = allData.getString("status");
                if (status.equals("200")) {
                    JSONObject valueData = allData.getJSONObject("data");
                    String serialId = valueData.getString("serialId");
                    // amountUsd is read as a BigDecimal and passed on as a double, so the callback
                    // receives a binary approximation of the decimal amount.
                    BigDecimal amountUsd = valueData.getBigDecimal("amountUsd");
                    m_CreateOrderCallback.onSuccess(serialId, amountUsd.doubleValue());
                    m_CreateOrderCallback = null;
                } else {
                    // Any status other than "200" passes the server's errorCode through unchanged.
                    String errCode = allData.getString("errorCode");
                    m_CreateOrderCallback.onFailed(errCode);
                }
            } else {
                String errCode = "1002";
                Log.e(TAG, result);
                m_CreateOrderCallback.onFailed(errCode);
            }
        } else if (requestType == RequestType.VerifyOrder) {
            // 1010 stays the error code only when the reply parses but reading errorCode throws;
            // otherwise the server's value replaces it.
            String errCode = "1010";
            boolean success = true;
            if (isSuccess) {
                try {
                    JSONObject allData = JSONObject.parseObject(result);
                    JSONObject innerData = allData.getJSONObject("data");
                    // Only data.state == 1 counts as verified. For example, state 0 with errorCode
                    // "E7" calls onFailed("E7"), and a missing data object throws into the catch
                    // below and fails with 1010.
                    int state = innerData.getInteger("state");

                    if (state == 1) {
                        success = true;
                    } else {
                        success = false;
                        try {
                            errCode = allData.getString("errorCode");
                        } catch (Exception ex) {
                            if (WarriorGame.getInstance().getDebugMode()) {
                                Log.d(TAG, "验证订单解析json失败! isSuccess： " + success + "  result:" + result);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // an unparsable response counts as a failure
                    success = false;
                    if (WarriorGame.getInstance().getDebugMode()) {
                        Log.d(TAG, "验证订单解析json失败! isSuccess： " + success + "  result:" + result);
                    }
                }
            } else {
                success = false;
                errCode = "1003";
            }

            // Logs the final decision after parsing, unlike the create branch, which logs the raw
            // result before parsing.
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.d(TAG, "验证! isSuccess： " + success + "  result:" + result);
            }

            if (success) {
                m_VerifyOrderCallback.onSuccess();
                m_VerifyOrderCallback = null;
            } else {
                m_VerifyOrderCallback.onFailed(errCode);
            }
        } else if(requestType == RequestType.CostOrder) {
            // Cost follows the same state == 1 rule as verify, but on success it also passes
            // data.data as a string to onSuccess.
            String errCode = "1010";
            boolean success = true;
            String data = "";
            if (isSuccess) {
                try {
                    JSONObject allData = JSONObject.parseObject(result);
                    JSONObject innerData = allData.getJSONObject("data");
                    int state = innerData.getInteger("state");
                    if (state == 1) {
                        success = true;
                        // When the inner data field is absent, data holds whatever getString
                        // returns instead of the empty default.
                        data = innerData.getString("data");
                    } else {
                        success = false;
                        try {
                            errCode = allData.getString("errorCode");
                        } catch (Exception ex) {

                        }
                    }
                } catch (Exception ex) {
                    // an unparsable response counts as a failure
                    success = false;
                }
            } else {
                success = false;
                errCode = "1004";
            }

            if (WarriorGame.getInstance().getDebugMode()) {
                Log.d(TAG, "消耗订单! isSuccess： " + success + "  result:" + result);
            }

            if (success) {
                m_CostOrderCallback.onSuccess(data);
            } else {
                m_CostOrderCallback.onFailed(errCode);
            }
        } else if(requestType == RequestType.ReplenishOrder) {
            // success only becomes false when the HTTP request itself failed, so any reply the
            // server delivered ends in onSuccess.
            String errCode = "1010";
            boolean success = true;

            if (WarriorGame.getInstance().getDebugMode()) {
                Log.d(TAG, "补单 服务器数据! isSuccess： " + isSuccess + "  result:" + result);
            }

            // Each array element becomes a flat map of strings; a reply with no data key yields an
            // empty list.
            List<Map<String, String>> list = new ArrayList<>();
            if (isSuccess) {
                try {
                    JSONObject allData = JSONObject.parseObject(result);
                    if (allData.containsKey("data")) { // 有数据
                        JSONArray jsonArray = allData.getJSONArray("data");
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);
                            Map<String, String> item = new HashMap<>();
                            Set<Map.Entry<String, Object>> entrySet = jsonObj.entrySet();
                            for (Map.Entry<String, Object> entry : entrySet) {
                                // Values are stringified, so {"orderId":"a","amount":5} becomes
                                // {"orderId":"a","amount":"5"}, and nested objects become their
                                // JSON text.
                                item.put(entry.getKey(), entry.getValue().toString());
                            }
                            list.add(item);
                        }
                    }
                } catch (Exception ex) {
                    // A parse error only logs; success stays true, so onSuccess receives the items
                    // collected before the error, or an empty list.
                    if (WarriorGame.getInstance().getDebugMode()) {
                        Log.d(TAG, "补单! 解析json数据失败 isSuccess： " + isSuccess + "  result:" + result);
                    }
                }
            } else {
                success = false;
                errCode = "1009"; // 向服务器请求掉单数据失败
            }

            if (WarriorGame.getInstance().getDebugMode()) {
                Log.d(TAG, "补单 服务器数据加本地数据! isSuccess： " + isSuccess + "  list:" + JSON.toJSONString(list));
            }

            // After onSuccess the field is cleared. A callback installed by a later queued request
            // is untouched, because that request assigns its own when it runs.
            if (success) {
                m_ReplenishOrderCallback.onSuccess(list);
                m_ReplenishOrderCallback = null;
            } else {
                m_ReplenishOrderCallback.onFailed(errCode);
            }
        } else {
            // Reached only for a RequestType with no branch above; it just logs and calls no
            // callback.
            if (WarriorGame.getInstance().getDebugMode()) {
                Log.d(TAG, "充值模块未知回调类型! isSuccess： " + isSuccess + "  result:" + result);
            }
        }
    }
}
