// Stand-in for Google Play Billing's ProductDetails: a one-time product and its price. A test builds the products
// the store sells (BillingClient.products).
package com.android.billingclient.api;

public class ProductDetails {

    private final String productId;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    /**
     * Public here for tests; Play Billing apps get ProductDetails only from product queries.
     */
    public ProductDetails(String productId, long priceAmountMicros, String priceCurrencyCode, String formattedPrice) {
        this.productId = productId;
        this.oneTimePurchaseOfferDetails =
                new OneTimePurchaseOfferDetails(priceAmountMicros, priceCurrencyCode, formattedPrice);
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Never null here, unlike Play Billing, which returns null for subscriptions.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public static class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String formattedPrice;

        private OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode, String formattedPrice) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            this.formattedPrice = formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
