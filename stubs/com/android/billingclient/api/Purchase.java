// Stand-in for Google Play Billing's Purchase: one product bought. The stand-in client makes one when a purchase
// flow is answered OK; a test may build owned ones (BillingClient.ownedPurchases). Nothing here acknowledges a
// purchase: consuming removes it.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String productId;
    private final int purchaseState;
    private final String orderId;
    private final String purchaseToken;
    private final long purchaseTime;
    private final String packageName;
    private final String obfuscatedAccountId;

    public Purchase(String productId, int purchaseState, String orderId, String purchaseToken, long purchaseTime,
                    String packageName, String obfuscatedAccountId) {
        this.productId = productId;
        this.purchaseState = purchaseState;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
        this.packageName = packageName;
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    /**
     * One product per purchase here; a Play Billing purchase may list several.
     */
    public List<String> getProducts() {
        return List.of(productId);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    /**
     * Always false here; Play Billing reports whether the purchase was acknowledged.
     */
    public boolean isAcknowledged() {
        return false;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return obfuscatedAccountId == null ? null : new AccountIdentifiers(obfuscatedAccountId);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPackageName() {
        return packageName;
    }
}
