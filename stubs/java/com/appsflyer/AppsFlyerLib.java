/* Stand-in for AppsFlyer's attribution SDK: logs the launch it would track under the tag
 * "AppsFlyerLib" instead of sending it to AppsFlyer. */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
	public static void sendTracking(Context context, String devKey) {
		Log.i("AppsFlyerLib", "sendTracking(" + context.getPackageName() + ", " + devKey + ")");
	}
}
