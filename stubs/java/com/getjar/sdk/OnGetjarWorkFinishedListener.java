/* Stand-in for GetJar's SDK: results of the client's background work (the stand-in has none). */
package com.getjar.sdk;

import android.content.Intent;

public interface OnGetjarWorkFinishedListener {
	void onWorkFinished(Intent resultsIntent);
}
