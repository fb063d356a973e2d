/*
 * Receives push broadcasts and builds a notification from their extras, looking up the title and
 * body as string resources named by the localization-key extras. A notification is posted only
 * when the payload's guid equals the player id set by initialize. The payload's tag serves as both
 * the notification tag and its key.
 */
package org.cocos2dx.cpp.Notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.totalbattle.R;

import java.util.Arrays;

public class FirebaseDataReceiver extends WakefulBroadcastReceiver
{
	private final String TAG = "FirebaseDataReceiver";
	/**
	 * Static, so the id set through initialize applies to every receiver instance the system
	 * creates.
	 */
	private static String playerId = "";
	
	public FirebaseDataReceiver() 
	{
		
	}
	
	public static void initialize(String playerId)
	{
		FirebaseDataReceiver.playerId = playerId;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Log.d(TAG,"onReceive data");
		Bundle bundle = intent.getExtras();
		String message = "";
		String title = "";
		String notificationKey = "";
		String partId = "";
		
		if(bundle != null) {
			// Only the four exact key names below are used; every other extra is just logged.
			for(String key: intent.getExtras().keySet())
			{
				Object value = intent.getExtras().get(key);
				Log.d(TAG, "Key: " + key + " Value: " + value + " Value: " + getStringResourceByName(context, value.toString()));
				
				if (key.equals("gcm.notification.body_loc_key"))
				{
					// An unknown resource name yields "", so the message can end up empty.
					message = getStringResourceByName(context, value.toString());
					Log.d(TAG, "set from field, message: " + message);
				}
				else if (key.equals("gcm.notification.title_loc_key"))
				{
					title = getStringResourceByName(context, value.toString());
					Log.d(TAG, "set from field, title: " + title);
				}
				else if (key.equals("gcm.notification.tag"))
				{
					notificationKey = value.toString();
					Log.d(TAG, "set from field, tag: " + notificationKey);
				}
				else if (key.equals("gcm.notification.guid"))
				{
					partId = value.toString();
					Log.d(TAG, "set from field, guid: " + partId);
				}
			}
		}
		
		// Falls back to the app name so the notification always has a title.
		if (title == null || title.isEmpty())
		{
			title = context.getString(R.string.app_name);
			Log.d(TAG, "set title as empty or null, title: " + title);
		}
			
		Log.d(TAG, "playerId: " + playerId + ", guid: " + partId);

		// With no guid extra, partId stays "", which matches only while playerId is still its
		// initial "".
		if (playerId.equals(partId))
			NotificationView.showNotificaion(context, title, message, notificationKey, NotificationView.Type.REMOTE, notificationKey);
	}
	
	/**
	 * Resolves a string resource by name in this package; getIdentifier returns 0 when none
	 * exists, which gives "", as does any exception while reading the string.
	 */
	private String getStringResourceByName(Context context, String resourceName)
	{
		String packageName = context.getPackageName();
		Log.d(TAG, "getStringResourceByName " + resourceName + " for package" + packageName);
		Log.d(TAG, "Resources is " + context.getResources());
		int resId = context.getResources().getIdentifier(resourceName, "string", packageName);
		if (resId <=0)
			return "";
		try 
		{
			return context.getString(resId);
		} catch (Exception e)
		{
			Log.d(TAG, "getStringResourceByName exception: " + Arrays.toString(e.getStackTrace()));
			return "";
		}
	}
	
}
