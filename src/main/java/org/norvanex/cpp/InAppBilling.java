/*
 * Wraps a Play Billing client for one-time in-app products and bridges it to native code through
 * static entry points and native callbacks. Native code calls init, pay, consume and processQueue,
 * and each routes its work through executeWhenReady. That method runs the work at once when the
 * client is connected, or queues it and opens a connection whose success drains the queue. Billing
 * results arrive on library callbacks and are forwarded to native code with runOnGLThread. Product
 * details cached by initSku are the only source for the price, currency and label lookups.
 */
package org.norvanex.cpp;

import android.util.Log;
import android.util.Pair;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

import org.norvanex.cpp.Helpers.NativeLogger;

/*
  google in app purchase implementation
*/

public class InAppBilling implements PurchasesUpdatedListener {

    static final String TAG = "InAppBilling";

    /**
     * Singleton created by start; every static entry point reaches the billing client through it.
     */
    private static InAppBilling mInstance;

    private final BillingClient billingClient;

    private final AppActivity mActivity;

    /**
     * Stays null until the first successful initSku query, so the price lookups return their "not
     * found" values before then.
     */
    private List<ProductDetails> productDetailsList;

    /**
     * Work waiting for a connection, in arrival order; filled by executeWhenReady and emptied by
     * processExecuteQueue after a successful setup.
     */
    private final List<Pair<ExecuteGroup, Runnable> > executeQueue = new ArrayList<>();

    /**
     * Queued tasks in the same group other than None replace each other, so only the newest of
     * each such group survives until connection; None tasks are always appended.
     */
    enum ExecuteGroup {
        None,
        InitSku,
        Purchase,
        ProcessPurchasesQueue
    }

    private static native void initFinish();
    private static native void initFailed();

    /**
     * Native hooks, always invoked through runOnGLThread so they run on the GL thread rather than
     * on billing or UI threads.
     */
    private static native void onConsume(String sku, String purchaseToken);
    private static native void payComplete(String suid, String sku, String orderId, String purchaseToken, long purchaseTime);
    private static native void payError(String sku);
    private static native void finishTransaction(String sku);
    private static native void cancelTransaction(String sku);

