/* Stand-in for the Google Mobile Ads SDK (AdMob): an ad request and the failure code the stand-in gives. */
package com.google.android.gms.ads;

public class AdRequest {
	public static final int ERROR_CODE_NETWORK_ERROR = 2;

	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
