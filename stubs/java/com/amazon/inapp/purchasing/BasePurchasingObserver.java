/* Stand-in for Amazon's in-app purchasing SDK: the observer base class whose callbacks PurchasingManager calls. */
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Lacks the SDK's onSdkAvailable callback, which nothing here calls.
 */
public abstract class BasePurchasingObserver {
	public BasePurchasingObserver(Context context) {
	}

	public void onGetUserIdResponse(GetUserIdResponse response) {
	}

	public void onItemDataResponse(ItemDataResponse response) {
	}

	public void onPurchaseResponse(PurchaseResponse response) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
	}
}
