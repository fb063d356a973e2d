/*
 * Checks that RubensAnalytics and ApplicationMonitor send their events to Firebase Analytics and
 * Google Analytics with the expected names and parameters. Firebase events are read back from the
 * logged list as name and bundle pairs, and Google Analytics hits as maps of measurement-protocol
 * keys. Several tests compare behaviour before and after launch: until the activity starts, user
 * properties and consent are dropped and notification reports reach Firebase only. The purchase
 * test also changes AppsFlyer attribution through its conversion listener to show that the
 * Google-attributed purchase event depends on it.
 */
package org.norvanex.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Pair;

import com.android.billingclient.api.Purchase;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.norvanex.cpp.Notifications.NotificationsUtils;
import org.norvanex.cpp.Statistics.AFApi;
import org.robolectric.RuntimeEnvironment;

public class RubensAnalyticsTest extends AppActivityTestCase {

    private static FirebaseAnalytics firebase() {
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
    }

    private static List<Map<String, String>> hits() {
        return GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getSentHits();
    }

    /**
     * Fails on an empty list; callers use it only after something has been logged.
     */
    private static Pair<String, Bundle> lastEvent() {
        List<Pair<String, Bundle>> events = firebase().getLoggedEvents();
        return events.get(events.size() - 1);
    }

    @Test
    public void startSendsOneGameScreenView() {
        launch();
        assertEquals(1, hits().size());
        // In the hit map, "&cd" holds the screen name and "&t" the hit type.
        assertEquals("Game", hits().get(0).get("&cd"));
        assertEquals("screenview", hits().get(0).get("&t"));
    }

    @Test
    public void eventsReachFirebaseWithTheirParameters() {
        // Set before launch so the device id parameter carries this value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        launch();
        // Clears the start-up events so that only the calls below are compared.
        firebase().getLoggedEvents().clear();

        RubensAnalytics.logCustom0("tutorial_done");
        RubensAnalytics.logCustomS("level_up", "level", "7");
        RubensAnalytics.logLogin("google");
        RubensAnalytics.logSelectContent("hero", "h1");
        RubensAnalytics.logPresentOffer("bundle", "o1", "Starter");
        RubensAnalytics.logError("download_error", "404");
        // Reported under "ecommerce_purchase", with the last argument kept as an int
        // payloadLength.
        RubensAnalytics.logPayError("suid-1", "E1", 6);
        RubensAnalytics.logChangeNotificationsState(true);
        RubensAnalytics.logChangeNotificationsState(false);
        RubensAnalytics.logCommodityExchangeEvent("market", "stone");
        RubensAnalytics.logFortNewEvent("map", "open", "a1", 2, 1);
        RubensAnalytics.logFortOldEvent("list", "closed", "a2", 3, 0);

        List<String> names = new ArrayList<>();
        List<Map<String, Object>> params = new ArrayList<>();
        // Copies each bundle into a map so the parameters, int values included, can be compared
        // with Map.of.
        for (Pair<String, Bundle> event : firebase().getLoggedEvents()) {
            names.add(event.first);
            Map<String, Object> values = new HashMap<>();
            for (String key : event.second.keySet()) {
                values.put(key, event.second.get(key));
            }
            params.add(values);
        }
        assertEquals(List.of("tutorial_done", "level_up", "login", "select_content", "present_offer", "download_error",
                "ecommerce_purchase", "notifications_enabled", "notifications_disabled", "commodity_exchange", "fort_new",
                "fort_old"), names);
        // Only the two custom events carry cocos_device_id, and the two notification-state events
        // have no parameters.
        assertEquals(List.of(Map.of("cocos_device_id", "device-1"), Map.of("cocos_device_id", "device-1", "level", "7"),
                Map.of("method", "google"), Map.of("content_type", "hero", "item_id", "h1"),
                Map.of("item_category", "bundle", "item_id", "o1", "item_name", "Starter"), Map.of("errorCode", "404"),
                Map.of("suid", "suid-1", "sku", "E1", "payloadLength", 6), Map.of(), Map.of(),
                Map.of("referer", "market", "destination", "stone"),
                Map.of("referer", "map", "state", "open", "action_id", "a1", "index", 2, "result", 1),
                Map.of("referer", "list", "state", "closed", "action_id", "a2", "index", 3, "result", 0)), params);
    }

    @Test
    public void userIdPropertiesAndScreenReachFirebase() {
        launch();
        RubensAnalytics.setUserId("user-1");
        RubensAnalytics.setSuid("suid-1");
        RubensAnalytics.setGuid("guid-1");
        RubensAnalytics.setCurrentScreen("Map");
        idle();

        assertEquals("user-1", firebase().getUserId());
        assertEquals(Map.of("suid", "suid-1", "guid", "guid-1"), firebase().getUserProperties());
        // Setting the screen is logged as a screen_view event with the screen name as its
        // parameter.
        assertEquals("screen_view", lastEvent().first);
        assertEquals("Map", lastEvent().second.getString(FirebaseAnalytics.Param.SCREEN_NAME));
    }

