/* Stand-in for Amazon's in-app purchasing SDK: the answer to a purchase updates request, the user's receipts
 * (nothing is revoked here), failed when no user is signed in. */
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.Set;

public class PurchaseUpdatesResponse {
	public enum PurchaseUpdatesRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final String mRequestId;
	private final String mUserId;
	private final Set<Receipt> mReceipts;

	PurchaseUpdatesResponse(String requestId, String userId, Set<Receipt> receipts) {
		mRequestId = requestId;
		mUserId = userId;
		mReceipts = receipts;
	}

	public String getRequestId() {
		return mRequestId;
	}

	public String getUserId() {
		return mUserId;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return mUserId != null ? PurchaseUpdatesRequestStatus.SUCCESSFUL : PurchaseUpdatesRequestStatus.FAILED;
	}

	public Set<Receipt> getReceipts() {
		return mReceipts;
	}

	/**
	 * Always empty here, while the SDK lists the skus whose purchases were revoked.
	 */
	public Set<String> getRevokedSkus() {
		return Collections.emptySet();
	}
}
