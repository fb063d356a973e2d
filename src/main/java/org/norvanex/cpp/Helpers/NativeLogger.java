/*
 * Sends info, warning and error log messages to native handlers, each one queued on the given
 * activity's GL thread so the native code receives them on that thread. A null activity drops the
 * message without a trace.
 */
package org.norvanex.cpp.Helpers;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Only static members, so it is never instantiated.
 */
public abstract class NativeLogger {

    // Map to cpp native methods
    private static native void processLogInfo(String tag, String message);

    private static native void processLogWarning(String tag, String message);

    private static native void processLogError(String tag, String message);

    // send logs
    public static void logInfo(String tag,
                               String message,
                               Cocos2dxActivity cocos2dxActivity) {
        // With no activity there is no GL thread to post to, so the message is lost.
        if (cocos2dxActivity != null) {
            cocos2dxActivity.runOnGLThread(() -> {
                processLogInfo(tag, message);
            });
        }
    }

    public static void logWarning(String tag,
                                  String message,
                                  Cocos2dxActivity cocos2dxActivity) {
        if (cocos2dxActivity != null) {
            // The tag and message are captured now and logged later, in GL-thread order.
            cocos2dxActivity.runOnGLThread(() -> {
                processLogWarning(tag, message);
            });
        }
    }

    public static void logError(String tag,
                                String message,
                                Cocos2dxActivity cocos2dxActivity) {
        if (cocos2dxActivity != null) {
            cocos2dxActivity.runOnGLThread(() -> {
                processLogError(tag, message);
            });
        }
    }
}
