/*
 * Reports a redeem-code reply, or a failure text.
 */
package com.talviria.gameServer.redeemCode;

public interface WarriorGameServerRedeemCodeRewardCallback {
    void onSuccess(String result);

    void onFailed(String result);
}