    public InAppBilling(final AppActivity activity)
    {
        mActivity = activity;

        // The client is only built here and not connected; the first executeWhenReady call starts
        // the connection. Pending one-time purchases are enabled, so handlePurchases can see
        // PENDING states. This instance is the listener for purchase updates.
        billingClient = BillingClient.newBuilder(mActivity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .setListener(this)
                .build();
    }

    /**
     * A second call keeps the first instance and its activity, and only logs.
     */
    public static void start(final AppActivity activity) {
        if (mInstance == null) {
            mInstance = new InAppBilling(activity);
        }
        else {
            Log.d(TAG, "Error Already started");
        }
    }

    /**
     * Queued under InitSku, so repeated init calls made before the connection is up collapse to
     * the last sku list.
     */
    private void tryInitSku(final ArrayList<String> _skuList) {
        Log.d(TAG, "tryInitSku");
        executeWhenReady(() -> {
            initSku(_skuList);
        }, ExecuteGroup.InitSku);
    }
    /**
     * Builds one INAPP product entry per sku and queries them all in one call. Native code always
     * hears back: initFinish on an OK response, even when no list is returned, or initFailed on
     * any other code.
     */
    private void initSku(final ArrayList<String> _skuList) {
        Log.d(TAG, "initSku skuList size: " + _skuList.size());

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String sku : _skuList) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(
                params,
                (billingResult, productDetailsResult) -> {
                    final int responseCode = billingResult.getResponseCode();
                    Log.d(TAG, "initSku billingClient onProductDetailsResponse responseCode: " + responseCode);
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();

                        if(productDetailsList != null) {
                            setProductDetails(productDetailsList);
                        }
                        else {
                            nativeLog("initSku billingClient onProductDetailsResponse productDetailsList is NULL");
                        }

                        runOnGLThread(InAppBilling::initFinish);
                    }
                    else {
                        nativeLog("initSku billingClient onProductDetailsResponse error: " + responseCode);

                        runOnGLThread(InAppBilling::initFailed);
                    }
                }
        );
    }

    /**
     * Replaces the whole cache, so products missing from a later query disappear from getPrice,
     * getCurrency and getPriceLabel.
     */
    public void setProductDetails(List<ProductDetails> _productDetailsList) {
        Log.d(TAG, "setProductDetails productDetails size: " + _productDetailsList.size());

        this.productDetailsList = _productDetailsList;
    }

    /**
     * Uses group None, so every consume request made while disconnected is kept and run in turn.
     */
    private void tryConsumePurchase(final String _sku) {
        Log.d(TAG, "tryConsumePurchase");
        executeWhenReady(() -> {
            consumePurchase(_sku);
        }, ExecuteGroup.None);
    }
    /**
     * Looks up currently owned INAPP purchases and consumes the first one whose products include
     * _sku, which means one purchase per call. When the query fails, or no purchase matches, the
     * outcome is only logged and no native callback fires.
     */
    private void consumePurchase(final String _sku) {
        nativeLog("consumePurchase");


        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();


        billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                nativeLog("consumePurchase queryPurchasesAsync failed: " + billingResult.getDebugMessage());
                return;
            }

            for (Purchase purchase : purchases) {
                if(purchase.getProducts().contains(_sku)) {

                    ConsumeParams cparams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    // On success the purchase is reported with the cached price and currency, then
                    // onConsume gets the sku and the consumed token; on failure the outcome is
                    // only logged.
                    billingClient.consumeAsync(cparams, (result, token) -> {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            nativeLog("handlePurchases onConsumeResponse Purchase Consumed");
                            RubensAnalytics.onInnAppPurchase(purchase, getPrice(_sku), getCurrency(_sku));
                            runOnGLThread(() -> onConsume(_sku, token));
                        } else {
                            nativeLog("handlePurchases onConsumeResponse failed, code: " + result.getResponseCode());
                        }
                    });

                    // Stops after the first match, so a second owned purchase of the same sku
                    // needs another consume call.
                    return;
                }
            }

            nativeLog("consumePurchase not exist sku: " + _sku + " in queue");
        });
    }

    /**
     * Grouped, so several requests queued before connection result in a single purchases query.
     */
    private void tryProcessPurchasesQueue() {
        Log.d(TAG, "tryProcessPurchasesQueue");
        executeWhenReady(this::processPurchasesQueue, ExecuteGroup.ProcessPurchasesQueue);
    }
    /**
     * Re-reads owned INAPP purchases and passes them to handlePurchases. Purchases already
     * acknowledged are skipped there, so repeating this reports only unacknowledged ones again. A
     * failed query is silently dropped.
     */
    private void processPurchasesQueue() {
        nativeLog("processPurchasesQueue");

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();


        billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (purchases.size() > 0) {
                            handlePurchases(purchases);
                        } else
                            nativeLog("processPurchasesQueue queue is empty");
                    }
                }
        );
    }

    /**
     * Queued under Purchase, so if pay is called twice while disconnected only the second sku and
     * uid are launched.
     */
    private void purchase(final String _sku, final String _uid) {
        Log.d(TAG, "purchase sku: " + _sku);

        executeWhenReady(() -> {
            initiatePurchase(_sku, _uid);
        }, ExecuteGroup.Purchase);
    }

    /**
     * Fetches fresh details for this single sku instead of using the cache, then launches the
     * purchase dialog with the first result. The uid is attached as the account identifier, and
     * handlePurchases later reads it back from the purchase.
     */
    private void initiatePurchase(final String _sku, final String _uid) {
        Log.d(TAG, "initiatePurchase sku: " + _sku);

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(
                        List.of(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(_sku)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()
                        )
                )
                .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsResult) -> {
                    int responseCode = billingResult.getResponseCode();
                    Log.d(TAG, "initiatePurchase billingClient onProductDetailsResponse responseCode: " +  responseCode);

                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        nativeLog("initiatePurchase billingClient onProductDetailsResponse responseCode is OK");

                        List<ProductDetails> pList = productDetailsResult.getProductDetailsList();
                        // An empty result means the product id is unknown to the store; native
                        // code then receives cancelTransaction rather than finishTransaction.
                        if (pList != null && pList.size() > 0)
                        {
                            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                    List.of(
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    .setProductDetails(pList.get(0))
                                                    .build()
                                    );

                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .setObfuscatedAccountId(_uid)
                                    .build();

                            // The billing dialog is launched from the UI thread, since this
                            // callback may run on another thread.
                            mActivity.runOnUiThread(() -> {
                                billingClient.launchBillingFlow(mActivity, billingFlowParams);
                            });
                        } else {
                            Log.d(TAG, "initiatePurchase billingClient onProductDetailsResponse warning: purchase item not found");
                            // The argument passed is a description of the failure, not the sku.
                            runOnGLThread(() -> cancelTransaction("initiatePurchase -> queryProductDetailsAsync: productDetailsList null or empty"));
                        }
                    } else {
                        Log.d(TAG, "initiatePurchase billingClient onProductDetailsResponse error: " + billingResult.getDebugMessage());
                        runOnGLThread(() -> finishTransaction("initiatePurchase -> queryProductDetailsAsync: responseCode = " + responseCode));
                    }
                });
    }

    /**
     * Called by the billing library after a launched flow ends, and for purchases made outside the
     * app. finishTransaction is posted at the end whatever the result code was, so native code
     * always gets it once per update.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            nativeLog("onPurchasesUpdated as item newly purchased");

            if (purchases != null && purchases.size() > 0) {
                handlePurchases(purchases);
            } else {
                nativeLog("onPurchasesUpdated purchases null or empty");
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            nativeLog("onPurchasesUpdated as item already purchased");
            // Re-queries owned purchases so an item bought earlier but never reported reaches
            // payComplete. It is called directly, without executeWhenReady.
            processPurchasesQueue();
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            nativeLog("onPurchasesUpdated as purchase canceled");
        } else {
            nativeLog("onPurchasesUpdated as error: " + billingResult.getResponseCode());
        }
        runOnGLThread(() -> finishTransaction("onPurchasesUpdated"));
    }

    /**
     * Reports each purchase by state. An unacknowledged PURCHASED item goes to payComplete, an
     * acknowledged one is only logged, PENDING is logged and waits for a later update, and
     * UNSPECIFIED_STATE goes to payError.
     */
    private void handlePurchases(List<Purchase> purchases) {
        nativeLog("handlePurchases");

        for(Purchase purchase: purchases) {
            // Only the first product of a purchase is reported; the placeholder is used when the
            // product list is empty.
            String sku = "MISSING_SKU";
            if(!purchase.getProducts().isEmpty()) {
                sku = purchase.getProducts().get(0);
            }

            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    String uid = "";
                    AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
                    // The uid stays empty when the purchase carries no account identifiers, for
                    // example when none was set on the billing flow.
                    if(identifiers != null) { uid = identifiers.getObfuscatedAccountId(); }
                    String finalUid = uid;
                    String finalSku = sku;
                    // The purchase time is converted from milliseconds to seconds, so
                    // 1700000000123 becomes 1700000000. Copies into final locals are needed
                    // because the lambda captures them.
                    runOnGLThread(() -> payComplete(finalUid, finalSku, purchase.getOrderId(), purchase.getPurchaseToken(), purchase.getPurchaseTime() / 1000L));
                } else {
                    nativeLog("handlePurchases Item Acknowledged " + sku);
                }
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                nativeLog("handlePurchases Purchase is Pending. Please complete Transaction " + sku);
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                nativeLog("handlePurchases Purchase Status Unknown " + sku);
                String finalSku = sku;
                runOnGLThread(() -> payError(finalSku));
            }
        }
    }

    /**
     * Silently drops the runnable if there is no activity.
     */
    private void runOnGLThread(final Runnable runnable) {
        if(mActivity != null) {
            mActivity.runOnGLThread(runnable);
        }
    }

    /**
     * Runs the work now if the client is connected. Otherwise it queues the work, replacing a
     * same-group entry, and starts a connection unless one is already in progress. A failed setup
     * leaves the queue intact, and the next call that finds the client not ready tries to connect
     * again.
     */
    private void executeWhenReady(final Runnable runnable, final ExecuteGroup group) {

        if(billingClient.isReady()) {
            runnable.run();
        }
        else {
            final Pair<ExecuteGroup, Runnable> pair = new Pair<>(group, runnable);

            // a queued task of the same group is replaced by the newer one
            boolean replaced = false;
            if(group != ExecuteGroup.None)
            {
                for(int i = 0; i < executeQueue.size(); ++i) {
                    if(executeQueue.get(i).first == group)
                    {
                        executeQueue.set(i, pair);
                        replaced = true;
                        break;
                    }
                }
            }

            if(!replaced) {
                executeQueue.add(pair);
            }

            // Checking for CONNECTING avoids a second startConnection while one is pending; the
            // pending connection's success will drain everything queued meanwhile.
            if(billingClient.getConnectionState() != BillingClient.ConnectionState.CONNECTING) {
                billingClient.startConnection(
                        new BillingClientStateListener() {
                            @Override
                            public void onBillingSetupFinished(BillingResult billingResult) {
                                int responseCode = billingResult.getResponseCode();
                                // Only a successful setup drains the queue; other codes just log
                                // and keep the tasks.
                                if (responseCode == BillingClient.BillingResponseCode.OK) {
                                    Log.d(TAG, "billingClient onBillingSetupFinished");
                                    processExecuteQueue();
                                }
                                else {
                                    Log.d(TAG, "billingClient setup failed: " + billingResult.getDebugMessage());
                                }
                            }
                            @Override
                            public void onBillingServiceDisconnected() {
                                nativeLog("billingClient onBillingServiceDisconnected");
                            }
                        }
                );
            }
        }
    }

    /**
     * Runs queued tasks in insertion order on the setup callback's thread, then clears the list so
     * no task runs twice.
     */
    private void processExecuteQueue() {
        for(Pair<ExecuteGroup, Runnable> pair : executeQueue) {
            pair.second.run();
        }

        executeQueue.clear();
    }

    public void nativeLog(final String text)
    {
        NativeLogger.logInfo(TAG, text, mActivity);
    }

    // native callbacks

    public static void pay(String sku, String uid) {
        // Called from native code; relies on start having created the instance.
        Log.d(TAG, "pay sku: " + sku + ", suid: " + uid);

        mInstance.purchase(sku, uid);
    }

    /**
     * Searches the cached details for a one-time offer and converts its micro-units price to a
     * decimal, so 1990000 becomes 1.99. It returns -1 when details are not cached, the sku is
     * absent, or the product has no one-time offer.
     */
    public static double getPrice(String sku){
        if(mInstance.productDetailsList != null) {
            for(ProductDetails productDetails : mInstance.productDetailsList) {
                if (productDetails.getProductId().equals(sku)) {
                    final ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                    if(oneTimePurchaseOfferDetails != null) {
                        final double price = (double) oneTimePurchaseOfferDetails.getPriceAmountMicros() / 1000000;
                        Log.d(TAG, "getPrice success price: " + price + " for sku: " + sku);
                        return price;
                    }
                }
            }
        }

        Log.d(TAG, "getPrice not found for sku: " + sku);
        return -1;
    }

    /**
     * Same lookup as getPrice, returning the offer's currency code, or an empty string when not
     * found.
     */
    public static String getCurrency(String sku){
        if(mInstance.productDetailsList != null) {
            for(ProductDetails productDetails : mInstance.productDetailsList) {
                if (productDetails.getProductId().equals(sku)) {
                    final ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                    if(oneTimePurchaseOfferDetails != null) {
                        final String currency = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
                        Log.d(TAG, "getCurrency success currency: " + currency + " for sku: " + sku);
                        return currency;
                    }
                }
            }
        }

        Log.d(TAG, "getCurrency not found for sku: " + sku);
        return "";
    }

    /**
     * Same lookup, returning the store-formatted price text, or "..." when details are not loaded
     * yet or the sku is unknown.
     */
    public static String getPriceLabel(String sku){
        if(mInstance.productDetailsList != null) {
            for(ProductDetails productDetails : mInstance.productDetailsList) {
                if (productDetails.getProductId().equals(sku)) {
                    final ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                    if(oneTimePurchaseOfferDetails != null) {
                        final String price = oneTimePurchaseOfferDetails.getFormattedPrice();
                        Log.d(TAG, "getPriceLabel success price: " + price + " for sku: " + sku);
                        return price;
                    }
                }
            }
        }

        Log.d(TAG, "getPriceLabel not found for sku: " + sku);
        return "...";
    }

    /**
     * Drops null and empty entries before querying, so {"a", "", null} queries only "a". Nothing
     * is queued if start has not run yet.
     */
    public static void init(String[] skus) {
        Log.d(TAG, "init");

        ArrayList<String> skuList = new ArrayList<>();
        for (String sku : skus) {
            Log.d(TAG, "init add sku " + sku);
            if(sku != null && !sku.isEmpty()) {
                skuList.add(sku);
            }
        }

        Log.d(TAG, "init skuList size: " + skuList.size());

        if (mInstance != null)
            mInstance.tryInitSku(skuList);
    }

    /**
     * Ignored before start; otherwise consumes one owned purchase of the sku once connected.
     */
    public static void consume(String sku) {
        if (mInstance != null)
            mInstance.tryConsumePurchase(sku);
    }

    /**
     * Native-triggered re-check of owned purchases, for example to report purchases left
     * unprocessed; ignored before start.
     */
    public static void processQueue () {
        if (mInstance != null)
            mInstance.tryProcessPurchasesQueue();
    }
}
