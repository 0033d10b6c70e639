/* Stand-in for GetJar's SDK: a redeemed voucher's transaction data (JSON). */
package com.getjar.sdk;

public class GetjarVoucherRedeemedResult {
	private final String mSignedTransactionData;

	GetjarVoucherRedeemedResult(String signedTransactionData) {
		mSignedTransactionData = signedTransactionData;
	}

	public String getSignedTransactionData() {
		return mSignedTransactionData;
	}
}
