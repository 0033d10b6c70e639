package com.welberex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Reports the install with its referrer to MdotM's conversion address (R.string.mdotmTrackUrl),
 * with the package name and the device's Android id.
 */
public class MdotmReceiver extends BroadcastReceiver
{
	final static String LOG_TAG = "MdotmReceiver";

	/**
	 * The request runs on its own thread; a failure is only logged.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String url = Uri.parse(context.getString(R.string.mdotmTrackUrl)).buildUpon()
				.appendQueryParameter("package", context.getPackageName())
				.appendQueryParameter("referrer", intent.getStringExtra("referrer"))
				.appendQueryParameter("deviceid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
				.build().toString();
		new Thread()
		{
			public void run()
			{
				try
				{
					HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
					Log.i(LOG_TAG, "Install reported, status " + response.getStatusLine().getStatusCode());
				}
				catch (Exception e)
				{
					Log.e(LOG_TAG, "Install report failed: " + e);
				}
			}
		}.start();
	}
}
