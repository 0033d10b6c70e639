/*
 * onCreate loads the saved account name. From then on, Connect builds a fresh GoogleApiClient with
 * that name whenever onStart or setGameStart finds the game started and no client connected. A
 * failed connection shows the sign-in screen only after beginUserInitiatedSignIn. The account
 * picked there is saved and connected with. Sharing needs no connection, while cloud save and
 * achievements do nothing while signed out.
 */
package com.welberex.socialconnect;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.PlusShare;

import java.nio.charset.StandardCharsets;

/**
 * Google+ sign-in and Google Play games services for the native game: sign in and out, sharing,
 * cloud save and achievements. The account the player picks is remembered, so the client
 * connects with it once the game has started and on every onStart until the player signs out.
 */
public class GooglePlusSC implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private static final String LOG_TAG = "GooglePlusSC";

	/**
	 * The account name is kept in this private preference file under PREFERENCES_ACCOUNT.
	 */
	private static final String PREFERENCES_NAME = "GooglePlusSC";
	private static final String PREFERENCES_ACCOUNT = "accountName";

	/**
	 * The sign-in screen is started with this code, and onActivityResult takes only results with it.
	 */
	private static final int REQUEST_SIGN_IN = 9001;
	/**
	 * Passed with the achievements screen; onActivityResult ignores results with this code.
	 */
	private static final int REQUEST_ACHIEVEMENTS = 9002;

	/**
	 * The cloud save slot the game's text goes to.
	 */
	private static final int CLOUD_STATE_KEY = 0;

	private Activity m_activity;
	private GoogleApiClient m_client = null;
	private String m_accountName = null;
	/**
	 * Until setGameStart(true), onStart does not connect.
	 */
	private boolean m_bGameStarted = false;

	/**
	 * Set by beginUserInitiatedSignIn: only then does a failed connection show the sign-in screen.
	 */
	private boolean m_bUserInitiatedSignIn = false;

	public GooglePlusSC(Activity activity) {
		m_activity = activity;
	}

	private SharedPreferences GetPreferences() {
		return m_activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public void onCreate(Bundle savedInstanceState) {
		// Null when nothing was saved, or after signOut removed it.
		m_accountName = GetPreferences().getString(PREFERENCES_ACCOUNT, null);
	}

	/**
	 * Connects quietly, without the sign-in screen, once the game has started.
	 */
	public void onStart() {
		// isSignedIn keeps a connected client from being replaced.
		if (m_bGameStarted && !isSignedIn()) {
			Connect();
		}
	}

	public void onStop() {
		if (m_client != null) {
			m_client.disconnect();
		}
	}

	public void setGameStart(boolean bGameStarted) {
		m_bGameStarted = bGameStarted;
		// Lets a game that starts while the activity is already visible connect without waiting
		// for the next onStart.
		onStart();
	}

	public boolean isSignedIn() {
		return m_client != null && m_client.isConnected();
	}

	public void beginUserInitiatedSignIn() {
		if (!isSignedIn()) {
			m_bUserInitiatedSignIn = true;
			Connect();
		}
	}

	/**
	 * Forgets the account, so later starts stay signed out until the player signs in again.
	 */
	public void signOut() {
		m_accountName = null;
		// commit writes the removal before it returns.
		GetPreferences().edit().remove(PREFERENCES_ACCOUNT).commit();
		if (m_client != null) {
			m_client.disconnect();
		}
	}

	public void Sharing(String strText) {
		Intent shareIntent = new PlusShare.Builder(m_activity).setType("text/plain").setText(strText).getIntent();
		m_activity.startActivity(shareIntent);
	}

	public void SaveToCloud(String strData) {
		if (isSignedIn()) {
			// The text goes to slot 0 as UTF-8 bytes. While signed out the text is dropped, not
			// queued.
			AppStateManager.update(m_client, CLOUD_STATE_KEY, strData.getBytes(StandardCharsets.UTF_8));
		}
	}

	public void ShowAchievements() {
		if (isSignedIn()) {
			m_activity.startActivityForResult(Games.Achievements.getAchievementsIntent(m_client), REQUEST_ACHIEVEMENTS);
		}
	}

	public void UnlockAchievement(String strAchievementId) {
		if (isSignedIn()) {
			Games.Achievements.unlock(m_client, strAchievementId);
		}
	}

	/**
	 * The sign-in screen answers with the picked account, which is remembered and connected with.
	 * A cancelled sign-in leaves the player signed out.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SIGN_IN && resultCode == Activity.RESULT_OK) {
			// The sign-in result carries the picked account in the AccountManager.KEY_ACCOUNT_NAME
			// extra.
			m_accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			GetPreferences().edit().putString(PREFERENCES_ACCOUNT, m_accountName).commit();
			// A new client built with the new account replaces the one that failed.
			Connect();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d(LOG_TAG, "onConnected");
		// Cleared so that a later quiet reconnect that fails does not show the sign-in screen.
		m_bUserInitiatedSignIn = false;
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(LOG_TAG, "onConnectionSuspended: " + cause);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d(LOG_TAG, "onConnectionFailed: " + result.getErrorCode());
		if (m_bUserInitiatedSignIn && result.hasResolution()) {
			// Cleared before the resolution starts, so each user request shows the sign-in screen
			// at most once. Failures with no resolution are only logged.
			m_bUserInitiatedSignIn = false;
			result.startResolutionForResult(m_activity, REQUEST_SIGN_IN);
		}
	}

	private void Connect() {
		// Every call builds a new client, with this object as both the connection and the failure
		// callback.
		m_client = new GoogleApiClient.Builder(m_activity, this, this).setAccountName(m_accountName).build();
		m_client.connect();
	}
}
