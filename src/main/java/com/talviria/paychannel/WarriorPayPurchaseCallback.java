/*
 * Reports a purchase, a failure, a cancel, or a query-order outcome.
 */
package com.talviria.paychannel;

import com.android.billingclient.api.Purchase;

public interface WarriorPayPurchaseCallback {
    void onSuccess(Purchase purchase);

    void onFailed(String code);

    void onCancel();

    void onQueryOrder();
}
