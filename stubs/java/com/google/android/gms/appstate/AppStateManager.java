/*
 * Stand-in for Google Play games services' cloud save: no server is called; each saved state is
 * logged under the tag AppStateManager as "update(account, key, text)".
 */
package com.google.android.gms.appstate;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.nio.charset.StandardCharsets;

public final class AppStateManager {

	public static void update(GoogleApiClient client, int stateKey, byte[] data) {
		Log.d("AppStateManager", "update(" + client.getAccountName() + ", " + stateKey + ", "
				+ new String(data, StandardCharsets.UTF_8) + ")");
	}
}
