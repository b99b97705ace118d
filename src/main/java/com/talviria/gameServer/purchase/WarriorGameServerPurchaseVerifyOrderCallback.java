/*
 * Reports that the game server verified an order, or a failure code.
 */
package com.talviria.gameServer.purchase;

public interface WarriorGameServerPurchaseVerifyOrderCallback {
    void onSuccess();

    void onFailed(String code);
}
