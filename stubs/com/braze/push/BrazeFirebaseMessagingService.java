// Stand-in for Braze's BrazeFirebaseMessagingService: claims the pushes Braze sent, which Braze marks with the
// data key "_ab" set to "true"; any other push is left to the app.
package com.braze.push;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

public class BrazeFirebaseMessagingService {

    public static boolean handleBrazeRemoteMessage(Context context, RemoteMessage remoteMessage) {
        // Only checks the marker; Braze also handles and shows its push.
        return "true".equals(remoteMessage.getData().get("_ab"));
    }
}
