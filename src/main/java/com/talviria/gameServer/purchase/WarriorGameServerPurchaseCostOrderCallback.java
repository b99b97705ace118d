/*
 * Reports the game server's cost-order reply, or a failure code.
 */
package com.talviria.gameServer.purchase;

public interface WarriorGameServerPurchaseCostOrderCallback {
    void onSuccess(String data);

    void onFailed(String code);
}
