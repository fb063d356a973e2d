/*
 * Holds one shared instance with the activity and a log directory set by start, which feedback
 * uses to build file URIs for the current and previous session logs.
 */
package org.cocos2dx.cpp;

import android.net.Uri;
import android.util.Log;

import java.io.File;

import org.norvanex.cpp.AppActivity;

public class HockeyApp
{
	static final String TAG = "HockeyApp";
	
	private static HockeyApp mInstance = null;
	
	AppActivity mActivity;
	
	private static String PATH = "";
	
	//Hocky app init function
	public static void start(AppActivity activity, String path)
	{
		// Only the first call stores the activity and path; later calls just log.
		if(mInstance != null)
		{
			Log.d(TAG, "Error");
		}
		else
		{
			PATH = path;
	        mInstance = new HockeyApp();
	        mInstance.mActivity = activity;
		}
	}
	
	//Hockey app feedback
	public static void feedback()
	{
    	// Plain concatenation, so the path needs a trailing separator: "/logs/" gives
    	// "/logs/session.log".
    	File f = new File(PATH + "session.log");
    	Uri contentUri = Uri.fromFile(f);
    	
    	File f2 = new File(PATH, "session_old.log");
    	if(f2.exists())
    	{
			Uri contentUri2 = Uri.fromFile(new File(PATH + "session_old.log"));
    	}
	}
}
