/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves.
 * There is no store: the client connects, sells nothing and owns nothing, so no purchase completes.
 */
package com.android.billingclient.api;

public class QueryPurchasesParams {

    public static class Builder {
        private Builder() {
        }

        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
