/*
 * Bridges the Firebase instance-id token to native code. start records the activity and
 * initializes Firebase. Token refreshes are pushed to native code on the GL thread, and getToken
 * reads the current token on demand.
 */
package org.cocos2dx.cpp.Notifications;

import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.cocos2dx.cpp.AppActivity;

public class FirebaseTokenService extends FirebaseInstanceIdService
{
    private static AppActivity mActivity;
    private static final String TAG = "FirebaseTokenService";

    public static void start(AppActivity activity)
    {
        mActivity = activity;
        FirebaseApp.initializeApp(activity);
    }

    @Override
    public void onTokenRefresh()
    {
        final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        // Before start no activity is held, so a refreshed token is only logged.
        if(mActivity != null)
        {
            mActivity.runOnGLThread(new Runnable()
            {
                @Override
                public void run()
                {
                    onTokenUpdated(refreshedToken);
                }
            });
        }
    }

    public static String getToken()
    {
        if(mActivity != null)
        {
            // Returns "" until a Firebase app exists for this context, so the token is only read
            // after initializeApp has run.
            if(FirebaseApp.getApps(mActivity).size() > 0)
            {
                return FirebaseInstanceId.getInstance().getToken();
            }
        }
        return "";
    }


    private static native void onTokenUpdated(String token);
}
