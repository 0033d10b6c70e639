/* Stand-in for SponsorPay's SDK: the answer to a request for the unlock status of items. */
package com.sponsorpay.sdk.android.publisher.unlock;

import com.sponsorpay.sdk.android.publisher.AbstractResponse;

public interface SPUnlockResponseListener {
	void onSPUnlockRequestError(AbstractResponse response);

	void onSPUnlockItemsStatusResponseReceived(UnlockedItemsResponse response);
}
