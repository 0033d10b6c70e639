/*
 * Callbacks that split each Amazon purchasing response into outcomes: user id, item data, purchase
 * and purchase updates. Successes carry the user, SKU and purchase token where the response has
 * them. Failures carry only the request id, plus the SKU for a failed purchase. Unavailable and
 * revoked SKUs get their own callbacks.
 */
package com.welberex.amazon.Billing;

import com.amazon.inapp.purchasing.Item;

import java.util.Map;
import java.util.Set;

/**
 * What PurchasingObserver reports from Amazon's responses.
 */
public interface PurchasingObserverListener {
	void onGetUserIdResponseSuccessful(String userId, boolean userChanged);

	void onGetUserIdResponseFailed(String requestId);

	void onItemDataResponseSuccessfulWithUnavailableSkus(Set<String> unavailableSkus);

	void onItemDataResponseSuccessful(Map<String, Item> items);

	void onItemDataResponseFailed(String requestId);

	void onPurchaseResponseSuccess(String userId, String sku, String purchaseToken);

	void onPurchaseResponseAlreadyEntitled(String userId, String sku);

	void onPurchaseResponseInvalidSKU(String userId, String sku);

	void onPurchaseResponseFailed(String requestId, String sku);

	void onPurchaseUpdatesResponseSuccess(String userId, String sku, String purchaseToken);

	void onPurchaseUpdatesResponseSuccessRevokedSku(String userId, String revokedSku);

	void onPurchaseUpdatesResponseFailed(String requestId);
}
