// Stand-in for the cocos2d-x engine's Cocos2dxHelper: runOnGLThread posts to the main looper, as there is no GL thread.
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Looper;

public class Cocos2dxHelper {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void runOnGLThread(Runnable runnable) {
        sHandler.post(runnable);
    }
}
