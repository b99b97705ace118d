/*
 * Reports the orders to replenish as string maps, or a failure code.
 */
package com.talviria.gameServer.purchase;

import java.util.List;
import java.util.Map;

public interface WarriorGameServerPurchaseReplenishOrderCallback {
    void onSuccess(List<Map<String, String>> orderList);

    void onFailed(String code);
}
