/*
 * Stand-in for Google Play services: the sign-in client of the games services. It connects when
 * given the name of a Google account the device holds; otherwise it fails with SIGN_IN_REQUIRED,
 * resolved by the system's account chooser.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private static final String ACCOUNT_TYPE = "com.google";

	private final Context m_context;
	private final ConnectionCallbacks m_callbacks;
	private final OnConnectionFailedListener m_failedListener;
	private final String m_accountName;
	private boolean m_bConnected = false;

	GoogleApiClient(Builder builder) {
		m_context = builder.m_context;
		m_callbacks = builder.m_callbacks;
		m_failedListener = builder.m_failedListener;
		m_accountName = builder.m_accountName;
	}

	public void connect() {
		if (m_bConnected) {
			return;
		}
		// The callbacks run inside connect here, while the library answers them later, after
		// connect has returned.
		for (Account account : AccountManager.get(m_context).getAccountsByType(ACCOUNT_TYPE)) {
			if (account.name.equals(m_accountName)) {
				m_bConnected = true;
				m_callbacks.onConnected(null);
				return;
			}
		}
		m_failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
				AccountManager.newChooseAccountIntent(null, null, new String[] { ACCOUNT_TYPE }, false, null, null,
						null, null)));
	}

	public void disconnect() {
		m_bConnected = false;
	}

	public boolean isConnected() {
		return m_bConnected;
	}

	/**
	 * The signed-in account, which the services keep their per-player data under.
	 */
	public String getAccountName() {
		if (!m_bConnected) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		return m_accountName;
	}

	public static final class Builder {

		private final Context m_context;
		private final ConnectionCallbacks m_callbacks;
		private final OnConnectionFailedListener m_failedListener;
		private String m_accountName = null;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			m_context = context;
			m_callbacks = callbacks;
			m_failedListener = failedListener;
		}

		public Builder setAccountName(String accountName) {
			m_accountName = accountName;
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
