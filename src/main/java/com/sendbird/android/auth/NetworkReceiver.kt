/*
 * Tracks whether the device has a usable network and notifies subscribed listeners when that
 * changes. On API 26 and above, registration uses a default network callback; below that it uses a
 * connectivity broadcast receiver. Both paths lead into checkNetworkState, which writes
 * isConnected, and its setter broadcasts only on real true/false changes. If registration fails, a
 * one-shot TimeoutScheduler keeps retrying with a growing delay until callbackRegistered becomes
 * true. The subscription methods all delegate to the broadcaster.
 */
package com.sendbird.android.auth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.ConnectivityManager.CONNECTIVITY_ACTION
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import com.sendbird.android.auth.internal.Broadcaster
import com.sendbird.android.auth.internal.Publisher
import com.sendbird.android.auth.internal.utils.TimeoutScheduler
import com.sendbird.android.auth.log.Logger

class NetworkReceiver constructor(
    private val cm: ConnectivityManager,
    private val broadcaster: Broadcaster<NetworkReceiverListener> = Broadcaster()
) : Publisher<NetworkReceiverListener> {
    /**
     * Null means unknown. Equal values return early, and null is stored without any broadcast. For
     * example, null→true fires onConnected, true→true fires nothing, true→null fires nothing, and
     * a later null→true fires onConnected again.
     */
    var isConnected: Boolean? = null
        internal set(newValue) {
            if (field == newValue) return
            field = newValue
            when (newValue ?: return) {
                true -> broadcastNetworkConnected()
                false -> broadcastNetworkDisconnected()
            }
        }

    var callbackRegistered: Boolean = false

    var networkCallBackTimer: TimeoutScheduler? = null
        private set
    var testCallback: TestCallback? = null
    /**
     * This is the delay for the next retry timer, and each failed run adds the increment to it.
     * With the defaults, the first retry waits 10000, the next 20000, then 30000.
     */
    var callbackRetryDuration: Long = 10_000
    var callbackRetryDurationIncrement: Long = 10_000

    // Used on API 26 and above.
    private val networkCallback by lazy {
        object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                // The capabilities are passed in so that checkNetworkState uses them instead of
                // querying the ConnectivityManager.
                checkNetworkState(networkCapabilities)
            }

            override fun onLost(network: Network) {
                // No capabilities arrive with a loss, so the state is re-read from whatever
                // network is active now.
                checkNetworkState()
            }
        }
    }

    // Used below API 26.
    private val networkReceiverForUnder26 by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                checkNetworkState()
            }
        }
    }

    fun registerNetworkCallback(context: Context) {
        Logger.dev("registerNetworkCallback")
        tryRegisterNetworkCallback(context)

        if (callbackRegistered) {
            return
        }

        Logger.dev("registerNetworkCallback. register failed")
        // Any earlier timer is stopped before it is replaced, so only one retry chain runs at a
        // time.
        networkCallBackTimer?.stop(true)

        networkCallBackTimer = TimeoutScheduler(
            timerId = "a",
            delay = callbackRetryDuration,
            duration = callbackRetryDuration,
            isExpiredAtStart = false,
            handler = TimeoutScheduler.TimeoutEventHandler {
                // Registration may have succeeded since the timer started, so the flag is checked
                // again before another attempt is made.
                if (callbackRegistered) {
                    networkCallBackTimer?.stop(true)
                    networkCallBackTimer = null
                } else {
                    callbackRetryDuration += callbackRetryDurationIncrement
                    // This call builds a fresh one-shot timer with the increased delay, which is
                    // how the retry chain continues.
                    registerNetworkCallback(context)
                }
            }
        ).also { it.once() }
    }


    private fun tryRegisterNetworkCallback(context: Context) {
        // For the test tool
        if (testCallback?.preCallbackRegistered() == false) {
            return
        }
        if (SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // The callback is unregistered first so a repeated call does not register the same
                // object twice. A failure here, such as when it was never registered, is only
                // logged.
                kotlin.runCatching { cm.unregisterNetworkCallback(networkCallback) }.onFailure {
                    Logger.dev("unregister fails: ${it.message}")
                }
                Logger.dev("registerDefaultNetworkCallback")
                cm.registerDefaultNetworkCallback(networkCallback)
                // The flag is set only after the register call returns. If it throws, the flag
                // keeps its previous value.
                callbackRegistered = true

                // A successful registration cancels any pending retry.
                networkCallBackTimer?.stop(true)
                networkCallBackTimer = null

                testCallback?.onCallbackRegistered()
            } catch (e: SecurityException) {
                // Couldn't request default.
                Logger.e("NetworkCallback register fails: ${e.message}. Auto-reconnection may not work.")
            } catch (e: Throwable) {
                Logger.e("NetworkCallback register fails: ${e.message}. Auto-reconnection may not work.")
            }
        } else {
            try {
                // Same unregister-then-register step as the API 26 branch, using the broadcast
                // receiver.
                kotlin.runCatching { context.unregisterReceiver(networkReceiverForUnder26) }.onFailure {
                    Logger.dev("unregister fails: ${it.message}")
                }
                context.registerReceiver(
                    networkReceiverForUnder26,
                    IntentFilter(CONNECTIVITY_ACTION)
                )
                callbackRegistered = true

                networkCallBackTimer?.stop(true)
                networkCallBackTimer = null

                testCallback?.onCallbackRegistered()
            } catch (e: Throwable) {
                Logger.e("NetworkReceiver register fails: ${e.message}. Auto-reconnection may not work.")
            }
        }
    }


    fun unregisterNetworkCallback(context: Context) {
        try {
            if (SDK_INT >= Build.VERSION_CODES.O) {
                cm.unregisterNetworkCallback(networkCallback)
            } else {
                context.unregisterReceiver(networkReceiverForUnder26)
            }
        } catch (e: Exception) {
            Logger.d("unregisterNetworkCallback fails: ${e.message}")
        }
        // The flag is cleared even when unregistering throws.
        callbackRegistered = false
    }

    internal fun checkNetworkState(caps: NetworkCapabilities? = null) {
        Logger.dev("checkNetworkState. current state: $isConnected")
        // API 23 is needed for activeNetwork and getNetworkCapabilities.
        if (SDK_INT >= Build.VERSION_CODES.M) {
            // Capabilities from the callback are used first, then those of the active network.
            // With no active network, the result is false.
            isConnected = caps?.isOnline() ?: cm.activeNetwork?.let {
                cm.getNetworkCapabilities(it)
            }?.isOnline() ?: false
        } else {
            // For the api level under 23.
            try {
                // If this throws, isConnected keeps its old value and nothing is broadcast.
                isConnected = cm.activeNetworkInfo?.isConnected ?: false
            } catch (e: Exception) {
                Logger.w(e)
            }
        }
    }

    private fun broadcastNetworkConnected() {
        Logger.dev("broadcastNetworkConnected")
        broadcaster.broadcast { it.onConnected() }
    }

    private fun broadcastNetworkDisconnected() {
        Logger.dev("broadcastNetworkDisconnected")
        broadcaster.broadcast { it.onDisconnected() }
    }

    override fun clearAllSubscription(
        clearInternal: Boolean
    ): List<Triple<String?, NetworkReceiverListener, Boolean>> {
        // Returns whatever the broadcaster removed, with clearInternal passed through unchanged.
        return broadcaster.clearAllSubscription(clearInternal)
    }

    override fun subscribe(listener: NetworkReceiverListener) {
        broadcaster.subscribe(listener)
    }

    override fun subscribe(key: String, listener: NetworkReceiverListener, isInternal: Boolean) {
        broadcaster.subscribe(key, listener, isInternal)
    }

    override fun unsubscribe(listener: NetworkReceiverListener): NetworkReceiverListener? {
        return broadcaster.unsubscribe(listener)
    }

    override fun unsubscribe(key: String): NetworkReceiverListener? {
        return broadcaster.unsubscribe(key)
    }

    // Test code
    interface TestCallback {
        fun preCallbackRegistered() : Boolean
        fun onCallbackRegistered()
    }
}
