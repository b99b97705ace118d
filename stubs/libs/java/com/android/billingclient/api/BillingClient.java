// Stand-in for Google Play Billing's BillingClient: talks to the in-memory store of StoreStandIn; answers on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
        StoreStandIn.addClient(this);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * This always reports OK on the main looper; the real client binds to the Play service and can
     * report failures such as BILLING_UNAVAILABLE or a later disconnect.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        System.out.println("[Store] startConnection -> OK");
        StoreStandIn.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    /**
     * Only INAPP products from the fixed catalog in StoreStandIn are matched, so SUBS queries find
     * nothing, unlike the real client.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product asked : params.productList) {
            for (ProductDetails product : StoreStandIn.PRODUCTS) {
                if (ProductType.INAPP.equals(asked.productType) && product.getProductId().equals(asked.productId)) {
                    found.add(product);
                }
            }
        }
        System.out.println("[Store] queryProductDetails " + params.productList.size() + " asked -> " + found.size() + " found");
        StoreStandIn.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    /**
     * No purchase screen is shown: the outcome comes from the answer set by
     * StoreStandIn.answerNext, which each call resets to UNPAID, unlike the real client, where the
     * user decides in Google Play's dialog.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        int code;
        List<Purchase> purchases = null;
        synchronized (StoreStandIn.class) {
            int answer = StoreStandIn.answer;
            StoreStandIn.answer = StoreStandIn.UNPAID;
            if (StoreStandIn.ownedProduct(productId)) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
            } else if (answer == StoreStandIn.UNPAID) {
                code = BillingResponseCode.USER_CANCELED;
            } else {
                boolean pay = answer == StoreStandIn.PAY;
                Purchase purchase = StoreStandIn.newPurchase(activity.getPackageName(), productId,
                        params.obfuscatedAccountId, params.obfuscatedProfileId, pay);
                (pay ? StoreStandIn.owned : StoreStandIn.pending).add(purchase);
                code = BillingResponseCode.OK;
                purchases = new ArrayList<>(List.of(purchase));
            }
        }
        System.out.println("[Store] launchBillingFlow " + productId + " -> " + code);
        BillingResult result = new BillingResult(code, code == BillingResponseCode.OK ? "" : "stand-in store: code " + code);
        List<Purchase> updated = purchases;
        StoreStandIn.post(() -> listener.onPurchasesUpdated(result, updated));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean removed;
        synchronized (StoreStandIn.class) {
            removed = StoreStandIn.owned.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
        }
        int code = removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        System.out.println("[Store] consume " + params.purchaseToken + " -> " + code);
        BillingResult result = new BillingResult(code, removed ? "" : "stand-in store: not owned");
        StoreStandIn.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    /**
     * SUBS queries always return an empty list here; the real client returns the user's
     * subscriptions.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> owned = new ArrayList<>();
        synchronized (StoreStandIn.class) {
            if (ProductType.INAPP.equals(params.productType)) {
                owned.addAll(StoreStandIn.owned);
            }
        }
        System.out.println("[Store] queryPurchases " + params.productType + " -> " + owned.size() + " owned");
        StoreStandIn.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), owned));
    }
}
