/*
 * Sets up the Braze SDK for the activity that init keeps, identifies the user in start, and tells
 * native code through onStarted when done.
 */
package org.cocos2dx.cpp;

import android.app.Application;
import android.util.Log;

import com.braze.Braze;
import com.braze.BrazeActivityLifecycleCallbackListener;
import com.braze.support.BrazeLogger;

import org.cocos2dx.cpp.Helpers.NativeLogger;

public class PushProviderApi {

    /**
     * Created once by init with the activity. start dereferences it directly, so init must run
     * first.
     */
    protected static PushProviderApi _instance = null;

    public static void init(AppActivity ac) {
        if (_instance != null) {
            return;
        }
        _instance = new PushProviderApi();
        _instance._activity = ac;


    }

    /**
     * After a successful first start, later calls only switch the Braze user and signal onStarted.
     * The first call also limits SDK logging to errors and registers the lifecycle callbacks.
     * onStarted is signalled even when setup throws, and _started then stays false, so the next
     * call runs setup again.
     */
    public static void start(String userId) {
        NativeLogger.logInfo("PushProviderApi","start - isStarted: "+_instance._started, _instance._activity);
        if (_instance._started && _instance._activity != null) {

            Braze.getInstance(_instance._activity.getApplication()).changeUser(userId);
            NativeLogger.logInfo("PushProviderApi","changeUser: " + userId, _instance._activity);
            _instance._activity.runOnGLThread(()->onStarted());
            return;
        }

        try {
            Application app = _instance._activity.getApplication();
            BrazeLogger.setLogLevel(Log.ERROR);
            Braze.getInstance(app).changeUser(userId);
            app.registerActivityLifecycleCallbacks(new BrazeActivityLifecycleCallbackListener());
            _instance._started = true;

            NativeLogger.logInfo("PushProviderApi","PushProviderApi.start called", _instance._activity);
        } catch (Exception e) {
            NativeLogger.logError("PushProviderApi","PushProviderApi exception: " + e.getMessage(), _instance._activity);
        }
        if (_instance._activity != null) {
            _instance._activity.runOnGLThread(()->onStarted());
        }
    }

    private static native void onStarted();
    protected boolean _started = false;
    protected AppActivity _activity;
}
