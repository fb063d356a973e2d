/*
 * Posts support notifications on a high-importance channel after filtering them by player and by
 * the id last presented, holds one notification while notifications are disabled, and queues one
 * tap action to be run later. All state lives in three static AtomicReferences shared by every
 * caller. showNotification records a notification's id before it checks whether notifications are
 * enabled, so showPendingNotification clears that id before reposting a held notification.
 * handleNotificationTapped always queues the tap's action, but runs it at once only when the SDK
 * is open or the tapped id is the last one presented. Otherwise the action waits for
 * handlePendingNotificationAction or resetPendingNotificationAction.
 */
package com.elmeren.sdk.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

class ElmerenNotificationManager {

  /**
   * createNotificationChannel and the API 26+ builder in showNotification must use this same id,
   * or posted notifications land on a channel that was never created.
   */
  private static final String CHANNEL_ID = "com.elmeren.sdk.support";

  /**
   * Holds the id of the latest notification that passed the player check in showNotification,
   * whether or not it was then posted. It is used to drop repeats and to judge whether a tap
   * belongs to a presented notification.
   */
  private static final AtomicReference<String> lastPresentedNotificationId = new AtomicReference<>();

  /**
   * Holds at most one notification while notifications are disabled; a newer held notification
   * replaces the older one.
   */
  private static final AtomicReference<ElmerenNotification> pendingNotification = new AtomicReference<>();

  /**
   * Holds at most one tap action; a later tap overwrites an earlier one that has not run yet.
   */
  private static final AtomicReference<OpenPageNotificationAction>
    pendingNotificationAction = new AtomicReference<>();

