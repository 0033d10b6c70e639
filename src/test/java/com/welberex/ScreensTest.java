/*
 * Tests the dialogs and outside pages the running game opens. These are the rate-me dialog with
 * its three answers passed on to the engine, store pages for the Google Play and Amazon builds,
 * the browser and more-games links, the email share chooser, and timed toasts requested by the
 * engine. Each test starts the full game with AppTestSupport and reads the started intents,
 * dialogs and toasts through Robolectric shadows. Test.URL_MORE_GAMES refers to a class in this
 * package, so the JUnit annotation is written in full.
 */
package com.welberex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import com.welberex.straysouls2.StraySouls2Activity;

import java.time.Duration;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * The store page the positive rate answer opens, which the email share also appends to its
	 * text.
	 */
	private static final String STORE_PAGE = "market://details?id=com.welberex.straysouls2.full";

	/**
	 * showRateMyApp posts the dialog, so the looper is idled before the latest dialog is taken;
	 * each call yields a fresh dialog.
	 */
	private static AlertDialog rateDialog(StraySouls2Activity activity) {
		activity.showRateMyApp(true);
		shadowOf(getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@org.junit.Test
	public void rateMeChoicesReachTheEngineAndYesOpensTheStorePage() {
		StraySouls2Activity activity = AppTestSupport.startGame();
		AlertDialog dialog = rateDialog(activity);
		assertEquals(activity.getString(R.string.rate_me_text_google_play), shadowOf(dialog).getMessage());
		// The engine log maps the buttons as positive to 0, negative to 2 and neutral to 1. Only
		// the positive answer opens a page, which is why exactly one started activity follows.
		AppTestSupport.click(dialog, DialogInterface.BUTTON_POSITIVE);
		AppTestSupport.click(rateDialog(activity), DialogInterface.BUTTON_NEGATIVE);
		AppTestSupport.click(rateDialog(activity), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(AppTestSupport.engineLog().containsAll(
				java.util.Arrays.asList("nativeOnRated(0)", "nativeOnRated(2)", "nativeOnRated(1)")));
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(STORE_PAGE, store.getDataString());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@org.junit.Test
	public void amazonBuildAsksForAnAmazonRating() {
		AppTestSupport.setSwitch("AMAZON_VERSION", true);
		StraySouls2Activity activity = AppTestSupport.startGame();
		AlertDialog dialog = rateDialog(activity);
		assertEquals(activity.getString(R.string.rate_me_text_amazon_store), shadowOf(dialog).getMessage());
		AppTestSupport.click(dialog, DialogInterface.BUTTON_POSITIVE);
		// The Amazon build opens the Amazon store page for the same package instead of a market
		// link.
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.welberex.straysouls2.full",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@org.junit.Test
	public void browserMoreGamesAndEmailShareOpenTheirPages() {
		StraySouls2Activity activity = AppTestSupport.startGame();
		NativeCallsReciever.ShowBrowser("http://127.0.0.1/news");
		assertEquals("http://127.0.0.1/news", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.ShowBrowser(Test.URL_MORE_GAMES);
		// The more-games address is turned into a market search rather than opened as it is.
		assertEquals("market://search?q=welberex", shadowOf(activity).getNextStartedActivity().getDataString());

		activity.OpenSendMessageWindow("Try this game", "Stray souls");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The email intent is wrapped in a chooser and sits in its EXTRA_INTENT; its text is the
		// message, a newline and the store page.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("Stray souls", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Try this game\n" + STORE_PAGE, email.getStringExtra(Intent.EXTRA_TEXT));
	}

	@org.junit.Test
	public void toastShowsForItsTimeWithItsGravityAndHides() {
		AppTestSupport.startGame();
		NativeCallsReciever.ToastShow("Level up", 3.0f, Gravity.TOP);
		Toast toast = ShadowToast.getLatestToast();
		assertEquals("Level up", ShadowToast.getTextOfLatestToast());
		assertEquals(Gravity.TOP, toast.getGravity());
		// The duration is in seconds: a 3.0 toast is still up at 2.9 s and cancelled by 3.1 s.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertFalse(shadowOf(toast).isCancelled());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(shadowOf(toast).isCancelled());

		NativeCallsReciever.ToastShow("Saved", 10.0f, Gravity.BOTTOM);
		// ToastHide cancels the toast long before its 10 seconds run out.
		NativeCallsReciever.ToastHide();
		assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
	}
}
