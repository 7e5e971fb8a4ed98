/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves.
 * There is no store: the client connects, sells nothing and owns nothing, so no purchase completes.
 * Only a test may hand a paid Purchase to the app, by calling its PurchasesUpdatedListener itself.
 */
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;

public class BillingClient {

    static final int OK = 0;
    static final int ITEM_UNAVAILABLE = 4;
    static final int ITEM_NOT_OWNED = 8;

    public static class Builder {
        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(new BillingResult(OK, ""));
    }

    /** The store knows none of the products. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        listener.onSkuDetailsResponse(new BillingResult(OK, ""), new ArrayList<>());
    }

    public BillingResult launchBillingFlow(android.app.Activity activity, BillingFlowParams params) {
        return new BillingResult(ITEM_UNAVAILABLE, "no store in this build");
    }

    /** Nothing was ever bought. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(new BillingResult(OK, ""), new ArrayList<>());
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        listener.onConsumeResponse(new BillingResult(ITEM_NOT_OWNED, "not owned"), params.getPurchaseToken());
    }
}
