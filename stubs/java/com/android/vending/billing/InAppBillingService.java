/* Stand-in for the Play Store's in-app billing service (IInAppBillingService, API version 3), reduced to the
 * calls BillingService makes. It answers unpaid: the purchase flow ends cancelled and nothing is owned, unless a
 * test's own call sets the account's purchase (setPurchase), switches billing off (setBillingSupported) or cuts
 * the connection (setConnected), after which every call throws DeadObjectException. */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService {
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;

	private static boolean sBillingSupported = true;
	private static boolean sConnected = true;
	private static String sPurchaseData = null;
	private static String sSignature = null;

	public static void setBillingSupported(boolean supported) {
		sBillingSupported = supported;
	}

	public static void setConnected(boolean connected) {
		sConnected = connected;
	}

	/**
	 * The account's purchase (INAPP_PURCHASE_DATA JSON and its signature, null for none): it is owned, and the
	 * purchase flow for its productId ends with it.
	 */
	public static void setPurchase(String purchaseData, String signature) {
		sPurchaseData = purchaseData;
		sSignature = signature;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
		if (!sConnected)
			throw new DeadObjectException();
		// Only "inapp" is supported here; the real service also reports "subs" as supported where
		// subscriptions are available.
		return sBillingSupported && apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
		// BUY_INTENT holds a plain Intent here, whereas the real service returns a PendingIntent.
		if (answer.getInt("RESPONSE_CODE") == RESULT_OK)
			answer.putParcelable("BUY_INTENT", new Intent("com.android.vending.billing.PURCHASE")
					.setPackage("com.android.vending").putExtra("packageName", packageName).putExtra("sku", sku)
					.putExtra("developerPayload", developerPayload));
		return answer;
	}

	/**
	 * What the store's purchase screen started with a buy intent returns: the account's purchase when it is for
	 * the intent's item, otherwise cancelled.
	 */
	public static Instrumentation.ActivityResult purchaseScreenResult(Intent buyIntent) throws JSONException {
		Intent data = new Intent();
		if (sPurchaseData == null
				|| !new JSONObject(sPurchaseData).optString("productId").equals(buyIntent.getStringExtra("sku")))
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED,
					data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
		data.putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", sPurchaseData)
				.putExtra("INAPP_DATA_SIGNATURE", sSignature);
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException {
		ArrayList<String> purchases = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		if (sPurchaseData != null) {
			purchases.add(sPurchaseData);
			signatures.add(sSignature);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
		// Unlike the real service, this returns no INAPP_PURCHASE_ITEM_LIST or
		// INAPP_CONTINUATION_TOKEN, and it ignores the continuation token.
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}
}
