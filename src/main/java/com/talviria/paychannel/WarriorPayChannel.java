/*
 * Wraps the Google Play Billing client as a lazily created shared instance for one-time (INAPP)
 * product purchases. init binds an activity, starts the async connection and restores a persisted
 * "query_state" flag. pullProductInfoList must succeed after the connection is up before pay can
 * find a product. pay stores the purchase callback, and the purchase listener later routes the
 * result to onSuccess, onFailed, onCancel or onQueryOrder. The flag is set to 1 when a billing
 * flow launches and reset on a delivered result, so callers can recover via isNeedQueryOrder,
 * queryPurchases and consumeAllOrder.
 */
package com.talviria.paychannel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.talviria.common.WarriorGameInfo;
import com.talviria.warriorAnalytics.WarriorAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds all billing state on one instance; every public method except getInstance depends on init
 * having bound an activity and created the client first.
 */
public class WarriorPayChannel {

    private static final String TAG = "WarriorGooglePay";
    /**
     * Created on first getInstance call with no locking, so the check-then-create is not guarded
     * against concurrent callers.
     */
    private static WarriorPayChannel m_Inst = null;
    /**
     * Once true it stays true, so a second init logs and returns without rebinding a different
     * activity or reconnecting.
     */
    private boolean m_IsInited = false; //是否已经初始化
    private boolean m_IsDebug = false;
    /**
     * In-memory copy of the persisted "query_state" value, written only by readLocalData and
     * setQueryOrderState.
     */
    private boolean m_IsNeedQueryOrder = false; //是否需要查询订单并兑现

    /**
     * Becomes true only when setup finishes with OK and false on disconnect; pullProductInfoList
     * and the purchase listener's reconnect both read it.
     */
    private boolean m_IsClientConnected = false;


    /**
     * Used as context for the billing client and SharedPreferences and as the host for
     * launchBillingFlow, so it stays null, and those calls fail, until init runs.
     */
    private Activity m_BindActivity = null;
    private BillingClient m_BillingClient = null;
    /**
     * Stays null until a product query succeeds; once set, pullProductInfoList refuses further
     * queries with "902".
     */
    private List<ProductDetails> m_ProductList = null;
    private BillingClientStateListener m_BillingClientStateListener = null;

    /**
     * Last id list given to pullProductInfoList, kept so getProductInfo can retry loading when no
     * products are present.
     */
    private List<String> m_CacheNeedPullProductList = null;
    private WarriorPayGetProductListCallback m_PullProductCallback = null;
    /**
     * Callback of the purchase in flight, set by pay and cleared by the result handlers.
     */
    private WarriorPayPurchaseCallback m_PurchaseCallback = null;

    /**
     * Tagged on every analytics event; changes only when pay finds the requested product.
     */
    private String m_CurProductId = "";

    public static WarriorPayChannel getInstance(){
        if(m_Inst == null){
            m_Inst = new WarriorPayChannel();
        }
        return m_Inst;
    }

    public WarriorPayChannel(){

    }

    //应用切到前台的回调到这里
    public void onResume(){
    }

    /**
     * The connection is asynchronous, so right after init returns m_IsClientConnected is still
     * false and an immediate pullProductInfoList gets "901".
     */
    public void init(final Activity act){
        if(m_IsInited == true){
            Log.e(TAG,"重复初始化");
            return;
        }
        m_IsInited = true;

        m_BindActivity = act;
        //连接google支付
        connectGooglePay();
        //读取本地标志位
        readLocalData();
    }

    private void readLocalData(){
        //读取本地存储的数据
        SharedPreferences preferences = m_BindActivity.getSharedPreferences("warrior_google_purchase_info", Context.MODE_PRIVATE);

        // A missing key reads as 0, and any value other than 1 clears the flag.
        int order_need_query = preferences.getInt("query_state",0);
        if(order_need_query == 1){
            m_IsNeedQueryOrder = true;
        }else{
            m_IsNeedQueryOrder = false;
        }
    }

