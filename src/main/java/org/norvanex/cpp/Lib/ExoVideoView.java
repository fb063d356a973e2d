/*
 * Plays one video URI with an ExoPlayer on this SurfaceView and positions the view inside a
 * FrameLayout parent through margins. Playback is bound to the surface: a player is built only
 * once both a surface and a URI exist, and it is released when the surface goes away, after its
 * position is saved for a possible resume. Layout starts from the requested rect or the
 * full-screen size, combines it with the video's natural size in fixSize, and stores the result in
 * mVisibleRect, which the layout params and onMeasure then use. Playback events go to a single
 * listener, tagged with the view tag.
 */
package org.norvanex.cpp.Lib;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ExoVideoView extends SurfaceView  {

    /**
     * These codes are the second argument passed to onVideoEvent.
     */
    private static final int EVENT_PLAYING = 0;
    private static final int EVENT_PAUSED = 1;
    private static final int EVENT_STOPPED = 2;
    private static final int EVENT_COMPLETED = 3;
    private static final int EVENT_PREPARED = 6;

    private static final String AssetResourceRoot = "assets/";

    /**
     * The index argument is always mViewTag, so one listener can tell several views apart.
     */
    public interface OnVideoEventListener {
        public void onVideoEvent(int index, int event);
    }

    private String TAG = "ExoVideoView";

    /**
     * Set only by setVideoURI; openVideo does nothing while this is null.
     */
    private Uri mVideoUri;

    /**
     * Non-null only between surfaceCreated and surfaceDestroyed, and openVideo returns early
     * without it.
     */
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * Null until a video is opened, and null again after stop, stopPlayback, the end of playback
     * or the loss of the surface. Every method that uses it checks for null first.
     */
    private ExoPlayer mPlayer = null;
    private OnVideoEventListener mOnVideoEventListener;

    protected Cocos2dxActivity mCocos2dxActivity = null;

    /**
     * A dimension of 0 means unknown, which hasZero detects.
     */
    protected static class Size {
        public Size(int w, int h) { width = w; height = h; };
        public Size(Size other) { this(other.width, other.height); }
        public Size() {};
        public boolean hasZero() { return (width == 0 || height == 0); }
        public void reset() { width = height = 0; }
        public int width  = 0;
        public int height = 0;
    }

    /**
     * The copy constructors make a new Size, so changing one Rect's size never changes another's.
     */
    protected static class Rect {
        public Rect() { };
        public Rect(int left, int top, Size size) { this.left = left; this.top = top; this.size = new Size(size); }
        public Rect(Rect other) { this(other.left, other.top, other.size); };
        int top = 0;
        int left = 0;
        Size size = new Size();
    }

    /**
     * mViewRect holds the rect requested through setVideoRect; mVisibleRect holds what fixSize
     * computed from it, and layout uses that one.
     */
    protected Rect mViewRect = new Rect();
    protected Rect mVisibleRect = new Rect();

    /**
     * The natural size reported by the player; it stays 0x0 until reported and is reset for each
     * new URI.
     */
    private Size mVideoSize = new Size();

    /**
     * Used only while mFullScreenEnabled is set, as a rect placed at 0,0.
     */
    protected Size mFullScreenSize = new Size();
    protected boolean mFullScreenEnabled = false;

    private int mViewTag = 0;
    /**
     * Set when the view is hidden while playing, and cleared once playback resumes or stop is
     * called.
     */
    private boolean mNeedResume = false;
    /**
     * Saved in surfaceDestroyed and used in surfaceCreated for the seek.
     */
    private long mResumePosition = 0;
    private boolean mKeepRatio = false;

    public ExoVideoView(Cocos2dxActivity activity, int viewTag) {
        super(activity);
        mViewTag = viewTag;
        mCocos2dxActivity = activity;
        initVideoView();
    }

    /**
     * The parent's measure specs are ignored. The requested rect size is used until the video size
     * is known, and the fitted visible size after that.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(mVideoSize.hasZero()){
            setMeasuredDimension(mViewRect.size.width, mViewRect.size.height);
            Log.i(TAG, mViewRect.size.width + ":" + mViewRect.size.height );
        } else {
            setMeasuredDimension(mVisibleRect.size.width, mVisibleRect.size.height);
            Log.i(TAG, mVisibleRect.size.width + ":" + mVisibleRect.size.height );
        }
    }


    /**
     * Fits straight to this rect without checking full screen, so while full screen is enabled the
     * requested rect is used until the next fixSize() call.
     */
    public void setVideoRect(int left, int top, int width, int height) {
        mViewRect.left = left;
        mViewRect.top = top;
        mViewRect.size.width = width;
        mViewRect.size.height = height;
        fixSize(mViewRect);
    }

    /**
     * Acts only when the flag changes. A width or height of 0 keeps the previous full-screen size,
     * which starts at 0x0.
     */
    public void setFullScreenEnabled(boolean isFullScreen, int width, int height) {
        if(mFullScreenEnabled != isFullScreen)  {
            mFullScreenEnabled = isFullScreen;

            // Save size for fullscreen
            if(width != 0 && height != 0) {
                mFullScreenSize.width = width;
                mFullScreenSize.height = height;
            }
            fixSize();
        }
    }


    /**
     * Returns null whenever no player exists.
     */
    Player getPlayer () {
        return mPlayer;
    }

    @Override
    public void setVisibility(int visibility) {
        // Hiding pauses and remembers whether playback was running. Any other value, including
        // GONE, resumes only if it was. Where hiding also took the surface and the player with it,
        // the new surface resumes it.
        if(visibility == INVISIBLE) {
            mNeedResume = isPlaying();
            if(mNeedResume) {
                mPlayer.pause();
            }
        }
        else {
            if (mNeedResume && mPlayer != null) {
                start();
                mNeedResume = false;
            }
        }

        super.setVisibility(visibility);

    }



    private void initVideoView() {
        mVideoSize.reset();
        // The callback ties the player's lifetime to the surface's.
        getHolder().addCallback(mSHCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * The "assets/" prefix is stripped. An absolute path is parsed as it is; any other path names a
     * file in the app's assets, read through an asset URI.
     */
    public void setVideoFileName(String path) {
        if (path.startsWith(AssetResourceRoot)) {
            path = path.substring(AssetResourceRoot.length());
        }

        if (path.startsWith("/")) {
            setVideoURI(Uri.parse(path));
        } else {
            String fullPath = "asset:///" + path;
            setVideoURI(Uri.parse(fullPath));
        }
    }

    public void setVideoURL(String url) {
        setVideoURI(Uri.parse(url));
    }

    /**
     * The size is reset so layout falls back to the requested rect until the new video reports its
     * own size, and a resume starts the new video from its beginning.
     */
    private void setVideoURI(Uri uri) {
        mVideoUri = uri;
        mVideoSize.reset();
        mResumePosition = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * Releases the player silently; stop() is the variant that also reports EVENT_STOPPED.
     */
    public void stopPlayback() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * The player lives only as long as the surface. A new surface prepares the same URI again from
     * the start but does not play it, unless the view was hidden while playing: then it plays on
     * from where it was.
     */
    SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        }

        // With the holder now set, openVideo can build the player. A pending resume then seeks to
        // the saved position, because the new player starts at 0.
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceHolder = holder;
            openVideo();
            if (mNeedResume && mPlayer != null) {
                mPlayer.seekTo(mResumePosition);
                start();
                mNeedResume = false;
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceHolder = null;
            // The position must be read before release nulls mPlayer; after that
            // getCurrentPlaybackTime would return 0.
            mResumePosition = getCurrentPlaybackTime();
            release();
        }
    };

    private void openVideo() {
        if (mSurfaceHolder == null || mVideoUri == null) {
            // not ready for playback just yet, will try again later
            return;
        }
        // Broadcasts a pause command with the music-service action before each new player is
        // built.
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        mCocos2dxActivity.sendBroadcast(intent);

        // Releases any earlier player, so at most one exists at a time.
        release();

        try {

            // The player gets the current surface and the media item but is never told to play, so
            // it stays paused after prepare until start() is called.
            mPlayer = new ExoPlayer.Builder(mCocos2dxActivity).build();
            mPlayer.setVideoSurface(mSurfaceHolder.getSurface());
            mPlayer.setMediaItem(MediaItem.fromUri(mVideoUri));

            mPlayer.addListener(new Player.Listener() {
                @Override
                public void onVideoSizeChanged(VideoSize videoSize) {
                    // The size can be 0x0 before the first frame. Once it is known, the rect is
                    // fitted to it (keep-ratio, natural size) and laid out again.
                    mVideoSize.width = videoSize.width;
                    mVideoSize.height = videoSize.height;
                    if(!mVideoSize.hasZero()) {
                        getHolder().setFixedSize(mVideoSize.width, mVideoSize.height);
                        fixSize();
                    }
                }

                @Override
                public void onPlaybackStateChanged(@Player.State int playbackState) {
                    // On STATE_ENDED the player is released before COMPLETED is reported, so start
                    // and restart do nothing afterwards until a new URI or surface opens the video
                    // again. STATE_READY reports PREPARED each time the player becomes ready while
                    // not playing.
                    switch (playbackState) {
                        case Player.STATE_ENDED: {
                            release();
                            if (mOnVideoEventListener != null) {
                                mOnVideoEventListener.onVideoEvent(mViewTag, EVENT_COMPLETED);
                            }
                            break;
                        }
                        case Player.STATE_READY: {
                            if(mPlayer != null && !mPlayer.isPlaying() && mOnVideoEventListener != null){
                                mOnVideoEventListener.onVideoEvent(mViewTag, EVENT_PREPARED);
                            }
                            break;
                        }
                    }
                }
            });

            // Preparation runs asynchronously; the size and the state changes arrive through the
            // listener above.
            mPlayer.prepare();

        } catch (IllegalArgumentException ex) {
            Log.w(TAG, "Unable to open content: " + mVideoUri, ex);
        }
    }

    public void setKeepRatio (boolean keepRatio) {
        mKeepRatio = keepRatio;
        fixSize();
    }

    public void setVolume (int volume) {
        if(mPlayer != null) {
            mPlayer.setVolume(volume);
        }
    }

    /**
     * Full screen fits to a rect at 0,0 with the saved full-screen size; otherwise it fits to the
     * requested rect.
     */
    public void fixSize() {
        if(mFullScreenEnabled) {
            fixSize(new Rect(0, 0, mFullScreenSize));
        } else {
            fixSize(mViewRect);
        }
    }

    /**
     * Comparing the cross products compares aspect ratios without division. Example: a 1920x1080
     * video in an 800x600 target at 100,50 gives 1,152,000 against 864,000, so the video is the
     * wider one and the size becomes 800 by 800*1080/1920 = 450; left stays 100 and top becomes 50
     * + (600-450)/2 = 125.
     */
    private void fixSize(Rect targetRect) {
        if(mVideoSize.hasZero()) {
            mVisibleRect = new Rect(targetRect);
        } else {
            if(!targetRect.size.hasZero()) {
                if (mKeepRatio) {
                    int scaledWidth = mVideoSize.width * targetRect.size.height;
                    int scaledHeight = targetRect.size.width * mVideoSize.height;
                    if (scaledWidth > scaledHeight) {
                        mVisibleRect.size = new Size(targetRect.size.width, targetRect.size.width * mVideoSize.height / mVideoSize.width);
                    } else {
                        mVisibleRect.size = new Size(targetRect.size.height * mVideoSize.width / mVideoSize.height, targetRect.size.height);
                    }
                    mVisibleRect.left = targetRect.left + (targetRect.size.width - mVisibleRect.size.width) / 2;
                    mVisibleRect.top = targetRect.top + (targetRect.size.height - mVisibleRect.size.height) / 2;
                } else {
                    // Without keep-ratio the video is stretched to fill the target.
                    mVisibleRect = new Rect(targetRect);
                }
            } else {
                // A target with a zero dimension falls back to the video's natural size at the
                // target's position.
                mVisibleRect = new Rect(targetRect.left, targetRect.top, mVideoSize);
            }
        }


        // The buffer size matches the visible size, and the margins place the view. WRAP_CONTENT
        // relies on onMeasure returning that same size.
        getHolder().setFixedSize(mVisibleRect.size.width, mVisibleRect.size.height);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParams.leftMargin = mVisibleRect.left;
        frameParams.topMargin = mVisibleRect.top;
        frameParams.gravity = Gravity.LEFT | Gravity.TOP;
        setLayoutParams(frameParams);
    }


    /**
     * Despite the name, this listener receives every event, not only completion.
     */
    public void setOnCompletionListener(OnVideoEventListener l) {
        mOnVideoEventListener = l;
    }

    private void release() {
        stopPlayback();
    }

    /**
     * Milliseconds from the player, or 0 when no player exists.
     */
    public long getCurrentPlaybackTime() {
        if (mPlayer != null) {
            return mPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Both natural size getters return 0 until the player reports a size.
     */
    public int getNaturalSizeWidth() {
        return mVideoSize.width;
    }

    public int getNaturalSizeHeight() {
        return mVideoSize.height;
    }

    /**
     * Reports PLAYING whenever a player exists, even if it was already playing.
     */
    public void start() {
        if (mPlayer != null) {
            mPlayer.play();
            if (mOnVideoEventListener != null) {
                mOnVideoEventListener.onVideoEvent(mViewTag, EVENT_PLAYING);
            }
        }
    }

    /**
     * Reports PAUSED only if the video was actually playing.
     */
    public void pause() {
        if (isPlaying()) {
            mPlayer.pause();
            if(mOnVideoEventListener != null) {
                mOnVideoEventListener.onVideoEvent(mViewTag, EVENT_PAUSED);
            }
        }
    }

    /**
     * This acts and reports while a player exists, playing or paused. A stopped video is not resumed
     * when the view is shown again.
     */
    public void stop() {
        mNeedResume = false;
        if (mPlayer != null) {
            stopPlayback();
            if (mOnVideoEventListener != null) {
                mOnVideoEventListener.onVideoEvent(mViewTag, EVENT_STOPPED);
            }
        }
    }

    public void resume() {
        start();
    }

    /**
     * Seeks to the start and plays without reporting any event.
     */
    public void restart() {
        if (mPlayer != null) {
            mPlayer.seekTo(0);
            mPlayer.play();
        }
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }
}
