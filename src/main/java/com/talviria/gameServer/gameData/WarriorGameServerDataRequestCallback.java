/*
 * Callback for fetching game data: the data string, or a failure code.
 */
package com.talviria.gameServer.gameData;

public interface WarriorGameServerDataRequestCallback {
    void onSuccess(String gameData);

    void onFailed(String code);
}