    @Test
    public void setSuidGuidAndConsentBeforeStartAreDropped() {
        RubensAnalytics.setSuid("suid-1");
        RubensAnalytics.setGuid("guid-1");
        // All three are dropped because nothing has started, so the consent map stays empty as
        // well.
        RubensAnalytics.setConsent(Map.of(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED));

        assertTrue(firebase().getUserProperties().isEmpty());
        assertTrue(firebase().getConsent().isEmpty());
    }

    @Test
    public void purchaseSendsPurchaseActionAndFirebaseEventOnlyWhenGoogleAttributed() throws Exception {
        launch();
        Purchase purchase = new Purchase("gems_100", Purchase.PurchaseState.PURCHASED, "order-1", "token-1", 0L,
                "com.totalbattle", null);
        // Without Google attribution, only the GA hit is sent.
        RubensAnalytics.onInnAppPurchase(purchase, 4.99, "EUR");

        // A product-action hit: "&pa" is purchase, the order id goes in "&ti", the price in the
        // revenue field "&tr", and the SKU is the product id, with the package name as the product
        // name.
        Map<String, String> hit = hits().get(hits().size() - 1);
        assertEquals("gems_100", hit.get("&il1pi1id"));
        assertEquals("com.totalbattle", hit.get("&il1pi1nm"));
        assertEquals("4.99", hit.get("&il1pi1pr"));
        assertEquals("purchase", hit.get("&pa"));
        assertEquals("order-1", hit.get("&ti"));
        assertEquals("4.99", hit.get("&tr"));
        assertEquals("gems_100", hit.get("&pr1id"));
        assertFalse(firebase().getLoggedEvents().stream().anyMatch(event -> event.first.equals("purchase_google_attributed")));

        // The field is private, so it is read from the library's instance by reflection.
        Field listener = AppsFlyerLib.class.getDeclaredField("conversionListener");
        listener.setAccessible(true);
        ((AppsFlyerConversionListener) listener.get(AppsFlyerLib.getInstance())).onConversionDataSuccess(
                new HashMap<>(Map.of("af_status", "Non-organic", "media_source", "googleadwords_int")));
        assertTrue(AFApi.isGoogleAttributed());
        RubensAnalytics.onInnAppPurchase(purchase, 4.99, "EUR");

        assertEquals("purchase_google_attributed", lastEvent().first);
        Bundle params = lastEvent().second;
        assertEquals("android", params.getString(FirebaseAnalytics.Param.AFFILIATION));
        assertEquals("gems_100", params.getString(FirebaseAnalytics.Param.ITEM_ID));
        assertEquals("EUR", params.getString(FirebaseAnalytics.Param.CURRENCY));
        assertEquals(4.99, params.getDouble(FirebaseAnalytics.Param.VALUE), 0);
    }

    @Test
    public void notificationOpenAtLaunchSendsGaAndFirebaseEvents() {
        // A launch intent that carries notification_type counts as opening the game from a
        // notification.
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("notification_type", "daily_bonus"));

        Map<String, String> hit = hits().get(hits().size() - 1);
        assertEquals("open", hit.get("&ea"));
        assertEquals("daily_bonus", hit.get("&el"));
        Pair<String, Bundle> event = firebase().getLoggedEvents().stream()
                .filter(logged -> logged.first.equals("notification")).findFirst().get();
        assertEquals("open", event.second.getString("action"));
        assertEquals("daily_bonus", event.second.getString("type"));
        // The extra is removed once reported, so a later read of the intent doesn't report it
        // again.
        assertNull(activity.getIntent().getStringExtra("notification_type"));
    }

    @Test
    public void notificationBeforeStartReachesFirebaseOnly() {
        // Called with the application before launch; the asserts show no GA hit, only the Firebase
        // event.
        RubensAnalytics.onNotification(RuntimeEnvironment.getApplication(), "daily_bonus", NotificationsUtils.Action.DISMISS);

        assertTrue(hits().isEmpty());
        assertEquals("notification", lastEvent().first);
        assertEquals("dismiss", lastEvent().second.getString("action"));
    }

    @Test
    public void serverLoginSendsGaAndFirebaseEvents() {
        launch();
        ApplicationMonitor.onServerLogin();

        Map<String, String> hit = hits().get(hits().size() - 1);
        // The same action goes to GA under the marketingEvents category and to Firebase as
        // ServerLogin with an Action parameter.
        assertEquals("marketingEvents", hit.get("&ec"));
        assertEquals("serverLogin", hit.get("&ea"));
        assertEquals("ServerLogin", lastEvent().first);
        assertEquals("serverLogin", lastEvent().second.getString("Action"));
    }
}
