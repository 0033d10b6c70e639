/* Stand-in for SponsorPay's SDK: the publisher calls. Requests go to the server named by the
 * string resource "sponsorpay_server"; currency answers count only when their signature matches
 * the security token, and the latest transaction id is kept for the next currency request. */
package com.sponsorpay.sdk.android.publisher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sponsorpay.sdk.android.SponsorPay;
import com.sponsorpay.sdk.android.UrlBuilder;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerDeltaOfCoinsResponse;
import com.sponsorpay.sdk.android.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.sdk.android.publisher.unlock.SPUnlockResponseListener;
import com.sponsorpay.sdk.android.publisher.unlock.UnlockedItemsResponse;

import java.util.HashMap;
import java.util.Map;

public class SponsorPayPublisher {
	private static final String PREFERENCES = "SponsorPayPublisherState";

	private static String serverUrl(Context context) {
		return context.getString(context.getResources().getIdentifier("sponsorpay_server", "string",
				context.getPackageName()));
	}

	/**
	 * This stand-in never shows a notification for earned coins.
	 */
	public static void displayNotificationForSuccessfullCoinRequest(boolean show) {
	}

	/**
	 * Asks for the coins earned since transactionId, or since the latest one received when it is
	 * null; the currency id is not used by this stand-in.
	 */
	public static void requestNewCoins(String credentialsToken, Context context,
			final SPCurrencyServerListener listener, String transactionId, Map<String, String> customParams,
			String currencyId) {
		final SponsorPay.Credentials credentials = SponsorPay.getCredentials(credentialsToken);
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		final String transactionKey = "latest_transaction_id_" + credentials.appId + "_" + credentials.userId;
		Map<String, String> params = new HashMap<String, String>(customParams);
		params.put("ltid", transactionId != null ? transactionId : preferences.getString(transactionKey, "NO_TRANSACTION"));
		String url = UrlBuilder.buildUrl(serverUrl(context) + "/vcs/v1/new_credit.json", credentials, params);
		new AsyncRequest(url, new AsyncRequest.AsyncRequestResultListener() {
			public void onAsyncRequestComplete(AsyncRequest request) {
				CurrencyServerDeltaOfCoinsResponse response = new CurrencyServerDeltaOfCoinsResponse();
				response.setResponseData(request);
				if (!response.hasError() && !response.verifySignature(credentials.securityToken))
					response.setError("ERROR_INVALID_RESPONSE_SIGNATURE", "The signature does not match the token");
				if (response.hasError()) {
					listener.onSPCurrencyServerError(response);
					return;
				}
				preferences.edit().putString(transactionKey, response.getLatestTransactionId()).commit();
				listener.onSPCurrencyDeltaReceived(response);
			}
		}).execute();
	}

	/**
	 * Asks for the unlock status of the app's items; the listener checks the signature.
	 */
	public static void requestUnlockItemsStatus(String credentialsToken, Context context,
			final SPUnlockResponseListener listener, Map<String, String> customParams) {
		String url = UrlBuilder.buildUrl(serverUrl(context) + "/vcs/v1/items.json",
				SponsorPay.getCredentials(credentialsToken), customParams);
		new AsyncRequest(url, new AsyncRequest.AsyncRequestResultListener() {
			public void onAsyncRequestComplete(AsyncRequest request) {
				UnlockedItemsResponse response = new UnlockedItemsResponse();
				response.setResponseData(request);
				if (response.hasError())
					listener.onSPUnlockRequestError(response);
				else
					listener.onSPUnlockItemsStatusResponseReceived(response);
			}
		}).execute();
	}

	/**
	 * The wall that unlocks one item; the activity still needs to be started.
	 */
	public static Intent getIntentForUnlockOfferWallActivity(String credentialsToken, Context context,
			String unlockItemId, String unlockItemName, HashMap<String, String> customParams) {
		Map<String, String> params = new HashMap<String, String>(customParams);
		params.put("itemid", unlockItemId);
		params.put("item_name", unlockItemName);
		return OfferWallActivity.intentFor(context, UrlBuilder.buildUrl(serverUrl(context) + "/mobile/unlock",
				SponsorPay.getCredentials(credentialsToken), params));
	}

	/**
	 * The offer wall; in this stand-in it always stays open and shows no currency name.
	 */
	public static Intent getIntentForOfferWallActivity(String credentialsToken, Context context,
			Boolean shouldStayOpen, String currencyName, HashMap<String, String> customParams) {
		return OfferWallActivity.intentFor(context, UrlBuilder.buildUrl(serverUrl(context) + "/mobile",
				SponsorPay.getCredentials(credentialsToken), customParams));
	}
}
