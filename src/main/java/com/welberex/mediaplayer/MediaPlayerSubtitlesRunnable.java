/*
 * Polls the video's playback position every 100 ms on the main thread and shows, in a TextView,
 * the subtitle whose time window contains that position. The constructor picks the view's
 * background and schedules the first tick. Each run reposts itself until stop() sets the kill
 * flag, so the loop ends at the next tick instead of being removed from the handler. Positions are
 * in milliseconds, while subtitle start and end are multiplied by 1000 and so are read as seconds.
 */
package com.welberex.mediaplayer;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;

public class MediaPlayerSubtitlesRunnable implements Runnable {

    /**
     * Volatile so that the write in stop() is seen by run() on the main looper thread; once it is
     * true, run() does nothing and posts no further tick.
     */
    private volatile boolean killMe = false;

    public MediaPlayerSubtitlesRunnable(VideoViewPatched videoView, ArrayList<MoviesSubtitleItem> subtitles,
            TextView subtitlesTextView) {

        mVideoView = videoView;
        mSubtitles = subtitles;
        mSubtitleTextView = subtitlesTextView;
        if (mSubtitles.isEmpty()) {
            Log.w("MoviePlayerActivity", "subtitles empty");
            mSubtitleTextView.setBackgroundColor(Color.TRANSPARENT); // subtitles empty
        } else {
            // The semi-transparent background is shown only when at least one subtitle exists.
            mSubtitleTextView.setBackgroundColor(0x7D2E3A6F);
        }
        // Bound to the main looper, so run() updates the TextView on the UI thread whichever
        // thread built this object.
        mUpdateSubtitleHandler = new Handler(Looper.getMainLooper());
        mUpdateSubtitleHandler.postDelayed(this, 100);
    }

    /**
     * Text last pushed to the view; it is checked before setText so an unchanged subtitle is not
     * set again on every tick.
     */
    String current_subtitle = "";

    private VideoViewPatched mVideoView = null;
    private ArrayList<MoviesSubtitleItem> mSubtitles = null;
    private TextView mSubtitleTextView = null;
    private Handler mUpdateSubtitleHandler = null;
    /**
     * Last known position in ms; it is not updated while the video is paused, so the subtitle on
     * screen stays.
     */
    private int mCurrentPosition = 0;

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    @Override
    public void run() {
        if (!killMe) {
            boolean subtitle_available = false;
            if (mVideoView.isPlaying()) {
                mCurrentPosition = mVideoView.getCurrentPosition();
            }
            for (int i = 0; i < mSubtitles.size(); i++) {
                MoviesSubtitleItem item = mSubtitles.get(i);
                // Bounds are strict: an item with start 2.5 and end 4 matches positions 2501 to
                // 3999 ms, while at exactly 2500 or 4000 it does not match. The first matching
                // item in list order wins.
                if (mCurrentPosition > item.start * 1000 && mCurrentPosition < item.end * 1000) {
                    subtitle_available = true;
                    if (current_subtitle != item.text) {
                        current_subtitle = item.text;
                        mSubtitleTextView.setText(current_subtitle);
                    }
                    break;
                }
            }
            if (!subtitle_available) {
                current_subtitle = "";
                mSubtitleTextView.setText("");
            }
            // Reposting is the only thing that keeps the polling alive.
            mUpdateSubtitleHandler.postDelayed(this, 100);
        }
    }

    /**
     * Sets the flag, then waits on this object for up to 300 ms; the pending tick sees the flag
     * when it runs and does not repost.
     */
    public void stop() {
        killMe = true;
        try {
            synchronized (this) {
                wait(300);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
