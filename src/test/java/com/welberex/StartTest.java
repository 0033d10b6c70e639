/*
 * Tests the start sequence. The GL probe picks texture compression and resolution, the logos
 * change on touch, the loading screen shows, and the engine's surface hands over to the game
 * layout. It also covers the too-small-screen dialog and the in-game progress overlay. Real view
 * animations are turned on only around the logo steps and always turned off in finally, because
 * the setting is static and would carry into later tests.
 */
package com.welberex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.welberex.straysouls2.StraySouls2Activity;

import java.time.Duration;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Returns the resource id the view's background was created from, 0 when it came from no
	 * resource.
	 */
	private static int backgroundOf(StraySouls2Activity activity, int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@org.junit.Test
	public void startGoesThroughProbeLogosAndLoadingScreenToTheGame() {
		StraySouls2Activity activity = AppTestSupport.create();
		AppTestSupport.installPacks(activity);
		ShadowView.setUseRealViewAnimations(true);
		try {
			// With both ETC1 and ATC listed, ATC is chosen, and the 800x480 packs match the
			// default screen.
			AppTestSupport.probeGL(activity, "GL_OES_compressed_ETC1_RGB8_texture GL_AMD_compressed_ATC_texture");
			assertEquals("atc", activity.GetPackFilesManager().GetTextureName());
			assertEquals("800x480", activity.GetPackFilesManager().GetResolution());
			assertNotNull(AppTestSupport.gameView(activity));

			View logos = activity.findViewById(R.id.LogoLayoutInMain);
			assertTrue(logos.isShown());
			assertEquals(R.drawable.logo_welberex, backgroundOf(activity, R.id.LogoLayoutInMain));
			// Each touch advances the logos, first from logo_welberex to logo_fridays and then
			// past the last logo. With the engine not yet done, the loading background shows next.
			logos.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			assertEquals(R.drawable.logo_fridays, backgroundOf(activity, R.id.LogoLayoutInMain));
			logos.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		} finally {
			ShadowView.setUseRealViewAnimations(false);
		}
		assertTrue(activity.findViewById(R.id.BlackBackground).isShown());
		assertEquals(R.drawable.load_game, backgroundOf(activity, R.id.BlackBackground));

		// Once the surface is played the engine reports done: the logo progress reaches 100, the
		// loading and logo views hide and the game layout shows. The log carries the probed
		// extension list.
		AppTestSupport.playSurface(activity);
		assertTrue(AppTestSupport.engineLog().contains(
				"nativeOnSurfaceCreated(3, GL_OES_compressed_ETC1_RGB8_texture GL_AMD_compressed_ATC_texture)"));
		assertEquals(100, ((ProgressBar) activity.findViewById(R.id.LogoProgressBarInMain)).getProgress());
		assertFalse(activity.findViewById(R.id.BlackBackground).isShown());
		assertFalse(activity.findViewById(R.id.LogoLayoutInMain).isShown());
		assertTrue(activity.findViewById(R.id.GameLayout).isShown());
	}

	@org.junit.Test
	public void engineDoneBeforeTheLogosEndSkipsTheLoadingScreen() {
		StraySouls2Activity activity = AppTestSupport.create();
		AppTestSupport.installPacks(activity);
		ShadowView.setUseRealViewAnimations(true);
		try {
			AppTestSupport.probeGL(activity, AppTestSupport.EXTENSIONS);
			// Here the surface is played while the logos still show, so the second touch leads
			// straight to the game without the loading screen.
			AppTestSupport.playSurface(activity);
			View logos = activity.findViewById(R.id.LogoLayoutInMain);
			assertTrue(logos.isShown());
			logos.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			logos.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		} finally {
			ShadowView.setUseRealViewAnimations(false);
		}
		assertTrue(activity.findViewById(R.id.GameLayout).isShown());
		assertFalse(activity.findViewById(R.id.BlackBackground).isShown());
	}

	@org.junit.Test
	@Config(qualifiers = "w470dp-h320dp")
	public void tooSmallScreenShowsTheWrongResolutionDialogAndFinishes() {
		StraySouls2Activity activity = AppTestSupport.create();
		AppTestSupport.probeGL(activity, AppTestSupport.EXTENSIONS);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.wrong_resolution_message), shadowOf(dialog).getMessage());
		assertNull(AppTestSupport.gameView(activity));
		assertFalse(activity.isFinishing());
		AppTestSupport.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@org.junit.Test
	public void progressOverlayShowsAndHidesAtHundredPercent() {
		StraySouls2Activity activity = AppTestSupport.startGame();
		View overlay = activity.findViewById(R.id.progress_view_id);
		ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressViewProgressBar);
		// The fraction maps to percent, so 0.4 gives 40. At 1.0 the bar shows 100, and within a
		// second the overlay is GONE and the bar is reset to 0.
		activity.ShowProgressView(0.4f);
		assertTrue(overlay.isShown());
		assertEquals(40, bar.getProgress());

		activity.ShowProgressView(1.0f);
		assertEquals(100, bar.getProgress());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, overlay.getVisibility());
		assertEquals(0, bar.getProgress());
	}
}
