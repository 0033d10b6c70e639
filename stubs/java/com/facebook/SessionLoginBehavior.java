/* Stand-in for Facebook's Android SDK: how the login screen is chosen. */
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK, SSO_ONLY, SUPPRESS_SSO
}
