/*
 * Calls run in order: startSetup sets mService, launchPurchaseFlow stores the requested sku and
 * starts the store's activity, and handleActivityResult later reads that activity's result and
 * reports it under the same sku. restoreTransactions walks the owned purchase and signature lists
 * side by side. Every outcome ends in either reportPurchase or reportFailure, and both reach the
 * engine through the view looked up on the running game. A RemoteException from the store never
 * reaches the caller; the game is told instead.
 */
package com.welberex.Billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;
import com.welberex.FlurryReportAPI;
import com.welberex.FlurryReportAPI.PurchaseEventValue;
import com.welberex.GameView;
import com.welberex.NativeCallsReciever;
import com.welberex.Test;

import java.lang.reflect.Field;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play in-app billing (API version 3) for the running game: sets up the store's billing service, starts
 * the purchase flow, reads the owned purchases back and hands every result to the engine
 * (GameView.nativeOnPurchase / nativeOnPurchaseError) and to analytics. A purchase counts as paid only when its
 * signature verifies against the app's public key. A lost connection to the store reaches Test.BillingDisconnected.
 */
public class BillingService {
	private static final String TAG = "BillingService";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Request code passed to startActivityForResult; handleActivityResult ignores every other
	 * code, so the two uses must agree.
	 */
	private static final int REQUEST_PURCHASE = 10001;

	// The store's response codes, as the engine receives them.
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ERROR = 6;

	// Index of "Canceled" in R.array.PurchaseResultsValues, whose first entries are the purchase states.
	private static final int PURCHASE_STATE_CANCELED = 1;

	private final Context mContext;
	private final String mPublicKey;
	/**
	 * Non-null only after startSetup found in-app items supported; dispose sets it back to null,
	 * after which launches report billing unavailable and activity results are ignored.
	 */
	private InAppBillingService mService = null;
	private boolean mDebugLog = false;
	/**
	 * Sku of the most recently launched flow; failures from handleActivityResult and from bad
	 * purchase JSON carry this sku, and a second launch before the first result arrives overwrites
	 * it.
	 */
	private String mPurchasingSku = "";

