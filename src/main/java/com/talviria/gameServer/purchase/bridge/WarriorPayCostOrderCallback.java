/*
 * Bridge-side report of a cost-order reply, or a failure code.
 */
package com.talviria.gameServer.purchase.bridge;

public interface WarriorPayCostOrderCallback {
    void onSuccess(String data);

    void onFailed(String code);
}
