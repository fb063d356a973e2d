/*
 * Bridges native game code to the Play Billing library for one-time in-app products. Static entry
 * points (init, pay, consume, processQueue and the price getters) work on the single instance that
 * start creates. Each billing action goes through executeWhenReady. It runs the action at once on
 * a ready client; otherwise it queues the action, opens a connection and replays the queue once
 * setup succeeds. Results from the asynchronous library callbacks go back to native code through
 * the static native methods, posted to the GL thread. Product details fetched by init are kept in
 * skuDetailsList and feed getPrice, getCurrency and getPriceLabel.
 */
package org.cocos2dx.cpp;

import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.Helpers.NativeLogger;

/**
 * The constructor registers this object as the client's purchase listener, so onPurchasesUpdated
 * receives the outcome of every billing flow that initiatePurchase launches.
 */
public class InAppBilling implements PurchasesUpdatedListener {

    static final String TAG = "InAppBilling";

    /**
     * Set once by start. pay, getPrice, getCurrency and getPriceLabel dereference it directly, so
     * start must run before them. init, consume and processQueue do nothing while it is null.
     */
    private static InAppBilling mInstance;

    private final AppActivity mActivity;
    /**
     * Product details from the last successful initSku query. It is null until then and is
     * replaced as a whole on each successful non-null result.
     */
    private List<SkuDetails> skuDetailsList;
    private final BillingClient billingClient;

    /**
     * Actions waiting for the billing connection, kept in arrival order and each tagged with its
     * group. processExecuteQueue runs them all on a successful setup and then clears the list.
     */
    private final List<Pair<ExecuteGroup, Runnable>> executeQueue = new ArrayList<>();

    /**
     * Groups let executeWhenReady keep at most one pending action per group. A newer InitSku,
     * Purchase or ProcessPurchasesQueue request replaces the queued one of the same group, while
     * None actions (consumes) are all kept.
     */
    enum ExecuteGroup {
        None,
        InitSku,
        Purchase,
        ProcessPurchasesQueue
    }

