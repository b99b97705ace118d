/*
 * Reports a created order's serial id and its USD amount, or a failure code.
 */
package com.talviria.gameServer.purchase;

public interface WarriorGameServerPurchaseCreateOrderCallback {
    void onSuccess(String serialId, double amountUsd);

    void onFailed(String code);
}
