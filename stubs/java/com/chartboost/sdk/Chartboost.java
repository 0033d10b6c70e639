/* Stand-in for Chartboost's ad SDK: one shared instance that follows the host activity's
 * life cycle and shows an interstitial for a location as a dialog over the started activity. */
package com.chartboost.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Chartboost {
	private static final String LOG_TAG = "Chartboost";
	private static Chartboost sm_instance = null;

	private String mAppId = null;
	private String mAppSignature = null;
	private Activity mActivity = null;
	private boolean mSessionStarted = false;
	private AlertDialog mImpression = null;

	public static Chartboost sharedChartboost() {
		if (sm_instance == null)
			sm_instance = new Chartboost();
		return sm_instance;
	}

	/**
	 * Binds the app's id and signature; the delegate is not used by this stand-in.
	 */
	public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
		mAppId = appId;
		mAppSignature = appSignature;
		mActivity = activity;
	}

	/**
	 * Impressions are always dialogs over the host activity here.
	 */
	public void setImpressionsUseActivities(boolean useActivities) {
	}

	public void onStart(Activity activity) {
		mActivity = activity;
	}

	public void startSession() {
		// Here a session needs only a non-null id and signature, and nothing reaches Chartboost's
		// servers, unlike the SDK.
		mSessionStarted = mAppId != null && mAppSignature != null;
	}

	public void onStop(Activity activity) {
		mSessionStarted = false;
	}

	public void onDestroy(Activity activity) {
		if (mImpression != null)
			mImpression.dismiss();
		mImpression = null;
		mActivity = null;
	}

	/**
	 * Shows an interstitial for the location when a session runs; may be called from any thread.
	 */
	public void showInterstitial(final String location) {
		if (!mSessionStarted || mActivity == null) {
			Log.w(LOG_TAG, "No session: interstitial for " + location + " not shown");
			return;
		}
		final Activity activity = mActivity;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				mImpression = new AlertDialog.Builder(activity).setTitle("Chartboost")
						.setMessage("Interstitial: " + location).show();
			}
		});
	}

	/**
	 * Closes a showing interstitial; true when there was one to close.
	 */
	public boolean onBackPressed() {
		if (mImpression == null || !mImpression.isShowing())
			return false;
		mImpression.dismiss();
		mImpression = null;
		return true;
	}
}
