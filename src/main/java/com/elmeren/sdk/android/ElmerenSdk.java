/*
 * Keeps the support settings in static fields and turns each page request into a
 * SupportViewConfiguration snapshot, which SupportViewActivity collects once it starts. initialize
 * must run first: it sets the token that openPage checks and the application context that the
 * notification calls pass on. setPlayer, addField, reset and the metadata build share the class
 * lock, so a snapshot never sees a half-applied reset. The flags and counts are volatile, so other
 * threads see them without that lock.
 */
package com.elmeren.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The support SDK's entry point: keeps the app token, language, player and custom fields, opens the
 * support centre (SupportViewActivity) with them, and routes support pushes to
 * ElmerenNotificationManager. The support site's domain is the string resource
 * elmeren_support_domain.
 */
public class ElmerenSdk {
  private static final String TAG = "ElmerenSdk";

  /**
   * Holds at most one page request between openPage and takePendingSupportViewConfiguration; a
   * second request made before the activity takes the first replaces it.
   */
  private static final AtomicReference<SupportViewConfiguration> pendingSupportViewConfiguration =
    new AtomicReference<>();

  private static final Map<String, String> fields = new LinkedHashMap<>();

  private static Context appContext;
  private static String token;
  private static String language;
  private static ElmerenPlayer player;

  /**
   * A weak reference keeps no destroyed support activity alive; an empty or cleared reference
   * means no view is open.
   */
  static final AtomicReference<WeakReference<SupportViewActivity>> supportActivity = new AtomicReference<>();

  /** True from opening the support view until it is destroyed. */
  static volatile boolean isSdkOpen = false;
  static volatile boolean notificationsEnabled = false;
  static volatile String resolvedPlayerId;
  static volatile String pushToken;
  static volatile String pushTokenType;
  static volatile int unreadMessageCount = 0;
  static volatile int unansweredMessageCount = 0;

  public static void initialize(Context context, String language, String token) {
    // The application context is stored rather than the given one, so a passed Activity is not
    // retained by this static field.
    appContext = context.getApplicationContext();
    ElmerenSdk.language = language;
    ElmerenSdk.token = token;
    ElmerenNotificationManager.createNotificationChannel(appContext);
  }

  public static synchronized void setPlayer(ElmerenPlayer player) {
    ElmerenSdk.player = player;
    // player must not be null, since getId is called at once; reset is the way to forget the
    // player.
    resolvedPlayerId = player.getId();
  }

  public static synchronized ElmerenPlayer getPlayer() {
    return player;
  }

  public static synchronized void addField(String key, String value) {
    fields.put(key, value);
  }

  public static void setLanguage(String language) {
    ElmerenSdk.language = language;
  }

  /** Forgets the player and the custom fields. */
  public static synchronized void reset() {
    player = null;
    resolvedPlayerId = null;
    fields.clear();
  }

  public static void openSupport(Context context) {
    openPage(context, "", null);
  }

  public static void openResource(Context context, String key) {
    // Uri.encode escapes the key as one path segment, so "faq 7" becomes "/resource/faq%207".
    openPage(context, "/resource/" + Uri.encode(key), null);
  }

  /** Shows the page in the open support view, or opens the view at that page. */
  static void openPage(Context context, String path, ElmerenConfig config) {
    // token stays null until initialize runs, so a request before then is only logged.
    if (token == null) {
      logWarning("Support is not initialized, cannot open " + path);
      return;
    }
    SupportViewActivity openActivity = currentSupportViewActivity();
    // With a view already showing, only the path is passed on; config and the current player and
    // fields are not.
    if (openActivity != null) {
      openActivity.changeToPage(path);
      return;
    }

    // The token, device id, metadata and language are fixed here at request time, so later changes
    // do not alter this snapshot.
    pendingSupportViewConfiguration.set(new SupportViewConfiguration(
      context.getString(R.string.elmeren_support_domain),
      path,
      token,
      new PersistedConfig(context).getDeviceId(),
      getMetadataJson(),
      language,
      config != null ? config.orientation : null
    ));
    Intent intent = new Intent(context, SupportViewActivity.class);
    // On Android, starting an activity from a non-Activity context, such as the application
    // context, requires FLAG_ACTIVITY_NEW_TASK.
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    // Set before the start call, so a check made while the activity is still starting already sees
    // the view open.
    isSdkOpen = true;
    context.startActivity(intent);
  }

