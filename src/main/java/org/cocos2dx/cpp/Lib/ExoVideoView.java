/*
 * Plays one video into an Android surface with an ExoPlayer and places that surface in a
 * FrameLayout by margins. The player exists only while both a surface and a URI are present:
 * openVideo builds it when the second of them arrives, and surface loss, stop and playback end
 * release it. fixSize combines the requested rect (or the full-screen size), the video's natural
 * size and the keep-ratio flag into mVisibleRect. That rect drives the layout margins, the surface
 * buffer size and onMeasure. Play, pause, stop, prepare and completion events go to one listener
 * with the tag given at construction.
 */
package org.cocos2dx.cpp.Lib;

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

public class ExoVideoView extends SurfaceView {
    private static final String AssetResourceRoot = "assets/";
    private String TAG = "ExoVideoView";
    private SurfaceHolder mSurfaceHolder = null;
    private ExoPlayer mPlayer = null;
    private Uri mVideoUri;
    private OnVideoEventListener mOnVideoEventListener;
    protected Cocos2dxActivity mCocos2dxActivity = null;
    protected Rect mViewRect = new Rect();      // view position && size
    protected Rect mVisibleRect = new Rect();   // video displayed position && size
    private Size mVideoSize = new Size();       // video original size
    protected Size mFullScreenSize = new Size();
    protected boolean mFullScreenEnabled = false;
    /**
     * Passed as the first argument of every listener event so the receiver can tell views apart.
     */
    private int mViewTag = 0;
    /**
     * Set when hiding interrupts playback; cleared once playback restarts or stop() is called.
     */
    private boolean mNeedResume = false;
    /**
     * Position in milliseconds saved when the surface is destroyed, used by the seek in
     * surfaceCreated.
     */
    private long mResumePosition = 0;
    /**
     * When false, fixSize stretches the video over the whole target rect.
     */
    private boolean mKeepRatio = false;

    /**
     * A zero on either side means unknown for the video size and unset for a target rect.
     */
    protected static class Size {
        public int width = 0;
        public int height = 0;

        public Size() {

        }

        public Size(int w, int h){
            width = w;
            height = h;
        }

        public Size(Size size) {
            this(size.width, size.height);
        }

        public boolean hasZero() {
            return width == 0 || height == 0;
        }

        public void reset() {
            width = 0;
            height = 0;
        }
    };

    /**
     * Each constructor that takes a Size copies it, so two rects never share a Size object and
     * changing one leaves the other alone.
     */
    protected static class Rect {
        int top = 0;
        int left = 0;
        Size size = new Size();

        public Rect() {

        }

        public Rect(int l,int t ,Size s) {
            left = l;
            top = t;
            size = new Size(s);
        }

        public Rect(Rect r) {
            this(r.left, r.top, r.size);
        }
    };

    /**
     * Ignores the parent's measure specs. Until the video size is known, the view takes the
     * requested rect's size. After that it takes the fitted size, which with keep-ratio may be
     * smaller than the rect.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(mVideoSize.hasZero())
        {
            setMeasuredDimension(mViewRect.size.width, mViewRect.size.height);
            Log.i(TAG, mViewRect.size.width+":"+mViewRect.size.height);
        }
        else
        {
            setMeasuredDimension(mVisibleRect.size.width, mVisibleRect.size.height);
            Log.i(TAG, mVisibleRect.size.width+":"+mVisibleRect.size.height);
        }
    }

    public ExoVideoView(Cocos2dxActivity activity, int tag) {
        super(activity);
        mViewTag = tag;
        mCocos2dxActivity = activity;
        initVideoView();
    }

    public void setVideoRect(int x, int y, int w, int h) {
        mViewRect.left = x;
        mViewRect.top = y;
        mViewRect.size.width = w;
        mViewRect.size.height = h;
        fixSize(mViewRect);
    }

    /**
     * Acts only when the flag actually changes. A zero width or height keeps the previous
     * full-screen size, so callers can toggle without passing dimensions again.
     */
    public void setFullScreenEnabled(final boolean enabled,final int width,final int height) {
        if(mFullScreenEnabled != enabled) {
            mFullScreenEnabled = enabled;
            if (width != 0 && height != 0){
                mFullScreenSize.width = width;
                mFullScreenSize.height = height;
            }
            fixSize();
        }
    }

    Player getPlayer() {
        return mPlayer;
    }

