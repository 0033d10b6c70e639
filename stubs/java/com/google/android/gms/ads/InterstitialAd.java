/* Stand-in for the Google Mobile Ads SDK (AdMob): an interstitial for one ad unit. A load
 * succeeds when the device is online, and the ad shows as a dialog. */
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private final Context mContext;
	private String mAdUnitId = null;
	private AdListener mAdListener = null;
	private boolean mLoaded = false;

	public InterstitialAd(Context context) {
		mContext = context;
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	/**
	 * Answers the listener on the main thread: loaded, or failed with the reason.
	 */
	public void loadAd(AdRequest request) {
		// The ad unit id is not checked here, while the SDK throws IllegalStateException when
		// loadAd runs before setAdUnitId.
		NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		final boolean online = network != null && network.isConnected();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				mLoaded = online;
				if (mLoaded)
					mAdListener.onAdLoaded();
				else
					mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
			}
		});
	}

	/**
	 * Shows a loaded ad once; closing it tells the listener.
	 */
	public void show() {
		if (!mLoaded)
			return;
		mLoaded = false;
		new AlertDialog.Builder(mContext).setTitle("Ad").setMessage("Interstitial: " + mAdUnitId)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						mAdListener.onAdClosed();
					}
				}).show();
		mAdListener.onAdOpened();
	}
}
