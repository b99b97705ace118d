/*
 * Reports string results, a coded failure, or thrown-error text.
 */
package com.talviria.purchase;

public interface WarriorPurchaseCommonCallback {
    void onSuccess(String... params);

    void onFailed(int code, String msg);

    void onThrow(String throwInfo);
}
