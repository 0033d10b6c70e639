/*
 * launchPurchase records each request as SENT under the request id Amazon returns, and
 * onPurchaseResponse looks up the sku by that id, stores the token and then either fulfils it for
 * the current user or leaves it RECEIVED. The user id response updates the stored user and tells
 * the listener whether it changed, while purchase updates mark revoked items and pass every
 * receipt on. Storage and listener are shared by all callbacks, and setListener has to be called
 * before any response arrives, since every callback uses the listener without a check.
 */
package com.welberex.amazon.Billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Receives Amazon's responses, keeps the purchase requests and tokens in PurchaseDataStorage and reports the
 * results to its PurchasingObserverListener. A purchase is fulfilled at once only for the user Amazon last
 * reported; otherwise it stays stored, unfulfilled, until a user response brings that user.
 */
public class PurchasingObserver extends BasePurchasingObserver {
	private static final String TAG = "PurchasingObserver";

	private final PurchaseDataStorage mStorage;
	private PurchasingObserverListener mListener = null;

	public PurchasingObserver(Activity activity, PurchaseDataStorage storage) {
		super(activity);
		mStorage = storage;
	}

	public void setListener(PurchasingObserverListener listener) {
		mListener = listener;
	}

	public void launchPurchase(Activity activity, String sku) {
		// The activity argument is not used; Amazon's request id is the only link between this
		// call and its response.
		mStorage.newRequest(PurchasingManager.initiatePurchaseRequest(sku), sku);
	}

	public void restoreTransactions() {
		// Offset.BEGINNING asks for updates from the first purchase on, so every receipt is
		// reported again on each call.
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse response) {
		if (response.getUserIdRequestStatus() != GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
			mListener.onGetUserIdResponseFailed(response.getRequestId());
			return;
		}
		String userId = response.getUserId();
		// The first successful response, with no user stored yet, always counts as a change.
		boolean userChanged = !userId.equals(mStorage.getUserId());
		mStorage.setUserId(userId);
		mListener.onGetUserIdResponseSuccessful(userId, userChanged);
	}

