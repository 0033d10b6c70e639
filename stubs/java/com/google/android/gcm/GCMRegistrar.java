/* Stand-in for Google's GCM client helper: the registration id this device holds for the app is
 * kept in the preferences file "com.google.android.gcm" under "regId"; "" when there is none. */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
	public static String getRegistrationId(Context context) {
		// There is no app-version check here, while the helper drops an id stored under an older
		// app version.
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).getString("regId", "");
	}
}
