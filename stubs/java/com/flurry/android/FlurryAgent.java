/* Stand-in for Flurry's analytics SDK: logs every session and event call under the tag
 * "FlurryAgent" instead of sending it to Flurry. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent {
	static final String LOG_TAG = "FlurryAgent";

	/**
	 * The context goes unused here, while Flurry's agent starts its session for that context.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.i(LOG_TAG, "onStartSession(" + apiKey + ")");
	}

	public static void onEndSession(Context context) {
		Log.i(LOG_TAG, "onEndSession()");
	}

	public static void setUserId(String userId) {
		Log.i(LOG_TAG, "setUserId(" + userId + ")");
	}

	public static void logEvent(String eventId, boolean timed) {
		Log.i(LOG_TAG, "logEvent(" + eventId + ", " + timed + ")");
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(LOG_TAG, "logEvent(" + eventId + ", " + new TreeMap<String, String>(parameters) + ")");
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		Log.i(LOG_TAG, "logEvent(" + eventId + ", " + new TreeMap<String, String>(parameters) + ", " + timed + ")");
	}

	public static void endTimedEvent(String eventId) {
		Log.i(LOG_TAG, "endTimedEvent(" + eventId + ")");
	}
}
