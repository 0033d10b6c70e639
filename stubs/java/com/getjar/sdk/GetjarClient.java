/* Stand-in for GetJar's SDK client (com.getjar.sdk): connects with the device's Google account, gives the
 * interstitial and purchase screens' intents and redeems vouchers, answering on the main thread. It answers
 * unpaid: the purchase screen ends cancelled and no voucher exists, unless a test's own call sets the voucher
 * that the next purchase pays with (setVoucher). A voucher redeems until it is confirmed, then reports status 3
 * (already redeemed); an unknown one reports status 2. */
package com.getjar.sdk;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GetjarClient {
	private static String sVoucherToken = null;
	private static final Map<String, String> sIssuedVouchers = new HashMap<String, String>();
	private static final Set<String> sConfirmedVouchers = new HashSet<String>();

	private final Context mContext;
	private final GetjarConnectionCallbacks mConnectionCallbacks;
	private final String mAccountPickerTitle;
	private Account mAccount = null;

	public static void setVoucher(String voucherToken) {
		sVoucherToken = voucherToken;
	}

	/**
	 * What the purchase screen started with a purchase intent returns: the set voucher for the intent's amount,
	 * otherwise cancelled.
	 */
	public static Instrumentation.ActivityResult purchaseScreenResult(Intent purchaseIntent) {
		if (sVoucherToken == null)
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
		sIssuedVouchers.put(sVoucherToken, purchaseIntent.getLongExtra("amount", 0) + " "
				+ purchaseIntent.getStringExtra("productName"));
		Intent data = new Intent().putExtra("getjar", true).putExtra("getjar.intent.type", "redeem_voucher")
				.putExtra("getjar.voucher_token", sVoucherToken);
		sVoucherToken = null;
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}

	private GetjarClient(Builder builder) {
		mContext = builder.mContext;
		mConnectionCallbacks = builder.mConnectionCallbacks;
		mAccountPickerTitle = builder.mAccountPickerTitle;
	}

	public void connect() {
		final android.accounts.Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
		answer(new Runnable() {
			public void run() {
				if (accounts.length == 0) {
					mConnectionCallbacks.onConnectionFailed(new GetjarConnectionResult(AccountManager
							.newChooseAccountIntent(null, null, new String[] { "com.google" }, mAccountPickerTitle,
									null, null, null)));
					return;
				}
				mAccount = new Account(accounts[0].name);
				mConnectionCallbacks.onConnected();
			}
		});
	}

	public boolean isConnected() {
		return mAccount != null;
	}

	public Account getCurrentAccount() {
		return mAccount;
	}

	public Intent getInterstitialIntent(String placement, String currencyKey) {
		return new Intent("com.getjar.sdk.INTERSTITIAL").putExtra("placement", placement).putExtra("currencyKey",
				currencyKey);
	}

	public Intent getPurchaseIntent(String productId, String productName, String productDescription, long amount) {
		return new Intent("com.getjar.sdk.PURCHASE").putExtra("productId", productId)
				.putExtra("productName", productName).putExtra("productDescription", productDescription)
				.putExtra("amount", amount);
	}

	public void redeemVoucher(final String voucherToken, String developerPayload,
			final OnGetjarVoucherRedeemedListener listener) {
		final String displayAmount = sIssuedVouchers.get(voucherToken);
		final int statusCode = displayAmount == null ? 2 : sConfirmedVouchers.contains(voucherToken) ? 3 : 0;
		answer(new Runnable() {
			public void run() {
				listener.onVoucherRedeemed(statusCode, statusCode != 0 ? null : new GetjarVoucherRedeemedResult(
						"{\"voucher_token\":\"" + voucherToken + "\",\"currency_display_amount\":\"" + displayAmount
								+ "\"}"));
			}
		});
	}

	public void confirmVoucher(String voucherToken) {
		sConfirmedVouchers.add(voucherToken);
	}

	private static void answer(Runnable response) {
		new Handler(Looper.getMainLooper()).post(response);
	}

	public static class Builder {
		private final Context mContext;
		private final GetjarConnectionCallbacks mConnectionCallbacks;
		private String mAccountPickerTitle = null;

		public Builder(String appToken, Context context, Intent intent, OnGetjarWorkFinishedListener workFinishedListener,
				GetjarConnectionCallbacks connectionCallbacks) {
			mContext = context;
			mConnectionCallbacks = connectionCallbacks;
		}

		public Builder setAccountPickerTitle(String title) {
			mAccountPickerTitle = title;
			return this;
		}

		public GetjarClient create() {
			return new GetjarClient(this);
		}
	}
}
