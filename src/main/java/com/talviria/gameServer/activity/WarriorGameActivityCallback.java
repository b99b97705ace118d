/*
 * Receives the parsed activity list on success, or a failure reason.
 */
package com.talviria.gameServer.activity;

import java.util.List;

public interface WarriorGameActivityCallback {
    void onSuccess(List<WarriorActivityData> list);

    void onFailed(String reason);
}
