/*
 * Tests Amazon in-app billing through the activity and through the purchase storage. Each test
 * sets PurchasingManager's user id and its one purchase, after setUp clears them and turns on the
 * AMAZON_VERSION switch. AmazonGame makes the activity choose the amazon billing type. Responses
 * are checked by counting log lines under the AmazonBillingService tag that start with a prefix,
 * so each assertion says how many times a callback ran, which catches repeats as well as misses.
 * The storage test opens a second PurchaseDataStorage on the same application to see what survives
 * a restart.
 */
package com.welberex.amazon.Billing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.welberex.AppTestSupport;
import com.welberex.straysouls2.StraySouls2Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AmazonBillingServiceTest {
	private static final String SKU = "com.welberex.straysouls2.ceunlock";
	/**
	 * Log suffix for the single purchase: the SKU with token-1.
	 */
	private static final String FOR_SKU = " sku (" + SKU + ") purchaseToken (token-1)";

	public static class AmazonGame extends StraySouls2Activity {
		@Override
		protected String getBillingTypeString() {
			return "amazon";
		}
	}

	@Before
	public void setUp() {
		// PurchasingManager keeps these values statically, so each test starts from no user and no
		// purchase.
		PurchasingManager.setUserId(null);
		PurchasingManager.setPurchase(null, null);
		AppTestSupport.setSwitch("AMAZON_VERSION", true);
	}

	private static long logged(String prefix) {
		return ShadowLog.getLogsForTag("AmazonBillingService").stream().filter(item -> item.msg.startsWith(prefix))
				.count();
	}

	private static void resume(StraySouls2Activity activity) {
		// Calls onResume again on the live activity and then idles so the responses it triggers
		// are delivered.
		new Instrumentation().callActivityOnResume(activity);
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void userItemsPurchaseAndRestoreReachTheListener() {
		PurchasingManager.setUserId("user-1");
		PurchasingManager.setPurchase(SKU, "token-1");
		AmazonGame activity = AppTestSupport.create(AmazonGame.class);
		// On create with a user known, the id is fetched and taken as changed from the none
		// stored, and the item data request reports one unavailable SKU.
		assertEquals(1, logged("onGetUserIdResponseSuccessful: update display if userId (user-1) user changed from "
				+ "previous stored user (true)"));
		assertEquals(1, logged("onItemDataResponseSuccessfulWithUnavailableSkus: for (1)"));

		activity.EnableInAppPurchases();
		shadowOf(getMainLooper()).idle();
		assertEquals(1, logged("onPurchaseUpdatesResponseSuccess: for userId (user-1)" + FOR_SKU));
		activity.RequestPurchase(SKU);
		// A request for an unknown SKU fails, while the known one succeeds once.
		activity.RequestPurchase("other");
		shadowOf(getMainLooper()).idle();
		assertEquals(1, logged("onPurchaseResponseSuccess: for userId (user-1)" + FOR_SKU));
		assertEquals(1, logged("onPurchaseResponseFailed"));
	}

	@Test
	public void changedUserFulfilsStoredPurchasesOnce() {
		AmazonGame activity = AppTestSupport.create(AmazonGame.class);
		// No user exists at create, so the user-id request fails, and the purchase requested
		// afterwards produces no success.
		assertEquals(1, logged("onGetUserIdResponseFailed"));
		PurchasingManager.setUserId("user-1");
		PurchasingManager.setPurchase(SKU, "token-1");
		activity.EnableInAppPurchases();
		activity.RequestPurchase(SKU);
		shadowOf(getMainLooper()).idle();
		assertEquals(0, logged("onPurchaseResponseSuccess"));

		// The first resume finds user-1 and completes the stored purchase, and the second does not
		// repeat it. After the switch to user-2, a resume brings one purchase-updates response for
		// that user, and each count of 1 rules out repeats.
		resume(activity);
		resume(activity);
		PurchasingManager.setUserId("user-2");
		resume(activity);
		assertEquals(1, logged("onPurchaseResponseSuccess: for userId (user-1)" + FOR_SKU));
		assertEquals(1, logged("onPurchaseUpdatesResponseSuccess: for userId (user-2)" + FOR_SKU));
	}

	@Test
	public void storageKeepsRequestsTokensAndRevocationsAcrossRestarts() {
		PurchasingObserver.PurchaseDataStorage storage = new PurchasingObserver.PurchaseDataStorage(
				RuntimeEnvironment.getApplication());
		// A new request is stored as sent and has no token yet.
		storage.newRequest("r1", SKU);
		storage.newRequest("r2", "other");
		assertTrue(storage.isRequestStateSent("r1"));
		assertNull(storage.getPurchaseData("r1").getPurchaseToken());
		storage.savePurchaseToken("r1", "token-1");
		storage.removeRequest("r2");
		storage.revokeSKU(SKU);

		storage = new PurchasingObserver.PurchaseDataStorage(RuntimeEnvironment.getApplication());
		assertEquals(java.util.Set.of("r1"), storage.getAllRequestIds());
		assertNull(storage.getPurchaseData("r2"));
		// After reopening, r1 is kept with its token but no longer marked sent, and r2 is gone.
		// The revoked SKU is not fulfilled until a new request for it gets a token, which makes
		// shouldFulfillSKU true again.
		assertFalse(storage.isRequestStateSent("r1"));
		assertEquals("token-1", storage.getPurchaseData("r1").getPurchaseToken());
		assertFalse(storage.getPurchaseData("r1").isPurchaseTokenFulfilled());
		assertFalse(storage.shouldFulfillSKU(SKU));
		storage.setPurchaseTokenFulfilled("token-1");
		assertTrue(storage.getPurchaseData("r1").isPurchaseTokenFulfilled());
		storage.newRequest("r3", SKU);
		storage.savePurchaseToken("r3", "token-3");
		assertTrue(storage.shouldFulfillSKU(SKU));
	}
}
