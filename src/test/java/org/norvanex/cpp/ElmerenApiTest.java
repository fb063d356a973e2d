/*
 * Tests ElmerenApi and the support screen it starts. A test launches the game activity,
 * initializes the API with a token and a language, opens support or a resource, then builds
 * SupportViewActivity from the intent that was started. It inspects what the screen's web view
 * posted through ShadowPostingWebView: a URL plus a URL-encoded form with token, language,
 * metadata and push fields. The page's side is played by calling the "Android" JavaScript
 * interface and the web view client directly. Push tests build RemoteMessages from bundles and
 * follow a notification's content intent through NotificationOpenedActivity.
 */
package org.norvanex.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;

import com.elmeren.sdk.android.NotificationOpenedActivity;
import com.elmeren.sdk.android.R;
import com.elmeren.sdk.android.SupportViewActivity;
import com.elmeren.sdk.android.SupportViewActivityTest.ShadowPostingWebView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@Config(shadows = ShadowPostingWebView.class)
public class ElmerenApiTest extends AppActivityTestCase {

    /** Builds the support view that from started, as Android would. */
    private static SupportViewActivity openedSupportView(Activity from) {
        // Each call takes one intent off the shadow's queue of started activities. Checking its
        // component first gives a clear failure when something other than the support view was
        // started.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(SupportViewActivity.class.getName(), started.getComponent().getClassName());
        // setup drives the activity through creation to resumed and visible, and idle then runs
        // the work it posted, so callers can read postedUrl and postedData right away.
        SupportViewActivity support = Robolectric.buildActivity(SupportViewActivity.class, started).setup().get();
        idle();
        return support;
    }

    private static ShadowPostingWebView webViewOf(SupportViewActivity support) {
        // The config installs ShadowPostingWebView, and Shadow.extract returns that shadow for the
        // screen's web view. Its postedUrl and postedData hold what the view posted.
        return Shadow.extract(support.findViewById(R.id.webview));
    }

    /** The page's bridge to the support view, as the page calls it. */
    private static SupportViewActivity.WebAppInterface bridgeOf(SupportViewActivity support) {
        // Returns whatever object the view registered under "Android"; the cast fails if it is not
        // the support view's WebAppInterface.
        return (SupportViewActivity.WebAppInterface)
                shadowOf((WebView) support.findViewById(R.id.webview)).getJavascriptInterface("Android");
    }

