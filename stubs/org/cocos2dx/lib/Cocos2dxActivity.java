// Stand-in for the cocos2d-x engine's Cocos2dxActivity: the engine (GL surface, native library) is not rebuilt.
// It is the Activity the game's activity extends, an androidx LifecycleOwner, with the content layout the engine
// builds (mFrameLayout, inside scrollView) and runOnGLThread, which posts to the main looper: there is no GL thread.
package org.cocos2dx.lib;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.app.ComponentActivity;

public abstract class Cocos2dxActivity extends ComponentActivity {

    private static Context sContext = null;

    protected ResizeLayout mFrameLayout = null;
    protected View scrollView = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        // Gets no GL surface view, unlike the engine's activity, which adds its
        // Cocos2dxGLSurfaceView to this layout.
        mFrameLayout = new ResizeLayout(this);
        mFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout container = new FrameLayout(this);
        container.addView(mFrameLayout);
        scrollView = container;
        setContentView(scrollView);
    }

    public void runOnGLThread(Runnable runnable) {
        Cocos2dxHelper.runOnGLThread(runnable);
    }
}