    public InAppBilling(AppActivity activity) {
        mActivity = activity;

        // enablePendingPurchases lets purchases arrive in the PENDING state, which handlePurchases
        // only logs and does not report to native code.
        billingClient = BillingClient.newBuilder(mActivity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
    }

    /**
     * Creates the singleton only on the first call; later calls keep the first activity and only
     * log.
     */
    public static void start(AppActivity activity) {
        if (mInstance == null) {
            mInstance = new InAppBilling(activity);
        } else {
            Log.d(TAG, "Error Already started");
        }
    }

    private void tryInitSku(ArrayList<String> skuList) {
        Log.d(TAG, "tryInitSku");
        // Queued under InitSku, so if several inits arrive before the client connects, only the
        // last list is queried.
        executeWhenReady(() -> { initSku(skuList); }, ExecuteGroup.InitSku);
    }

    /**
     * Queries details for the given in-app ids. On OK it stores the list when it is non-null and
     * signals initFinish, even if the list was null. Any other response code signals initFailed.
     */
    private void initSku(ArrayList<String> skuList){
        Log.d(TAG, "initSku skuList size: " + skuList.size());

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        int responseCode = billingResult.getResponseCode();
                        Log.d(TAG, "initSku billingClient onSkuDetailsResponse responseCode: " + responseCode);
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            if (skuDetailsList != null) {
                                setSkuDetails(skuDetailsList);
                            } else {
                                nativeLog("initSku billingClient onSkuDetailsResponse skuDetailsList is NULL");
                            }

                            runOnGLThread(() -> initFinish());
                        } else {
                            nativeLog("initSku billingClient onSkuDetailsResponse error: " + responseCode);

                            runOnGLThread(() -> initFailed());
                        }
                    }});
    }

    public void setSkuDetails(List<SkuDetails> skuDetails) {
        Log.d(TAG, "setSkuDetails skuDetails size: " + skuDetails.size());

        skuDetailsList = skuDetails;
    }

    private void tryConsumePurchase(String sku) {
        Log.d(TAG, "tryConsumePurchase");
        // Consumes are queued under None so each request keeps its own pending action. For
        // example, two consumes for different skus made before the connection both run after
        // setup.
        executeWhenReady(() -> { consumePurchase(sku); }, ExecuteGroup.None);
    }

    /**
     * Reads the owned in-app purchases and consumes only the first one whose skus include the
     * given sku. A failed query or a missing sku is only logged, so native code gets no callback
     * in those cases.
     */
    private void consumePurchase(String sku) {
        nativeLog("consumePurchase");

        billingClient.queryPurchasesAsync(
                BillingClient.SkuType.INAPP,
                (billingResultQueryPurchasesAsync, purchased) -> {
                    if (billingResultQueryPurchasesAsync.getResponseCode()
                            != BillingClient.BillingResponseCode.OK) {
                        nativeLog("consumePurchase queryPurchasesAsync failed: " +
                                billingResultQueryPurchasesAsync.getDebugMessage());
                        return;
                    }
                    for (Purchase purchase : purchased) {
                        if (purchase.getSkus().contains(sku)) {
                            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                            billingClient.consumeAsync(consumeParams,
                                    (billingResultConsumeAsync, purchaseToken) -> {
                                        if (billingResultConsumeAsync.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            nativeLog("handlePurchases onConsumeResponse Purchase Consumed");

                                            // The analytics event is sent only after a successful
                                            // consume. If init has not loaded this sku, getPrice
                                            // and getCurrency give -1.0 and an empty string.
                                            RubensAnalytics.onInnAppPurchase(purchase, getPrice(sku), getCurrency(sku));
                                            // Passes native code the token returned by the consume
                                            // callback.
                                            runOnGLThread(() -> onConsume(sku, purchaseToken));
                                        } else {
                                            nativeLog("handlePurchases onConsumeResponse failed, code: " + billingResultConsumeAsync.getResponseCode());
                                        }
                                    });
                            // Returns after the first match, so at most one purchase is consumed
                            // per call, even if several contain the sku.
                            return;
                        }
                    }

                    nativeLog("consumePurchase not exist sku: " + sku + " in queue");
                }
        );
    }

    private void tryProcessPurchasesQueue() {
        Log.d(TAG, "tryProcessPurchasesQueue");

        executeWhenReady(() -> { processPurchasesQueue();}, ExecuteGroup.ProcessPurchasesQueue);
    }

    /**
     * Re-reads the owned in-app purchases and passes a non-empty list to handlePurchases, which
     * reports unacknowledged purchased items to native code. A failed query is dropped without a
     * log.
     */
    private void processPurchasesQueue() {
        nativeLog("processPurchasesQueue");

        billingClient.queryPurchasesAsync(
            BillingClient.SkuType.INAPP,
            (billingResultQueryPurchasesAsync, purchased) -> {
                if(billingResultQueryPurchasesAsync.getResponseCode()
                            == BillingClient.BillingResponseCode.OK) {
                    if (purchased.size() > 0) {
                        handlePurchases(purchased);
                    } else {
                        nativeLog("processPurchasesQueue queue is empty");
                    }
                }
            }
        );
    }

    private void purchase(String sku, String suid) {
        Log.d(TAG, "purchase sku: " + sku);

        // Queued under Purchase: a purchase requested while disconnected replaces any earlier
        // queued purchase, so only the latest sku and suid pair is launched.
        executeWhenReady(() -> { initiatePurchase(sku, suid); }, ExecuteGroup.Purchase);
    }

    /**
     * Queries this one sku afresh rather than using skuDetailsList. It then launches the billing
     * flow on the UI thread with suid attached as the account id. That id comes back through
     * getAccountIdentifiers in handlePurchases and is passed to payComplete.
     */
    private void initiatePurchase(String sku, String suid) {
        Log.d(TAG, "initiatePurchase sku: " + sku);

        List<String> list = new ArrayList<>();
        list.add(sku);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(list).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        int responseCode = billingResult.getResponseCode();
                        Log.d(TAG, "initiatePurchase billingClient onSkuDetailsResponse responseCode: " + responseCode);
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            nativeLog("initiatePurchase billingClient onSkuDetailsResponse responseCode is OK");
                            // Only the first returned entry is used, as the query asked for one
                            // sku.
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();

                                flowParamsBuilder.setSkuDetails(skuDetailsList.get(0))
                                        .setObfuscatedAccountId(suid);

                                // launchBillingFlow runs on the UI thread; its outcome arrives
                                // later in onPurchasesUpdated, which then finishes the
                                // transaction.
                                mActivity.runOnUiThread(() ->
                                        billingClient.launchBillingFlow(mActivity, flowParamsBuilder.build())
                                );
                            } else {
                                Log.d(TAG, "initiatePurchase billingClient onSkuDetailsResponse warning: purchase item not found");

                                // An unknown product cancels the transaction, while a failed query
                                // below finishes it instead, so native code sees a different
                                // callback for each case.
                                runOnGLThread(() ->
                                        cancelTransaction("initiatePurchase -> querySkuDetailsAsync: skuDetailsList null or empty")
                                );
                            }
                        } else {
                            Log.d(TAG, "initiatePurchase billingClient onSkuDetailsResponse error: " + billingResult.getDebugMessage());


                            runOnGLThread(() -> finishTransaction("initiatePurchase -> querySkuDetailsAsync: responseCode = " + responseCode));
                        }
                    }});
    }

    /**
     * Every outcome, including user cancel and errors, ends with finishTransaction on the GL
     * thread. An OK result also hands the purchases to handlePurchases. ITEM_ALREADY_OWNED
     * re-reads the owned purchases so that an earlier unconsumed one gets reported.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                   List<Purchase> purchases) {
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

            // Runs the query directly, without the readiness check in executeWhenReady.
            processPurchasesQueue();
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            nativeLog("onPurchasesUpdated as purchase canceled");

        } else {
            nativeLog("onPurchasesUpdated as error: " + billingResult.getResponseCode());
        }

        runOnGLThread(() -> finishTransaction("onPurchasesUpdated"));
    }

    /**
     * Reports each purchased but unacknowledged item through payComplete, with its first sku (or
     * MISSING_SKU if it has none). The purchase time goes from milliseconds to whole seconds, e.g.
     * 12345 becomes 12. Acknowledged and pending purchases are only logged, and an unspecified
     * state is reported through payError.
     */
    private void handlePurchases(List<Purchase>  purchases) {
        nativeLog("handlePurchases");

        for (Purchase purchase : purchases) {
            String itemName = "MISSING_SKU";
            if (!purchase.getSkus().isEmpty())
                itemName = purchase.getSkus().get(0);

            int purchaseState = purchase.getPurchaseState();
            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    final String sku = itemName;
                    AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                    // A purchase without account identifiers is reported with an empty account id.
                    String obfuscatedAccountId = accountIdentifiers != null ? accountIdentifiers.getObfuscatedAccountId() : "";
                    // The order id is passed as dealId and the purchase token as transactionId.
                    runOnGLThread(() -> payComplete(obfuscatedAccountId,
                            sku,
                            purchase.getOrderId(),
                            purchase.getPurchaseToken(),
                            purchase.getPurchaseTime() / 1000));
                } else {
                    nativeLog("handlePurchases Item Acknowledged " + itemName);
                }
            } else if (purchaseState == Purchase.PurchaseState.PENDING) {
                nativeLog("handlePurchases Purchase is Pending. Please complete Transaction " + itemName);
            } else if (purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                nativeLog("handlePurchases Purchase Status Unknown " +itemName);

                runOnGLThread(() -> payError(purchase.getSkus().get(0)));
            }
        }
    }

    /**
     * With no activity the runnable is dropped and never run.
     */
    private void runOnGLThread(final Runnable runnable) {
        if (mActivity != null)
            mActivity.runOnGLThread(runnable);
    }

    /**
     * Runs the action at once when the client is ready. Otherwise it queues the action, replacing
     * a queued one of the same non-None group, and starts a connection unless one is already in
     * progress. Several calls made while connecting therefore share one setup.
     */
    private void executeWhenReady(final Runnable runnable, ExecuteGroup uniqueKey) {
        if (billingClient.isReady()) {
            runnable.run();

            return;
        }

        Pair<ExecuteGroup, Runnable> kvPair = new Pair<ExecuteGroup, Runnable>(uniqueKey, runnable);

        boolean exist = false;
        if (uniqueKey != ExecuteGroup.None) {
            for (int i = 0; i < executeQueue.size(); ++i) {
                if (executeQueue.get(i).first == uniqueKey) {
                    exist = true;
                    executeQueue.set(i, kvPair);
                    break;
                }
            }
        }

        if (!exist) {
            executeQueue.add(kvPair);
        }

        // A setup that is still connecting already has a callback that will drain the whole queue,
        // including actions added meanwhile.
        if (billingClient.getConnectionState() != BillingClient.ConnectionState.CONNECTING) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "billingClient onBillingSetupFinished");
                        processExecuteQueue();
                    } else {
                        Log.d(TAG, "billingClient setup failed: " + billingResult.getDebugMessage());
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    // A disconnect is only logged; the next executeWhenReady call finds the client
                    // not ready and reconnects.
                    nativeLog("billingClient onBillingServiceDisconnected");
                }
            });
        }
    }

    /**
     * Runs the queued actions in insertion order and then empties the list. Each queued action
     * only starts an asynchronous library call.
     */
    private void processExecuteQueue() {
        for (Pair<ExecuteGroup, Runnable> kvPair : executeQueue) {
            kvPair.second.run();
        }

        executeQueue.clear();
    }

    public void nativeLog(final String s) {
        NativeLogger.logInfo("InAppBilling", s, mActivity);
    }

    /**
     * Entry point for native code. The outcome returns later through payComplete, payError,
     * finishTransaction or cancelTransaction.
     */
    public static void pay(final String sku, String suid) {
        Log.d(TAG, "pay sku: " + sku + ", suid: " + suid);

        mInstance.purchase(sku, suid);
    }

    /**
     * Converts the micro-unit amount of the matching loaded sku to a unit price, e.g. 1990000
     * micros gives 1.99. -1.0 marks an sku that init has not loaded.
     */
    public static double getPrice(final String sku) {
        if (mInstance.skuDetailsList != null) {
            for (SkuDetails skuDetails : mInstance.skuDetailsList) {
                if (skuDetails.getSku().equals(sku)) {
                    double price = skuDetails.getPriceAmountMicros() / 1000000.0;
                    Log.d(TAG, "getPrice success price: " + price + " for sku: " + sku);

                    return price;
                }
            }
        }

        Log.d(TAG, "getPrice not found for sku: " + sku);
        return -1.0;
    }

    /**
     * Currency code of the matching loaded sku, or an empty string when it is not found.
     */
    public static String getCurrency(final String sku) {
        if (mInstance.skuDetailsList != null) {
            for (SkuDetails skuDetails : mInstance.skuDetailsList) {
                if (skuDetails.getSku().equals(sku)) {
                    String currency = skuDetails.getPriceCurrencyCode();
                    Log.d(TAG, "getCurrency success currency: " + currency + " for sku: " + sku);

                    return currency;
                }
            }
        }

        Log.d(TAG, "getCurrency not found for sku: " + sku);
        return "";
    }

    /**
     * Formatted price text of the matching loaded sku. The literal "..." is returned while init
     * has not loaded it.
     */
    public static String getPriceLabel(final String sku) {
        if (mInstance.skuDetailsList != null) {
            for (SkuDetails skuDetails : mInstance.skuDetailsList) {
                if (skuDetails.getSku().equals(sku)) {
                    String priceLabel = skuDetails.getPrice();
                    Log.d(TAG, "getPriceLabel success price: " + priceLabel + " for sku: " + sku);

                    return priceLabel;
                }
            }
        }

        Log.d(TAG, "getPriceLabel not found for sku: " + sku);
        return "...";
    }

    /**
     * Drops null and empty ids before querying, so "a", "" and null become a one-item list holding
     * "a". The ids are read even when start has not run, but nothing is queried then.
     */
    public static void init(final String[] skuIds) {
        Log.d(TAG, "init");

        ArrayList<String> skuArrayList = new ArrayList<>();

        for (String sku : skuIds) {
            Log.d(TAG, "init add sku " + sku);
            if (sku != null && !sku.isEmpty()) {
                skuArrayList.add(sku);
            }
        }

        Log.d(TAG, "init skuList size: " + skuArrayList.size());

        if (mInstance != null) {
            mInstance.tryInitSku(skuArrayList);
        }
    }

    public static void consume(String sku) {
        if (mInstance != null) {
            mInstance.tryConsumePurchase(sku);
        }
    }

    public static void processQueue() {
        if (mInstance != null) {
            mInstance.tryProcessPurchasesQueue();
        }
    }

    /**
     * Native callbacks; every call site posts them through runOnGLThread so they run on the GL
     * thread.
     */
    private static native void initFinish();
    private static native void initFailed();

    private static native void payComplete(String localUserId,
                                    String sku,
                                    String dealId,
                                    String transactionId,
                                    long   timestamp);

    private static native void payError(String sku);
    private static native void onConsume(String sku, String purchaseToken);
    private static native void finishTransaction(String reason);
    private static native void cancelTransaction(String reason);
}
