/*
 * Checks Google Play purchases through the WarriorIap Unity bridge, with the store's answer for
 * the next purchase queued by StoreStandIn.answerNext. Results are read from Unity messages and
 * from the StandInServers request log, which shows which server each step reached. The tests cover
 * one product-list pull, a pay that goes through the game server, the pay server and the store,
 * and the first-purchase event set off by the role creation time. They also cover pending
 * purchases that are completed later and restored, and WarriorPayOnlineGame, which leaves out the
 * game server.
 */
package com.talviria.wxw.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.StoreStandIn;
import com.talviria.common.WarriorGameInfo;
import com.talviria.dbHelper.WarriorSQLiteTools;
import com.talviria.paychannel.WarriorPayGetProductListCallback;
import com.talviria.purchase.bridge.WarriorPayBridgeCallback;
import com.talviria.purchase.bridge.WarriorPayOnlineGame;
import com.talviria.wxw.gp.iap.WarriorIap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IapTest extends GameTestBase {

    private String pullProducts() {
        // "no_such" is not a store product, so the reply lists only the other three.
        WarriorIap.getProductsList("[\"gem_1\",\"gem_2\",\"pack_1\",\"no_such\"]");
        return unity("OnGetProductListSuccess");
    }

    @Test
    public void productListIsPulledOnce() throws Exception {
        startApp();
        JSONArray products = new JSONArray(pullProducts());
        // Products come back in the order they were asked for: index 0 is gem_1, priced at $0.99
        // and 0.99.
        assertEquals(3, products.length());
        JSONObject gem = products.getJSONObject(0);
        assertEquals("gem_1", gem.getString("productId"));
        assertEquals("$0.99", gem.getString("formatedPrice"));
        assertEquals(0.99, gem.getDouble("price"), 1e-9);
        // A second list request in the same run is answered with failure code 902 and no new list.
        WarriorIap.getProductsList("[\"gem_1\"]");
        assertEquals("902", unity("OnGetProductListFail"));
    }

    @Test
    public void payRunsThroughBothServersAndTheStore() {
        startApp();
        // Before login, the game-server order cannot be made, so pay fails at once with code 1000.
        WarriorIap.pay("gem_1", 0.99);
        assertEquals("1000:游戏服创建订单失败", unity("OnPayFailed"));
        login();
        pullProducts();
        StoreStandIn.answerNext(StoreStandIn.PAY);
        // Counts taken just before pay, so the checks below need exactly one new request on each
        // server, whatever earlier tests logged.
        long verified = logged("/payment/api/payment/android"), costed = logged("/gameapi/v1/payment/cost");
        WarriorIap.pay("gem_1", 0.99);
        assertEquals("gem_1", unity("OnPaySuccess"));
        assertEquals(verified + 1, logged("/payment/api/payment/android"));
        assertEquals(costed + 1, logged("/gameapi/v1/payment/cost"));
        // A pay that succeeded leaves no row in warrior_pay_bridge. PayRulesTest shows the row
        // stays when verification fails.
        assertEquals(0, WarriorSQLiteTools.getInstance().queryData("warrior_sdk_db", "warrior_pay_bridge",
                null, null, null, null, null, null, null).size());

        // No answer is queued for this purchase, and the store's reply ends in OnPayCancel with an
        // empty payload.
        WarriorIap.pay("gem_2", 4.99);
        assertEquals("", unity("OnPayCancel"));
        // An id that was not in the pulled list fails with code 1005.
        WarriorIap.pay("no_such", 1.0);
        assertEquals("1005:google支付失败", unity("OnPayFailed"));
    }

    @Test
    public void roleCreationTimeDecidesTheFirstPurchaseEvent() {
        startApp();
        long now = System.currentTimeMillis() / 1000;
        // Seconds, not milliseconds: one hour before now. The activity setter stores the value in
        // WarriorGameInfo.
        activity.setCreateRoleTimeStamp(now - 3600);
        assertEquals(now - 3600, WarriorGameInfo.getInstance().getCreateRoleTimeStamp());
        login();
        pullProducts();
        StoreStandIn.answerNext(StoreStandIn.PAY);
        WarriorIap.pay("pack_1", 1.99);
        unity("OnPaySuccess");
        assertEquals("1", WarriorGameInfo.getInstance().getFirstPurchaseRecord());
        // Waits until the Adjust log holds exactly one request carrying the configured
        // first_purchase token.
        waitFor("the first_purchase event at Adjust", () -> logged("event_token=" + tokenOf("first_purchase")) == 1);
    }

    static String tokenOf(String event) {
        // warrior_adjust_event is a JSON object from event name to Adjust token, read with
        // fastjson.
        return com.alibaba.fastjson.JSON.parseObject(config("warrior_adjust_event")).getString(event);
    }

    @Test
    public void unconsumedPurchasesAreRestoredAndCompleted() throws Exception {
        startApp();
        login();
        pullProducts();
        // A PENDING answer ends this pay with code 1007. completePending then finishes the
        // purchase in the store, where it stays unconsumed.
        StoreStandIn.answerNext(StoreStandIn.PENDING);
        WarriorIap.pay("gem_2", 4.99);
        assertEquals("1007:google支付失败", unity("OnPayFailed"));
        StoreStandIn.completePending();

        WarriorIap.getUnCompleteOrders();
        JSONObject order = new JSONArray(unity("OnGetUnCompleteOrdersSuccess")).getJSONObject(0);
        assertEquals("gem_2", order.getString("productId"));
        assertTrue(order.getString("channelId").startsWith("GPA."));
        WarriorIap.completeOrder(order.getString("orderId"), "gem_2", order.getString("channelId"));
        // The success payload joins orderId, productId and channelId with bars.
        assertEquals(order.getString("orderId") + "|gem_2|" + order.getString("channelId"), unity("OnCompleteOrderSuccess"));
        // asked again before the first answer: both calls are answered
        WarriorIap.getUnCompleteOrders();
        WarriorIap.getUnCompleteOrders();
        // The order completed above is no longer listed, so both replies are empty arrays.
        assertEquals("[]", unity("OnGetUnCompleteOrdersSuccess"));
        assertEquals("[]", unity("OnGetUnCompleteOrdersSuccess"));
    }

    @Test
    public void onlineGamePayUsesOnlyThePayServer() {
        startApp();
        String userId = login();
        List<String> results = new ArrayList<>();
        WarriorPayOnlineGame pay = WarriorPayOnlineGame.getInstance();
        // init with the activity comes before the product pull and the pay.
        pay.init(activity);
        pay.pullProductInfoList(Arrays.asList("gem_1"), new WarriorPayGetProductListCallback() {
            @Override
            public void onSuccess(List<ProductDetails> list) {
                results.add(list.get(0).getProductId());
            }

            @Override
            public void onFailed(String code) {
                results.add(code);
            }
        });
        // The product callback arrives on a later pass of the looper, so the test waits.
        waitFor("products", () -> !results.isEmpty());
        assertEquals("gem_1", results.remove(0));
        // Recharge orders on the game server, counted before this pay.
        long gameOrders = logged("createRecharge");
        StoreStandIn.answerNext(StoreStandIn.PAY);
        // The caller supplies the order id "online-order-1" and the user id from login.
        pay.pay("gem_1", 0.99, "USD", "online-order-1", userId, "", new WarriorPayBridgeCallback() {
            public void onSuccess() {
                results.add("success");
            }

            public void onFailed(int code, String msg) {
                results.add(code + ":" + msg);
            }

            public void onCancel() {
                results.add("cancel");
            }

            public void onQueryOrder() {
                results.add("query");
            }
        });
        waitFor("pay", () -> !results.isEmpty());
        assertEquals("success", results.get(0));
        // Exactly one request carries the caller's order id, and the createRecharge count does not
        // change, so only the pay server was used.
        assertEquals(1, logged("online-order-1"));
        assertEquals(gameOrders, logged("createRecharge"));
    }
}
