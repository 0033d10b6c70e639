/* Stand-in for SponsorPay's SDK: the currency server's answer of the coins earned since a
 * transaction ({"delta_of_coins": 12.5, "latest_transaction_id": "..."}). */
package com.sponsorpay.sdk.android.publisher.currency;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyServerDeltaOfCoinsResponse extends CurrencyServerAbstractResponse {
	private double mDeltaOfCoins = 0;
	private String mLatestTransactionId = null;

	@Override
	protected void parseSuccessfulResponse(JSONObject json) throws JSONException {
		mDeltaOfCoins = json.getDouble("delta_of_coins");
		mLatestTransactionId = json.getString("latest_transaction_id");
	}

	public double getDeltaOfCoins() {
		return mDeltaOfCoins;
	}

	public String getLatestTransactionId() {
		return mLatestTransactionId;
	}
}
