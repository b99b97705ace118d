/*
 * Receives a login outcome: a failure code, or the user's ids, login time and coins.
 */
package com.talviria.gameServer.login;

public interface WarriorGameServerLoginCallback {

    public void onFailed(String code);

    public void onSuccess(String userId, String uuid, String loginTime, long total_coins);
}
