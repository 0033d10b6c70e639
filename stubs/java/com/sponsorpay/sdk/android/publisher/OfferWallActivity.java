/* Stand-in for SponsorPay's SDK: the activity that shows an offer or unlock wall page. */
package com.sponsorpay.sdk.android.publisher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public class OfferWallActivity extends Activity {
	static final String EXTRA_URL = "EXTRA_URL";

	static Intent intentFor(Context context, String url) {
		return new Intent(context, OfferWallActivity.class).putExtra(EXTRA_URL, url);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}
}
