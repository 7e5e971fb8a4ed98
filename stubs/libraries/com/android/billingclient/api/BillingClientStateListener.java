/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves.
 * There is no store: the client connects, sells nothing and owns nothing, so no purchase completes.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
