/* Stand-in for GetJar's SDK: a failed connection and the intent that resolves it (picking an account). */
package com.getjar.sdk;

import android.content.Intent;

public class GetjarConnectionResult {
	private final Intent mResolutionIntent;

	GetjarConnectionResult(Intent resolutionIntent) {
		mResolutionIntent = resolutionIntent;
	}

	public boolean hasResolution() {
		return mResolutionIntent != null;
	}

	public Intent getResolutionIntent() {
		return mResolutionIntent;
	}
}
