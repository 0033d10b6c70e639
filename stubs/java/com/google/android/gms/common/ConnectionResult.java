/* Stand-in for Google Play services: why a client could not connect, and the screen that resolves it. */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

public class ConnectionResult {

	public static final int SIGN_IN_REQUIRED = 4;

	private final int m_errorCode;
	private final Intent m_resolution;

	public ConnectionResult(int errorCode, Intent resolution) {
		m_errorCode = errorCode;
		m_resolution = resolution;
	}

	public int getErrorCode() {
		return m_errorCode;
	}

	public boolean hasResolution() {
		return m_resolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) {
		// An Intent is started here, while the library holds a PendingIntent and starts it with
		// startIntentSenderForResult.
		activity.startActivityForResult(m_resolution, requestCode);
	}
}
