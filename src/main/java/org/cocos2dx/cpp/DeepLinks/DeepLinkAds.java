/*
 * Collects incoming deep-link URIs in a static list and forwards parts of them to native code on
 * the GL thread. start must run once with the activity before anything is forwarded; links that
 * arrive earlier are still stored and readable through getLastLink, but no native callback fires
 * for them. Plain links forward their path, and deferred links forward their query string.
 */
package org.cocos2dx.cpp.DeepLinks;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Vector;

import org.norvanex.cpp.AppActivity;

public class DeepLinkAds 
{
	static final String TAG = "DeepLinkAds";
	private AppActivity mActivity;
	
	private static DeepLinkAds mInstance;
	
	/**
	 * Every non-null URI from either receive method is appended and never removed, so the last
	 * element is always the most recent link.
	 */
	private static Vector<Uri> links = new Vector<Uri>();
	
	public static void start(AppActivity activity)
	{
		// A second start call is ignored, so the first activity stays bound for all later
		// callbacks.
		if(mInstance != null)
		{
			Log.d(TAG, "Error");
			return;
		}
		mInstance = new DeepLinkAds();
		mInstance.mActivity = activity;
	}
	
	public static void onResume()
	{
	}

	public static void onPause()
	{
	}
	
	public static void onDestroy()
	{
	}
	
	/**
	 * Returns the query of the newest stored link, which is null when that URI has no query part;
	 * an empty list gives "".
	 */
	public static String getLastLink()
	{
		if(links.size() > 0)
			return links.lastElement().getQuery();
		return "";
	}
	
	public static void recieveDeferred(Uri deepLink)
	{
		Log.d(TAG, "Deferred DeepLink recieved:" + deepLink);
		// A null deferred link is not stored and is reported to native code at once as "", on the
		// calling thread rather than the GL thread.
		if(deepLink != null)
		{
			Log.d(TAG, "Deferred DeepLink host:" + deepLink.getHost());
			Log.d(TAG, "Deferred DeepLink query:" + deepLink.getQuery());
			
			links.add(deepLink);
			if(mInstance != null)
			{
				// Copied into a final local so the Runnable posted to the GL thread can read it.
				final String linkQuery = deepLink.getQuery();
				mInstance.mActivity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						onDeferredDeeplinkRecieved(linkQuery);
					}
				});	
			} else
			{
				Log.d(TAG, "mInstance is null");
			}
		} else
		{
			onDeferredDeeplinkRecieved("");
		}
	}
	
	public static void recieve(Uri deepLink)
	{
		Log.d(TAG, "DeepLink recieved:" + deepLink);
		if(deepLink != null)
		{
			Log.d(TAG, "DeepLink host:" + deepLink.getHost());
			Log.d(TAG, "DeepLink query:" + deepLink.getQuery());
			
			links.add(deepLink);
			if(mInstance != null)
			{
				final String linkPath = deepLink.getPath();
				mInstance.mActivity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						onDeeplinkRecieved(linkPath);
					}
				});	
			} else
			{
				Log.d(TAG, "mInstance is null");
			}
		}
	}	
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(mInstance == null) return;
	}
	
	private static native void onDeferredDeeplinkRecieved(String code);
	private static native void onDeeplinkRecieved(String code);
	
}