  static SupportViewConfiguration takePendingSupportViewConfiguration() {
    // getAndSet(null) hands each request out once; a second call returns null until openPage
    // stores another.
    return pendingSupportViewConfiguration.getAndSet(null);
  }

  static void close() {
    SupportViewActivity openActivity = currentSupportViewActivity();
    if (openActivity != null) {
      // finish is posted to the activity's UI thread, so close can be called from any thread; with
      // no view open it does nothing.
      openActivity.runOnUiThread(openActivity::finish);
    }
  }

  static void notifySupportViewDestroyed() {
    isSdkOpen = false;
  }

  private static SupportViewActivity currentSupportViewActivity() {
    WeakReference<SupportViewActivity> ref = supportActivity.get();
    return ref != null ? ref.get() : null;
  }

  /**
   * For player p42 named x and field vip=1, the result holds playerId p42, playerName x and fields
   * {"vip":"1"}; with no player only fields is present, and JSONObject.put drops a null id or
   * name.
   */
  private static synchronized String getMetadataJson() {
    JSONObject metadata = new JSONObject();
    try {
      if (player != null) {
        metadata.put("playerId", player.getId());
        metadata.put("playerName", player.getName());
      }
      metadata.put("fields", new JSONObject(fields));
    } catch (JSONException e) {
      logError("Failed to write support metadata", e);
    }
    return metadata.toString();
  }

  // notifications

  public static void enableNotifications() {
    notificationsEnabled = true;
    // Uses the application context stored by initialize, so initialize must have run.
    ElmerenNotificationManager.showPendingNotification(appContext);
  }

  public static void disableNotifications() {
    notificationsEnabled = false;
  }

  public static void registerPushToken(String token, String type) {
    pushToken = token;
    pushTokenType = type;
  }

  public static boolean isElmerenNotification(Map<String, String> data) {
    // A missing source key compares as false rather than failing.
    return "elmeren".equals(data.get("source"));
  }

  /** A received push is shown; a tapped one runs its action (see ElmerenNotificationManager). */
  public static void handleNotification(boolean wasTapped, Map<String, String> data) {
    ElmerenNotification notification;
    try {
      // A JSON or number format failure drops the push with a warning instead of throwing to the
      // caller.
      notification = ElmerenNotification.fromData(data);
    } catch (Exception e) {
      logWarning("Skipping invalid support notification: " + e.getMessage());
      return;
    }
    if (wasTapped) {
      ElmerenNotificationManager.handleNotificationTapped(appContext, notification);
    } else {
      ElmerenNotificationManager.showNotification(appContext, notification);
    }
  }

  public static boolean hasPendingNotificationAction() {
    return ElmerenNotificationManager.hasPendingNotificationAction();
  }

  public static void handlePendingNotificationAction(Context context) {
    ElmerenNotificationManager.handlePendingNotificationAction(context, null);
  }

  // what the support view reports and sends

  static void notifyEventListenerOnUpdateUnreadMessageCount(int count) {
    // No event listener is registered in this app: the count is only logged.
    logDebug("Unread support messages: " + count);
  }

  static void notifyEventListenerOnUpdateUnansweredMessageCount(int count) {
    logDebug("Unanswered support messages: " + count);
  }

  static long currentTimeMs() {
    return System.currentTimeMillis();
  }

  /** Nothing records breadcrumbs in this app, so none are sent. */
  static String getBreadcrumbsJson(long clientTimestampMs) {
    return null;
  }

  /** The support view's error overlay needs onReceivedError(WebResourceRequest, ...), API 23. */
  static boolean isSupported() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  static void logDebug(String message) {
    Log.d(TAG, message);
  }

  static void logInfo(String message) {
    Log.i(TAG, message);
  }

  static void logWarning(String message) {
    Log.w(TAG, message);
  }

  static void logError(String message) {
    Log.e(TAG, message);
  }

  static void logError(String message, Exception e) {
    Log.e(TAG, message, e);
  }
}
