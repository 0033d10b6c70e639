/* Stand-in for Facebook's Android SDK: who sees what the app publishes. */
package com.facebook;

public enum SessionDefaultAudience {
	/**
	 * There is no NONE value here, unlike the SDK's enum.
	 */
	ONLY_ME, FRIENDS, EVERYONE
}
