/*
 * Sends analytics events to Flurry through static methods that share one session.
 * StartFlurrySession records the activity and key and sets the initialized flag. Every send path
 * checks that flag and posts its FlurryAgent call onto that activity's UI thread, so events sent
 * before a start or after EndFlurrySession are dropped. The resource-based ReportEvent overloads
 * read event and parameter names from string resources, and the array variant picks its value by
 * index; the purchase and download helpers report their results this way.
 * ReportUdidToWelberexServer issues one GET on a background thread and reports its status or error
 * as an event.
 */
package com.welberex;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FlurryReportAPI {

	final static String LOG_TAG = "FlurryReportAPI";
	
	/**
	 * Held only while a session is active; SendEvent and EndTimedEvent dereference sm_activity,
	 * and they reach it only after m_initialized is true.
	 */
	static String sm_flurryApiKey = null;
	static Test sm_activity = null;
	/**
	 * Set after the start Runnable is posted, so any event sent afterwards is queued behind
	 * onStartSession on the same UI thread.
	 */
	static AtomicBoolean m_initialized = new AtomicBoolean(false);
	
	
	public static void StartFlurrySession(Test activity, String catalogIntentName, final String flurryApiKey, final String uID)
	{
		// A null or empty key, or a null activity, leaves the session unstarted, so every later
		// event is silently dropped.
		if(!FlurryAPIKeyValid(flurryApiKey) || activity == null)
			return;
		sm_flurryApiKey = flurryApiKey;
		sm_activity = activity;
		{
			// The flag below is set without waiting for this Runnable to run.
			activity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					FlurryAgent.onStartSession(activity, flurryApiKey);
					FlurryAgent.setUserId(uID);
				}
			});
		}
		m_initialized.set(true);
		Log.i(LOG_TAG, "Flurry session started. API key is "+sm_flurryApiKey );
	}
	
	public static void EndFlurrySession()
	{
		if(!m_initialized.get())
			return;
		// Runs on the caller's thread, unlike the start; clearing the activity and the flag
		// afterwards makes later sends return early.
		FlurryAgent.onEndSession(sm_activity);
		sm_activity = null;
		m_initialized.set(false);
		Log.i(LOG_TAG, "Flurry session finished.");
	}

	private static boolean FlurryAPIKeyValid(final String flurryApiKey) 
	{
		return flurryApiKey != null && !flurryApiKey.equals("");
	}

	public static void ReportEvent(final String eventId, final String paramName, final String paramValue)  
	{
		// eventId is not checked here; only a null name or value skips the event.
		if(paramName==null || paramValue == null)
			return;
		
		try
		{
			Map<String, String> localFlurryParams = new HashMap<String, String>();
			localFlurryParams.put(paramName, paramValue);
			SendEvent(eventId, localFlurryParams, false);
		}
		catch (Exception e){ e.printStackTrace(); }
	}
	
	public static void ReportEvent(final String eventId, final boolean timed)
	{
		SendEvent(eventId, null, timed);
	}

	public static void ReportEvent(final Context ctx, int eventId, int paramId, String paramValue)
	{
		String param = null;
		String event = null;
		try
		{
			// An unknown resource id makes getString throw, and the catch below swallows it, so
			// nothing is sent.
			event = ctx.getString(eventId);
			param = ctx.getString(paramId);
			if(param==null || event == null || paramValue==null)
				return;
			Map<String, String> localFlurryParams = new HashMap<String, String>();
			localFlurryParams.put(param, paramValue);
			SendEvent(event, localFlurryParams, false);
		}
		catch (Exception e){ e.printStackTrace(); }
	}
	
	public static void ReportEvent(final Context ctx, int eventId, int paramId, String paramValue, int valuesArrayId, int valueId, String value)
	{
		String param = null;
		String event = null;
		String actualValue = null;
		try
		{
			event = ctx.getString(eventId);
			param = ctx.getString(paramId);
			// A non-empty paramValue is appended to the parameter name, not the value: name
			// "Result" with product "gold" gives the key "Resultgold".
			if(paramValue != null && paramValue.length() != 0)
				param += paramValue;
			String[] values = ctx.getResources().getStringArray(valuesArrayId);
			// A valueId past the array's end is only logged. A negative one throws, and the catch
			// swallows it.
			if(values == null || valueId >= values.length)
				Log.e(LOG_TAG,"ReportEvent. Unknown value: '"+valueId+"' for event '"+event+"' with parameters: "+param);
			else
			{
				Map<String, String> localFlurryParams = new HashMap<String, String>();
				actualValue = values[valueId];
				// The extra text is appended to the chosen array entry: entry "failed" with value
				// "404" gives "failed404".
				if(value != null && value.length() != 0)
					actualValue += value;
				localFlurryParams.put(param, actualValue);
				SendEvent(event, localFlurryParams, false);
			}
		}
		catch (Exception e){ e.printStackTrace(); }
	}

	
	public static void SendEvent(final String eventId, final Map<String, String> parameters, final boolean timed)
	{
		if(!m_initialized.get())
			return;
		sm_activity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				try
				{
					// Three cases: non-empty parameters with timed true, non-empty parameters
					// untimed, or no parameters at all, where null and an empty map are treated
					// alike.
					if(parameters != null && !parameters.isEmpty())
					{
						if(timed)
							FlurryAgent.logEvent(eventId, parameters, timed);
						else
							FlurryAgent.logEvent(eventId, parameters);
					}
					else
						FlurryAgent.logEvent(eventId, timed);
				}
				catch (Exception e){ e.printStackTrace(); }
			}
		});
	}
	
	public static void EndTimedEvent(final String eventId)
	{
		if(!m_initialized.get())
			return;
		sm_activity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				FlurryAgent.endTimedEvent(eventId);
			}
		});
	}
	
	/**
	 * These constants are indexes into the PurchaseResultsValues array, so each must stay below
	 * that array's length.
	 */
	public class PurchaseEventValue
	{
		
		public final static int EXCEPTION  = 5;
		public final static int MARKET_ERROR = 4;
		public final static int RESTORED = 6;
	}
	
	public static void ReportPurchaseEvent(Context ctx, String productId, final int valueId)
	{
		// productId goes into the parameter name and valueId picks the array entry. For example,
		// EXCEPTION (5) sends the array's sixth string.
		ReportEvent(ctx, R.string.PurchaseEvent, R.string.PurchaseResultsParam, productId, R.array.PurchaseResultsValues, valueId, null);
	}
	
	/**
	 * The ordinal indexes DownloadResultsValues, so COMPLETE sends entry 2. Reordering or
	 * inserting constants changes what is reported.
	 */
	public static enum DownloadEventValue
	{
		SCREEN_SHOWN,
		REQUESTED,
		COMPLETE,
		FAILED,
		CANCELED
	}
	
	public static void ReportDownloadEvent(Context ctx, DownloadEventValue valueId, String value)
	{
		ReportEvent(ctx, R.string.DownloadEvent, R.string.DownloadResultsParam, null, R.array.DownloadResultsValues, valueId.ordinal(), value);
	}
	
	public static void ReportUdidToWelberexServer(final Context context)
	{
		try 
		{
			
			// The request runs on its own thread so the caller does not block on the network; the
			// outcome arrives later as an event.
			new Thread() 
			{
				public void run() 
				{
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = getWelberexRequest(context);
					HttpResponse httpResponse;
					try 
					{
						httpResponse = httpClient.execute(httpGet);
						Integer responseStatus = httpResponse.getStatusLine().getStatusCode();
						ReportEvent(context, R.string.WelberexReportEvent, R.string.WelberexReportResultsParam, responseStatus.toString());
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
						ReportEvent(context, R.string.WelberexReportEvent, R.string.WelberexReportResultsParam, "HTTP exception:" +e.getMessage());
					}
					finally
					{
						// Releases the client's connections whether execute succeeded or threw.
						httpClient.getConnectionManager().shutdown();
					}
					
				}
			}.start();			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			ReportEvent(context, R.string.WelberexReportEvent, R.string.WelberexReportResultsParam, "Report exception:" +e.getMessage());
		}
	}

	private static String welberexCallUrl;
	
	private static HttpGet getWelberexRequest(final Context context) 
	{
		String referrer = getReferrer(context);
		// The URL is built only on the first call, so that call's referrer and device id are
		// reused by every later request.
		if(welberexCallUrl == null)
		{
			welberexCallUrl = "http://udid.logger.services.gamestudio.example/track.php" +
			"?action=buy" +
			"&gameId=" + context.getPackageName() +
			"&referrer=" + Uri.encode(referrer) +
			"&UDID=" + getUdId(context);
		}
		// Unlike the URL, this referrer event is reported on every call.
		ReportEvent(context, R.string.WelberexReportEvent, R.string.WelberexReportReferrerParam, referrer);
		return new HttpGet(welberexCallUrl);
	}

	private static String getUdId(final Context context) 
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	private static String getReferrer(final Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads the "referrer" key of the default shared preferences and falls back to "unknown".
		// InstallReferrerReceiver writes to a different file and key.
		return prefs.getString("referrer", "unknown");
	}
}
