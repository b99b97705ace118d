/*
 * Checks two pay rules that depend on timing: an order the pay server does not know, and a
 * purchase that completes while no pay is in progress. ready() logs in and loads gem_1 and gem_2
 * first. The first test polls the request log without running the main looper, so StandInServers
 * can be reset between order creation and verification.
 */
package com.talviria.wxw.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.StoreStandIn;
import com.talviria.dbHelper.WarriorSQLiteTools;
import com.talviria.paychannel.WarriorPayChannel;
import com.talviria.wxw.gp.iap.WarriorIap;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import standin.StandInServers;

public class PayRulesTest extends GameTestBase {

    private void ready() {
        startApp();
        login();
        WarriorIap.getProductsList("[\"gem_1\",\"gem_2\"]");
        unity("OnGetProductListSuccess");
    }

    @Test
    public void anOrderThePayServerDoesNotKnowFailsAfterFiveVerificationsAndStaysRecorded() throws Exception {
        ready();
        long created = logged("/payment/api/payment/create");
        StoreStandIn.answerNext(StoreStandIn.PAY);
        WarriorIap.pay("gem_1", 0.99);
        // the main looper is not run here, so the store's purchase waits until the orders are gone
        long end = System.currentTimeMillis() + 20000;
        // waitFor would run the main looper and let the store's purchase go on, so the log is
        // polled directly until the pay order is created.
        while (logged("/payment/api/payment/create") == created) {
            assertTrue("timed out waiting for the pay order", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // Reset after the order exists, so the pay server no longer knows it and each verification
        // is refused.
        StandInServers.reset();

        String failed = unity("OnPayFailed");
        // The order is checked five times before the pay fails, and its row stays in
        // warrior_pay_bridge.
        assertEquals(5, logged("/payment/api/payment/android"));
        List<Map<String, String>> rows = WarriorSQLiteTools.getInstance().queryData("warrior_sdk_db", "warrior_pay_bridge",
                null, null, null, null, null, null, null);
        assertEquals(1, rows.size());
        assertEquals("gem_1", rows.get(0).get("productId"));
        // The failure text names the serialId stored in that row.
        assertEquals("400:unknown order " + rows.get(0).get("serialId"), failed);
    }

    @Test
    public void aPurchaseLeftOwnedIsReportedForQueryOnTheNextPay() {
        ready();
        StoreStandIn.answerNext(StoreStandIn.PENDING);
        WarriorIap.pay("gem_2", 4.99);
        unity("OnPayFailed");
        // Just after the pending pay fails, no query is flagged yet.
        assertFalse(WarriorPayChannel.getInstance().isNeedQueryOrder());
        // the purchase completes with no pay in progress: it is kept for a query
        StoreStandIn.completePending();
        waitFor("the completed purchase", () -> WarriorPayChannel.getInstance().isNeedQueryOrder());

        StoreStandIn.answerNext(StoreStandIn.PAY);
        WarriorIap.pay("gem_2", 4.99);
        // The next pay of the same product reports OnPayQueryOrder with "QueryOrder|gem_2" instead
        // of a store result.
        assertEquals("QueryOrder|gem_2", unity("OnPayQueryOrder"));
    }
}
