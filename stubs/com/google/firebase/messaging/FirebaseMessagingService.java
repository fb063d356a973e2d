// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a Service that hands each MESSAGING_EVENT intent
// to onNewToken (a new token) or onMessageReceived (a message, its extras being the message's fields).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    static final String EXTRA_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every other intent with extras counts as a message here; FCM also routes
        // deleted-message, sent and send-error events to their own callbacks.
        if (intent != null && intent.hasExtra(EXTRA_NEW_TOKEN)) {
            onNewToken(intent.getStringExtra(EXTRA_NEW_TOKEN));
        } else if (intent != null && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
