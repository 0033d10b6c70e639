/*
 * On each broadcast it builds a conversion address from the referrer extra and sends it through
 * LeadBoltTracker.Get, so onReceive returns at once and the request finishes on its own thread.
 */
package com.welberex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Reports the install with its referrer to MdotM's conversion address (R.string.mdotmTrackUrl),
 * with the package name and the device's Android id.
 */
public class MdotmReceiver extends BroadcastReceiver
{
	final static String LOG_TAG = "MdotmReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The referrer is taken from this intent as is, not from ReferralReceiver's stored copy.
		final String url = Uri.parse(context.getString(R.string.mdotmTrackUrl)).buildUpon()
				.appendQueryParameter("package", context.getPackageName())
				.appendQueryParameter("referrer", intent.getStringExtra("referrer"))
				.appendQueryParameter("deviceid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
				.build().toString();
		LeadBoltTracker.Get(url, LOG_TAG);
	}
}
