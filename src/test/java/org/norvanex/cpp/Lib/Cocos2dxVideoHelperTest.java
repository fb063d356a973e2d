/*
 * Drives the video widget bridge from the game side and checks what reaches the native callback
 * and the ExoPlayer view. Each test starts the activity, creates two widgets and works on the
 * second, whose view is found as the layout's second child. ShadowCocos2dxVideoHelper records each
 * native event as an "index event" string in one static list, which createWidgets clears, so a
 * test can compare the whole sequence at once. ShadowPlayingAudioTrack makes audio advance at its
 * sample rate on the main looper clock, and playUntil moves that clock while the player thread
 * runs, so a clip takes its full playback time to end.
 */
package org.norvanex.cpp.Lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.ResizeLayout;
import org.junit.Before;
import org.junit.Test;
import org.norvanex.cpp.AppActivityTestCase;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Both shadows apply to every test in the class, so every widget reports through the recording
 * shadow and all audio goes through the timed track.
 */
@Config(shadows = {Cocos2dxVideoHelperTest.ShadowCocos2dxVideoHelper.class, Cocos2dxVideoHelperTest.ShadowPlayingAudioTrack.class})
public class Cocos2dxVideoHelperTest extends AppActivityTestCase {

    @Implements(Cocos2dxVideoHelper.class)
    public static class ShadowCocos2dxVideoHelper {
        /**
         * Static, so it outlives each test; createWidgets clears it before launch so events from
         * an earlier test can't leak into the comparison.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void nativeExecuteVideoCallback(int index, int event) {
            // Kept as "index event" strings so one comparison checks both the widget and the
            // event, for example "1 6" when widget 1 becomes prepared.
            calls.add(index + " " + event);
        }
    }

    /**
     * The host's AudioTrack counts audio as played as soon as it is written, so a clip would end as soon as it
     * starts. As on a device, this one plays it at its sample rate, on the host's clock (ExoPlayer, instrumented,
     * reads the same clock).
     */
    @Implements(AudioTrack.class)
    public static class ShadowPlayingAudioTrack extends ShadowAudioTrack {
        @RealObject
        private AudioTrack track;
        /**
         * Milliseconds of playing time counted so far; flush resets it, since a flush drops what
         * was queued.
         */
        private long playedMs = 0;
        /**
         * Uptime at which playedMs was last brought up to date; play sets it so that time before
         * playback began is never counted.
         */
        private long lastPlayedAt = 0;

        @Implementation
        @Override
        protected void play() {
            super.play();
            // Without this, the first head-position read would count all the uptime since zero as
            // played.
            lastPlayedAt = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void flush() {
            super.flush();
            playedMs = 0;
        }

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            long now = SystemClock.uptimeMillis();
            // Time only accrues while playing; the gap during a pause is skipped because the next
            // play resets lastPlayedAt.
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                playedMs += now - lastPlayedAt;
                lastPlayedAt = now;
            }
            // Frames played at the sample rate, capped by the frames the base shadow counts as
            // written; for example 500 ms at 8000 Hz gives 4000 frames, but never more than have
            // been written.
            return (int) Math.min(super.getPlaybackHeadPosition(), playedMs * track.getSampleRate() / 1000);
        }
    }

    private ResizeLayout layout;
    private int index;
    private ExoVideoView videoView;

    /** Starts the game and creates two widgets; the tests drive the second. */
    @Before
    public void createWidgets() {
        ShadowCocos2dxVideoHelper.calls.clear();
        launch();
        // AppActivity's content is the engine's scrollView holding mFrameLayout, the helper's layout.
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Depends on that nesting: the first child of content is the scroll view, and its first
        // child is the layout that holds the video views.
        layout = (ResizeLayout) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        Cocos2dxVideoHelper.createVideoWidget();
        // The first widget stays in place, so removing the second can be checked to leave exactly
        // one child.
        index = Cocos2dxVideoHelper.createVideoWidget();
        // Child 1 is the second widget's view, since the first widget's view sits at child 0.
        videoView = (ExoVideoView) layout.getChildAt(1);
    }

