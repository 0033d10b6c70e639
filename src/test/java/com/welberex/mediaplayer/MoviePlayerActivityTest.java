/*
 * Tests the movie player activity against Robolectric's media player shadow. A helper builds the
 * activity with extras for a slice of a pack file and writes that pack. Each test then steps the
 * main looper clock to check playback, subtitles, resume, skipping and failure to start.
 * GameView.mPlayingMovie must be set while a movie plays and cleared once the activity finishes.
 */
package com.welberex.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.welberex.GameView;
import com.welberex.PackFilesManager;
import com.welberex.R;
import com.welberex.SupportedFeaturesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerActivityTest {

	/**
	 * Shadow of the last player created, caught by the create listener set in setUp.
	 */
	private ShadowMediaPlayer mPlayer;

	@Before
	public void setUp() {
		SupportedFeaturesHelper.Init(RuntimeEnvironment.getApplication());
		// The static flag outlives each activity, so it is cleared before every test.
		GameView.mPlayingMovie = false;
		// Descriptors are told apart by their offset alone; the movie is known at offset 1000.
		DataSource.setFileDescriptorTransform((fd, offset) -> "pack@" + offset);
		// The movie's descriptor at offset 1000 gets a 5000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(null, 1000, 0), new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = shadow);
	}

	/** Builds the activity as the engine starts it, after writing "movies.pak" to the data folder. */
	private ActivityController<MoviePlayerActivity> movie(String packName) throws Exception {
		// Offset 1000 and size 3000 mark bytes 1000 to 3999 of the 5000-byte pack written below.
		ActivityController<MoviePlayerActivity> controller = Robolectric.buildActivity(MoviePlayerActivity.class,
				new Intent().putExtra("packName", packName).putExtra("offset", 1000).putExtra("size", 3000)
						.putExtra("volume", 0.5f).putParcelableArrayListExtra("subtitles", new ArrayList<>(Arrays.asList(
								new MoviesSubtitleItem(1, 2, "One"), new MoviesSubtitleItem(3, 4, "Two")))));
		PackFilesManager packs = new PackFilesManager();
		packs.Init(controller.get());
		packs.SetUpAndCheckResolutions(controller.get());
		File pack = new File(packs.GetDestinationFileName("movies.pak"));
		pack.getParentFile().mkdirs();
		Files.write(pack.toPath(), new byte[5000]);
		return controller;
	}

	private String subtitleAfter(ActivityController<MoviePlayerActivity> controller, int millis) {
		// Moves the looper clock on by millis, running every task that falls due, so times add up
		// across calls.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return ((TextView) controller.get().findViewById(R.id.subtitle_text_view)).getText().toString();
	}

	@Test
	public void playsPackSliceWithSubtitlesAndFinishesOnCompletion() throws Exception {
		ActivityController<MoviePlayerActivity> controller = movie("movies.pak").setup();
		assertEquals(DataSource.toDataSource(null, 1000, 3000), mPlayer.getDataSource());
		assertEquals(0.5f, mPlayer.getLeftVolume(), 0);
		assertEquals(0.5f, mPlayer.getRightVolume(), 0);
		assertTrue(GameView.mPlayingMovie);
		// At 1500 ms the clock is inside One's 1 to 2 s window, at 2500 ms it is in the gap, and
		// at 3500 ms it is inside Two's window.
		assertEquals("One", subtitleAfter(controller, 1500));
		assertEquals("", subtitleAfter(controller, 1000));
		assertEquals("Two", subtitleAfter(controller, 1000));
		// At 5100 ms the 5000 ms movie has completed, which must finish the activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertTrue(controller.get().isFinishing());
		assertFalse(GameView.mPlayingMovie);
	}

	@Test
	public void subtitleShowsOnlyStrictlyInsideItsWindow() throws Exception {
		MoviePlayerActivity activity = movie("movies.pak").setup().get();
		VideoViewPatched video = activity.findViewById(R.id.video_view);
		TextView text = new TextView(activity);
		MediaPlayerSubtitlesRunnable subtitles = new MediaPlayerSubtitlesRunnable(video,
				new ArrayList<>(Arrays.asList(new MoviesSubtitleItem(1, 2.5f, "One"))), text);
		// 1000 and 2500 ms fall exactly on the 1 s start and the 2.5 s end, so only the positions
		// strictly between them show the text.
		int[] positions = { 1000, 1001, 2499, 2500 };
		String[] shown = { "", "One", "One", "" };
		for (int i = 0; i < positions.length; i++) {
			video.seekTo(positions[i]);
			// Delivers the seek-complete callback before the runnable reads the position.
			mPlayer.invokeSeekCompleteListener();
			subtitles.run();
			assertEquals(shown[i], text.getText().toString());
		}
	}

	@Test
	public void resumeRestartsFromTheBeginning() throws Exception {
		ActivityController<MoviePlayerActivity> controller = movie("movies.pak").setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		VideoViewPatched video = controller.get().findViewById(R.id.video_view);
		assertTrue(video.isPlaying());
		assertEquals(0, video.getCurrentPosition());
	}

	@Test
	public void skipButtonOrBackFinishesAndSubtitlesStopWithTheActivity() throws Exception {
		ActivityController<MoviePlayerActivity> controller = movie("movies.pak").setup();
		controller.get().findViewById(R.id.welberex_skip)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(controller.get().isFinishing());
		assertFalse(GameView.mPlayingMovie);
		controller.pause().stop().destroy();
		((TextView) controller.get().findViewById(R.id.subtitle_text_view)).setText("left");
		// Text set after destroy must still read "left" 500 ms later, showing the subtitles no
		// longer update it.
		assertEquals("left", subtitleAfter(controller, 500));

		controller = movie("movies.pak").setup();
		controller.get().onBackPressed();
		assertTrue(controller.get().isFinishing());
		assertFalse(GameView.mPlayingMovie);
	}

	@Test
	public void packThatCannotBeOpenedOrTooSmallAScreenFinishesAtOnce() throws Exception {
		// create() alone is enough here: with a pack name that was never written, the activity
		// must already be finishing after onCreate.
		ActivityController<MoviePlayerActivity> controller = movie("missing.pak").create();
		assertTrue(controller.get().isFinishing());
		assertFalse(GameView.mPlayingMovie);
		// With these qualifiers, the next activity is built for a 470 by 320 dp screen, which must
		// also end the movie at once.
		RuntimeEnvironment.setQualifiers("w470dp-h320dp");
		controller = movie("movies.pak").create();
		assertTrue(controller.get().isFinishing());
		assertFalse(GameView.mPlayingMovie);
	}
}
