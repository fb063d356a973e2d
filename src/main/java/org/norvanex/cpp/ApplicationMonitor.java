/*
 * Reports memory, connectivity, display density and free storage, and forwards connect, disconnect
 * and trim-memory events to native code on the GL thread. start caches three system services from
 * the first activity it receives and registers NetworkStateReceiver for CONNECTIVITY_ACTION on the
 * application context. The query methods read mInstance without a null check, so start must run
 * before any of them. Memory sizes are turned into whole megabytes by truncating division.
 */
package org.norvanex.cpp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class ApplicationMonitor {
    static final String TAG = "ApplicationMonitor";
    /**
     * One megabyte here is 1048576 bytes.
     */
    static final long BYTES_IN_MB = 1024L * 1024L;

    private static ApplicationMonitor mInstance = null;
    AppActivity mActivity = null;

    ActivityManager mManager = null;
    ConnectivityManager mConnectivity = null;
    WindowManager mWindowManager = null;

    /**
     * Only the first call does anything, so the receiver is registered just once.
     */
    public static void start(AppActivity activity) {
        if (mInstance == null) {
            mInstance = new ApplicationMonitor();
            mInstance.mActivity = activity;
            mInstance.mManager = (ActivityManager) mInstance.mActivity.getSystemService(Context.ACTIVITY_SERVICE);
            mInstance.mConnectivity = (ConnectivityManager) mInstance.mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            mInstance.mWindowManager = mInstance.mActivity.getWindowManager();
            mInstance.mActivity.getApplicationContext().registerReceiver(new NetworkStateReceiver(),
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * The level is not passed on; events that arrive before start, or without an activity, are
     * dropped.
     */
    public static void onTrimMemory(int level) {
        if (mInstance != null && mInstance.mActivity != null) {
            mInstance.mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onTrimMemoryNative();
                }
            });
        }
    }

    public static void onConnect() {
        if (mInstance != null && mInstance.mActivity != null) {
            mInstance.mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onConnectNative();
                }
            });
        }
    }

    /**
     * Unlike the other events, this is forwarded directly on the calling thread, not on the GL
     * thread.
     */
    public static void onServerLogin() {
        RubensAnalytics.onServerLogin();
    }

    public static void onDisconnect() {
        if (mInstance != null && mInstance.mActivity != null) {
            mInstance.mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onDisconnectNative();
                }
            });
        }
    }

    /**
     * Returns false when there is no active network or its state is anything other than CONNECTED.
     */
    public static boolean hasConnection() {
        ConnectivityManager connectivityManager = mInstance.mConnectivity;
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return (info != null && info.getState() == NetworkInfo.State.CONNECTED);
    }

    /**
     * Counts only a Wi-Fi transport on the active network; missing capabilities give false.
     */
    public static boolean hasWiFiConnection() {
        ConnectivityManager connectivityManager = mInstance.mConnectivity;
        if (connectivityManager == null) {
            return false;
        }
        Network currentNetwork = connectivityManager.getActiveNetwork();
        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(currentNetwork);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static int getFreeMemorySize() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = mInstance.mManager;
        activityManager.getMemoryInfo(memoryInfo);
        // Example: 1610612736 available bytes / 1048576 = 1536 MB; any fraction of a megabyte is
        // dropped.
        return (int)(memoryInfo.availMem / BYTES_IN_MB);
    }

    public static int getOccupiedMemorySize() {
        // Measures this process's native heap, not the Java heap, in whole megabytes.
        return (int)(Debug.getNativeHeapAllocatedSize() / BYTES_IN_MB);
    }

    public static int getThreshold() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = mInstance.mManager;
        activityManager.getMemoryInfo(memoryInfo);
        // Returns the system's low-memory threshold in whole megabytes.
        return (int)(memoryInfo.threshold / BYTES_IN_MB);
    }

    public static int getTotalMemorySize() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = mInstance.mManager;
        activityManager.getMemoryInfo(memoryInfo);
        return (int)(memoryInfo.totalMem / BYTES_IN_MB);
    }

    public static int getDpi() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (mInstance.mWindowManager != null) {
            Display display = mInstance.mWindowManager.getDefaultDisplay();
            if (display != null) {
                display.getMetrics(displayMetrics);
                // Averages the horizontal and vertical dpi and truncates the result, so 440.5 and
                // 439.5 give 440.
                return (int)((displayMetrics.xdpi + displayMetrics.ydpi) / 2.0f);
            }
        }
        // Returns -1 when no window manager or display is available.
        return -1;
    }
    
    public static double getHDAvailableSpaceInMb() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // Dividing as double keeps fractions, so 1572864 available bytes give 1.5.
        double megaAvailable = statFs.getAvailableBytes() / (double) BYTES_IN_MB;
        return megaAvailable;
    }
    
    /**
     * Implemented in native code; these are called only through the GL-thread runnables above.
     */
    private static native void onConnectNative();
    private static native void onDisconnectNative();
    private static native void onTrimMemoryNative();
}
