/*
 * Reports the store's product details list, or a failure code.
 */
package com.talviria.paychannel;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

public interface WarriorPayGetProductListCallback {
    void onSuccess(List<ProductDetails> list);

    void onFailed(String code);
}
