/*
 * Sends log messages at three levels to native methods, posting each call to the activity's GL
 * thread instead of running it on the caller's thread. A null activity means the message is
 * silently dropped.
 */
package org.cocos2dx.cpp.Helpers;

import org.cocos2dx.lib.Cocos2dxActivity;

public abstract class NativeLogger {

    private static native void processLogInfo(String tag, String message);
    private static native void processLogWarning(String tag, String message);
    private static native void processLogError(String tag, String message);

    public static void logInfo(String tag, String message, Cocos2dxActivity activity) {
        if (activity != null) {
            // The lambda captures tag and message, and the native call runs later, when the GL
            // thread processes the queued task.
            activity.runOnGLThread(()-> processLogInfo(tag, message));
        }
    }
    public static void logWarning(String tag, String message, Cocos2dxActivity activity) {
        if (activity != null) {
            activity.runOnGLThread(()-> processLogWarning(tag, message));
        }
    }
    public static void logError(String tag, String message, Cocos2dxActivity activity) {
        if (activity != null) {
            activity.runOnGLThread(()-> processLogError(tag, message));
        }
    }
}
