/*
 * Each broadcast overwrites any earlier value with a synchronous commit, and reads use the same
 * key with an empty-string default.
 */
package com.welberex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Keeps the install referrer in the default shared preferences under "referrer", where Referrer
 * and FlurryReportAPI read it.
 */
public class ReferralReceiver extends BroadcastReceiver
{
	static final String REFERRER_KEY = "referrer";

	/**
	 * A broadcast without a referrer removes the stored one.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// commit blocks until written, so the value is stored before the receiver returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(REFERRER_KEY, intent.getStringExtra("referrer")).commit();
	}

	/**
	 * "" until a referrer has been stored.
	 */
	public static String Referrer(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(REFERRER_KEY, "");
	}
}
