/*
 * Gives a Getjar intent value equality, so a set or map holds one entry per type and voucher pair.
 */
package com.welberex.getjar;

import android.content.Intent;

import java.util.Arrays;

/**
 * An intent from the Getjar API, queued for processing. Two wrappers are equal when their intents carry the same
 * Getjar intent type and voucher token, so the same voucher is queued once.
 */
public class GetjarIntentWrapper {
	private final Intent mIntent;

	public GetjarIntentWrapper(Intent intent) {
		mIntent = intent;
	}

	public Intent getIntent() {
		return mIntent;
	}

	/**
	 * The extras are read on every call, so changing them after the wrapper is in a hash set moves
	 * its hash. A null extra compares equal to null.
	 */
	private Object[] key() {
		return new Object[] { mIntent.getStringExtra("getjar.intent.type"), mIntent.getStringExtra("getjar.voucher_token") };
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof GetjarIntentWrapper && Arrays.equals(key(), ((GetjarIntentWrapper) other).key());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(key());
	}
}
