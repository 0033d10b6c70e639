/*
 * Tests in-app billing end to end through the activity and the InAppBillingService class, whose
 * owned purchase, support flag and connection state each test sets first. startWithKey writes the
 * public key switch, starts the game and enables purchases. A purchase request then starts a
 * screen, and endPurchaseFlow feeds that screen's result back to the activity. Outcomes are read
 * from two logs: the native calls under the Engine tag and the purchase events under the
 * FlurryAgent tag.
 */
package com.welberex.Billing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.welberex.AppTestSupport;
import com.welberex.straysouls2.StraySouls2Activity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest {
	/**
	 * One owned purchase, in the JSON form the signature covers. PAID is the engine call it must
	 * produce: state 0, the product and its order id.
	 */
	private static final String GOLD = "{\"orderId\":\"order-1\",\"productId\":\"gold\",\"purchaseState\":0}";
	private static final String PAID = "nativeOnPurchase(0, gold, 0, order-1)";

	private KeyPair mKeys;

	@Before
	public void setUp() throws Exception {
		// Resets the service's settings for each test. A fresh RSA pair each time means a
		// signature made in another test never verifies.
		InAppBillingService.setPurchase(null, null);
		InAppBillingService.setBillingSupported(true);
		InAppBillingService.setConnected(true);
		mKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	/**
	 * Signs with SHA1withRSA over the UTF-8 bytes and encodes in Base64 without line breaks, the
	 * same encoding used for the public key switch.
	 */
	private static String sign(String data, KeyPair keys) throws Exception {
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes("UTF-8"));
		return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
	}

	private StraySouls2Activity startWithKey(KeyPair keys) {
		// A null key pair stores an empty key, so no signature can verify. Otherwise the switch
		// holds the X.509-encoded public key in Base64.
		AppTestSupport.setSwitch("BILLING_PUBLIC_KEY",
				keys == null ? "" : Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		StraySouls2Activity activity = AppTestSupport.startGame();
		activity.EnableInAppPurchases();
		return activity;
	}

	private static void endPurchaseFlow(StraySouls2Activity activity) throws Exception {
		// Throws NullPointerException if the request started no activity for result.
		IntentForResult flow = shadowOf(activity).getNextStartedActivityForResult();
		// The service decides the screen's result from the request intent, so the test does not
		// build it.
		Instrumentation.ActivityResult result = InAppBillingService.purchaseScreenResult(flow.intent);
		shadowOf(activity).receiveResult(flow.intent, result.getResultCode(), result.getResultData());
		shadowOf(getMainLooper()).idle();
	}

	private static boolean purchaseEvent(String result) {
		// Events are matched by exact text, for example Result_gold=Restored.
		return ShadowLog.getLogsForTag("FlurryAgent").stream()
				.anyMatch(item -> item.msg.equals("logEvent(Purchase, {Result_" + result + "})"));
	}

	@Test
	public void enablingRestoresOwnedPurchasesAndPurchaseFlowEndReachesEngine() throws Exception {
		InAppBillingService.setPurchase(GOLD, sign(GOLD, mKeys));
		StraySouls2Activity activity = startWithKey(mKeys);
		// Enabling alone restores the signed owned purchase, so exactly one paid call exists
		// before any request.
		assertEquals(1, AppTestSupport.engineLog().stream().filter(PAID::equals).count());
		assertTrue(purchaseEvent("gold=Restored"));

		activity.RequestPurchase("gold");
		endPurchaseFlow(activity);
		assertEquals(2, AppTestSupport.engineLog().stream().filter(PAID::equals).count());
		assertTrue(purchaseEvent("gold=Purchased"));

		// silver is not owned, so this flow ends with state 1, an empty order id and a Canceled
		// event.
		activity.RequestPurchase("silver");
		endPurchaseFlow(activity);
		assertTrue(AppTestSupport.engineLog().contains("nativeOnPurchase(1, silver, 0, )"));
		assertTrue(purchaseEvent("silver=Canceled"));
	}

	@Test
	public void purchaseScreenEndingOtherThanOkIsCancelledWhateverItsResponseCode() {
		StraySouls2Activity activity = startWithKey(mKeys);
		activity.RequestPurchase("ruby");
		IntentForResult flow = shadowOf(activity).getNextStartedActivityForResult();
		// RESPONSE_CODE 0 sent alongside RESULT_CANCELED checks that the activity result code
		// decides the outcome, not the extra.
		shadowOf(activity).receiveResult(flow.intent, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 0));
		shadowOf(getMainLooper()).idle();

		assertFalse(AppTestSupport.engineLog().stream().anyMatch(call -> call.startsWith("nativeOnPurchase(0,")));
		assertTrue(AppTestSupport.engineLog().contains("nativeOnPurchase(1, ruby, 0, )"));
		assertTrue(AppTestSupport.engineLog().contains("nativeOnPurchaseError(ruby, Purchase cancelled)"));
		assertTrue(purchaseEvent("ruby=Canceled"));
	}

	@Test
	public void onlyPurchasesSignedWithTheAppKeyCountAsPaid() throws Exception {
		InAppBillingService.setPurchase(GOLD, sign(GOLD, mKeys));
		// Three cases must fail verification: no key, a signature from another key, and no
		// signature at all.
		StraySouls2Activity activity = startWithKey(null);
		activity.RequestPurchase("gold");
		endPurchaseFlow(activity);

		InAppBillingService.setPurchase(GOLD, sign(GOLD, KeyPairGenerator.getInstance("RSA").generateKeyPair()));
		activity = startWithKey(mKeys);
		activity.RequestPurchase("gold");
		endPurchaseFlow(activity);
		// With the signature removed, neither the restore nor the next flow may add a paid call.
		InAppBillingService.setPurchase(GOLD, null);
		activity.RestorePurchase();
		activity.RequestPurchase("gold");
		endPurchaseFlow(activity);

		assertFalse(AppTestSupport.engineLog().contains(PAID));
		// Exactly three verification errors must appear across the three purchase flows and the
		// restores around them.
		assertEquals(3, AppTestSupport.engineLog().stream()
				.filter("nativeOnPurchaseError(gold, Purchase signature verification failed)"::equals).count());
	}

	@Test
	public void unsupportedBillingShowsAlertOnRestoreAndRefusesPurchases() {
		InAppBillingService.setBillingSupported(false);
		StraySouls2Activity activity = startWithKey(mKeys);
		// The idle lets the alert posted while enabling appear.
		shadowOf(getMainLooper()).idle();
		assertEquals("In-app purchases are not supported on this device.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		activity.RequestPurchase("gold");
		// The request is refused at once with state 3 and no order id, with no idle needed.
		assertTrue(AppTestSupport.engineLog().contains("nativeOnPurchase(3, gold, 0, )"));
	}

	@Test
	public void lostConnectionReachesBillingDisconnected() {
		StraySouls2Activity activity = startWithKey(mKeys);
		// The connection is dropped after enabling, so the failure shows on the next request:
		// state -1 with an empty product id, and an error naming NO_ID.
		InAppBillingService.setConnected(false);
		activity.RequestPurchase("gold");
		assertTrue(AppTestSupport.engineLog().contains("nativeOnPurchase(-1, , 0, )"));
		assertTrue(AppTestSupport.engineLog().contains("nativeOnPurchaseError(NO_ID, Billing is unavailable)"));
	}
}
