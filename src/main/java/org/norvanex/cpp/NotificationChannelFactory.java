/*
 * Creates a NotificationChannel from an id, a name and an importance; the class exists only from
 * API 26, so callers such as PushProviderApi check the SDK version first.
 */
package org.norvanex.cpp;

import android.app.NotificationChannel;

public final class NotificationChannelFactory {

    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
