/*
 * Takes a game purchase request through order creation, store payment and server verification,
 * reporting each stage to analytics. pay stores the product, amount, user and caller callback,
 * then asks the purchase system to create an order. When that succeeds, the returned serial id
 * starts the channel payment. A successful payment fires the analytics events and then
 * verification, which is retried up to five attempts before failure is reported. All progress
 * lives in fields of one lazily created instance, so init must run before pay or
 * pullProductInfoList, and a new pay call overwrites the previous purchase's state.
 */
package com.talviria.purchase.bridge;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.Purchase;
import com.talviria.adjust.WarriorAdjust;
import com.talviria.common.WarriorGameInfo;
import com.talviria.common.WarriorUtil;
import com.talviria.core.WarriorGame;
import com.talviria.firebaseAnalytics.WarriorFirebaseAnalytics;
import com.talviria.gameServer.purchase.bridge.WarriorPayReplenishOrderCallback;
import com.talviria.paychannel.WarriorPayChannel;
import com.talviria.paychannel.WarriorPayGetProductListCallback;
import com.talviria.paychannel.WarriorPayPurchaseCallback;
import com.talviria.purchase.WarriorPurchaseCommonCallback;
import com.talviria.purchase.WarriorPurchaseSystem;
import com.talviria.warriorAnalytics.WarriorAnalytics;
import com.talviria.warriorAnalytics.WarriorThinkingAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WarriorPayOnlineGame {
    private static final String TAG = "WarriorPayOnlineGame";
    /**
     * Created on the first getInstance call, with no locking around the null check.
     */
    private static WarriorPayOnlineGame m_Inst = null;
    private WarriorPayReplenishOrderCallback m_WarriorPayNotConsumedOrderCallback;
    private WarriorPayBridgeCallback m_WarriorPayCallback;

    /**
     * Counts verification requests for the current purchase. It is reset to 0 when a payment
     * succeeds and again when retries run out.
     */
    private int m_TotalVerifyNum = 0;
    private Purchase m_CurrentPurchase = null;
    private String m_CurrentProductId = "";
    private double m_CurrentProductAmount = 0.0;
    private String m_CurrentGameOrderId = "";
    private String m_CurrentSerialId = "";
    /**
     * Fraction applied to the price before every revenue report, so an amount of 10.0 is reported
     * as 7.0.
     */
    private float m_RevenueCoefficient = 0.7f;
    private String m_CurrentUserId = "";
    /**
     * Filled from game config in initExtraAnalyticsProductConfig. These lists decide which extra
     * Adjust event follows the purchase event.
     */
    private List<String> m_GemProductIdList = new ArrayList<>();
    private List<String> m_AdFreeProductIdList = new ArrayList<>();
    private List<String> m_PackProductIdList = new ArrayList<>();

    private Activity m_Activity = null;
    private String[] m_DbPurchaseFields = null;
    private String m_PurchaseDataTable ="warrior_pay_bridge";
    private Map<String, String> m_PurchaseOrderMap = new HashMap<>();

    private boolean m_Inited = false;

    public static WarriorPayOnlineGame getInstance(){
        if(m_Inst == null){
            m_Inst = new WarriorPayOnlineGame();
        }
        return m_Inst;
    }

    /**
     * A second call only logs in debug mode and returns. The flag is set after the channel, the
     * purchase system and the product lists are initialised, so pay and pullProductInfoList reject
     * calls until then.
     */
    public void init(Activity act){
        if(m_Inited){
            if(WarriorGame.getInstance().getDebugMode()) {
                Log.d(TAG, "init: 重复初始化");
            }
            return;
        }
        m_Activity = act;
        WarriorPayChannel.getInstance().init(act);
        WarriorPurchaseSystem.getInstance().init();
        initExtraAnalyticsProductConfig();
        m_Inited = true;
    }

    /**
     * Each config value is a comma-separated id list, and an empty value adds nothing. Ids are not
     * trimmed, so "a, b" stores " b", which will not match a product id of "b".
     */
    private void initExtraAnalyticsProductConfig(){
        String gems = WarriorGame.getInstance().getGameConfig("warrior_af_purchase_gem");
        if(!gems.equals("")) {
            String[] arr = gems.split(",");
            for (int i = 0; i < arr.length; i++) {
                m_GemProductIdList.add(arr[i]);
            }
        }
        String adFrees = WarriorGame.getInstance().getGameConfig("warrior_af_purchase_ad_free");
        if(!adFrees.equals("")) {
            String[] arr = adFrees.split(",");
            for (int i = 0; i < arr.length; i++) {
                m_AdFreeProductIdList.add(arr[i]);
            }
        }
        String packs = WarriorGame.getInstance().getGameConfig("warrior_af_purchase_pack");
        if(!packs.equals("")) {
            String[] arr = packs.split(",");
            for (int i = 0; i < arr.length; i++) {
                m_PackProductIdList.add(arr[i]);
            }
        }
    }

    /**
     * Sends the purchase event whenever Adjust has one configured, then at most one category
     * event. The gem list is checked first, then ad-free, then pack, so an id in several lists
     * only reports the first match. All revenue is labelled USD.
     */
    private void event2Adjust() {
        double revenue = m_CurrentProductAmount * m_RevenueCoefficient;
        AdjustEvent purchaseEvent = WarriorAdjust.getInstance().getAdjustEvent("purchase");
        if (purchaseEvent != null) {
            purchaseEvent.setRevenue(revenue, "USD");
            purchaseEvent.addCallbackParameter("wre_product_id", m_CurrentProductId);
            purchaseEvent.addCallbackParameter("wre_order_id", m_CurrentSerialId);
            purchaseEvent.addCallbackParameter("wre_create_role_time", String.valueOf(WarriorGameInfo.getInstance().getCreateRoleTimeStamp()));
            Adjust.trackEvent(purchaseEvent);
        }

        if(m_GemProductIdList.contains(m_CurrentProductId)){
            AdjustEvent event = WarriorAdjust.getInstance().getAdjustEvent("gem");
            if (event != null) {
                event.setRevenue(revenue, "USD");
                Adjust.trackEvent(event);
            }
        }else if(m_AdFreeProductIdList.contains(m_CurrentProductId)){
            AdjustEvent event = WarriorAdjust.getInstance().getAdjustEvent("ad_free");
            if (event != null) {
                event.setRevenue(revenue, "USD");
                Adjust.trackEvent(event);
            }
        }else if(m_PackProductIdList.contains(m_CurrentProductId)){
            AdjustEvent event = WarriorAdjust.getInstance().getAdjustEvent("pack");
            if (event != null) {
                event.setRevenue(revenue, "USD");
                Adjust.trackEvent(event);
            }
        }
    }

    /**
     * Fires only once, and only if the payment comes within 172800 seconds of role creation, with
     * both times in seconds. For example, 172800 seconds elapsed still passes, but 172801 does
     * not. The record is set to "1" before the event lookup, so it is marked even when no Adjust
     * event is configured.
     */
    private void eventFirstPurchase(){
        if(WarriorGameInfo.getInstance().getFirstPurchaseRecord().equals("1")){
            return;
        }
        long timeStamp = System.currentTimeMillis() / 1000;
        long registerTimestamp = WarriorGameInfo.getInstance().getCreateRoleTimeStamp();
        long lostTimeStamp = timeStamp - registerTimestamp;
        if(lostTimeStamp > 2 * 24 * 60 * 60){
            return;
        }

        WarriorGameInfo.getInstance().setFirstPurchaseRecord("1");
        double revenue = m_CurrentProductAmount * m_RevenueCoefficient;
        AdjustEvent event = WarriorAdjust.getInstance().getAdjustEvent("first_purchase");
        if (event != null) {
            event.setRevenue(revenue, "USD");
            Adjust.trackEvent(event);
        }
    }

    /**
     * The state codes used here are 1 when pay starts, 2 after the store payment succeeds and 3
     * after server verification succeeds.
     */
    private void event2WarriorAnalytics(int status) {
        double revenue = m_CurrentProductAmount * m_RevenueCoefficient;
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("product_id", m_CurrentProductId);
        p.put("price", revenue);
        p.put("state", status);
        WarriorAnalytics.getInstance().event("purchase", p);
    }

    /**
     * "add" accumulates this payment into total_pay_amount, while "setOnce" keeps only the first
     * pay time, formatted in GMT+8.
     */
    private void event2TAUserProperty(){
        try {
            double revenue = m_CurrentProductAmount * m_RevenueCoefficient;
            JSONObject number = new JSONObject();
            number.put("total_pay_amount", revenue);
            WarriorThinkingAnalytics.getInstance().setUserProperties("add", number);

            JSONObject payTime = new JSONObject();
            String datetime = WarriorUtil.GetDateFormat(System.currentTimeMillis(),"GMT+8:00");
            payTime.put("first_pay_time", datetime);
            WarriorThinkingAnalytics.getInstance().setUserProperties("setOnce", payTime);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void event2FirebaseTotalAds() {
        double revenue = m_CurrentProductAmount * m_RevenueCoefficient;
        Bundle p = new Bundle();
        p.putDouble("value", revenue);
        p.putString("currency", "USD");
        WarriorFirebaseAnalytics.getInstance().event("Total_Ads_Revenue", p);
    }

    /**
     * Runs only after createOrder succeeds, because it needs m_CurrentSerialId.
     */
    private void doGooglePay(){
        WarriorPayChannel.getInstance().pay(m_CurrentProductId, m_CurrentSerialId, m_CurrentUserId, new WarriorPayPurchaseCallback() {
            @Override
            public void onSuccess(Purchase purchase) {
                // Analytics fire on store success, before and regardless of server verification.
                event2Adjust();
                eventFirstPurchase();
                event2WarriorAnalytics(2);
                event2TAUserProperty();
                event2FirebaseTotalAds();

                // Stored so that verification retries can resend the same purchase.
                m_CurrentPurchase = purchase;
                m_TotalVerifyNum = 0;
                verifyOrder(m_CurrentPurchase);
            }

            @Override
            public void onFailed(String code) {
                // The channel's code string is parsed as an int, so a non-numeric code would throw
                // NumberFormatException here.
                m_WarriorPayCallback.onFailed(Integer.parseInt(code), "google支付失败");
            }

            @Override
            public void onQueryOrder() {
                m_WarriorPayCallback.onQueryOrder();
            }

            @Override
            public void onCancel() {
                m_WarriorPayCallback.onCancel();
            }
        });
    }

    /**
     * Sends the serial id together with the purchase's original JSON and signature. The counter is
     * bumped before each request, so the retry check in onFailed sees the number of attempts made
     * so far.
     */
    private void verifyOrder(Purchase purchase ){
        m_TotalVerifyNum++;
        if(WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, "开始校验订单->dataJson:"+purchase.getOriginalJson()+"; signature:" + purchase.getSignature());
        }
        WarriorPurchaseSystem.getInstance().verifyOrder(m_CurrentSerialId,purchase.getOriginalJson(),
            purchase.getSignature(),
            new WarriorPurchaseCommonCallback() {
                @Override
                public void onSuccess(String... params) {
                    verifyOrderFinish();
                }

                @Override
                public void onFailed(int code, String msg) {
                    // retry verification up to 5 attempts before reporting failure
                    if(m_TotalVerifyNum >= 5){
                        // Trace: the first failure leaves the count at 1 and retries, and so on
                        // until the fifth failure (count 5) reports. That makes five requests in
                        // total, and the reset leaves the counter ready for the next purchase.
                        m_TotalVerifyNum = 0;
                        m_WarriorPayCallback.onFailed(code, msg);
                    }
                    else{
                        if(m_CurrentPurchase != null){
                            verifyOrder(m_CurrentPurchase);
                        }else{
                            // Without a stored purchase there is nothing to resend, so the failure
                            // is reported at once.
                            m_WarriorPayCallback.onFailed(code, msg);
                        }
                    }
                }

                @Override
                public void onThrow(String msg) {
                    // A thrown error is not retried and is reported with a fixed code of 6002.
                    m_WarriorPayCallback.onFailed(6002, msg);
                }
            });
    }

    /**
     * State 3 is logged before the caller hears of success.
     */
    private void verifyOrderFinish(){
        event2WarriorAnalytics(3);
        m_WarriorPayCallback.onSuccess();
    }

    public void pullProductInfoList(List<String> productList, final WarriorPayGetProductListCallback callback){
        // Unlike pay, this reports the not-initialised code 1001 as a string, matching the channel
        // callback's signature.
        if(!m_Inited){
            callback.onFailed("1001");
            return;
        }
        WarriorPayChannel.getInstance().pullProductInfoList(productList, callback);
    }

    /**
     * currencyCode is passed only to createOrder, and analytics always report USD. The callback is
     * stored before the order request, because every later stage reports through
     * m_WarriorPayCallback.
     */
    public void pay(String productId,double amount, String currencyCode,String gameOrderId, String userId, String extInfo , final WarriorPayBridgeCallback callback){
        if(!m_Inited){
            callback.onFailed(1001, "Not init");
            return;
        }

        m_CurrentProductId = productId;
        m_CurrentProductAmount = amount;
        m_WarriorPayCallback = callback;

        // State 1 is logged before the order exists, so it is also recorded for attempts whose
        // order creation later fails.
        event2WarriorAnalytics(1);

        Map<String, Object> p = new HashMap<String, Object>();
        p.put("productId", productId);
        p.put("amount", amount);
        p.put("type", "1");

        m_CurrentGameOrderId = gameOrderId;
        m_CurrentUserId = userId;
        WarriorPurchaseSystem.getInstance().createOrder(userId,m_CurrentGameOrderId, m_CurrentProductId, m_CurrentProductAmount, currencyCode, extInfo, new WarriorPurchaseCommonCallback() {
            @Override
            public void onSuccess(String... params) {
                // The first parameter is the serial id. It is used for the channel payment, the
                // Adjust order id and verification.
                m_CurrentSerialId = params[0];
                if(WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "充值创建订单成功");
                }
                doGooglePay();
            }

            @Override
            public void onFailed(int code, String msg) {
                m_WarriorPayCallback.onFailed(code, msg);
            }

            @Override
            public void onThrow(String msg) {
                // Uses a fixed code of 6001 for a thrown error during order creation, which keeps
                // it apart from the verification code 6002.
                m_WarriorPayCallback.onFailed(6001, msg);
            }
        });
    }
}
