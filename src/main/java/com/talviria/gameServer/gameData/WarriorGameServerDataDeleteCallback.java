/*
 * Completion callback for deleting game data: success, or a failure code.
 */
package com.talviria.gameServer.gameData;

public interface WarriorGameServerDataDeleteCallback {
    void onSuccess();

    void onFailed(String code);
}
