// Stand-in for Google Play services' AdvertisingIdClient: an advertising id made once per install and kept in SharedPreferences.
// A test may hold the lookups, as a slow Play services connection would, until it counts lookupAnswered down.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class AdvertisingIdClient {

    /**
     * For tests: a lookup waits until this reaches zero.
     */
    public static CountDownLatch lookupAnswered = new CountDownLatch(0);

    /**
     * Cannot fail for lack of Play services, unlike the real call.
     */
    public static Info getAdvertisingIdInfo(Context context) throws InterruptedException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        lookupAnswered.await();
        SharedPreferences preferences = context.getSharedPreferences("com.google.android.gms.ads.identifier", Context.MODE_PRIVATE);
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).commit();
        }
        // Limit ad tracking is always false here; Play services reports the user's setting.
        return new Info(id, false);
    }

    public static final class Info {

        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
