/* Stand-in for GetJar's SDK: the client's connection callbacks. */
package com.getjar.sdk;

public interface GetjarConnectionCallbacks {
	void onConnected();

	void onConnectionFailed(GetjarConnectionResult result);
}
