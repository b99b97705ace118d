/*
 * Reports the purchases found by a query, or a failure code.
 */
package com.talviria.paychannel;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface WarriorPayQueryCallback {
    void onSuccess(List<Purchase> list);

    void onFailed(String code);
}
