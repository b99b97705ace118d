/*
 * Reports an HTTP body, a status with error text, or an exception.
 */
package com.talviria.socket;

public interface WarriorHttpCallback {
    void onSuccess(String data);

    void onFailed(int statusCode, String errMsg);

    void onThrow(String errMsg);
}
