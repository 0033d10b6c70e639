/* Stand-in for SponsorPay's SDK: starting it for an app and user gives a credentials token
 * that the publisher calls take to find the app id, user id and security token again. */
package com.sponsorpay.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SponsorPay {
	private static final Map<String, Credentials> sm_credentials = new HashMap<String, Credentials>();

	public static class Credentials {
		public final String appId;
		public final String userId;
		public final String securityToken;

		Credentials(String appId, String userId, String securityToken) {
			this.appId = appId;
			this.userId = userId;
			this.securityToken = securityToken;
		}
	}

	/**
	 * Keeps the credentials; the same app and user give the same token, the last security token winning.
	 */
	public static String start(String appId, String userId, String securityToken, Context context) {
		String token = appId + "#" + userId;
		sm_credentials.put(token, new Credentials(appId, userId, securityToken));
		return token;
	}

	public static Credentials getCredentials(String credentialsToken) {
		return sm_credentials.get(credentialsToken);
	}
}
