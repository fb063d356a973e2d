// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the token is made once per install and kept in
// SharedPreferences; a new token goes to the app's messaging service, as FCM does.
package com.google.firebase.messaging;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging sInstance;

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            try {
                // FirebaseMessaging.getInstance takes its context from the default FirebaseApp;
                // here it is the current Application, found by reflection.
                Application application = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                sInstance = new FirebaseMessaging(application);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No application to read the token from", e);
            }
        }
        return sInstance;
    }

    public synchronized Task<String> getToken() {
        SharedPreferences preferences = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            // A random UUID, not a registration token issued by the FCM server.
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).commit();
            context.startService(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .setPackage(context.getPackageName())
                .putExtra(FirebaseMessagingService.EXTRA_NEW_TOKEN, token));
        }
        return Tasks.forResult(token);
    }
}