    /**
     * Builds the client with a listener that receives every purchase result, then starts
     * connecting; pending purchases are enabled so they arrive as PENDING instead of being
     * rejected.
     */
    private void connectGooglePay(){
        PurchasesUpdatedListener purchasesListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
                Log.d(TAG, "onPurchasesUpdated" +
                        " code = " + billingResult.getResponseCode() +
                        ", msg = " + billingResult.getDebugMessage());
                // An OK code with a null list matches none of the branches below but the last, so
                // it is reported as a failure with code "0".
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    //交易成功逻辑处理
                    for(Purchase purchase : purchases){
                        handlePurchase(purchase);
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    //商品已经购买了，通知调用侧去查询订单
                    event2WarriorAnalytics(-1,"");
                    // The caller is asked to query orders rather than told of a failure; the
                    // query_state flag that pay set to 1 is left as it is.
                    if(m_PurchaseCallback != null){
                        m_PurchaseCallback.onQueryOrder();
                        m_PurchaseCallback = null;
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    //交易取消
                    event2WarriorAnalytics(-9,"");
                    purchaseCancel();
                } else {
                    //这里留一些个异常统计
                    String error_msg = Integer.toString(billingResult.getResponseCode());

                    Log.e(TAG,"onPurchasesUpdated error, msg=" + error_msg);
                    event2WarriorAnalytics(-10,error_msg);
                    // The numeric response code becomes the failure text, e.g. response code 6 is
                    // passed on as "6".
                    purchaseFail(String.valueOf(billingResult.getResponseCode()));//交易错误，返回错误码给调用侧
                    //重新建立连接
                    if(!m_IsClientConnected){
                        m_BillingClient.startConnection(m_BillingClientStateListener);
                    }
                }
            }
        };

        //建立一个google支付客户端
        m_BillingClient = BillingClient
                .newBuilder(m_BindActivity)
                .setListener(purchasesListener)
                .enablePendingPurchases()
                .build();