    @Override
    public void setVisibility(int visibility) {
        // Remembers whether playback was running so a later non-INVISIBLE visibility can resume
        // it. GONE also takes the resume branch. Where hiding also took the surface and the player
        // with it, the new surface resumes it.
        if(visibility == INVISIBLE){
            mNeedResume = isPlaying();
            if(mNeedResume){
                mPlayer.pause();
            }
        }else{
            if(mNeedResume && mPlayer != null){
                start();
                mNeedResume = false;
            }
        }
        super.setVisibility(visibility);
    }

    /**
     * No player can render without a surface, so surface creation opens the video and surface
     * destruction saves the position and releases the player.
     */
    SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        public void surfaceChanged(SurfaceHolder holder, int format,
                                   int w, int h) {
        }

        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceHolder = holder;
            openVideo();
            // The seek needs the player that openVideo has just rebuilt; with no URI set, mPlayer
            // stays null and the pending resume is kept for later.
            if(mNeedResume && mPlayer != null){
                mPlayer.seekTo(mResumePosition);
                start();
                mNeedResume = false;
            }
        }

        // The player is released with the surface, so a recreated surface prepares the video again
        // from the start; a video hidden while playing plays on from where it was.
        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceHolder = null;
            mResumePosition = getCurrentPlaybackTime();
            release();
        }
    };

    /**
     * Registering the callback here means openVideo runs as soon as the surface exists, even if
     * the URI was set earlier.
     */
    private void initVideoView() {
        mVideoSize.reset();
        getHolder().addCallback(mSHCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setVideoFileName(String path) {

        // A leading "assets/" prefix is removed before the path is parsed. Any path but an
        // absolute one names a file in the app's assets, read through an asset URI.
        if (path.startsWith(AssetResourceRoot)) {
            path = path.substring(AssetResourceRoot.length());
        }
        if (path.startsWith("/")) {
            setVideoURI(Uri.parse(path));
        } else {
            setVideoURI(Uri.parse("asset:///" + path));
        }
    }

    public void setVideoURL(String url) {
        setVideoURI(Uri.parse(url));
    }

    private void setVideoURI(Uri uri) {
        mVideoUri = uri;
        mVideoSize.reset();
        // A resume starts a new video from its beginning.
        mResumePosition = 0;
        // Does nothing yet if the surface has not been created; surfaceCreated opens the video
        // later.
        openVideo();
        requestLayout();
        invalidate();
    }

    public void stopPlayback() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Whichever of surface and URI arrives last triggers the build. Any earlier player is released
     * first, so repeated calls never leave two players alive.
     */
    private void openVideo() {
        if (mSurfaceHolder == null || mVideoUri == null) {
            return;
        }

        // Broadcasts a pause command to the music service so background music does not play over
        // the video.
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        mCocos2dxActivity.sendBroadcast(i);

        release();
        try {
            mPlayer = new ExoPlayer.Builder(mCocos2dxActivity).build();
            mPlayer.setVideoSurface(mSurfaceHolder.getSurface());
            mPlayer.setMediaItem(MediaItem.fromUri(mVideoUri));
            mPlayer.addListener(new Player.Listener() {
                @Override
                public void onVideoSizeChanged(VideoSize videoSize) {
                    mVideoSize.width = videoSize.width;
                    mVideoSize.height = videoSize.height;
                    // Only a non-zero size is pushed to the surface buffer. A zero side would
                    // leave the buffer size meaningless. Once the size is known, the rect is
                    // fitted to it (keep-ratio, natural size) and laid out again.
                    if(!mVideoSize.hasZero()) {
                        getHolder().setFixedSize(mVideoSize.width, mVideoSize.height);
                        fixSize();
                    }
                }

                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    switch (playbackState) {
                        case ExoPlayer.STATE_BUFFERING:
                            break;
                        case ExoPlayer.STATE_READY:
                            // Reported each time the state turns READY while not playing, not only
                            // after the first load.
                            if(mPlayer!=null && !mPlayer.isPlaying()) {
                                if (mOnVideoEventListener != null) {
                                    mOnVideoEventListener.onVideoEvent(mViewTag, EVENT_PREPARED);
                                }
                            }
                            break;
                        case ExoPlayer.STATE_ENDED:
                            // After completion mPlayer is null, so start, pause and restart do
                            // nothing until a new URI or a new surface opens the video again.
                            release();
                            if (mOnVideoEventListener != null) {
                                mOnVideoEventListener.onVideoEvent(mViewTag, EVENT_COMPLETED);
                            }
                            break;
                        case ExoPlayer.STATE_IDLE:
                            break;
                    }
                }
            });
            // Prepares without playing; playback begins only when start() is called.
            mPlayer.prepare();
        } catch (IllegalArgumentException ex) {
            // A failed open is only logged; the listener gets no event.
            Log.w(TAG, "Unable to open content: " + mVideoUri, ex);
        }
    }

    public void setKeepRatio(boolean b) {
        mKeepRatio = b;
        fixSize();
    }

    public void setVolume(int volume) {
        if (mPlayer != null) {
            mPlayer.setVolume(volume);
        }
    }
    /**
     * In full-screen mode the target is the full-screen size anchored at 0,0; otherwise it is the
     * rect from setVideoRect.
     */
    public void fixSize() {
        if(mFullScreenEnabled) {
            Rect rect = new Rect(0, 0, mFullScreenSize);
            fixSize(rect);
        }
        else
            fixSize(mViewRect);
    }

    /**
     * Four cases, in order. An unknown video size uses the target rect as given. A target with a
     * zero side uses the video's natural size at the target's position. With keep-ratio off, the
     * video is stretched to the target. With keep-ratio on, the video is fitted inside the target
     * and centred.
     */
    private void fixSize(Rect rect){
        if (mVideoSize.hasZero()) {
            mVisibleRect = new Rect(rect);
        } else if (rect.size.hasZero()) {
            mVisibleRect = new Rect(rect.left, rect.top, mVideoSize);
        } else if (!mKeepRatio) {
            mVisibleRect = new Rect(rect);
        } else {
            // Compares aspect ratios by cross-multiplying instead of dividing. For a 1920x1080
            // video in an 800x600 rect, 1,152,000 > 864,000, so width is the limit and the size
            // becomes 800x450 (800*1080/1920).
            if (mVideoSize.width * rect.size.height > rect.size.width * mVideoSize.height) {
                mVisibleRect.size = new Size(rect.size.width, rect.size.width * mVideoSize.height / mVideoSize.width);
            } else {
                mVisibleRect.size = new Size(rect.size.height * mVideoSize.width / mVideoSize.height, rect.size.height);
            }
            // Centres the fitted size in the target: in the example above, top moves down by
            // (600-450)/2 = 75 and left by 0.
            mVisibleRect.left = rect.left + (rect.size.width - mVisibleRect.size.width) / 2;
            mVisibleRect.top = rect.top + (rect.size.height - mVisibleRect.size.height) / 2;
        }
        getHolder().setFixedSize(mVisibleRect.size.width, mVisibleRect.size.height);

        // The params ask for wrap-content, so the actual size comes from onMeasure and only the
        // position comes from these margins.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = mVisibleRect.left;
        lp.topMargin = mVisibleRect.top;
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        setLayoutParams(lp);
    }

    public void setOnCompletionListener(OnVideoEventListener l) {
        mOnVideoEventListener = l;
    }

    private void release() {
        stopPlayback();
    }

    /**
     * Milliseconds from the player, or 0 once the player has been released.
     */
    public long getCurrentPlaybackTime() {
        if (mPlayer != null) {
            return mPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    public int getNaturalSizeWidth() {
        return mVideoSize.width;
    }

    public int getNaturalSizeHeight() {
        return mVideoSize.height;
    }

    /**
     * Sends EVENT_PLAYING whenever a player exists, even if it was already playing.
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
     * Unlike start, sends EVENT_PAUSED only when playback was running.
     */
    public void pause() {
        if (isPlaying()) {
            mPlayer.pause();
            if (mOnVideoEventListener != null) {
                mOnVideoEventListener.onVideoEvent(mViewTag, EVENT_PAUSED);
            }
        }
    }

    // Stops a playing or paused player; a stopped video is not resumed when shown again.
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
     * Seeks and plays without telling the listener.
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

    public interface OnVideoEventListener {
        void onVideoEvent(int tag, int event);
    }

    /**
     * Codes passed as the second argument of onVideoEvent.
     */
    private static final int EVENT_PLAYING = 0;
    private static final int EVENT_PAUSED = 1;
    private static final int EVENT_STOPPED = 2;
    private static final int EVENT_COMPLETED = 3;
    private static final int EVENT_PREPARED = 6;
}
