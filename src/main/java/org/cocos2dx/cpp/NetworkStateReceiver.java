/*
 * Handles connectivity broadcasts by checking the active network and telling ApplicationMonitor
 * whether the device is connected.
 */
package org.cocos2dx.cpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkStateReceiver extends BroadcastReceiver{
    static final String TAG = "NetworkStateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Network connectivity change");

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // Only an active network in the CONNECTED state counts as connected. No active network, or
        // any other state such as CONNECTING, is reported as a disconnect.
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            Log.d(TAG, "Network " + networkInfo.getTypeName() + " connected");

            ApplicationMonitor.onConnect();
        } else {
            Log.d(TAG, "There's no network connectivity");

            ApplicationMonitor.onDisconnect();
        }
    }
}
