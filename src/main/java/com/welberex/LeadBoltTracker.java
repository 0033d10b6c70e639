/*
 * TrackApp builds the address with encoded query parameters and hands it to Get, which
 * MdotmReceiver also reuses; nothing waits for the outcome or returns it.
 */
package com.welberex;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Tells LeadBolt's tracking address (R.string.leadBoltTrackUrl) that the app was installed and run,
 * with the package name and the device's Android id.
 */
public class LeadBoltTracker {

	final static String LOG_TAG = "LeadBoltTracker";

	public static void TrackApp(final Context context)
	{
		// The device's Android id from Settings.Secure is sent under the udid parameter name.
		final String url = Uri.parse(context.getString(R.string.leadBoltTrackUrl)).buildUpon()
				.appendQueryParameter("app", context.getPackageName())
				.appendQueryParameter("udid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
				.build().toString();
		Get(url, LOG_TAG);
	}

	/**
	 * Sends a GET to the url on its own thread; the status or the failure is only logged.
	 */
	static void Get(final String url, final String logTag)
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					// The response body is never read; only its status is logged.
					HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
					Log.i(logTag, "GET " + url + ", status " + response.getStatusLine().getStatusCode());
				}
				catch (Exception e)
				{
					Log.e(logTag, "GET " + url + " failed: " + e);
				}
			}
		}.start();
	}
}
