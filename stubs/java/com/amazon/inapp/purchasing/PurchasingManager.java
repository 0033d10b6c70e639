/* Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing, v1): the requests the app makes,
 * answered later on the main thread to the registered observer, each under a new request id. It answers unpaid:
 * no user is signed in, no item is on sale and purchases fail, unless a test's own call signs a user in
 * (setUserId) and gives that user a purchase (setPurchase). */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {
	private static BasePurchasingObserver sObserver = null;
	private static String sUserId = null;
	private static Receipt sReceipt = null;

	public static void setUserId(String userId) {
		sUserId = userId;
	}

	/**
	 * The signed-in user's purchase of sku (null for none): owned, and bought by a purchase request for sku.
	 */
	public static void setPurchase(String sku, String purchaseToken) {
		sReceipt = sku == null ? null : new Receipt(sku, purchaseToken);
	}

	public static void registerObserver(BasePurchasingObserver observer) {
		sObserver = observer;
	}

	public static String initiateGetUserIdRequest() {
		final String requestId = UUID.randomUUID().toString();
		final String userId = sUserId;
		answer(new Runnable() {
			public void run() {
				sObserver.onGetUserIdResponse(new GetUserIdResponse(requestId, userId));
			}
		});
		return requestId;
	}

	public static String initiateItemDataRequest(final Set<String> skus) {
		final String requestId = UUID.randomUUID().toString();
		answer(new Runnable() {
			public void run() {
				sObserver.onItemDataResponse(new ItemDataResponse(requestId, new HashMap<String, Item>(),
						new HashSet<String>(skus)));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseRequest(String sku) {
		final String requestId = UUID.randomUUID().toString();
		final String userId = sUserId;
		// Here no purchase screen is shown and nothing is charged; a signed-in user simply gets
		// the set receipt when the sku matches.
		final Receipt receipt = userId != null && sReceipt != null && sReceipt.getSku().equals(sku) ? sReceipt : null;
		answer(new Runnable() {
			public void run() {
				sObserver.onPurchaseResponse(new PurchaseResponse(requestId, userId, receipt));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		final String requestId = UUID.randomUUID().toString();
		final String userId = sUserId;
		// The offset is ignored and all receipts come in one answer, while the SDK pages the
		// updates from the offset.
		final Set<Receipt> receipts = userId == null || sReceipt == null ? Collections.<Receipt> emptySet()
				: Collections.singleton(sReceipt);
		answer(new Runnable() {
			public void run() {
				sObserver.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, userId, receipts));
			}
		});
		return requestId;
	}

	private static void answer(Runnable response) {
		new Handler(Looper.getMainLooper()).post(response);
	}
}
