/*
 * Full-screen player for a video stored inside a pack file; the intent extras name the pack and
 * give a byte offset, a length, a volume and a subtitle list. onCreate checks the pack's
 * resolutions and wires up the view and touch handling. startVideo then hands the descriptor range
 * to the video view and starts the subtitle poller. A failure in either step finishes the
 * activity. Playback restarts from 0 on every onResume and pauses in onPause; a skip, a back press
 * and completion each end the activity.
 */
package com.welberex.mediaplayer;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welberex.GameView;
import com.welberex.PackFilesManager;
import com.welberex.R;
import com.welberex.Test;

import java.util.ArrayList;

public class MoviePlayerActivity extends Activity implements View.OnTouchListener, MediaPlayer.OnCompletionListener {

    private VideoViewPatched mVideoView = null;
    /**
     * Created in startVideo; it stays null if startVideo returned early, which onDestroy checks
     * for.
     */
    private MediaPlayerSubtitlesRunnable mUpdateSubtitlesRunnable = null;

    private PackFilesManager mPackFilesManager = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Test.setupOrientationForActivity(this);

        mPackFilesManager = new PackFilesManager();
        mPackFilesManager.Init(this);
        // A setup failure ends the activity before the layout is set.
        if (!mPackFilesManager.SetUpAndCheckResolutions(this)) {
            finish();
            return;
        }

        setContentView(R.layout.video);
        mVideoView = (VideoViewPatched) findViewById(R.id.video_view);
        mVideoView.setOnCompletionListener(this);

        mVideoView.setFocusable(true);
        mVideoView.requestFocus();
        mVideoView.requestLayout();
        mVideoView.invalidate();

        // If the layout has a skip button, it receives the touches; without one, the video view
        // gets the listener instead, and onTouch finishes only when the touched view has the skip
        // id.
        ImageButton imgbtn = (ImageButton) findViewById(R.id.welberex_skip);
        if (imgbtn != null) {
            imgbtn.setOnTouchListener(this);
            imgbtn.setFocusableInTouchMode(true);
        } else {
            mVideoView.setFocusableInTouchMode(true);
            mVideoView.setOnTouchListener(this);
        }

        if (!startVideo()) {
            finish();
        }
    }

    private boolean startVideo() {
        Bundle bundle = getIntent().getExtras();
        String packName = bundle.getString("packName");
        int offset = bundle.getInt("offset");
        int size = bundle.getInt("size");
        float volume = bundle.getFloat("volume");

        // The pack's descriptor is opened by name; null means it could not be opened, and onCreate
        // then finishes.
        AssetFileDescriptor assetFileDescriptor = mPackFilesManager.GetAssetFileDescriptorByName(packName, false);
        if (assetFileDescriptor == null) {
            Log.w("MoviePlayerActivity", "startVideo failed. Cant open file descriptor.");
            return false;
        }

        // The extra offset is relative to the pack asset, so it is added to the descriptor's own
        // start: an asset starting at 4096 with offset 100 plays size bytes from 4196.
        mVideoView.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset() + offset,
                size);
        mVideoView.setVolume(volume);

        TextView subtitlesText = (TextView) findViewById(R.id.subtitle_text_view);
        subtitlesText.setPadding(0, 0, 0, 20);
        // The constructor below calls isEmpty on this list to choose the text background.
        ArrayList<MoviesSubtitleItem> subtitles = getIntent().getParcelableArrayListExtra("subtitles");
        // The constructor schedules the first 100 ms tick, so subtitle polling starts here.
        mUpdateSubtitlesRunnable = new MediaPlayerSubtitlesRunnable(mVideoView, subtitles, subtitlesText);

        // This is set only after the data source and subtitles are in place. Every exit path
        // clears it again.
        GameView.mPlayingMovie = true;

        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Test.setupOrientationForActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only pauses; the next onResume rewinds to the start anyway.
        mVideoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mUpdateSubtitlesRunnable != null) {
            // Ends the subtitle loop so it stops reposting itself after the activity is gone.
            mUpdateSubtitlesRunnable.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and after every return from the background, so the movie always
        // plays again from the beginning.
        mVideoView.seekTo(0);
        mVideoView.start();
    }

    public boolean onTouch(View v, MotionEvent event) {
        mUpdateSubtitlesRunnable.getCurrentPosition();
        if (v.getId() == R.id.welberex_skip) {
            GameView.mPlayingMovie = false;
            finish();
            // Passing 0 and 0 after finish drops the closing transition animation.
            overridePendingTransition(0, 0);
        }
        return true;

    }

    @Override
    public void onBackPressed() {
        GameView.mPlayingMovie = false;
        super.onBackPressed();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.w("MoviePlayerActivity", "onCompletion");
        // Natural end of playback leaves the player the same way a skip does.
        GameView.mPlayingMovie = false;
        finish();
        overridePendingTransition(0, 0);
    }

}
