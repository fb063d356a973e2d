/*
 * Parses the JSON body of an SDK events poll into a value object that exposes the poll delay, the
 * unread and unanswered message counts, two support-interaction flags and a list of notifications.
 * fromJson is the only decoder. Every top-level field except the two flags is required. Each
 * notification is parsed separately, so a bad entry is dropped with a warning instead of failing
 * the whole response.
 */
package com.elmeren.sdk.android;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decoded SDK events response.
 */
class SdkEventsResponse {

    /**
     * Copied from nextPollSeconds with no range check, so zero or negative values pass through
     * unchanged.
     */
    private double nextPollSeconds;
    private List<ElmerenNotification> notifications;
    private boolean hasSupportInteraction;
    private boolean hasDeviceSupportInteraction;
    private int unreadMessageCount;
    private int unansweredMessageCount;

    public SdkEventsResponse(double nextPollSeconds,
                             List<ElmerenNotification> notifications,
                             boolean hasSupportInteraction,
                             boolean hasDeviceSupportInteraction,
                             int unreadMessageCount,
                             int unansweredMessageCount) {
        this.nextPollSeconds = nextPollSeconds;
        this.notifications = notifications;
        this.hasSupportInteraction = hasSupportInteraction;
        this.hasDeviceSupportInteraction = hasDeviceSupportInteraction;
        this.unreadMessageCount = unreadMessageCount;
        this.unansweredMessageCount = unansweredMessageCount;
    }

    public boolean getHasDeviceSupportInteraction() {
        return hasDeviceSupportInteraction;
    }

    public boolean getHasSupportInteraction() {
        return hasSupportInteraction;
    }

    public double getNextPollSeconds() {
        return nextPollSeconds;
    }

    /**
     * Returns the same list instance that fromJson built, not a copy.
     */
    public List<ElmerenNotification> getNotifications() {
        return notifications;
    }

    public int getUnansweredMessageCount() {
        return unansweredMessageCount;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public static SdkEventsResponse fromJson(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);

        // getDouble throws JSONException when the key is missing or not numeric, and that
        // exception escapes fromJson, failing the whole decode.
        double nextPollSeconds = jsonObject.getDouble("nextPollSeconds");

        // The has and isNull checks short-circuit, so a missing or JSON-null flag reads as false
        // instead of making getBoolean throw.
        boolean hasSupportInteraction = jsonObject.has("hasSupportInteraction") && !
            jsonObject.isNull("hasSupportInteraction") &&
            jsonObject.getBoolean("hasSupportInteraction");

        boolean hasDeviceSupportInteraction = jsonObject.has("hasDeviceSupportInteraction") && !
            jsonObject.isNull("hasDeviceSupportInteraction") &&
            jsonObject.getBoolean("hasDeviceSupportInteraction");

        // Both counts are required; unlike the flags, a missing count fails the whole decode.
        int unreadMessageCount = jsonObject.getInt("unreadMessageCount");

        int unansweredMessageCount = jsonObject.getInt("unansweredMessageCount");

        // A missing array fails the decode, while an empty array yields an empty list.
        JSONArray notificationsArray = jsonObject.getJSONArray("notifications");
        List<ElmerenNotification> notifications = new ArrayList<>();

        // Each entry is parsed inside its own try. For example, entries [valid, missing title,
        // valid] give two notifications and one logged warning.
        for (int i = 0; i < notificationsArray.length(); i++) {
            try {
                JSONObject notificationObject = notificationsArray.getJSONObject(i);
                String notificationId = notificationObject.getString("id");
                String notificationTitle = notificationObject.getString("title");
                String notificationBody = notificationObject.getString("text");
                // An absent key gives null, but a key present with JSON null makes getInt throw,
                // so that notification is skipped by the catch.
                Integer notificationCloseAfterSeconds = notificationObject.has("closeAfterSeconds") ?
                    notificationObject.getInt("closeAfterSeconds") : null;
                OpenPageNotificationAction notificationAction = null;
                // An absent or null action leaves the notification's action null; an exception
                // from the action parser also skips the notification.
                if (notificationObject.has("action") && !notificationObject.isNull("action")) {
                    JSONObject actionObject = notificationObject.getJSONObject("action");
                    notificationAction = NotificationParserHelpers.parseNotificationActionFromJson(actionObject);
                }
                ElmerenNotification notification = new ElmerenNotification();
                notification.id = notificationId;
                notification.title = notificationTitle;
                notification.body = notificationBody;
                notification.closeAfterSeconds = notificationCloseAfterSeconds;
                notification.action = notificationAction;
                notifications.add(notification);
            } catch (Exception e) {
                // skip the invalid notification rather than failing the whole request
                ElmerenSdk.logWarning("Skipping invalid notification: " + e.getMessage());
            }
        }

        return new SdkEventsResponse(
            nextPollSeconds,
            notifications,
            hasSupportInteraction,
            hasDeviceSupportInteraction,
            unreadMessageCount,
            unansweredMessageCount
        );
    }
}
