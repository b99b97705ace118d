/*
 * Generic callback whose failure reports the failing step and a code.
 */
package com.talviria.gameServer.login.thirdPartyLogin;

public interface WarriorBindAccountCallback<T> {
    void onSuccess(T result);

    void onFailed(int step, String code);
}
