/*
 * Tests InAppBilling against a BillingClient whose products, owned purchases, purchase answer and
 * availability are set through static fields. The shadow turns the seven callbacks into lines in
 * one static list. @Before clears that list, registers gold at 1,990,000 micros in USD labelled
 * $1.99, and launches, so every test starts with only gold on sale. Each test calls into
 * InAppBilling, runs idle() so the store's answers arrive, and compares the exact callback
 * sequence, which fixes both content and order.
 */
package org.norvanex.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Config(shadows = InAppBillingTest.ShadowInAppBilling.class)
public class InAppBillingTest extends AppActivityTestCase {

    @Implements(InAppBilling.class)
    public static class ShadowInAppBilling {
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void initFinish() {
            calls.add("initFinish");
        }

        @Implementation
        protected static void initFailed() {
            calls.add("initFailed");
        }

        @Implementation
        protected static void onConsume(String sku, String purchaseToken) {
            calls.add("consume " + sku + " " + purchaseToken);
        }

        @Implementation
        protected static void payComplete(String suid, String sku, String orderId, String purchaseToken, long purchaseTime) {
            // purchaseTime is recorded as passed, so the expected strings hold it in seconds.
            calls.add("payComplete " + suid + " " + sku + " " + orderId + " " + purchaseToken + " " + purchaseTime);
        }

        @Implementation
        protected static void payError(String sku) {
            calls.add("payError " + sku);
        }

        @Implementation
        protected static void finishTransaction(String sku) {
            calls.add("finish " + sku);
        }

        @Implementation
        protected static void cancelTransaction(String sku) {
            calls.add("cancel " + sku);
        }
    }

    @Before
    public void storeSellsGold() {
        ShadowInAppBilling.calls.clear();
        // Price in micros: 1,990,000 / 1,000,000 = 1.99, the value getPrice is expected to return.
        BillingClient.products.add(new ProductDetails("gold", 1_990_000L, "USD", "$1.99"));
        launch();
    }

    private Purchase owned(String sku, int state, String token) {
        // Order id is GPA. plus the token and the time is 1,700,000,000,000 ms, reported as
        // 1700000000 s; the last argument is the suid payComplete reports when no pay call gives
        // one, as in processQueue.
        Purchase purchase = new Purchase(sku, state, "GPA." + token, token, 1_700_000_000_000L, "com.totalbattle", "uid-7");
        // Listed as owned, which is where pay, processQueue and consume find it.
        BillingClient.ownedPurchases.add(purchase);
        return purchase;
    }

    @Test
    public void initLoadsPricesOfKnownProducts() {
        // The empty id and the unknown silver do not stop init: it still finishes, and only gold
        // gets a price.
        InAppBilling.init(new String[]{"gold", "", "silver"});
        idle();

        assertEquals(List.of("initFinish"), ShadowInAppBilling.calls);
        assertEquals(1.99, InAppBilling.getPrice("gold"), 0.0);
        assertEquals("USD", InAppBilling.getCurrency("gold"));
        assertEquals("$1.99", InAppBilling.getPriceLabel("gold"));
        // Unknown products answer -1, an empty currency and the label "...".
        assertEquals(-1, InAppBilling.getPrice("silver"), 0.0);
        assertEquals("", InAppBilling.getCurrency("silver"));
        assertEquals("...", InAppBilling.getPriceLabel("silver"));
    }

    @Test
    public void initFailsWhenStoreIsUnavailable() {
        // Makes the store unavailable, so init reports initFailed and no price loads.
        BillingClient.storeUnavailable = true;

        InAppBilling.init(new String[]{"gold"});
        idle();

        assertEquals(List.of("initFailed"), ShadowInAppBilling.calls);
        assertEquals(-1, InAppBilling.getPrice("gold"), 0.0);
    }

    @Test
    public void unpaidPayEndsTheTransactionWithoutPurchase() {
        // silver is no known product, so pay cancels with the reason text; gold, with
        // purchaseAnswer not set to OK, only finishes and nothing becomes owned.
        InAppBilling.pay("silver", "uid-7");
        idle();
        InAppBilling.pay("gold", "uid-7");
        idle();

        assertEquals(List.of("cancel initiatePurchase -> queryProductDetailsAsync: productDetailsList null or empty",
                "finish onPurchasesUpdated"), ShadowInAppBilling.calls);
        assertTrue(BillingClient.ownedPurchases.isEmpty());
    }

    @Test
    public void paidPurchaseCompletesWithOrderTokenAndTime() {
        // OK makes the store complete the purchase and add it to ownedPurchases, from which the
        // expected values are read.
        BillingClient.purchaseAnswer = BillingClient.BillingResponseCode.OK;

        InAppBilling.pay("gold", "uid-7");
        idle();

        Purchase bought = BillingClient.ownedPurchases.get(0);
        // payComplete precedes finish here, and the time is reported as milliseconds divided by
        // 1000.
        assertEquals(List.of("payComplete uid-7 gold " + bought.getOrderId() + " " + bought.getPurchaseToken() + " "
                + bought.getPurchaseTime() / 1000L, "finish onPurchasesUpdated"), ShadowInAppBilling.calls);
    }

    @Test
    public void payForOwnedItemReplaysTheOwnedPurchase() {
        // Already owned gold makes pay finish first and then replay the owned purchase, the
        // reverse order of a fresh purchase.
        owned("gold", Purchase.PurchaseState.PURCHASED, "tok-1");

        InAppBilling.pay("gold", "uid-7");
        idle();

        assertEquals(List.of("finish onPurchasesUpdated", "payComplete uid-7 gold GPA.tok-1 tok-1 1700000000"),
                ShadowInAppBilling.calls);
    }

    @Test
    public void processQueueReplaysPurchasedAndReportsUnknownState() {
        owned("gold", Purchase.PurchaseState.PURCHASED, "tok-1");
        owned("silver", Purchase.PurchaseState.PENDING, "tok-2");
        owned("bronze", Purchase.PurchaseState.UNSPECIFIED_STATE, "tok-3");

        InAppBilling.processQueue();
        idle();

        // PURCHASED is replayed with its stored suid, PENDING reports nothing, and
        // UNSPECIFIED_STATE comes out as payError.
        assertEquals(List.of("payComplete uid-7 gold GPA.tok-1 tok-1 1700000000", "payError bronze"),
                ShadowInAppBilling.calls);
    }

    @Test
    public void consumeReportsTokenAndSendsPurchaseAnalytics() {
        InAppBilling.init(new String[]{"gold"});
        owned("gold", Purchase.PurchaseState.PURCHASED, "tok-1");
        idle();
        // Drops initFinish so only consume callbacks are compared.
        ShadowInAppBilling.calls.clear();

        // silver is not owned, so consume reports nothing.
        InAppBilling.consume("silver");
        idle();
        assertTrue(ShadowInAppBilling.calls.isEmpty());

        InAppBilling.consume("gold");
        idle();
        assertEquals(List.of("consume gold tok-1"), ShadowInAppBilling.calls);
        // Consuming removes the purchase from the owned list.
        assertTrue(BillingClient.ownedPurchases.isEmpty());
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(activity).getSentHits();
        Map<String, String> hit = hits.get(hits.size() - 1);
        // The last analytics hit carries gold and the price 1.99 loaded by init.
        assertEquals("gold", hit.get("&il1pi1id"));
        assertEquals("1.99", hit.get("&il1pi1pr"));
    }
}