	@Override
	public void onItemDataResponse(ItemDataResponse response) {
		switch (response.getItemDataRequestStatus()) {
		case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
			mListener.onItemDataResponseSuccessfulWithUnavailableSkus(response.getUnavailableSkus());
			// the available ones follow
		case SUCCESSFUL:
			mListener.onItemDataResponseSuccessful(response.getItemData());
			break;
		default:
			// Any other status reports only the request id.
			mListener.onItemDataResponseFailed(response.getRequestId());
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		String requestId = response.getRequestId();
		String userId = response.getUserId();
		// Every response id must have been stored by launchPurchase, since its sku is read from
		// storage before the status is checked.
		String sku = mStorage.getPurchaseData(requestId).getSKU();
		switch (response.getPurchaseRequestStatus()) {
		case SUCCESSFUL:
			String purchaseToken = response.getReceipt().getPurchaseToken();
			// The token is stored before the user check, so a purchase kept for another user still
			// has its token in storage.
			mStorage.savePurchaseToken(requestId, purchaseToken);
			// With no user stored yet, every successful purchase is kept unfulfilled.
			if (!userId.equals(mStorage.getUserId())) {
				Log.i(TAG, "Purchase of " + sku + " by " + userId + " kept until Amazon reports that user");
				return;
			}
			mListener.onPurchaseResponseSuccess(userId, sku, purchaseToken);
			// Marked fulfilled only after the listener has granted it, so an exception in the
			// listener leaves the request RECEIVED and its token unfulfilled.
			mStorage.setPurchaseTokenFulfilled(purchaseToken);
			mStorage.setRequestStateFulfilled(requestId);
			// A successful purchase keeps its stored request, unlike every other outcome, which is
			// removed below.
			return;
		case ALREADY_ENTITLED:
			mListener.onPurchaseResponseAlreadyEntitled(userId, sku);
			break;
		case INVALID_SKU:
			mListener.onPurchaseResponseInvalidSKU(userId, sku);
			break;
		default:
			mListener.onPurchaseResponseFailed(requestId, sku);
		}
		mStorage.removeRequest(requestId);
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		if (response.getPurchaseUpdatesRequestStatus() != PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
			mListener.onPurchaseUpdatesResponseFailed(response.getRequestId());
			return;
		}
		String userId = response.getUserId();
		for (String sku : response.getRevokedSkus()) {
			// Revoked items are stored before the listener hears of them, so shouldFulfillSKU
			// already returns false for them inside the callback.
			mStorage.revokeSKU(sku);
			mListener.onPurchaseUpdatesResponseSuccessRevokedSku(userId, sku);
		}
		// Receipts are passed on without touching storage; an item's revoked flag is cleared only
		// when savePurchaseToken stores a new purchase of it.
		for (Receipt receipt : response.getReceipts())
			mListener.onPurchaseUpdatesResponseSuccess(userId, receipt.getSku(), receipt.getPurchaseToken());
	}

	/**
	 * A purchase request: its item and, once Amazon answered, its purchase token and whether that was fulfilled.
	 */
	public static class PurchaseData {
		private final String mSku;
		private final String mPurchaseToken;
		private final boolean mPurchaseTokenFulfilled;

		PurchaseData(String sku, String purchaseToken, boolean purchaseTokenFulfilled) {
			mSku = sku;
			mPurchaseToken = purchaseToken;
			mPurchaseTokenFulfilled = purchaseTokenFulfilled;
		}

		public String getSKU() {
			return mSku;
		}

		public String getPurchaseToken() {
			return mPurchaseToken;
		}

		public boolean isPurchaseTokenFulfilled() {
			return mPurchaseTokenFulfilled;
		}
	}

	/**
	 * The user Amazon last reported, the purchase requests with their state (SENT until Amazon answers, then
	 * RECEIVED, then FULFILLED), the purchase tokens and whether each was fulfilled, and the revoked items, kept
	 * in the app's shared preferences so that they survive a restart.
	 */
	public static class PurchaseDataStorage {
		private static final String STATE_SENT = "SENT";
		private static final String STATE_RECEIVED = "RECEIVED";
		private static final String STATE_FULFILLED = "FULFILLED";
		/**
		 * The request id set indexes the per-request keys <id>.sku, <id>.token and <id>.state;
		 * newRequest and removeRequest keep the index and those keys in step.
		 */
		private static final String REQUEST_IDS = "requestIds";
		private static final String REVOKED_SKUS = "revokedSkus";

		private final SharedPreferences mPrefs;

		public PurchaseDataStorage(Context context) {
			// A preference file of its own, kept apart from the default shared preferences.
			mPrefs = context.getSharedPreferences("AmazonPurchaseData", Context.MODE_PRIVATE);
		}

		String getUserId() {
			return mPrefs.getString("userId", null);
		}

		void setUserId(String userId) {
			mPrefs.edit().putString("userId", userId).commit();
		}

		void newRequest(String requestId, String sku) {
			Set<String> requestIds = getAllRequestIds();
			requestIds.add(requestId);
			// The index and all keys of the request go into one commit, so they are written
			// together.
			mPrefs.edit().putStringSet(REQUEST_IDS, requestIds).putString(requestId + ".sku", sku)
					.putString(requestId + ".state", STATE_SENT).commit();
		}

		/**
		 * Stores the token of an answered request, not yet fulfilled; its item counts as held again.
		 */
		void savePurchaseToken(String requestId, String purchaseToken) {
			Set<String> revokedSkus = getSet(REVOKED_SKUS);
			// Dropping the request's sku from the revoked set lets a new purchase undo an earlier
			// revocation; a null sku removes nothing.
			revokedSkus.remove(mPrefs.getString(requestId + ".sku", null));
			mPrefs.edit().putString(requestId + ".token", purchaseToken).putString(requestId + ".state", STATE_RECEIVED)
					.putStringSet(REVOKED_SKUS, revokedSkus).commit();
		}

		void removeRequest(String requestId) {
			Set<String> requestIds = getAllRequestIds();
			requestIds.remove(requestId);
			mPrefs.edit().putStringSet(REQUEST_IDS, requestIds).remove(requestId + ".sku")
					.remove(requestId + ".token").remove(requestId + ".state").commit();
		}

		void revokeSKU(String sku) {
			Set<String> revokedSkus = getSet(REVOKED_SKUS);
			revokedSkus.add(sku);
			mPrefs.edit().putStringSet(REVOKED_SKUS, revokedSkus).commit();
		}

		public Set<String> getAllRequestIds() {
			return getSet(REQUEST_IDS);
		}

		/**
		 * Null for an unknown request; the token is null while the request is SENT.
		 */
		public PurchaseData getPurchaseData(String requestId) {
			String sku = mPrefs.getString(requestId + ".sku", null);
			if (sku == null)
				return null;
			String purchaseToken = mPrefs.getString(requestId + ".token", null);
			// Fulfilment is stored per token, not per request, under fulfilled.<token>, so
			// removeRequest leaves it in place; e.g. token t is looked up as fulfilled.t.
			return new PurchaseData(sku, purchaseToken, mPrefs.getBoolean("fulfilled." + purchaseToken, false));
		}

		public boolean isRequestStateSent(String requestId) {
			return STATE_SENT.equals(mPrefs.getString(requestId + ".state", null));
		}

		public void setRequestStateFulfilled(String requestId) {
			// Only the state changes; the request stays in the index with its sku and token.
			mPrefs.edit().putString(requestId + ".state", STATE_FULFILLED).commit();
		}

		public void setPurchaseTokenFulfilled(String purchaseToken) {
			mPrefs.edit().putBoolean("fulfilled." + purchaseToken, true).commit();
		}

		/**
		 * Whether an item bought before should still be granted: it was not revoked since.
		 */
		public boolean shouldFulfillSKU(String sku) {
			// An item that was never revoked is always granted.
			return !getSet(REVOKED_SKUS).contains(sku);
		}

		private Set<String> getSet(String key) {
			// The stored set must not be modified in place, so it is copied and callers write the
			// whole copy back.
			return new HashSet<String>(mPrefs.getStringSet(key, Collections.<String> emptySet()));
		}
	}
}
