/*
 * Returns null when the app has no metadata or the key is absent, which
 * BillingService.verifyPurchase treats as every purchase failing.
 */
package com.welberex;

import android.content.Context;
import android.os.Bundle;

/**
 * The app's Google Play public key (Base64 of its X.509 RSA key), which purchase signatures are checked against.
 * It comes from the manifest meta-data BILLING_PUBLIC_KEY. No key ships, so until a build sets one no purchase
 * verifies.
 */
public class PublicKeyExtractor {
	public static String getPublicKey(Context context) {
		Bundle metaData = Test.GetAppMetadata(context);
		return metaData != null ? metaData.getString("BILLING_PUBLIC_KEY") : null;
	}
}
