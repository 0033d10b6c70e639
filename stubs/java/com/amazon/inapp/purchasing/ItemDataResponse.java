/* Stand-in for Amazon's in-app purchasing SDK: the answer to an item data request. */
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public class ItemDataResponse {
	public enum ItemDataRequestStatus {
		SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED
	}

	private final String mRequestId;
	private final Map<String, Item> mItemData;
	private final Set<String> mUnavailableSkus;

	ItemDataResponse(String requestId, Map<String, Item> itemData, Set<String> unavailableSkus) {
		mRequestId = requestId;
		mItemData = itemData;
		mUnavailableSkus = unavailableSkus;
	}

	public String getRequestId() {
		return mRequestId;
	}

	/**
	 * Never FAILED here, unlike the SDK, which reports FAILED when a request fails.
	 */
	public ItemDataRequestStatus getItemDataRequestStatus() {
		return mUnavailableSkus.isEmpty() ? ItemDataRequestStatus.SUCCESSFUL
				: ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
	}

	public Map<String, Item> getItemData() {
		return mItemData;
	}

	public Set<String> getUnavailableSkus() {
		return mUnavailableSkus;
	}
}