    private static Map<String, String> postedForm(SupportViewActivity support) {
        Map<String, String> form = new HashMap<>();
        // Each pair is split only at its first "=", so a value that contains "=" stays whole, and
        // both sides are decoded as UTF-8. A repeated key keeps its last value, and a pair without
        // "=" throws on keyValue[1]. For example, "token=app-token&language=fr" gives
        // {token=app-token, language=fr}.
        for (String pair : webViewOf(support).postedData.split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    /**
     * source "elmeren" is what the tests treat as a support push, unlike the bundle with only a
     * "type" key further down. id tells pushes apart, and action may be null, in which case the
     * bundle holds null for it.
     */
    private static RemoteMessage supportPush(String id, String action) {
        Bundle bundle = new Bundle();
        bundle.putString("source", "elmeren");
        bundle.putString("id", id);
        bundle.putString("title", "Support");
        bundle.putString("body", "You have an answer");
        bundle.putString("action", action);
        return new RemoteMessage(bundle);
    }

    /**
     * Reads every notification posted so far to the application's shadowed NotificationManager.
     */
    private static List<Notification> postedNotifications() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void openResourceLoadsThePageWithPlayerLanguageAndFieldsFromTheSupportDomain() throws Exception {
        launch();
        ElmerenApi.initialize("app-token", "en");
        ElmerenApi.setPlayer("p42", "Brant");
        // setLanguage after initialize replaces "en", so both the form's language and the fields'
        // language come out as fr.
        ElmerenApi.setLanguage("fr");
        ElmerenApi.addField("server", "7");

        // The resource name is appended to the support base as /resource/faq. The expected fields
        // string also fixes the key order: nickname from setPlayer, then language, then the added
        // server field.
        ElmerenApi.openResource("faq");
        SupportViewActivity support = openedSupportView(activity);

        assertEquals("https://localhost/sdk/resource/faq", webViewOf(support).postedUrl);
        Map<String, String> form = postedForm(support);
        assertEquals(List.of("app-token", "fr"), List.of(form.get("token"), form.get("language")));
        JSONObject metadata = new JSONObject(form.get("metadata"));
        assertEquals("p42 Brant", metadata.getString("playerId") + " " + metadata.getString("playerName"));
        assertEquals("{\"nickname\":\"Brant\",\"language\":\"fr\",\"server\":\"7\"}",
                metadata.getJSONObject("fields").toString());
    }

    @Test
    public void resetForgetsThePlayerAndFieldsTheSupportPageIsOpenedWith() throws Exception {
        launch();
        ElmerenApi.initialize("app-token", "en");
        ElmerenApi.setPlayer("p42", "Brant");
        // After reset, opening support posts the bare base URL, and the metadata holds only an
        // empty fields object with no player id or name.
        ElmerenApi.reset();

        ElmerenApi.openSupport();
        SupportViewActivity support = openedSupportView(activity);

        assertEquals("https://localhost/sdk", webViewOf(support).postedUrl);
        assertEquals("{\"fields\":{}}", postedForm(support).get("metadata"));
    }

    @Test
    public void readyShowsThePageAndLaterResourcesChangePageInPlace() {
        launch();
        ElmerenApi.initialize("app-token", "en");
        ElmerenApi.openSupport();
        SupportViewActivity support = openedSupportView(activity);
        WebView webView = support.findViewById(R.id.webview);
        SupportViewActivity.WebAppInterface bridge = bridgeOf(support);

        // Once the page says ready, the web view is expected to show while the spinner and the
        // close button are hidden.
        bridge.ready();
        idle();
        assertEquals(List.of(View.VISIBLE, View.GONE, View.GONE), List.of(webView.getVisibility(),
                support.findViewById(R.id.progress_spinner).getVisibility(),
                support.findViewById(R.id.close_button).getVisibility()));

        // With the page already open, openResource is expected to start no activity and instead
        // run changeToPageFromNative with the path escaped as in JSON, where "/" becomes "\/". The
        // Java literal doubles every backslash.
        ElmerenApi.openResource("faq");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("window.elmeren.changeToPageFromNative(\"\\/resource\\/faq\")",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void bridgeReportsMessageCountsOpensExternalPagesAndCloses() {
        launch();
        ElmerenApi.initialize("app-token", "en");
        ElmerenApi.openSupport();
        SupportViewActivity support = openedSupportView(activity);
        SupportViewActivity.WebAppInterface bridge = bridgeOf(support);

        // With counts of 3 unread and 1 unanswered, two log lines are expected under ElmerenSdk.
        // containsAll ignores other lines and their order.
        bridge.messageCountsChanged(3, 1);
        idle();
        assertTrue(ShadowLog.getLogsForTag("ElmerenSdk").stream().map(log -> log.msg).toList()
                .containsAll(List.of("Unread support messages: 3", "Unanswered support messages: 1")));

        // The external page is expected to be opened from the support activity by an ACTION_VIEW
        // intent carrying that URL.
        bridge.openExternalPage("https://example.org/help");
        Intent external = shadowOf(support).getNextStartedActivity();
        assertEquals(List.of(Intent.ACTION_VIEW, Uri.parse("https://example.org/help")),
                List.of(external.getAction(), external.getData()));

        bridge.close();
        idle();
        assertTrue(support.isFinishing());
    }

    @Test
    public void externalPageThatNoAppOpensIsLoggedAndTheSupportViewStays() {
        launch();
        ElmerenApi.initialize("app-token", "en");
        ElmerenApi.openSupport();
        SupportViewActivity support = openedSupportView(activity);
        SupportViewActivity.WebAppInterface bridge = bridgeOf(support);
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException. The test then expects a log line naming the URL and the
        // support view still open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        bridge.openExternalPage("no-such-app://help");

        assertFalse(support.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("ElmerenSdk").stream()
                .anyMatch(log -> log.msg.equals("No app can open no-such-app://help")));
    }

    @Test
    public void keyboardBelowApi30KeepsTheContentAboveItWhenTheInsetsComeAgain() {
        launch();
        ElmerenApi.initialize("app-token", "en");
        ElmerenApi.openSupport();
        View decor = openedSupportView(activity).getWindow().getDecorView();
        // The system bottom inset is 648 and the stable bottom is 48, so the keyboard takes 648 -
        // 48 = 600. Dispatching the same insets twice must still leave a padding of 600, not 1200.
        WindowInsets keyboardShown = new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 24, 0, 48 + 600)).setStableInsets(Insets.of(0, 24, 0, 48)).build();

        // SDK_INT is forced to Q to reach the path used below API 30. finally restores it to
        // VANILLA_ICE_CREAM even if a dispatch throws, since the field is static and shared by
        // later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            decor.dispatchApplyWindowInsets(keyboardShown);
            decor.dispatchApplyWindowInsets(keyboardShown);
            idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }

        assertEquals(600, decor.getPaddingBottom());
    }

    @Test
    public void unreachablePageShowsTheErrorView() {
        launch();
        ElmerenApi.initialize("app-token", "en");
        ElmerenApi.openSupport();
        SupportViewActivity support = openedSupportView(activity);
        WebView webView = support.findViewById(R.id.webview);

        // The view reads neither the request nor the error.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, null, null);

        // An error from the client is expected to hide the web view and the spinner and to show
        // the connection error view.
        assertEquals(List.of(View.GONE, View.GONE, View.VISIBLE), List.of(webView.getVisibility(),
                support.findViewById(R.id.progress_spinner).getVisibility(),
                support.findViewById(R.id.error_connection).getVisibility()));
    }

    @Test
    public void pageThatNeverSaysReadyShowsTheErrorViewAfterTenSeconds() {
        launch();
        ElmerenApi.initialize("app-token", "en");
        ElmerenApi.openSupport();
        SupportViewActivity support = openedSupportView(activity);

        WebView webView = support.findViewById(R.id.webview);
        // The page finishes loading but ready is never called. Advancing the main looper by ten
        // seconds runs the delayed work due by then, which is expected to show the error view.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://localhost/sdk");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertEquals(View.VISIBLE, support.findViewById(R.id.error_connection).getVisibility());
    }

    @Test
    public void initializeNotificationPostsTheDeferredPushAndSendsTheFcmToken() {
        launch();
        // The runtime notification permission is granted because posting a notification needs it
        // from API 33 on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ElmerenApi.initialize("app-token", "en");
        // A support push that arrives before initializeNotification is claimed (true) but not
        // posted. initializeNotification then posts it and adds the FCM token, with type "fcm", to
        // the support form.
        assertTrue(ElmerenApi.handleNotification(supportPush("n1", null)));
        assertEquals(0, postedNotifications().size());

        ElmerenApi.initializeNotification();
        idle();

        assertEquals("You have an answer", postedNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        ElmerenApi.openSupport();
        Map<String, String> form = postedForm(openedSupportView(activity));
        // getResult on a Task throws unless the task has completed, so this is read only after
        // idle has run.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(List.of(token, "fcm"), List.of(form.get("pushToken"), form.get("pushTokenType")));
    }

    @Test
    public void initializeNotificationWithNotificationsOffKeepsThePushDeferredAndSendsNoToken() {
        launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Context context = RuntimeEnvironment.getApplication();
        // The permission is granted but notifications are disabled in the manager. The deferred
        // push is then expected to stay unposted, and the form gets no pushToken.
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        ElmerenApi.initialize("app-token", "en");
        ElmerenApi.handleNotification(supportPush("n1", null));

        ElmerenApi.initializeNotification();
        idle();

        assertEquals(0, postedNotifications().size());
        ElmerenApi.openSupport();
        assertNull(postedForm(openedSupportView(activity)).get("pushToken"));
    }

    @Test
    public void tappedSupportPushOpensItsPage() {
        launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ElmerenApi.initialize("app-token", "en");
        ElmerenApi.initializeNotification();
        Bundle otherPush = new Bundle();
        otherPush.putString("type", "event");
        // A push without source "elmeren" is left to other handlers, shown by the false return.
        assertFalse(ElmerenApi.handleNotification(new RemoteMessage(otherPush)));

        assertTrue(ElmerenApi.handleNotification(supportPush("n5", "{\"path\":\"/conversation/5\"}")));
        // getSavedIntent gives the intent the notification's PendingIntent would deliver on a tap.
        // The opened activity is expected to finish itself and start support at the path from the
        // push's action.
        Intent tap = shadowOf(postedNotifications().get(0).contentIntent).getSavedIntent();
        Activity opened = Robolectric.buildActivity(NotificationOpenedActivity.class, tap).setup().get();

        assertTrue(opened.isFinishing());
        assertEquals("https://localhost/sdk/conversation/5", webViewOf(openedSupportView(opened)).postedUrl);
    }

    @Test
    public void pushTappedBeforeTheGameRunsOpensOnceThePlayerIsSet() {
        // The tap intent is built by hand with the push's extras, and its action adds a playerId.
        // With no game running, the opened activity is expected to start AppActivity, which is
        // then launched with that intent.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), NotificationOpenedActivity.class)
                .putExtra("source", "elmeren").putExtra("id", "n9")
                .putExtra("action", "{\"path\":\"/conversation/9\",\"playerId\":\"p42\"}");
        Activity opened = Robolectric.buildActivity(NotificationOpenedActivity.class, tap).setup().get();
        Intent gameStart = shadowOf(opened).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), gameStart.getComponent().getClassName());

        launch(gameStart);
        ElmerenApi.initialize("app-token", "en");
        ElmerenApi.handlePendingNotificationAction();
        // The pending action is held while no player is set. Once setPlayer gives the matching id
        // p42, the second call opens /conversation/9.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ElmerenApi.setPlayer("p42", "Brant");
        ElmerenApi.handlePendingNotificationAction();

        assertEquals("https://localhost/sdk/conversation/9", webViewOf(openedSupportView(activity)).postedUrl);
    }
}
