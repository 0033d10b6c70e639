/*
 * Wraps the Amazon in-app purchasing library: onCreate builds a PurchasingObserver over a shared
 * PurchaseDataStorage, makes this object its listener and registers it with PurchasingManager.
 * onResume then asks the server for the user id and the item data of one fixed SKU. The answers
 * come back through the observer into the listener callbacks here. Most callbacks only log. When
 * the user id changes, the stored purchase requests are replayed so each purchase token is
 * fulfilled once. onCreate must run before launchPurchase, restoreTransactions or any callback
 * that reads storage.
 */
package com.welberex.amazon.Billing;

import android.app.Activity;
import android.util.Log;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * AmazonBillingService is a wrapper around Amazon's SDK.
 *
 * It delegates to PurchasingObserver, which is registered with PurchasingManager
 * and receives the notifications that Amazon sends.
 *
 * AmazonBillingService itself implements PurchasingObserverListener,
 * which PurchasingObserver uses to report the results of Amazon's
 * notifications and data it requests from Amazon's server.
 *
 * PurchasingManager is used to send/receive
 * data to/from Amazon.
 */
public class AmazonBillingService implements PurchasingObserverListener {

    private static final String TAG = "AmazonBillingService";

    /**
     * Set by onCreate and handed to the observer on every launchPurchase; null until onCreate
     * runs.
     */
    Activity mActivity = null;
    private PurchasingObserver mPurchasingObserver = null;
    /**
     * Shared with mPurchasingObserver, which records purchase requests and their states in it;
     * onGetUserIdResponseSuccessful reads them back to replay purchases.
     */
    private PurchasingObserver.PurchaseDataStorage mPurchaseDataStorage = null;


    /**
     * Builds storage first, then the observer over that storage, and sets this object as its
     * listener before registering it, so the observer already has a listener when notifications
     * start arriving.
     */
    public void onCreate(Activity activity)
    {
    	mActivity = activity;
        mPurchaseDataStorage = new PurchasingObserver.PurchaseDataStorage(activity);
        mPurchasingObserver = new PurchasingObserver(activity, mPurchaseDataStorage);
        mPurchasingObserver.setListener(this);
        PurchasingManager.registerObserver(mPurchasingObserver);
    }

    /**
     * Both requests are asynchronous: the user id result arrives in onGetUserIdResponseSuccessful
     * or Failed, and the item data in the onItemDataResponse callbacks. The SKU set always holds
     * exactly one fixed SKU.
     */
    public void onResume()
    {
		PurchasingManager.initiateGetUserIdRequest();
		
		Set<String> skus = new HashSet<String>();
		skus.add("com.welberex.straysouls2.ceunlock");
		PurchasingManager.initiateItemDataRequest(skus);
		
		Log.v("qqq", "Validating SKUs with Amazon" );
    }

    /**
     * Registers the same observer again; the null check skips this when onCreate has not run yet.
     */
    public void onStart()
    {
        if (mPurchasingObserver != null) {
            PurchasingManager.registerObserver(mPurchasingObserver);
        }
    }

	/**
	 * Requires onCreate to have run, since mPurchasingObserver is null before that.
	 */
	public void launchPurchase(String strPurchaseId) 
	{	
		mPurchasingObserver.launchPurchase(mActivity, strPurchaseId);
	}

	public void restoreTransactions() 
	{	
		mPurchasingObserver.restoreTransactions();
	}

