/*
 * Keeps a table from integer index to video widget and turns static calls from native code into
 * work on the activity's UI thread. createVideoWidget hands out the index at once and builds the
 * widget later, and every other command looks its index up only when it runs, so a command for a
 * removed widget does nothing. The constructor must run before any static call, since every method
 * uses the activity and layout it stores. Completion events travel back to native code with the
 * widget's index.
 */
package org.norvanex.cpp.Lib;

import android.util.SparseArray;
import android.view.View;

import java.util.function.Consumer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.ResizeLayout;

/**
 * Commands from the native side for the ExoVideoView widgets, each addressed by the index that
 * createVideoWidget returned. Commands run on the UI thread; widget events go to
 * nativeExecuteVideoCallback on the GL thread.
 */
public class Cocos2dxVideoHelper {

    private static final int VIDEO_SOURCE_FILE = 0;

    private static Cocos2dxActivity sActivity = null;
    private static ResizeLayout sLayout = null;
    /**
     * Read and changed only inside UI-thread tasks of this class, so it needs no lock.
     */
    private static final SparseArray<ExoVideoView> sVideoViews = new SparseArray<>();
    /**
     * Indices grow by one per widget and are not reused after removal: the first three widgets get
     * 0, 1 and 2.
     */
    private static int sNextIndex = 0;

    /**
     * One listener serves every widget, since each event carries its index, and it switches to the
     * GL thread before calling native code.
     */
    private static final ExoVideoView.OnVideoEventListener sVideoEventListener = (index, event) ->
            sActivity.runOnGLThread(() -> nativeExecuteVideoCallback(index, event));

    public Cocos2dxVideoHelper(Cocos2dxActivity activity, ResizeLayout layout) {
        sActivity = activity;
        sLayout = layout;
    }

    public static native void nativeExecuteVideoCallback(int index, int event);

    /**
     * A command for an index with no widget, for example after removeVideoWidget, is dropped.
     */
    private static void runOnVideoView(int index, Consumer<ExoVideoView> command) {
        // runOnUiThread runs at once on the UI thread and otherwise queues in call order, so a
        // command sent from the same thread after createVideoWidget finds the new widget.
        sActivity.runOnUiThread(() -> {
            ExoVideoView videoView = sVideoViews.get(index);
            if (videoView != null) {
                command.accept(videoView);
            }
        });
    }

    public static int createVideoWidget() {
        // Taken on the calling thread so the index can be returned before the widget exists.
        int index = sNextIndex++;
        sActivity.runOnUiThread(() -> {
            ExoVideoView videoView = new ExoVideoView(sActivity, index);
            videoView.setOnCompletionListener(sVideoEventListener);
            sVideoViews.put(index, videoView);
            sLayout.addView(videoView);
        });
        return index;
    }

    public static void removeVideoWidget(int index) {
        runOnVideoView(index, videoView -> {
            // Playback stops before the view is detached, and the entry goes last, so later
            // commands for this index are dropped.
            videoView.stopPlayback();
            sLayout.removeView(videoView);
            sVideoViews.remove(index);
        });
    }

    /**
     * videoSource 0 is a file name (an "assets/" prefix is stripped); any other value is a URL.
     */
    public static void setVideoUrl(int index, int videoSource, String videoUrl) {
        runOnVideoView(index, videoView -> {
            if (videoSource == VIDEO_SOURCE_FILE) {
                videoView.setVideoFileName(videoUrl);
            } else {
                videoView.setVideoURL(videoUrl);
            }
        });
    }

    public static void setVideoRect(int index, int left, int top, int width, int height) {
        runOnVideoView(index, videoView -> videoView.setVideoRect(left, top, width, height));
    }

    public static void setFullScreenEnabled(int index, boolean enabled, int width, int height) {
        runOnVideoView(index, videoView -> videoView.setFullScreenEnabled(enabled, width, height));
    }

    public static void setVideoKeepRatioEnabled(int index, boolean enabled) {
        runOnVideoView(index, videoView -> videoView.setKeepRatio(enabled));
    }

    public static void setVideoVisible(int index, boolean visible) {
        // INVISIBLE hides the video but keeps its place in the layout.
        runOnVideoView(index, videoView -> videoView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE));
    }

    public static void startVideo(int index) {
        runOnVideoView(index, ExoVideoView::start);
    }

    public static void pauseVideo(int index) {
        runOnVideoView(index, ExoVideoView::pause);
    }

    public static void stopVideo(int index) {
        runOnVideoView(index, ExoVideoView::stop);
    }

    public static void resumeVideo(int index) {
        runOnVideoView(index, ExoVideoView::resume);
    }

    public static void restartVideo(int index) {
        runOnVideoView(index, ExoVideoView::restart);
    }

    /**
     * Seeks only while a player exists, as the widget's own commands do.
     */
    public static void seekVideoTo(int index, int msec) {
        runOnVideoView(index, videoView -> {
            if (videoView.getPlayer() != null) {
                videoView.getPlayer().seekTo(msec);
            }
        });
    }

    public static void setVolume(int index, int volume) {
        runOnVideoView(index, videoView -> videoView.setVolume(volume));
    }
}
