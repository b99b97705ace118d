/*
 * Generic result-or-code callback; WarriorLoginBridge uses it with WarriorBindAccountResult.
 */
package com.talviria.gameServer.login.newBridge;

public interface WarriorBindThridAccountCallback<T> {
    void onSuccess(T result);

    void onFailed(String code);
}
