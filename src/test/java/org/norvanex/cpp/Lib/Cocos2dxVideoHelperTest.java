package org.norvanex.cpp.Lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.ResizeLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Cocos2dxVideoHelperTest.ShadowCocos2dxVideoHelper.class)
public class Cocos2dxVideoHelperTest {

    @Implements(Cocos2dxVideoHelper.class)
    public static class ShadowCocos2dxVideoHelper {
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void nativeExecuteVideoCallback(int index, int event) {
            calls.add(index + " " + event);
        }
    }

    public static class VideoActivity extends Cocos2dxActivity {
        ResizeLayout layout;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            layout = mFrameLayout;
            new Cocos2dxVideoHelper(this, mFrameLayout);
        }
    }

    @Test
    public void commandsDriveTheWidgetForTheirIndexAndItsEventsReachNative() {
        ShadowCocos2dxVideoHelper.calls.clear();
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class).setup().get();
        Cocos2dxVideoHelper.createVideoWidget();
        int index = Cocos2dxVideoHelper.createVideoWidget();
        Cocos2dxVideoHelper.setVideoRect(index, 10, 20, 320, 180);
        Cocos2dxVideoHelper.setVideoUrl(index, 0, "assets/video/intro.mp4");
        Cocos2dxVideoHelper.setVideoVisible(index, false);

        ExoVideoView videoView = (ExoVideoView) activity.layout.getChildAt(1);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        assertEquals(List.of(10, 20, View.INVISIBLE), List.of(params.leftMargin, params.topMargin, videoView.getVisibility()));

        // Android creates the surface; the widget then opens the file and start reports PLAYING (0).
        videoView.mSHCallback.surfaceCreated(videoView.getHolder());
        Cocos2dxVideoHelper.startVideo(index);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(index + " 0"), ShadowCocos2dxVideoHelper.calls);

        Cocos2dxVideoHelper.removeVideoWidget(index);
        assertEquals(1, activity.layout.getChildCount());
    }
}
