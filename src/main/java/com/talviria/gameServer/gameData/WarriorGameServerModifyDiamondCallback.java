/*
 * Completion callback for changing diamonds: success, or a failure code.
 */
package com.talviria.gameServer.gameData;

public interface WarriorGameServerModifyDiamondCallback {
    void onSuccess();

    void onFailed(String code);
}
