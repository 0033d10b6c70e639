/*
 * Handles currency-server replies from the SponsorPay SDK. Errors are only logged, while coin
 * deltas are passed to the native game view together with the app id fixed at construction.
 */
package com.welberex.sponsorpay;

import android.util.Log;

import com.welberex.GameView;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerAbstractResponse;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerDeltaOfCoinsResponse;
import com.sponsorpay.sdk.android.publisher.currency.SPCurrencyServerListener;

public class CurrencyListener implements SPCurrencyServerListener {

	GameView mGameView = null;
	private String	mStrAppId;

	CurrencyListener( String strAppId, GameView gameView ) {
		mStrAppId = strAppId;
		mGameView = gameView;
	}

	 @Override
	 public void onSPCurrencyServerError(CurrencyServerAbstractResponse response) {
		Log.d(this.getClass().getSimpleName(), "onSPCurrencyServerError recieved: " + response.toString());
	 } 
	
	 @Override
	 public void onSPCurrencyDeltaReceived(CurrencyServerDeltaOfCoinsResponse response) { 
		Log.d(this.getClass().getSimpleName(), "onSPCurrencyDeltaReceived: " + response.toString());
		
		String strLatestTransactionId = response.getLatestTransactionId();
		// A missing transaction id becomes an empty string, so the native call never receives null
		// for it.
		mGameView.nativeOnSponsorpayCurrency( 0, mStrAppId, response.getDeltaOfCoins(), strLatestTransactionId != null ? strLatestTransactionId : ""  );
	 }
}
