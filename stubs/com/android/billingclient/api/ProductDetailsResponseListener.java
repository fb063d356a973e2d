// Stand-in for Google Play Billing's ProductDetailsResponseListener (Play Billing 8 shape).
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult);
}
