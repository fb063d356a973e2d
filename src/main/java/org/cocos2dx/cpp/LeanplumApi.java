/*
 * Starts the Leanplum SDK for a cocos2d-x game. init stores the activity in one shared instance,
 * and start, which needs init first, sets the locale. If the SDK has already started, start only
 * updates the user id; otherwise it configures the SDK and calls Leanplum.start. Either way it
 * posts the native onStarted to the GL thread without waiting for the SDK response.
 */
package org.cocos2dx.cpp;

import android.app.Application;

import com.leanplum.Leanplum;
import com.leanplum.LeanplumActivityHelper;
import com.leanplum.annotations.Parser;
import com.leanplum.callbacks.StartCallback;

import org.cocos2dx.cpp.Helpers.NativeLogger;

public class LeanplumApi
{
	static protected LeanplumApi _instance = null;

	protected boolean _started = false;
	protected AppActivity _activity = null;


	public static void init(AppActivity activity)
	{
		// Repeat calls keep the first activity.
		if (_instance != null)
			return;

		_instance = new LeanplumApi();
		_instance._activity = activity;
	}


	public static void start(String userId, String langISO, String appVersion)
	{
		// Every access goes through _instance, so start before init throws a NullPointerException.
		NativeLogger.logInfo("LeanplumApi", "start - isStarted: " + _instance._started, _instance._activity);

		// An empty code leaves the SDK locale unchanged.
		if (!langISO.isEmpty())
		{
			Leanplum.setLocale(langISO);
			NativeLogger.logInfo("LeanplumApi", "setLocale: " + langISO, _instance._activity);
		}


		if (_instance._started)
		{
			Leanplum.setUserId(userId);
			NativeLogger.logInfo("LeanplumApi", "setUserId: " + userId, _instance._activity);

			if (_instance._activity != null)
				_instance._activity.runOnGLThread(() -> { onStarted(); });
			return;
		}

		try
		{
			Application app = _instance._activity.getApplication();
			Leanplum.setApplicationContext(app);
			NativeLogger.logInfo("LeanplumApi", "setApplicationContext", _instance._activity);

			Parser.parseVariables(app);
			NativeLogger.logInfo("LeanplumApi", "parseVariables", _instance._activity);

			LeanplumActivityHelper.enableLifecycleCallbacks(app);
			NativeLogger.logInfo("LeanplumApi", "enableLifecycleCallbacks", _instance._activity);

			Leanplum.setAppVersion(appVersion);
			NativeLogger.logInfo("LeanplumApi", "setAppVersion: " + appVersion, _instance._activity);

			Leanplum.start(app, userId, new StartCallback()
			{
				@Override
				public void onResponse(boolean result)
				{
					// Set asynchronously, so calls made before a true response run the full setup
					// again.
					_instance._started = result;
					NativeLogger.logInfo("LeanplumApi", "Leanplum.started with result: " + result, _instance._activity);
				}
			});
			NativeLogger.logInfo("LeanplumApi", "Leanplum.start called", _instance._activity);
		}
		catch (Exception e)
		{
			// A failure is only logged, and onStarted still fires below.
			NativeLogger.logError("LeanplumApi", "Leanplum exception: " + e.getMessage(), _instance._activity);
		}

		if (_instance._activity != null)
			_instance._activity.runOnGLThread(() -> { onStarted(); });
	}


	private static native void onStarted();
}
