// Stand-in for Google Play Billing's PendingPurchasesParams: the stand-in client accepts pending purchases anyway.
package com.android.billingclient.api;

public class PendingPurchasesParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Records nothing; Play Billing enables pending one-time purchases with it.
         */
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
