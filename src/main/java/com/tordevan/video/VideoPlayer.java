/*
 * Drives one shared MediaPlayer that draws into a SurfaceView and mirrors its position onto a
 * SeekBar. Callers call init first with the view and the bar. Creating the surface then builds a
 * fresh player, playUrl loads and prepares a source, and onPrepared sizes the view to the device
 * window and starts playback. A timer tick every second asks the handler to copy the position to
 * the bar while the video plays and the bar is not held. Status changes go through setPlayStatus
 * to one optional listener.
 */
package com.tordevan.video;

import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.tordevan.base.GlobalInfo;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback{

    /**
     * Values held in mPlayStatus; onPrepared stores PREPARED without calling the listener, so the
     * listener is next told STARTED by start.
     */
    public static final int PLAY_STATUS_UNINITED = 0;
    public static final int PLAY_STATUS_ENDED = 1;
    public static final int PLAY_STATUS_PREPARED = 2;
    public static final int PLAY_STATUS_STARTED = 3;
    public static final int PLAY_STATUS_PAUSED = 4;

    private static VideoPlayer mInstance = null;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    public MediaPlayer mMediaPlayer;
    private int mVideoWidth;
    private int mVideoHeight;

    private SeekBar mSkbProgress;
    private Timer mTimer = new Timer();

    private int mPlayStatus = PLAY_STATUS_UNINITED;

    private OnPlayStatusChangedListener mPlayStatusChangedListener = null;

    public static interface OnPlayStatusChangedListener {
        public void onChanged(int playStatus);
    }

    public static VideoPlayer getInstance() {
        if(null == mInstance) {
            mInstance = new VideoPlayer();
        }
        return mInstance;
    }

    /**
     * The progress timer starts here, before init, and runs for the life of the singleton; each
     * tick does nothing until surfaceCreated has made a player.
     */
    private VideoPlayer() {
        mTimer.schedule(mTimerTask, 0, 1000);
    }

    TimerTask mTimerTask = new TimerTask() {

        @Override
        public void run() {

            try {
                if(mMediaPlayer == null)
                    return;
                // Skipping while the bar is pressed keeps the periodic update from moving the
                // thumb out from under the user's drag.
                if(mMediaPlayer.isPlaying() && mSkbProgress.isPressed() == false) {
                    mHandleProgress.sendEmptyMessage(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    Handler mHandleProgress = new Handler() {

        public void handleMessage(Message msg) {

            if(mMediaPlayer == null)
                return;
            int position = mMediaPlayer.getCurrentPosition();

            int duration = mMediaPlayer.getDuration();

            if(duration > 0) {
                // Scales milliseconds to the bar's range: max 100, position 30000 and duration
                // 120000 give 25. A duration of zero or less skips the update.
                long position2 = mSkbProgress.getMax() * position / duration;
                mSkbProgress.setProgress((int) position2);
            }
        }

    };

    /**
     * Must run before the surface is created, because surfaceCreated binds the new player to the
     * holder stored here and the progress code reads this bar.
     */
    public void init(SurfaceView surfaceView, SeekBar skbProgress) {
        mSkbProgress = skbProgress;
        mSurfaceView = surfaceView;
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Same as start but with no status change; this, pause, isPlaying and start need a player made
     * by surfaceCreated and not yet released by stop.
     */
    public void play() {
        mMediaPlayer.start();
    }

    /**
     * Does nothing while no player exists. reset lets the same player take a new source; prepare
     * blocks until ready, and failures are only printed, so the player stays unprepared.
     */
    public void playUrl(String videoUrl) {
        if(mMediaPlayer != null) {
            try {
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(videoUrl);
                mMediaPlayer.prepare();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public int getPlayStatus() {
        return mPlayStatus;
    }

    public void setPlayStatus(int playStatus) {
        mPlayStatus = playStatus;
        if(mPlayStatusChangedListener != null)
            mPlayStatusChangedListener.onChanged(playStatus);
    }

    public void setPlayStatusChangedListener(OnPlayStatusChangedListener playStatusChangedListener) {
        mPlayStatusChangedListener = playStatusChangedListener;
    }

    public void pause() {
        setPlayStatus(PLAY_STATUS_PAUSED);
        mMediaPlayer.pause();
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    public void start() {
        setPlayStatus(PLAY_STATUS_STARTED);
        mMediaPlayer.start();
    }

    /**
     * The status becomes ENDED and the listener is told even when there is no player; after
     * release the field is nulled, so only a new surfaceCreated makes another player.
     */
    public void stop() {
        setPlayStatus(PLAY_STATUS_ENDED);
        if(mMediaPlayer != null) {
            try {
                // stop throws IllegalStateException in states where stopping is not allowed;
                // catching it lets release still run.
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2,
                               int arg3) {

        Log.e("mediaPlayer", "surface changed");

    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
        try {

            // Each new surface gets a new player bound to it and the old one is released, so a
            // loaded source is lost and playUrl must be called again.
            if(mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
        } catch (Exception e) {
            Log.e("mediaPlayer", "error", e);
        }
        Log.e("mediaPlayer", "surface created");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
        Log.e("mediaPlayer", "surface destroyed");

    }

    @Override
    public void onPrepared(MediaPlayer player) {
        mVideoWidth = mMediaPlayer.getVideoWidth();
        mVideoHeight = mMediaPlayer.getVideoHeight();
        // A zero dimension skips sizing and start, so playback does not begin.
        if (mVideoHeight != 0 && mVideoWidth != 0) {
            Point deviceSize = GlobalInfo.getInstance().loadDeviceWindowSize();
            float wRatio = mVideoWidth/(float)deviceSize.x;
            float hRatio = mVideoHeight/(float) deviceSize.y;
            // The larger ratio fits the whole frame inside the window, with aspect kept, scaling
            // up or down. A 1920x1080 video on a 1080x1920 window gives ratios 1.78 and 0.56, so
            // the view becomes about 1080x608.
            float ratio = Math.max(wRatio, hRatio);
            mVideoWidth = (int) Math.ceil(mVideoWidth/ratio);
            mVideoHeight = (int) Math.ceil(mVideoHeight/ratio);
            setViewSize(mSurfaceView, mVideoWidth, mVideoHeight);
            mPlayStatus = PLAY_STATUS_PREPARED;
            start();
            Log.e("mediaPlayer", "onPrepared");
        }
    }

    /**
     * Returns 1 when the view has no layout params yet, so nothing changes, and 0 after the size
     * is applied; onPrepared ignores the result.
     */
    public static int setViewSize(View view, int w, int h) {
        int result;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if(layoutParams == null) {
            result = 1;
        } else {
            layoutParams.height = h;
            layoutParams.width = w;
            view.setLayoutParams(layoutParams);
            result = 0;
        }
        return result;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        setPlayStatus(PLAY_STATUS_ENDED);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int bufferingProgress) {
        if(mSkbProgress != null && mMediaPlayer != null) {
            // bufferingProgress is a percentage and goes straight into the secondary progress; the
            // play position computed below is only logged.
            mSkbProgress.setSecondaryProgress(bufferingProgress);
            int duration = mMediaPlayer.getDuration();
            if(duration > 0) {
                int currentProgress = mSkbProgress.getMax() * mMediaPlayer.getCurrentPosition() / duration;
                Log.e(currentProgress + "% play", bufferingProgress + "% buffer");
            }
        }
    }
}
