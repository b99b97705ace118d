/*
 * Reports a third-party login: a typed result, or a failure code.
 */
package com.talviria.gameServer.login.thirdPartyLogin;

public interface WarriorLoginCallBack<T> {
    void onSuccess(T result);

    void onFailed(String code);
}
