/*
 * Runs one GetJar purchase through the game activity. With the feature on and a Google account
 * present, the offer wall starts the purchase screen, and its result is handed back twice: the
 * first delivery must credit the gems once, and the replay must be refused. With no mobile
 * network, opening the wall must then toast a connection error.
 */
package com.welberex.getjar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Instrumentation;
import android.content.Context;
import android.net.ConnectivityManager;

import com.getjar.sdk.GetjarClient;
import com.welberex.AppTestSupport;
import com.welberex.straysouls2.StraySouls2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GetJarTest {
	/**
	 * Polls up to 500 rounds of 10 ms, about 5 s, running the main looper each round because the
	 * toast may be posted from another thread.
	 */
	private static void waitForToast(String text) throws InterruptedException {
		for (int i = 0; i < 500 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offerWallStartsPurchaseOnlineAndRedeemsEachVoucherOnce() throws Exception {
		AppTestSupport.setSwitch("ENABLE_GETJAR", true);
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("player@example.com", "com.google"));
		StraySouls2Activity activity = AppTestSupport.startGame();

		activity.ShowOfferWall("gems", "Gems", "A bag of gems", 50);
		IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
		// 3 is the request code the offer wall must use for the purchase screen.
		assertEquals(3, purchase.requestCode);

		GetjarClient.setVoucher("voucher-1");
		Instrumentation.ActivityResult result = GetjarClient.purchaseScreenResult(purchase.intent);
		shadowOf(activity).receiveResult(purchase.intent, result.getResultCode(), result.getResultData());
		waitForToast("50 Gems earned [voucher-1]");
		shadowOf(activity).receiveResult(purchase.intent, result.getResultCode(), result.getResultData());
		waitForToast("Voucher Already Redeemed");
		// A single nativeGetJarFinished(1) in the engine log proves the replay never reached the
		// engine.
		assertEquals(1, AppTestSupport.engineLog().stream().filter("nativeGetJarFinished(1)"::equals).count());

		// Null mobile network info means no connection, so one idle must already show the error,
		// with no polling.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		activity.ShowOfferWall("gems", "Gems", "A bag of gems", 50);
		shadowOf(getMainLooper()).idle();
		assertEquals("Can't keep a profile on the server! Check the Internet connection!",
				ShadowToast.getTextOfLatestToast());
	}
}
