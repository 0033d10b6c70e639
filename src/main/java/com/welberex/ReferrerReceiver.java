/*
 * Ignores the intent's contents and only triggers FlurryReportAPI.ReportUdidToWelberexServer with
 * the context.
 */
package com.welberex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reports the install to the Welberex server with the referrer that ReferralReceiver stored and
 * the device's id.
 */
public class ReferrerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		FlurryReportAPI.ReportUdidToWelberexServer(context);
	}
}
