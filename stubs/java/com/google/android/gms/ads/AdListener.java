/* Stand-in for the Google Mobile Ads SDK (AdMob): the callbacks of an ad's life. */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {
	}

	/**
	 * @param errorCode an AdRequest ERROR_CODE_* value
	 */
	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}
}