	/**
	 * Acts only when userChanged is true. It walks every stored request id and skips ids with no
	 * stored data or still in the SENT state. A token not yet fulfilled goes to
	 * onPurchaseResponseSuccess and is then marked fulfilled. An already fulfilled token is
	 * replayed through onPurchaseUpdatesResponseSuccess only when storage says its SKU should
	 * still be fulfilled.
	 */
	@Override
	public void onGetUserIdResponseSuccessful(String userId, boolean userChanged) {
		Log.i(TAG, "onGetUserIdResponseSuccessful: update display if userId (" + userId + ") user changed from previous stored user (" + userChanged + ")");
		if(userChanged) {
			/*
			 * Since you have a (new) user, go through the stored purchases and fulfill those
			 * not yet fulfilled, or fulfill again the SKUs that should still be fulfilled
			 */
			Set<String> requestIds = mPurchaseDataStorage.getAllRequestIds();
			Log.i(TAG, "onGetUserIdResponseSuccessful: (" + requestIds.size() + ") saved requestIds" );
			for (String requestId : requestIds) {
				PurchasingObserver.PurchaseData purchaseData = mPurchaseDataStorage.getPurchaseData(requestId);
				if (purchaseData == null)
				{
					Log.i(TAG, "onGetUserIdResponseSuccessful: could NOT find purchaseData for requestId (" + requestId + "), skipping");
					continue;
				}
				// A request still in SENT has had no purchase response, so it carries no token to
				// fulfil yet.
				if (mPurchaseDataStorage.isRequestStateSent(requestId)) {
					Log.i(TAG, "onGetUserIdResponseSuccessful: have not received purchase response for requestId still in SENT status: requestId (" + requestId + "), skipping");
					continue;
				}
				Log.d(TAG, "onGetUserIdResponseSuccessful: requestId (" + requestId + ") " + purchaseData);
				String purchaseToken = purchaseData.getPurchaseToken();
				String sku = purchaseData.getSKU();
				if (!purchaseData.isPurchaseTokenFulfilled()) {
					// Remember, once your purchaseToken has been fulfilled, never fulfill it again
					Log.i(TAG, "onGetUserIdResponseSuccess: requestId (" + requestId + ") userId (" + userId + ") sku (" + sku + ") purchaseToken (" + purchaseToken
							+ ") was NOT fulfilled, fulfilling purchase now");
					onPurchaseResponseSuccess(userId, sku, purchaseToken);
					mPurchaseDataStorage.setPurchaseTokenFulfilled(purchaseToken); // so you do only fulfill each purchase only once
					// The request is marked too, so a later user change finds the token fulfilled
					// and takes the else branch instead of fulfilling again.
					mPurchaseDataStorage.setRequestStateFulfilled(requestId);
				}
				else {
					// Reached only for tokens already fulfilled, so this re-grants an existing
					// entitlement rather than a new purchase.
					boolean shouldFulfillSKU = mPurchaseDataStorage.shouldFulfillSKU(sku);
					if (shouldFulfillSKU) {
						Log.i(TAG, "onGetUserIdResponseSuccess: should fulfill sku (" + sku
								+ ") is true, so fulfilling purchasing now");
						onPurchaseUpdatesResponseSuccess(userId, sku, purchaseToken);
					}
				}
			}
		}
	}

	@Override
	public void onGetUserIdResponseFailed(String requestId) {
		Log.i(TAG, "onGetUserIdResponseFailed for requestId (" + requestId + ")");
	}

	@Override
	public void onItemDataResponseSuccessfulWithUnavailableSkus(
			Set<String> unavailableSkus) {
		Log.i(TAG, "onItemDataResponseSuccessfulWithUnavailableSkus: for (" + unavailableSkus.size() + ") unavailableSkus");
	}

	/**
	 * Only logs each returned SKU with its Item; nothing is cached or passed on.
	 */
	@Override
	public void onItemDataResponseSuccessful(Map<String, Item> items) {
		Iterator<Entry<String, Item>> item = items.entrySet().iterator();
		while (item.hasNext()) {
			Entry<String, Item> pairs = item.next();
		    String sku = pairs.getKey();
		    Item it = pairs.getValue();
			Log.i(TAG, "onItemDataResponseSuccessful: sku (" + sku + ") item (" + it + ")");
		}
	}

	@Override
	public void onItemDataResponseFailed(String requestId) {
		Log.i(TAG, "onItemDataResponseFailed: for requestId (" + requestId + ")");
	}

	@Override
	public void onPurchaseResponseSuccess(String userId, String sku,
			String purchaseToken) {
		Log.i(TAG, "onPurchaseResponseSuccess: for userId (" + userId
				+ ") sku (" + sku + ") purchaseToken (" + purchaseToken + ")");
	}

	@Override
	public void onPurchaseResponseAlreadyEntitled(String userId, String sku) {
		Log.i(TAG, "onPurchaseResponseAlreadyEntitled: for userId (" + userId
				+ ") sku (" + sku + ")");
	}

	@Override
	public void onPurchaseResponseInvalidSKU(String userId, String sku) {
		Log.i(TAG, "onPurchaseResponseInvalidSKU: for userId (" + userId + ") sku (" + sku + ")");
	}

	@Override
	public void onPurchaseResponseFailed(String requestId, String sku) {
		Log.i(TAG, "onPurchaseResponseFailed: for requestId (" + requestId
				+ ") sku (" + sku + ")");
	}

	@Override
	public void onPurchaseUpdatesResponseSuccess(String userId, String sku,
			String purchaseToken) {
		Log.i(TAG, "onPurchaseUpdatesResponseSuccess: for userId (" + userId
				+ ") sku (" + sku + ") purchaseToken (" + purchaseToken + ")");
	}

	/**
	 * Only logs the revoked SKU; no stored count or purchase data is changed here.
	 */
	@Override
	public void onPurchaseUpdatesResponseSuccessRevokedSku(String userId,
			String revokedSku) {
		Log.i(TAG,
				"onPurchaseUpdatesResponseSuccessRevokedSku: for userId ("
						+ userId + ") revokedSku (" + revokedSku + ")");
		Log.i(TAG, "onPurchaseUpdatesResponseSuccessRevokedSku: fulfilledCountDown for revokedSKU (" + revokedSku + ")");
	}

	@Override
	public void onPurchaseUpdatesResponseFailed(String requestId) {
		Log.i(TAG, "onPurchaseUpdatesResponseFailed: for requestId (" + requestId + ")");
	}

}
