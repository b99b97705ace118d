/*
 * Bridge-side report of orders to replenish as string maps, or a failure code.
 */
package com.talviria.gameServer.purchase.bridge;

import java.util.List;
import java.util.Map;

public interface WarriorPayReplenishOrderCallback {
    void onSuccess(List<Map<String, String>> orderList);

    void onFailed(String code);
}
