/* Stand-in for ZeeRabbit's SDK: the player's ZeeRabbit account for this run. The home screen is
 * a dialog that shows the points sent and signs the player in or out; only a signed-in player's
 * points are kept. */
package com.zeerabbit.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zeerabbit.sdk.ui.FlyerCard;

public class ZeeRabbit {
	private static boolean sm_authorized = false;
	private static int sm_points = 0;
	private static int sm_time = 0;

	public static void displaySdkHomeScreen(Activity activity) {
		new AlertDialog.Builder(activity).setTitle("ZeeRabbit").setMessage(getPlayerSummary())
				.setPositiveButton(sm_authorized ? "Sign out" : "Sign in", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sm_authorized = !sm_authorized;
					}
				}).show();
	}

	public static boolean isAuthorized() {
		return sm_authorized;
	}

	/**
	 * Adds points earned in time seconds to the signed-in player's totals.
	 */
	public static void sendPoints(int points, int time) {
		if (!sm_authorized)
			return;
		sm_points += points;
		sm_time += time;
	}

	public static String getPlayerSummary() {
		return sm_authorized ? sm_points + " points in " + sm_time + " s" : "Not signed in";
	}

	public static FlyerCard createFlyerCard(Activity activity, int viewId) {
		return new FlyerCard(activity, viewId);
	}
}
