/*
 * Robolectric tests of the game activity's interstitial ads, SponsorPay currency, unlock status
 * and walls, and the ZeeRabbit points flow. Before each test an HTTP server answers the AdMob
 * property file and the currency API with SHA-1 response signatures. The server is stopped after
 * each test, so the fixed port is free again. shownAd and waitForEngine run main-looper work, so
 * dialogs and engine calls posted from other threads become visible.
 */
package com.welberex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sponsorpay.sdk.android.publisher.OfferWallActivity;
import com.sun.net.httpserver.HttpServer;
import com.welberex.straysouls2.StraySouls2Activity;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private HttpServer mServer;

	/** Serves urlsPrefix and sponsorpay_server (signed with "token"; user "broke" fails). */
	@Before
	public void startServer() throws Exception {
		// Index 0 is the error body, 1 the unlock list and 2 the currency delta; the handler picks
		// one per request.
		String[] bodies = { "{\"code\":\"E_UID\",\"message\":\"no user\"}",
				"{\"items\":[{\"id\":\"level2\",\"unlocked\":true},{\"id\":\"level3\",\"unlocked\":false}]}",
				"{\"delta_of_coins\":12.5,\"latest_transaction_id\":\"tx-7\"}" };
		String[] signatures = new String[3];
		for (int i = 0; i < 3; i++)
			signatures[i] = String.format("%040x",
					new BigInteger(1, MessageDigest.getInstance("SHA-1").digest((bodies[i] + "token").getBytes())));
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 18642), 0);
		mServer.createContext("/packs/admob.xml", exchange -> {
			// menu is on and level_end is disabled. Locations missing from the file, such as boss,
			// show nothing.
			byte[] body = ("<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\"><properties>"
					+ "<entry key=\"menu\">on</entry><entry key=\"level_end\">disabled</entry></properties>").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		mServer.createContext("/sponsorpay/vcs/v1/", exchange -> {
			// uid=broke wins on any path. Otherwise items.json gets the unlock list and every
			// other path gets the currency delta.
			int answer = exchange.getRequestURI().getQuery().contains("uid=broke") ? 0
					: exchange.getRequestURI().getPath().endsWith("items.json") ? 1 : 2;
			exchange.getResponseHeaders().add("X-Sponsorpay-Response-Signature", signatures[answer]);
			// The error answer is sent with status 500 and is still signed. length() equals the
			// byte count only because the bodies are ASCII.
			exchange.sendResponseHeaders(answer == 0 ? 500 : 200, bodies[answer].length());
			exchange.getResponseBody().write(bodies[answer].getBytes());
			exchange.close();
		});
		mServer.start();
	}

	@After
	public void stopServer() {
		mServer.stop(0);
	}

	private static String shownAd() {
		shadowOf(getMainLooper()).idle();
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog is returned even when it was dismissed, so callers compare messages to
		// see that nothing new was shown.
		return ad == null ? null : shadowOf(ad).getMessage().toString();
	}

	private static void waitForEngine(String call) throws Exception {
		for (int i = 0; i < 250 && !AppTestSupport.engineLog().contains(call); i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		// The expected call is the failure message, so a timeout names the call that never arrived
		// after about 5 s of polling.
		assertTrue(call, AppTestSupport.engineLog().contains(call));
	}

	@org.junit.Test
	public void chartboostShowsWhileStartedAndTakesTheBackKey() {
		AppTestSupport.setSwitch("ENABLE_CHARTBOOST", true);
		StraySouls2Activity activity = AppTestSupport.create();
		activity.showInterstitial("menu");
		assertEquals("Interstitial: menu", shownAd());
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The back key dismisses the showing interstitial.
		assertFalse(ad.isShowing());

		activity.onStop();
		activity.showInterstitial("level_end");
		// While stopped the request shows nothing: the latest dialog still has the menu message.
		assertEquals("Interstitial: menu", shownAd());
		activity.onStart();
		activity.showInterstitial("level_end");
		assertEquals("Interstitial: level_end", shownAd());
		activity.onDestroy();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@org.junit.Test
	public void adMobShowsEnabledLocationsAndToastsAFailedLoad() throws Exception {
		new File(Environment.getExternalStorageDirectory(), "Music").mkdirs();
		AppTestSupport.setSwitch("ENABLE_ADMOB", true);
		StraySouls2Activity activity = AppTestSupport.create();
		// Waits up to 5 s for the property file to arrive before asking for ads.
		for (int i = 0; i < 250 && ((Test) activity).mAdmobProp == null; i++)
			Thread.sleep(20);
		activity.showInterstitial("level_end");
		activity.showInterstitial("boss");
		// level_end is disabled and boss is absent, so neither creates a dialog.
		assertNull(shownAd());
		activity.showInterstitial("menu");
		assertEquals("Interstitial: admob-unit-menu", shownAd());

		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		activity.showInterstitial("menu");
		shadowOf(getMainLooper()).idle();
		assertEquals("onAdFailedToLoad (Network Error)", ShadowToast.getTextOfLatestToast());
	}

	@org.junit.Test
	public void currencyReachesTheEngineOrCode100OnAServerError() throws Exception {
		StraySouls2Activity activity = AppTestSupport.startGame();
		activity.SponsorPayGetCurrency("app1", "token", "p1");
		// Body 2 gives code 0, the app id, a delta of 12.5 and transaction tx-7.
		waitForEngine("nativeOnSponsorpayCurrency(0, app1, 12.5, tx-7)");
		activity.SponsorPayGetCurrency("app2", "token", "broke");
		// The 500 answer becomes code 100 with an amount of 0 and an empty transaction id.
		waitForEngine("nativeOnSponsorpayCurrency(100, app2, 0, )");
	}

	@org.junit.Test
	public void unlockStatusReachesTheEngineOnlyWhenSigned() throws Exception {
		StraySouls2Activity activity = AppTestSupport.startGame();
		// Answers are signed with "token", so checking against "bad" fails and this request must
		// not reach the engine.
		activity.SponsorPayRequestFeatureUnlockStatus("app1", "p1", "bad");
		activity.SponsorPayRequestFeatureUnlockStatus("app1", "p1", "token");
		// Only level2 is listed, because level3 has unlocked set to false.
		waitForEngine("nativeOnSponsorpayFeatures(0, [level2])");
		// A single Features call in all shows that the wrongly signed answer was dropped.
		assertEquals(1, AppTestSupport.engineLog().stream().filter(c -> c.contains("Features")).count());
	}

	@org.junit.Test
	public void offerWallAndUnlockWallStart() {
		StraySouls2Activity activity = AppTestSupport.create();
		activity.ShowSponsorPayOfferwall("app1", "token", "p1", "101");
		activity.ShowSponsorPayFeatureUnlockWall("app1", "token", "p1", "102", "level2", "L2");
		// Each wall is checked by request code, path, offer_types and itemid. The offer wall has
		// no itemid, so it prints as null. The unlock wall, started second, is expected first.
		for (String wall : new String[] { "254 /sponsorpay/mobile/unlock 102 level2", "255 /sponsorpay/mobile 101 null" }) {
			IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(OfferWallActivity.class.getName(), started.intent.getComponent().getClassName());
			Uri url = Uri.parse(started.intent.getStringExtra("EXTRA_URL"));
			assertEquals(wall, started.requestCode + " " + url.getPath() + " " + url.getQueryParameter("offer_types")
					+ " " + url.getQueryParameter("itemid"));
		}
	}

	@org.junit.Test
	public void zeeRabbitTakesPointsWhenSignedInAndShowsTheFlyer() {
		StraySouls2Activity activity = AppTestSupport.startGame();
		// These points are sent before sign-in; ShowZeeRabbit then shows the not-signed-in dialog.
		NativeCallsReciever.SendZeeRabbitPoint(10, 5);
		NativeCallsReciever.ShowZeeRabbit();
		assertEquals("Not signed in", shownAd());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		NativeCallsReciever.SendZeeRabbitPoint(30, 12);
		NativeCallsReciever.ShowZeeRabbitFlyer();
		ViewGroup flyer = (ViewGroup) activity.findViewById(R.id.zee_flyer_view);
		// The flyer shows the later 30 points in 12 s, not the 10 and 5 sent before the positive
		// button.
		assertEquals("ZeeRabbit: 30 points in 12 s", ((TextView) flyer.getChildAt(0)).getText().toString());
	}
}
