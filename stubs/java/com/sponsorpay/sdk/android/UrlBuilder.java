/* Stand-in for SponsorPay's SDK: request parameters and the request addresses made from them. */
package com.sponsorpay.sdk.android;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class UrlBuilder {

	/**
	 * Pairs keys[i] with values[i].
	 */
	public static Map<String, String> mapKeysToValues(String[] keys, String[] values) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keys.length; i++)
			map.put(keys[i], values[i]);
		return map;
	}

	/**
	 * The base address with the app id, user id, the time in seconds and the extra parameters.
	 */
	public static String buildUrl(String baseUrl, SponsorPay.Credentials credentials, Map<String, String> extraParams) {
		Uri.Builder builder = Uri.parse(baseUrl).buildUpon().appendQueryParameter("appid", credentials.appId)
				.appendQueryParameter("uid", credentials.userId)
				.appendQueryParameter("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		if (extraParams != null)
			for (Map.Entry<String, String> param : extraParams.entrySet())
				builder.appendQueryParameter(param.getKey(), param.getValue());
		return builder.build().toString();
	}
}
