/* Stand-in for SponsorPay's SDK: the interstitial loader's status callbacks (the app declares a
 * listener but loads no interstitial). */
package com.sponsorpay.sdk.android.publisher;

public class InterstitialLoader {
	public interface InterstitialLoadingStatusListener {
		void onWillShowInterstitial();

		void onNoInterstitialAvailable();

		void onInterstitialRequestError();

		void onInterstitialLoadingTimeOut();
	}
}
