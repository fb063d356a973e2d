// Stand-in for Google Play Billing's QueryPurchasesParams: only one-time products are sold here, so the type asked
// for needs no keeping.
package com.android.billingclient.api;

public class QueryPurchasesParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Ignored; Play Billing queries only purchases of this type.
         */
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
