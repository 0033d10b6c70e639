/*
 * A SurfaceView that owns one MediaPlayer from construction until it leaves its window.
 * setDataSource prepares the player synchronously, and the playback and volume methods forward
 * straight to it. surfaceCreated gives the player the view's holder as its display.
 * onDetachedFromWindow releases the player and drops the reference, which isPlaying checks.
 */
package com.welberex.mediaplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Video view that plays a byte range of a file descriptor, so a movie can be stored inside a
 * pack file. The player is prepared as soon as the data source is set and draws on the view's
 * surface whenever the surface exists.
 */
public class VideoViewPatched extends SurfaceView implements SurfaceHolder.Callback {

	private MediaPlayer mMediaPlayer = new MediaPlayer();

	public VideoViewPatched(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this registration surfaceCreated never runs and the player gets no display.
		getHolder().addCallback(this);
	}

	/**
	 * Opens length bytes starting at offset in fd and prepares them for playback.<br>
	 * <b>Note:</b> if the movie cannot be prepared, the player is left in an error state and its
	 * first playback call reports completion.
	 */
	public void setDataSource(FileDescriptor fd, long offset, long length) {
		try {
			mMediaPlayer.setDataSource(fd, offset, length);
			// prepare() returns only when the range is ready, so start() may be called right
			// after. An IOException from either call is only logged.
			mMediaPlayer.prepare();
		} catch (IOException e) {
			Log.w("VideoViewPatched", "setDataSource failed: " + e.getMessage());
		}
	}

	/**
	 * Sets the same volume (0 to 1) on both channels.
	 */
	public void setVolume(float volume) {
		// The same value goes to the left and right channels, so the balance stays centred.
		mMediaPlayer.setVolume(volume, volume);
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mMediaPlayer.setOnCompletionListener(listener);
	}

	public void start() {
		mMediaPlayer.start();
	}

	public void pause() {
		mMediaPlayer.pause();
	}

	public void seekTo(int msec) {
		mMediaPlayer.seekTo(msec);
	}

	/**
	 * @return <code>false</code> once the view has left its window and the player is released.
	 */
	public boolean isPlaying() {
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}

	public int getCurrentPosition() {
		return mMediaPlayer.getCurrentPosition();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The subtitles runnable keeps asking isPlaying after the activity is gone.
		mMediaPlayer.release();
		// Nulled after release so that isPlaying returns false instead of querying a released
		// player.
		mMediaPlayer = null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mMediaPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
