// Stand-in for Google Play Billing's BillingClientStateListener: connection set up or lost.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