    /** A silent mono 16-bit 8 kHz WAV file of the given length. */
    private File writeClip(int seconds) throws Exception {
        // Two bytes per sample at 8000 samples a second; 5 seconds gives 80000 data bytes after
        // the 44-byte header.
        int dataSize = seconds * 8000 * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // Standard RIFF header: the chunk size is the file length minus 8, then a 16-byte PCM fmt
        // chunk with format 1, one channel, 8000 Hz, 16000 bytes a second, block align 2 and 16
        // bits, then the data chunk length. The data bytes stay zero from allocate, so the clip is
        // silence.
        wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        // Every call writes the same cache file, replacing the previous clip.
        File clip = new File(activity.getCacheDir(), "clip.wav");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(wav.array());
        }
        return clip;
    }

    /** Lets ExoPlayer's own thread work while the main looper's clock runs, until done holds. */
    private static void playUntil(BooleanSupplier done) throws InterruptedException {
        // At most 2000 rounds; each sleeps 2 ms of real time so ExoPlayer's thread can work and
        // moves the main looper 10 ms, so the wait covers up to 20 s of looper time.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Fails the test if the condition still doesn't hold once the rounds run out.
        assertTrue(done.getAsBoolean());
    }

    /** Sets the clip and gives the widget the surface Android creates for it, then waits for PREPARED (6). */
    private void openClip() throws Exception {
        // Source type 0 treats the string as a local file path; the clip lasts five seconds.
        Cocos2dxVideoHelper.setVideoUrl(index, 0, writeClip(5).getAbsolutePath());
        // Makes by hand the surface callback Android would make when the view's surface appears;
        // the player is only set up once there is a surface.
        videoView.mSHCallback.surfaceCreated(videoView.getHolder());
        playUntil(() -> ShadowCocos2dxVideoHelper.calls.contains(index + " 6"));
    }

    @Test
    public void localFilePlaysPausesSeeksAndCompletesWithEventsForItsIndex() throws Exception {
        openClip();

        Cocos2dxVideoHelper.startVideo(index);
        // Waiting for playback first makes sure the PLAYING event is recorded before the pause.
        playUntil(videoView::isPlaying);
        Cocos2dxVideoHelper.pauseVideo(index);
        Cocos2dxVideoHelper.seekVideoTo(index, 2000);
        Cocos2dxVideoHelper.setVolume(index, 0);
        // Checked while paused, so the position is the seek target itself and not 2000 plus
        // elapsed time.
        assertEquals(List.of(2000L, 0f), List.of(videoView.getPlayer().getCurrentPosition(), videoView.getPlayer().getVolume()));
        Cocos2dxVideoHelper.resumeVideo(index);
        // The player is dropped when the clip ends, which from the 2 s mark takes about 3 s of
        // looper time.
        playUntil(() -> videoView.getPlayer() == null);
        // Runs the main-thread callbacks still queued, including the COMPLETED event, before the
        // list is compared.
        idle();

        // PREPARED, PLAYING, PAUSED, PLAYING, COMPLETED
        assertEquals(List.of(index + " 6", index + " 0", index + " 1", index + " 0", index + " 3"),
                ShadowCocos2dxVideoHelper.calls);
    }

    @Test
    public void hidingPausesShowingResumesAndStopAndRemoveEndTheWidget() throws Exception {
        openClip();
        Cocos2dxVideoHelper.startVideo(index);
        playUntil(videoView::isPlaying);

        Cocos2dxVideoHelper.setVideoVisible(index, false);
        // Hiding only clears playWhenReady; the expected events below show it sends no PAUSED
        // event.
        assertEquals(List.of(View.INVISIBLE, false), List.of(videoView.getVisibility(), videoView.getPlayer().getPlayWhenReady()));
        Cocos2dxVideoHelper.setVideoVisible(index, true);
        playUntil(videoView::isPlaying);
        Cocos2dxVideoHelper.stopVideo(index);
        // Stopping releases the player at once, without waiting for the looper.
        assertNull(videoView.getPlayer());
        Cocos2dxVideoHelper.removeVideoWidget(index);
        idle();

        // Prepared, playing, playing again once shown, then the event that stopping sends.
        assertEquals(List.of(index + " 6", index + " 0", index + " 0", index + " 2"), ShadowCocos2dxVideoHelper.calls);
        // Only the first widget's view remains.
        assertEquals(1, layout.getChildCount());
    }

    /** Android destroys a hidden SurfaceView's surface and creates it again when the view is shown. */
    @Test
    public void playbackHiddenWithItsSurfaceGoesOnWhenShownAgain() throws Exception {
        openClip();
        Cocos2dxVideoHelper.startVideo(index);
        // Waits for a full second of playback, so that a restart from zero would show up in the
        // final check.
        playUntil(() -> videoView.getCurrentPlaybackTime() >= 1000);

        Cocos2dxVideoHelper.setVideoVisible(index, false);
        videoView.mSHCallback.surfaceDestroyed(videoView.getHolder());
        Cocos2dxVideoHelper.setVideoVisible(index, true);
        videoView.mSHCallback.surfaceCreated(videoView.getHolder());

        playUntil(videoView::isPlaying);
        // Playback goes on from where it was instead of starting over.
        assertTrue(videoView.getCurrentPlaybackTime() >= 1000);
    }

    @Test
    public void bundledNamePlaysFromTheAssets() throws Exception {
        // A path under "assets/" becomes an asset URI with that prefix dropped.
        Cocos2dxVideoHelper.setVideoUrl(index, 0, "assets/video/intro.wav");
        videoView.mSHCallback.surfaceCreated(videoView.getHolder());
        // The player exists as soon as the surface does, before any prepare event.
        assertEquals(Uri.parse("asset:///video/intro.wav"), videoView.getPlayer().getCurrentMediaItem().localConfiguration.uri);

        // Makes sure the asset really loads, not only that its URI is set.
        playUntil(() -> ShadowCocos2dxVideoHelper.calls.contains(index + " 6"));
    }

    @Test
    public void urlAndRectFullScreenAndKeepRatioPlaceTheWidget() {
        // Source type 1 passes the URL to the player unchanged.
        Cocos2dxVideoHelper.setVideoUrl(index, 1, "http://localhost/intro.mp4");
        videoView.mSHCallback.surfaceCreated(videoView.getHolder());
        assertEquals(Uri.parse("http://localhost/intro.mp4"),
                videoView.getPlayer().getCurrentMediaItem().localConfiguration.uri);

        Cocos2dxVideoHelper.setVideoRect(index, 10, 20, 320, 180);
        Cocos2dxVideoHelper.setVideoKeepRatioEnabled(index, true);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        // Until the video reports its size, keep-ratio leaves the rect as asked.
        assertEquals(List.of(10, 20), List.of(params.leftMargin, params.topMargin));
        // A spec of 0 is UNSPECIFIED with no size, so no parent limit applies and the view
        // measures to the rect's 320 by 180.
        videoView.measure(0, 0);
        assertEquals(List.of(320, 180), List.of(videoView.getMeasuredWidth(), videoView.getMeasuredHeight()));

        Cocos2dxVideoHelper.setFullScreenEnabled(index, true, 640, 360);
        params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        // Full screen places the view at the origin of the given 640 by 360 area.
        assertEquals(List.of(0, 0), List.of(params.leftMargin, params.topMargin));
        Cocos2dxVideoHelper.setFullScreenEnabled(index, false, 0, 0);
        params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        // Turning full screen off restores the rect that was set before it.
        assertEquals(List.of(10, 20), List.of(params.leftMargin, params.topMargin));
    }
}
