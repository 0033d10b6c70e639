/*
 * Each call builds the query from the stored access code, API key and start time, makes one
 * blocking GET on a fresh thread and always ends with exactly one nativeOnFlurryRewards call,
 * whether the request succeeded, was refused or threw.
 */
package com.welberex;

import android.net.Uri;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Asks Flurry's reward service (address R.string.flurryRewardsUrl) for the rewards granted since a
 * time and hands its answer to the engine through GameView.nativeOnFlurryRewards.
 */
public class FlurryRewardAPI {

	final static String LOG_TAG = "FlurryRewardAPI";

	private Test m_activity;
	private String m_accessCode;
	private String m_apiKey;

	public FlurryRewardAPI(Test activity, String accessCode, String apiKey)
	{
		m_activity = activity;
		m_accessCode = accessCode;
		m_apiKey = apiKey;
	}

	/**
	 * The request runs on its own thread. The engine gets 0 and the service's answer, or the HTTP
	 * status and its body when the service refuses, or -1 and the exception text when the request
	 * fails.
	 */
	public void RequestRewardsInThread(final GameView view, final long lastInstallTime)
	{
		new Thread()
		{
			public void run()
			{
				int resultCode;
				String rewards;
				try
				{
					// appendQueryParameter encodes each value, so codes and keys need no escaping
					// here.
					String url = Uri.parse(m_activity.getString(R.string.flurryRewardsUrl)).buildUpon()
							.appendQueryParameter("apiAccessCode", m_accessCode)
							.appendQueryParameter("apiKey", m_apiKey)
							.appendQueryParameter("startTime", String.valueOf(lastInstallTime)).build().toString();
					HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
					int status = response.getStatusLine().getStatusCode();
					// Any status other than 200 passes through as the result code, e.g. 404 stays
					// 404, so the engine can tell 0 from a refusal.
					resultCode = status == HttpStatus.SC_OK ? 0 : status;
					rewards = EntityUtils.toString(response.getEntity());
				}
				catch (Exception e)
				{
					Log.e(LOG_TAG, "Rewards request failed: " + e);
					resultCode = -1;
					// String.valueOf turns a null message into "null", so the engine never
					// receives a null string.
					rewards = String.valueOf(e.getMessage());
				}
				// Runs on the worker thread, not on the GL or UI thread.
				view.nativeOnFlurryRewards(resultCode, rewards);
			}
		}.start();
	}
}