        //和google支付建立连接的状态回调
        m_BillingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "google链接断开");
                // While disconnected, pullProductInfoList answers "901" until a later setup
                // finishes with OK.
                m_IsClientConnected = false;
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Log.d(TAG, "onBillingSetupFinished" + " : " + billingResult.getResponseCode());
                // A non-OK setup leaves the flag false and schedules no retry here.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    m_IsClientConnected = true;
                }
            }
        };

        //建立连接
        m_BillingClient.startConnection(m_BillingClientStateListener);
    }

    //交易成功后逻辑处理
    private void handlePurchase(Purchase purchase) {
        // Only a PURCHASED purchase that is not yet acknowledged counts as success; acknowledged
        // gives "1006", PENDING gives "1007", any other state "1008".
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            //交易凭证在本地处理，不做校验
            //如果没有被确认过，才去处理。
            if (!purchase.isAcknowledged()) {
                //交易成功处理
                purchaseSuccess(purchase);
            }else {
                event2WarriorAnalytics(-2,"");
                purchaseFail("1006");
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            event2WarriorAnalytics(-3,"");
            purchaseFail("1007");
        } else {
            event2WarriorAnalytics(-4,"");
            purchaseFail("1008");
        }
    }

    //交易成功
    private void purchaseSuccess(Purchase purchase){
        // Consumption runs asynchronously, so onSuccess fires before its result is known and
        // whether or not it later succeeds.
        try {
            //存在回调的情况下
            if(m_PurchaseCallback != null){
                consumeOrder(purchase);
                //因为肯定会回调成功，所以直接修改为不需要重复兑现订单
                setQueryOrderState(0);
                m_PurchaseCallback.onSuccess(purchase);
                m_PurchaseCallback = null;
            }else{
                //不存在回调有两种情况，还没回调上一次交易的兑现就收到新交易的兑现，要告诉游戏不能让购买；
                //还有就是上次交易成功了，无操作点了退出再点购买，这时候因为没有回调上，就进到这里了
                //一次只进行一次兑现
                setQueryOrderState(1);
                // With no waiting callback the purchase is left unconsumed and the persisted flag
                // is 1, so it can be recovered later through queryPurchases and consumeAllOrder.
                event2WarriorAnalytics(-5,"");
            }
        }catch (Exception e){
            String error_msg = "";
            if(e.getMessage() != null){
                error_msg = e.getMessage();
            }
            Log.e(TAG,error_msg);
            event2WarriorAnalytics(-7,error_msg);
            // An exception from consuming or from onSuccess is reported as "1" to the callback if
            // one is still stored.
            if(m_PurchaseCallback != null){
                setQueryOrderState(0);//因为要回调失败，不需要兑现，把标志位还原
                m_PurchaseCallback.onFailed("1");//返回描述不详
            }
        }
    }

    //交易失败
    private void purchaseFail(String tip){
        // Does nothing when no purchase is waiting, so late results only reach analytics.
        if(m_PurchaseCallback != null){
            setQueryOrderState(0); //因为要回调失败，不需要兑现，把标志位还原
            m_PurchaseCallback.onFailed(tip);
            //把回调置空
            m_PurchaseCallback = null;
        }
    }

    //用户取消交易
    private void purchaseCancel(){
        if(m_PurchaseCallback != null){
            setQueryOrderState(0); //因为要回调失败，不需要兑现，把标志位还原
            m_PurchaseCallback.onCancel();
            //把回调置空
            m_PurchaseCallback = null;
        }
    }

    /**
     * Consumes by purchase token so the same one-time product can be bought again; the outcome is
     * only logged and tracked, never passed to a purchase callback.
     */
    public void consumeOrder(Purchase purchase){
        //consume order 十分重要
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        m_BillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    Log.d(TAG,"consume order is success");
                }else{
                    event2WarriorAnalytics(-6,"");
                    Log.d(TAG,"consume order is failed, detail -> code:"+billingResult.getResponseCode() + ", msg:" + billingResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * Linear search by id returning null when not found. When no products are loaded it retries
     * pullProductInfoList with the cached ids and no callback, yet this call still returns null; a
     * later pay may succeed once the query completes.
     */
    private ProductDetails getProductInfo(String productId){
        ProductDetails ret = null;
        if(m_ProductList != null && m_ProductList.size() > 0){
            for (int i = 0; i < m_ProductList.size(); i++) {
                ProductDetails cur_product = m_ProductList.get(i);
                if(productId.equals(cur_product.getProductId())){
                    ret = cur_product;
                    break;
                }
            }
        }else{
            if(m_CacheNeedPullProductList != null){
                pullProductInfoList(m_CacheNeedPullProductList,null);
            }
        }
        return ret;
    }

    //设置是否需要兑现过期订单的标志位
    //state：0 否；1 是
    private void setQueryOrderState(int state){
        // Uses the same file and key as readLocalData; apply writes to disk in the background
        // while the in-memory flag updates at once.
        SharedPreferences preferences = m_BindActivity.getSharedPreferences("warrior_google_purchase_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();

        edit.putInt("query_state",state).apply();
        if(state == 1){
            m_IsNeedQueryOrder = true;
        }else{
            m_IsNeedQueryOrder = false;
        }
    }

    //打点
    private void event2WarriorAnalytics(int state,String msg){
        // Events raised before any successful pay carry an empty product id.
        Map<String, Object> data_info = new HashMap<>();
        data_info.put("product_id",m_CurProductId);
        data_info.put("state",state);
        data_info.put("other_info",msg);
        data_info.put("group_tag", WarriorGameInfo.getInstance().getUserTag());
        WarriorAnalytics.getInstance().event("purchase",data_info);
    }

///////////////////////////////////////////////////////////////////////////////////

    public void pullProductInfoList(List<String> productid_list, WarriorPayGetProductListCallback callback){
        // Cache and callback are replaced before the connection check, so even a refused call
        // updates the ids that getProductInfo retries with.
        m_CacheNeedPullProductList = productid_list;
        m_PullProductCallback = callback;

        // Fails at once with "901" rather than waiting for the connection.
        if(!m_IsClientConnected){
            //还没有和谷歌链接好，等一下而已
            Log.d(TAG,"客户端还未与google商店建立好连接");
            if(m_PullProductCallback != null){
                m_PullProductCallback.onFailed("901");
            }
            m_PullProductCallback = null;
        }else{
            //如果已经拉取过了
            if(m_ProductList != null){
                // Products load only once per instance; a second pull fails with "902" without
                // querying.
                Log.d(TAG,"商品已经拉取过了，无需重复拉取");
                if(m_PullProductCallback != null){
                    m_PullProductCallback.onFailed("902");
                }
                m_PullProductCallback = null;
                return;
            }

            // Every id is queried as a one-time INAPP product.
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (int i = 0; i < productid_list.size(); i++) {
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productid_list.get(i))
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
                productList.add(product);
            }

            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();

            m_BillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
                    if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                        //获取成功
                        m_ProductList = list;

                        if(m_PullProductCallback != null){
                            m_PullProductCallback.onSuccess(m_ProductList);
                        }
                    }else{
                        // A failed query leaves m_ProductList null, so a later pull can try again.
                        if(m_PullProductCallback != null){
                            m_PullProductCallback.onFailed(String.valueOf(billingResult.getResponseCode()));
                        }
                        Log.e(TAG,"未拉取到任何商品," + billingResult.getDebugMessage());
                    }
                    // The pull callback is cleared after either outcome, so each one gets at most
                    // one answer.
                    m_PullProductCallback = null;
                }
            });

        }
    }

    public void pay(String product_id, String order_id, String sdk_uuid, final WarriorPayPurchaseCallback callback){
        ProductDetails productDetails = getProductInfo(product_id);

        if(productDetails != null) {
            m_CurProductId = product_id;

            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    new ArrayList<>();
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
            );

            // Stored before launching so the purchase listener can find it when the result
            // arrives.
            m_PurchaseCallback = callback;

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setObfuscatedAccountId(sdk_uuid)
                    .setObfuscatedProfileId(order_id)
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            BillingResult billingResult = m_BillingClient.launchBillingFlow(m_BindActivity, billingFlowParams);
            int responseCode = billingResult.getResponseCode();

            Log.d(TAG,"pay responseCode : " + responseCode);
            // The flag is raised only when the flow actually launches; a non-OK launch is just
            // logged and the stored callback gets no answer from here.
            if(responseCode == BillingClient.BillingResponseCode.OK){
                setQueryOrderState(1);
            }
        }else{
            //返回错误给调用侧
            Log.e(TAG, "不存在的商品");
            // Reported directly on the given callback, which pay does not store in this case.
            callback.onFailed("1005");//不存在的商品
        }
    }

    /**
     * Lists owned INAPP purchases, including unconsumed ones, and passes the list through
     * unfiltered; the connection state is not checked first.
     */
    public void queryPurchases(final WarriorPayQueryCallback callback){
        m_BillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                            callback.onSuccess(list);
                        }else{
                            callback.onFailed(Integer.toString(billingResult.getResponseCode()));
                        }
                    }
                }
        );
    }

    /**
     * Read from persisted state at init, so after a restart it tells the caller whether to run
     * queryPurchases and then consumeAllOrder.
     */
    public boolean isNeedQueryOrder(){
        return m_IsNeedQueryOrder;
    }

    /**
     * Starts an async consume for each purchase and resets the flag immediately without waiting
     * for results; an empty list only resets the flag.
     */
    public void consumeAllOrder(List<Purchase> purchase_list){
        for (int i = 0; i < purchase_list.size(); i++) {
            Purchase cur_purchase =  purchase_list.get(i);
            consumeOrder(cur_purchase);
        }
        setQueryOrderState(0);
    }
}