	public BillingService(Context context, String publicKey) {
		mContext = context;
		mPublicKey = publicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Connects to the store's billing service. Returns whether it supports in-app items for this app; when it
	 * does not, purchase requests are answered with RESULT_BILLING_UNAVAILABLE.
	 */
	public boolean startSetup() {
		try {
			InAppBillingService service = new InAppBillingService();
			int response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
			logDebug("Billing supported: response " + response);
			if (response == RESULT_OK)
				mService = service;
		} catch (RemoteException e) {
			// A failed call leaves mService as it was, which is null on a first setup, so the
			// method then returns false.
			game().BillingDisconnected();
		}
		return mService != null;
	}

	public void launchPurchaseFlow(Activity activity, String sku) {
		if (mService == null) {
			reportFailure(RESULT_BILLING_UNAVAILABLE, sku, "Billing is not set up", PurchaseEventValue.MARKET_ERROR);
			return;
		}
		try {
			Bundle buyIntent = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			// The bundle carries the store's RESPONSE_CODE and, on success, the BUY_INTENT
			// parcelable launched below.
			int response = buyIntent.getInt("RESPONSE_CODE");
			logDebug("Buy intent for " + sku + ": response " + response);
			if (response != RESULT_OK) {
				reportFailure(response, sku, "Unable to buy item", PurchaseEventValue.MARKET_ERROR);
				return;
			}
			// Stored before the activity starts so that the later result can be reported under
			// this sku.
			mPurchasingSku = sku;
			activity.startActivityForResult((Intent) buyIntent.getParcelable("BUY_INTENT"), REQUEST_PURCHASE);
		} catch (RemoteException e) {
			game().BillingDisconnected();
		}
	}

	/**
	 * Ends the purchase flow that launchPurchaseFlow started; other requests are not ours.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PURCHASE || mService == null)
			return;
		// A missing intent, a non-OK activity result or an intent without RESPONSE_CODE all count
		// as a user cancel; e.g. RESULT_CANCELED with any data gives response 1.
		int response = data == null || resultCode != Activity.RESULT_OK ? RESULT_USER_CANCELED
				: data.getIntExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
		logDebug("Purchase flow ended: result " + resultCode + ", response " + response);
		if (response != RESULT_OK) {
			// Cancels go to analytics as PURCHASE_STATE_CANCELED and other errors as MARKET_ERROR;
			// the engine gets the raw response either way.
			if (response == RESULT_USER_CANCELED)
				reportFailure(response, mPurchasingSku, "Purchase cancelled", PURCHASE_STATE_CANCELED);
			else
				reportFailure(response, mPurchasingSku, "Purchase failed", PurchaseEventValue.MARKET_ERROR);
			return;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		// Unverified data is never reported as a purchase; the engine sees RESULT_ERROR (6) for
		// the pending sku instead.
		if (!verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
			reportFailure(RESULT_ERROR, mPurchasingSku, "Purchase signature verification failed",
					PurchaseEventValue.MARKET_ERROR);
			return;
		}
		reportPurchase(purchaseData, false);
	}

	/**
	 * Reports every owned purchase whose signature verifies as restored; the others are skipped.
	 */
	public void restoreTransactions() {
		try {
			// Needs startSetup to have succeeded first, since mService is used here without a null
			// check.
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
			int response = owned.getInt("RESPONSE_CODE");
			if (response != RESULT_OK) {
				reportFailure(response, "", "Unable to restore purchases", PurchaseEventValue.MARKET_ERROR);
				return;
			}
			ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Both lists are read by the same index, so signature i must belong to purchase i.
			for (int i = 0; i < purchases.size(); i++) {
				if (verifyPurchase(purchases.get(i), signatures.get(i)))
					reportPurchase(purchases.get(i), true);
				else
					Log.w(TAG, "Owned purchase with a bad signature skipped: " + purchases.get(i));
			}
		} catch (RemoteException e) {
			game().BillingDisconnected();
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		// Only drops the reference; later launches report billing unavailable and pending activity
		// results are ignored.
		mService = null;
	}

	/**
	 * True only when the Base64 SHA1withRSA signature of the purchase data verifies against the public key.
	 */
	private boolean verifyPurchase(String purchaseData, String signature) {
		// A missing or empty key makes every purchase fail here instead of throwing below.
		if (mPublicKey == null || mPublicKey.length() == 0 || purchaseData == null || signature == null) {
			Log.e(TAG, "Purchase without a public key or signature: " + purchaseData);
			return false;
		}
		try {
			// The key is decoded and parsed again on each call; a malformed key throws, is caught,
			// and so also reads as unverified.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the exact UTF-8 bytes of the JSON string, so it is checked
			// before the string is parsed.
			verifier.update(purchaseData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}

	private void reportPurchase(String purchaseData, boolean restored) {
		try {
			JSONObject purchase = new JSONObject(purchaseData);
			String sku = purchase.getString("productId");
			// optInt gives 0 when purchaseState is absent; that value reaches the engine, and also
			// analytics unless the purchase is a restore.
			int purchaseState = purchase.optInt("purchaseState");
			gameView().nativeOnPurchase(RESULT_OK, sku, purchaseState, purchase.optString("orderId"));
			FlurryReportAPI.ReportPurchaseEvent(mContext, sku, restored ? PurchaseEventValue.RESTORED : purchaseState);
		} catch (JSONException e) {
			// A missing productId or malformed JSON lands here and is reported under the pending
			// sku, even during a restore.
			reportFailure(RESULT_ERROR, mPurchasingSku, "Bad purchase data: " + e.getMessage(),
					PurchaseEventValue.EXCEPTION);
		}
	}

	private void reportFailure(int response, String sku, String message, int eventValue) {
		Log.w(TAG, message + " (" + sku + ", response " + response + ")");
		GameView view = gameView();
		// The engine always gets a nativeOnPurchase with state 0 and an empty order id before the
		// error text, so it can close the sku with the response code.
		view.nativeOnPurchase(response, sku, 0, "");
		view.nativeOnPurchaseError(sku, message);
		FlurryReportAPI.ReportPurchaseEvent(mContext, sku, eventValue);
	}

	private void logDebug(String message) {
		if (mDebugLog)
			Log.d(TAG, message);
	}

	/**
	 * The running game, which NativeCallsReciever keeps for the engine's calls (package-private there).
	 */
	private static Test game() {
		try {
			// Reads the static sm_activity field by reflection; a missing field or denied access
			// becomes an IllegalStateException.
			Field activity = NativeCallsReciever.class.getDeclaredField("sm_activity");
			activity.setAccessible(true);
			return (Test) activity.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static GameView gameView() {
		// findViewById returns null unless the GameView carries id 777 on the running game.
		return (GameView) game().findViewById(777);
	}
}
