/* Stand-in for SponsorPay's SDK: the host app's id as the SDK sees it. */
package com.sponsorpay.sdk.android;

import android.content.Context;

public class HostInfo {
	private String mOverriddenAppId = null;

	public HostInfo(Context context) {
	}

	public void setOverriddenAppId(String appId) {
		mOverriddenAppId = appId;
	}
}
