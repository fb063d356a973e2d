/*
 * On each connectivity broadcast, reads the active network and reports connected or disconnected
 * to ApplicationMonitor, so repeated broadcasts can repeat the same report.
 */
package org.norvanex.cpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkStateReceiver extends BroadcastReceiver {

    static final String TAG = "NetworkStateReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "Network connectivity change");
        ConnectivityManager conn =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which counts as disconnected.
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();

        // Only the CONNECTED state counts; a network that is still CONNECTING leads to
        // onDisconnect.
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {

            Log.d(TAG, "Network " + networkInfo.getTypeName() + " connected");
            ApplicationMonitor.onConnect();


        } else {

            Log.d(TAG, "There's no network connectivity");
            ApplicationMonitor.onDisconnect();
        }

    }
}
