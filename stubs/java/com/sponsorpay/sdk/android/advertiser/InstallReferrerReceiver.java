/* Stand-in for SponsorPay's advertiser install-referrer receiver: keeps the referrer of the
 * broadcast in the preferences file "SponsorPayAdvertiserState" under "InstallReferrer", where
 * the advertiser SDK would read it for its install callback. */
package com.sponsorpay.sdk.android.advertiser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.getSharedPreferences("SponsorPayAdvertiserState", Context.MODE_PRIVATE).edit()
				.putString("InstallReferrer", intent.getStringExtra("referrer")).commit();
	}
}