  public static void createNotificationChannel(Context context) {
    // Notification channels exist only from API 26, so older versions skip this and post without a
    // channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
        CHANNEL_ID,
        "Support",
        NotificationManager.IMPORTANCE_HIGH
      );
      channel.setDescription("Support notifications");
      NotificationManager manager = context.getSystemService(
        NotificationManager.class
      );
      if (manager != null) {
        manager.createNotificationChannel(channel);
      }
    }
  }

  /**
   * Returns the app's own icon as the small icon; any failure, such as the package lookup
   * throwing, falls back to a platform drawable.
   */
  private static int getAppIconResourceId(Context context) {
    try {
      return context.getPackageManager().getApplicationInfo(
        context.getPackageName(),
        0
      ).icon;
    } catch (Exception e) {
      ElmerenSdk.logError("Failed to get app icon, using fallback icon", e);
      return android.R.drawable.ic_dialog_info;
    }
  }

  public static void handleNotificationAction(
    Context context,
    OpenPageNotificationAction action,
    ElmerenConfig config
  ) {
    ElmerenSdk.openPage(context, action.path, config);
  }

  public static void handleNotificationTapped(
    Context context,
    ElmerenNotification notification
  ) {
    // The last presented id is read before queueing, so the comparison uses the value as it was
    // when the tap arrived.
    String lastPresentedId = lastPresentedNotificationId.get();

    boolean actionQueued = queuePendingNotificationAction(notification.action);
    // Example: the SDK is closed, the last presented id is "a" and the tapped id is "b", so the
    // action stays queued and is not run here.
    boolean notificationWasPresented = ElmerenSdk.isSdkOpen ||
      Objects.equals(lastPresentedId, notification.id);

    if (notificationWasPresented && actionQueued) {
      // Runs the action just queued, with a null config.
      handlePendingNotificationAction(context, null);
    }
  }

  /**
   * @return true if the notification is handled successfully
   */
  public static boolean handlePendingNotificationAction(
    Context context,
    ElmerenConfig config
  ) {
    // The action is only read here, not taken, so it stays queued if the player check below fails
    // and the method returns false.
    OpenPageNotificationAction action = pendingNotificationAction.get();
    if (action == null) {
      ElmerenSdk.logDebug("No pending notification action to handle");
      return false;
    }

    if (!isNotificationForCurrentPlayer(action)) {
      return false;
    }

    handleNotificationAction(context, action, config);
    // compareAndSet clears the slot only if it still holds this action, so a newer tap queued
    // while this one ran is not lost.
    pendingNotificationAction.compareAndSet(action, null);
    return true;
  }

  public static boolean hasPendingNotificationAction() {
    return pendingNotificationAction.get() != null;
  }

  private static boolean isNotificationForCurrentPlayer(
    OpenPageNotificationAction action
  ) {
    // An absent action, or one without a playerId, counts as meant for any player.
    if (action == null || action.playerId == null) {
      return true;
    }

    String currentPlayerId = ElmerenSdk.resolvedPlayerId;
    // The action is rejected if no player id has been resolved yet, because null never matches.
    boolean isForCurrentPlayer =
      currentPlayerId != null && currentPlayerId.equals(action.playerId);

    if (!isForCurrentPlayer) {
      ElmerenSdk.logDebug("Notification is for a different player");
    }

    return isForCurrentPlayer;
  }

  private static boolean queuePendingNotificationAction(
    OpenPageNotificationAction action
  ) {
    // Returns false so handleNotificationTapped does not try to run an action that was never
    // queued.
    if (action == null) {
      ElmerenSdk.logDebug("No notification action to queue");
      return false;
    }

    pendingNotificationAction.set(action);
    return true;
  }

  public static void resetPendingNotificationAction() {
    pendingNotificationAction.set(null);
  }

  public static void showNotification(
    Context context,
    ElmerenNotification notification
  ) {
    if (notification == null) {
      ElmerenSdk.logWarning("Notification is null, cannot handle notification");
      return;
    }

    // A notification for another player is dropped before its id is recorded, so it does not
    // affect duplicate detection.
    if (!isNotificationForCurrentPlayer(notification.action)) {
      return;
    }

    // getAndSet swaps the id in one atomic step, so if two calls bring the same id at once, only
    // one gets past the check below. The id stays recorded even if a later step stops the post, so
    // an immediate repeat with the same id is skipped.
    String lastPresentedId = lastPresentedNotificationId.getAndSet(
      notification.id
    );

    // Objects.equals also treats two null ids in a row as a duplicate.
    if (Objects.equals(lastPresentedId, notification.id)) {
      ElmerenSdk.logDebug("Duplicate notification received, skipping");
      return;
    }

    if (!ElmerenSdk.notificationsEnabled) {
      ElmerenSdk.logInfo(
        "Notifications are disabled, adding notification to pending notifications"
      );

      // Replaces any notification already held; showPendingNotification posts it later.
      pendingNotification.set(notification);

      return;
    }

    if (context == null) {
      ElmerenSdk.logWarning("Context is null, cannot show notification");
      return;
    }

    // POST_NOTIFICATIONS is a runtime permission from API 33, so earlier versions skip this check.
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      context.checkSelfPermission(
        android.Manifest.permission.POST_NOTIFICATIONS
      ) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      ElmerenSdk.logWarning(
        "Notification permission not granted, cannot show notification"
      );
      return;
    }

    Intent notificationOpenIntent = new Intent(
      context,
      NotificationOpenedActivity.class
    );

    notificationOpenIntent.setAction("com.elmeren.sdk.android.OPEN_NOTIFICATION");
    notificationOpenIntent.putExtra("id", notification.id);
    notificationOpenIntent.putExtra("source", "elmeren");
    notificationOpenIntent.putExtra("title", notification.title);
    notificationOpenIntent.putExtra("body", notification.body);

    // The action is added only when present, as a JSON string, so the extra is missing for
    // notifications without an action.
    if (notification.action != null) {
      notificationOpenIntent.putExtra("action", notification.action.toJsonString());
    }

    // The current millisecond, truncated to int (which may be negative), serves as both the
    // PendingIntent request code and the notification id. Notifications posted in different
    // milliseconds therefore each get their own PendingIntent and do not replace one another.
    int requestCode = (int) System.currentTimeMillis();

    // FLAG_UPDATE_CURRENT refreshes the extras if a PendingIntent with the same request code
    // already exists. FLAG_IMMUTABLE stops the receiver from changing the intent.
    PendingIntent contentIntent = PendingIntent.getActivity(
      context,
      requestCode,
      notificationOpenIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    Notification.Builder builder;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder = new Notification.Builder(context, CHANNEL_ID);
      Integer closeAfterSeconds = notification.closeAfterSeconds;
      
      if (closeAfterSeconds == null) {
        // Example: with no value the notification is removed after 10 seconds; a value of 5 gives
        // 5000 ms below.
        closeAfterSeconds = 10; // default to 10 seconds if not specified
      }

      // Multiplying by 1000L keeps the product in long, so large second counts cannot overflow
      // int.
      long timeoutMillis = closeAfterSeconds * 1000L;
      builder.setTimeoutAfter(timeoutMillis);
    } else {
      // Before API 26 there is no channel and no timeout, so these notifications stay until tapped
      // or dismissed.
      builder = new Notification.Builder(context);
    }

    builder
      .setSmallIcon(getAppIconResourceId(context))
      .setContentTitle(notification.title)
      .setContentText(notification.body)
      .setAutoCancel(true)
      .setContentIntent(contentIntent)
      .setPriority(Notification.PRIORITY_HIGH);

    NotificationManager manager =
      (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null) {
      // Uses the same request code as its notification id, so each post adds a new entry.
      manager.notify(requestCode, builder.build());
    }
  }

  public static void showPendingNotification(Context context) {
    if (context == null) {
      ElmerenSdk.logWarning("Context is null, cannot show notification");
      return;
    }

    // getAndSet takes the held notification, so it is shown at most once even if this is called
    // repeatedly.
    ElmerenNotification notification = pendingNotification.getAndSet(null);

    if (notification == null) {
      ElmerenSdk.logDebug("No pending notification to show");
      return;
    }

    // Its id was recorded on arrival; cleared so it is not dropped as a duplicate of itself.
    lastPresentedNotificationId.compareAndSet(notification.id, null);
    // If notifications are still disabled, showNotification holds the notification again.
    showNotification(context, notification);
  }


}
