/*
 * Hosts the Cocos2d-x game and connects Android lifecycle events to many static bridge classes.
 * onCreate installs a default exception handler, display-cutout padding, the video helper and
 * keep-screen-on, then starts each bridge with this activity in a fixed order. Lifecycle
 * callbacks, permission results and activity results are then forwarded to those bridges. Launch
 * intents carry deep links and notification taps: a link that arrives at launch is reported by a
 * task delayed onto the GL thread, while links delivered later through onNewIntent are reported in
 * onResume. After a link is read, the intent is replaced with one that has no data, so each link
 * is reported once.
 */
package org.norvanex.cpp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.appsflyer.AppsFlyerLib;
import com.braze.Braze;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.norvanex.cpp.Chat.ChatApi;
import org.norvanex.cpp.FeatureFlags.GrowthBookAPI;
import org.norvanex.cpp.Lib.Cocos2dxVideoHelper;
import org.norvanex.cpp.Notifications.FcmPushNotificationsService;
import org.norvanex.cpp.Notifications.LocalNotification;
import org.norvanex.cpp.Notifications.NotificationsManager;
import org.norvanex.cpp.Notifications.NotificationsUtils;
import org.norvanex.cpp.Review.RateView;
import org.norvanex.cpp.Statistics.AFApi;
import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    /**
     * Public request code matched in onRequestPermissionsResult, where its result is forwarded to
     * NotificationsManager.
     */
    public static final int PERMISSIONS_REQUEST_POST_NOTIFICATIONS_STATE = 998;
    /**
     * Set to this at the very start of onCreate; the Braze call below uses it.
     */
    private AppActivity _activity;
    private static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 999;
    /**
     * Constant false, so onCreate never asks for phone-state permission and switches off IMEI
     * collection instead.
     */
    private static final Boolean USE_PERMISSIONS_REQUEST_READ_PHONE_STATE = false;

    private Cocos2dxVideoHelper mVideoHelper = null;

    /**
     * Marked volatile so that reads through isAppResumed from other threads see the latest value.
     * It is set after super.onResume and cleared before super.onPause.
     */
    private volatile boolean mResumed = false;

    public boolean isAppResumed() {
        return mResumed;
    }

    private FirebaseAnalytics _firebaseAnalytics;

    public FirebaseAnalytics getFirebaseAnalytics() {
        return _firebaseAnalytics;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        _activity = this;
        super.onCreate(savedInstanceState);

        // Register the exception handler before any SDK initialization.
        Thread.setDefaultUncaughtExceptionHandler(new TelephonyExceptionHandler());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // On API 35 and above, pads the inherited scrollView by the display-cutout insets and
            // returns CONSUMED, so its children do not apply those insets again.
            ViewCompat.setOnApplyWindowInsetsListener(scrollView, (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
                v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                return WindowInsetsCompat.CONSUMED;
            });
        }

        // Creates the video helper once for each activity instance, on the inherited frame layout.
        if (mVideoHelper == null) {
            mVideoHelper = new Cocos2dxVideoHelper(this, mFrameLayout);
        }

        // Keeps the screen on as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (USE_PERMISSIONS_REQUEST_READ_PHONE_STATE) {
            // Prompt for read phone state permission.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_STATE},
                        PERMISSIONS_REQUEST_READ_PHONE_STATE);
            }
        } else {
            // Disable IMEI collection.
            AppsFlyerLib.getInstance().setCollectIMEI(false);
        }

        // Braze is switched off at startup through the activity reference.
        Braze.disableSdk(_activity);

        // Application.start and ApplicationMonitor.start keep only the first activity they
        // receive; a recreated activity leaves them holding the earlier one.
        Application.start(this);
        ApplicationMonitor.start(this);

        InAppBilling.start(this);
        FBApi.start(this);
        LocalNotification.start(this);
        LegacyGPGSApi.start(this);
        GPGSApi.start(this);
        PGSAchievementsApi.start(this);
        GoogleSignInApi.start(this);
        AFApi.start(this);
        FcmPushNotificationsService.start(this);
        NotificationsUtils.start(this);
        NotificationsManager.start(this);
        ElmerenApi.start(this);
        ExceptionLogger.start(this);
        ChatApi.getInstance().start(this);
        RateView.start(this);
        PushProviderApi.init(this);
        HapticFeedback.init(this);
        Clipboard.init(this);
        DidomiCmpApi.start(this);
        GrowthBookAPI.start(this);
        // Stored so other code can reach it through getFirebaseAnalytics.
        _firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        RubensAnalytics.start(this);

        Log.d("", "0. accept");
        Intent intent = getIntent();
        final Uri data = intent.getData();
        if (data!=null) {
            // The link query is handled 2 seconds later on the GL thread, and only there. The Uri
            // and the launch intent are captured here, so the task uses them after the activity's
            // intent has been replaced below.
            final Handler handler = new Handler();
            // Both callbacks keep the Uri and the launch intent captured here, so the 2000 ms
            // delay does not lose them when the activity's intent is replaced below.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppActivity.this.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            final String dataQuery = data.getQuery();
                            AFApi.processDeeplink(dataQuery);
                            if (intent != null) {
                                // The referrer goes onto the launch intent that carried the link,
                                // not onto the empty intent that has replaced it by now.
                                intent.putExtra("referrer", dataQuery);
                            }
                            // Logs the same query that was just passed to AFApi.
                            Log.d("DeepLink", "Opened with deeplink with uri query: " + data.getQuery());
                            Intent newIntent = new Intent();
                            newIntent.setAction(Intent.ACTION_VIEW);
                            // The intent is replaced with one that has no data, as onCreate and
                            // onResume do once they have read a link.
                            AppActivity.this.setIntent(newIntent);
                        }
                    });
                }
            }, 2000);
        }
        // Both handlers read the launch intent as it is at this point. A launch link is then
        // replaced with an intent that has no data, which keeps onResume from reporting the link
        // that the delayed task reports.
        handleDeepLink(getIntent());
        handleNotificationOpen(getIntent());
        if (data != null) {
            setIntent(new Intent(Intent.ACTION_VIEW));
        }


        // Start In App Updates
        InAppUpdate.start(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Results are routed by request code: 999 goes to the AppsFlyer bridge and 998 goes to
        // NotificationsManager. An interrupted request comes back with empty arrays and counts as
        // cancelled: 999 as not granted, and 998 is not forwarded.
        if(requestCode == PERMISSIONS_REQUEST_READ_PHONE_STATE){
            // Example: the user grants the permission, so grantResults[0] is PERMISSION_GRANTED
            // and true is passed. An empty array passes false.
            AFApi.getInstance().changedAccessPermission(android.Manifest.permission.READ_PHONE_STATE, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
        else if(requestCode == PERMISSIONS_REQUEST_POST_NOTIFICATIONS_STATE && grantResults.length > 0)
        {
            // Forwards the raw grant-result int, not a boolean, to NotificationsManager.
            NotificationsManager.onSetPermissionState(android.Manifest.permission.POST_NOTIFICATIONS, grantResults[0]);
        }

        // The base class gets the result after the bridges, whatever the request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Every result goes to every bridge in this order; no request code is filtered here.
        InAppUpdate.onActivityResult(requestCode, resultCode, data);

        FBApi.onActivityResult(requestCode, resultCode, data);
        LegacyGPGSApi.onActivityResult(requestCode, resultCode, data);
        GoogleSignInApi.onActivityResult(requestCode, resultCode, data);
        GPGSApi.onActivityResult(requestCode, resultCode, data);
        RubensAnalytics.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        // Refreshes the security provider on each resume, before the bridges resume.
        tryUpdateSecureProvider(this);

        InAppUpdate.onResume();

        LocalNotification.onResume();
        LegacyGPGSApi.onResume();
        GPGSApi.onResume();
        GoogleSignInApi.onResume();
        NotificationsUtils.onResume();
        ChatApi.getInstance().onResume();

        Intent intent = getIntent();
        final Uri data = intent.getData();
        // A link delivered through onNewIntent is reported here and its intent cleared, so the
        // next resume does not report it again. On a cold start with a link, onCreate has already
        // replaced the intent, so this branch only logs that there was no data.
        if (data != null) {
            Log.d("DeepLink", "Resumed with deeplink with uri query: " + data.getQuery());
            AFApi.processDeeplink(data.getQuery());
            Intent newIntent = new Intent();
            newIntent.setAction(Intent.ACTION_VIEW);
            setIntent(newIntent);
        } else {
            Log.d("DeepLink", "There was no data in intent");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("DeepLink", "onNewIntent");
        // The new intent is stored first because onResume, which follows, reads the link from
        // getIntent.
        setIntent(intent);
        super.onNewIntent(intent);
        handleDeepLink(intent);
        handleNotificationOpen(intent);
    }

    /**
     * Reports a notification open once: the extra is removed afterwards, so a repeat call on the
     * same intent does nothing.
     */
    private void handleNotificationOpen(Intent intent) {
        if (intent != null) {
            String notificationType = intent.getStringExtra("notification_type");
            if (notificationType != null) {
                RubensAnalytics.onNotification(this, notificationType, NotificationsUtils.Action.OPEN);
                intent.removeExtra("notification_type");
            }
        }
    }

    /**
     * Acts only on the scheme and host checked below, and only when both serviceUrl and
     * pairingCode are present; otherwise the link is ignored. The intent must be non-null.
     */
    private void handleDeepLink(Intent intent) {
        final Uri data = intent.getData();
        if (data != null && "totalbattle".equals(data.getScheme()) && "pair-brant".equals(data.getHost())) {
            String serviceUrl = data.getQueryParameter("serviceUrl");
            String pairingCode = data.getQueryParameter("pairingCode");
            if (serviceUrl != null && pairingCode != null) {
                Brant.processDeeplink(serviceUrl, pairingCode);
            }
        }
    }

    @Override
    protected void onPause() {
        // The flag is cleared before super.onPause, so no thread sees the activity as resumed
        // while it pauses.
        mResumed = false;
        super.onPause();

        LocalNotification.onPause();
        LegacyGPGSApi.onPause();
        GPGSApi.onPause();
        GoogleSignInApi.onPause();
        ChatApi.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        // InAppUpdate is notified before super.onStop runs.
        InAppUpdate.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Bridges are torn down after super.onDestroy.
        super.onDestroy();

        LocalNotification.onDestroy();
        LegacyGPGSApi.onDestroy();
        GPGSApi.onDestroy();
        GoogleSignInApi.onDestroy();
        ChatApi.getInstance().onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // ApplicationMonitor ignores the level and only tells native code, on the GL thread.
        ApplicationMonitor.onTrimMemory(level);
    }

    private void tryUpdateSecureProvider(Context context) {
        try {
            // installIfNeeded updates the security provider through Google Play services and
            // blocks until it finishes. Either failure is only logged, so resuming goes on.
            ProviderInstaller.installIfNeeded(context);
        } catch (GooglePlayServicesRepairableException e) {
            Log.d("AppActivity", "GooglePlayServicesRepairableException");
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.d("AppActivity", "GooglePlayServicesNotAvailableException");
        }
    }
}
