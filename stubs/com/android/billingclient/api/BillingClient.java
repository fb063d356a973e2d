// Stand-in for Google Play Billing's BillingClient (Play Billing 8). There is no Play Store here, so it answers
// unpaid: it knows no product, owns no purchase, and every purchase flow ends USER_CANCELED, unless a test sets
// products, ownedPurchases or purchaseAnswer. Callbacks run on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    /**
     * Only INAPP is defined; Play Billing's ProductType also has SUBS.
     */
    public interface ProductType {
        String INAPP = "inapp";
    }

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
    }

    // Test hooks: the products the store sells, the purchases the account owns, and the answer to the next
    // purchase flow (OK buys the product; it falls back to USER_CANCELED after one flow).
    public static final List<ProductDetails> products = new ArrayList<>();
    public static final List<Purchase> ownedPurchases = new ArrayList<>();
    public static int purchaseAnswer = BillingResponseCode.USER_CANCELED;
    // Test hook: the store cannot reach its server, so the connected client's calls answer SERVICE_UNAVAILABLE.
    public static boolean storeUnavailable = false;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.context = context;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Setup here always succeeds with OK on the next main-looper turn and never calls
     * onBillingServiceDisconnected, while the real client's setup can fail or drop.
     */
    public void startConnection(BillingClientStateListener listener) {
        connectionState = ConnectionState.CONNECTING;
        mainHandler.post(() -> {
            connectionState = ConnectionState.CONNECTED;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        BillingResult result = readyResult();
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            for (ProductDetails details : products) {
                if (details.getProductId().equals(product.productId)) {
                    found.add(details);
                }
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(result, new QueryProductDetailsResult(found)));
    }

    /**
     * The params are ignored, so every owned purchase comes back whatever product type is asked
     * for; Play Billing filters by type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        BillingResult result = readyResult();
        List<Purchase> owned = new ArrayList<>(ownedPurchases);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result, owned));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result = readyResult();
        if (result.getResponseCode() == BillingResponseCode.OK
                && !ownedPurchases.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken))) {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase holds this token");
        }
        BillingResult answer = result;
        mainHandler.post(() -> listener.onConsumeResponse(answer, params.purchaseToken));
    }

    /**
     * The activity is ignored and no purchase screen opens; only the first product in the list is
     * used.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = readyResult();
        if (result.getResponseCode() != BillingResponseCode.OK) {
            return result;
        }
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        int answer = purchaseAnswer;
        purchaseAnswer = BillingResponseCode.USER_CANCELED;
        for (Purchase owned : ownedPurchases) {
            if (owned.getProducts().contains(productId)) {
                answer = BillingResponseCode.ITEM_ALREADY_OWNED;
            }
        }
        List<Purchase> bought = null;
        if (answer == BillingResponseCode.OK) {
            Purchase purchase = new Purchase(productId, Purchase.PurchaseState.PURCHASED, "GPA." + UUID.randomUUID(),
                    UUID.randomUUID().toString(), System.currentTimeMillis(), context.getPackageName(),
                    params.obfuscatedAccountId);
            ownedPurchases.add(purchase);
            bought = List.of(purchase);
        }
        BillingResult flowResult = new BillingResult(answer, "");
        List<Purchase> purchases = bought;
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(flowResult, purchases));
        return result;
    }

    private BillingResult readyResult() {
        if (!isReady()) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        }
        return storeUnavailable ? new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE, "Store unreachable")
                : new BillingResult(BillingResponseCode.OK, "");
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * The params are ignored, and build() checks nothing, while Play Billing's build() throws
         * when no purchases listener was set.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
