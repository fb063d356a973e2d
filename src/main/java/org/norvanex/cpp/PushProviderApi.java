/*
 * Sets up Braze push for native code. init stores the activity once. Every start configures Braze
 * with that call's key and endpoint, with SDK authentication on, and switches the user to the
 * given email with the auth signature. Only the first successful start also creates the
 * notification channel, enables the SDK, registers the lifecycle listener and subscribes to auth
 * failures. Each start that finishes without throwing ends with native onStarted on the GL thread.
 */
package org.norvanex.cpp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.braze.Braze;
import com.braze.BrazeActivityLifecycleCallbackListener;
import com.braze.configuration.BrazeConfig;
import com.braze.support.BrazeLogger;

import org.norvanex.cpp.Helpers.NativeLogger;

public class PushProviderApi {

    private static final String Tag = "PushProviderApi";

    /**
     * Created by the first init; later init calls keep the first activity.
     */
    private static PushProviderApi _instance = null;
    private final AppActivity _activity;
    /**
     * Guards the one-time setup, so a second start with new credentials only reconfigures Braze
     * and changes the user.
     */
    private boolean _started = false;

    private PushProviderApi(AppActivity activity) {
        _activity = activity;
    }

    public static void init(AppActivity activity) {
        if (_instance == null) {
            _instance = new PushProviderApi(activity);
        }
    }

    /**
     * Does nothing before init. Exceptions are logged through NativeLogger and not rethrown, and
     * onStarted is then skipped.
     */
    public static void start(String apiKey, String customEndpoint, String email, String authSignature) {
        if (_instance != null && _instance._activity != null) {
            try {
                _instance.startInternal(apiKey, customEndpoint, email, authSignature);
            } catch (Exception e) {
                NativeLogger.logError(Tag, "Exception: " + e.getMessage(), _instance._activity);
            }
        }
    }

    private void startInternal(String apiKey, String customEndpoint, String email, String authSignature) {
        NativeLogger.logInfo(Tag, "startInternal, started:" + _started, _activity);
        android.app.Application application = _activity.getApplication();

        if (!_started)
        {
            NativeLogger.logInfo(Tag, "starting", _activity);
            createNotificationChannel(application);
            BrazeLogger.setLogLevel(Log.VERBOSE);
            Braze.enableSdk(application);
            application.registerActivityLifecycleCallbacks(new BrazeActivityLifecycleCallbackListener());
        }

        // Runs on every start with that call's arguments, unlike the setup above.
        Braze.configure(application,
            new BrazeConfig.Builder()
                .setApiKey(apiKey)
                .setCustomEndpoint(customEndpoint)
                .setIsSdkAuthenticationEnabled(true)
                .build());
        // Authentication is enabled, so the signature is passed with the user id.
        Braze.getInstance(application).changeUser(email, authSignature);

        // The failure subscription is added once, like the lifecycle listener.
        if (!_started) {
            Braze.getInstance(application).subscribeToSdkAuthenticationFailures(event -> {
                NativeLogger.logInfo(Tag, "Error: " + event, _activity);
            });
        }


        // Stays false if any step above throws, so a later start repeats the one-time steps.
        _started = true;
        _activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onStarted();
            }
        });
    }

    private static void createNotificationChannel(Context context) {
        // Notification channels exist only from API 26; older devices skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // An existing channel is kept as it is, so the sound and importance are set only when
            // it is first created.
            NotificationChannel channel = notificationManager.getNotificationChannel("totalbattle_braze_notif_channel_id");
            if (channel == null) {
                // Sound comes from the raw resource push_notification_sound_chest in the app's own
                // package.
                Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/push_notification_sound_chest");
                AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

                channel = NotificationChannelFactory.create(
                    "totalbattle_braze_notif_channel_id",
                    "Promotional notifications",
                    NotificationManager.IMPORTANCE_HIGH);
                channel.setSound(sound, attributes);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private static native void onStarted();

}
