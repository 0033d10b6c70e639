/*
 * Connects the app to Facebook through the SDK's Session API and reports outcomes to native code
 * through nativeOnFacebookActionCompleted, with an action code, a result code and a string. The
 * lifecycle methods restore or create the active session and attach the shared status callback.
 * Graph requests either go into a batch list that ExecuteBatchedRequests sends, or pass through
 * TryExecuteRequest. TryExecuteRequest runs a request on the UI thread or, when it needs
 * authorization and the session is not open, queues it and starts Login. SessionStatusCallback
 * drains that queue once the session opens and reports state changes with action code 0.
 */
package com.welberex.socialconnect;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FacebookSC extends SocialConnectInstance {

	private static final String LOG_TAG = "FacebookSC";

	/**
	 * Login and permission requests carry this code, and onActivityResult forwards only results
	 * with it, or with the SDK's default code that openActiveSession logs in with, to the session.
	 */
	private static final int REQUEST_CODE = 1467425727;

	/**
	 * Permissions asked for when Login opens a session that is not yet opened or closed.
	 */
	private static final List<String> READ_PERMISSIONS = Arrays.asList("user_birthday", "user_location");

	/**
	 * A single instance, so removeCallback in onStop removes the same object that onStart added.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	/**
	 * Runnables waiting for an open session; copy-on-write lets a snapshot be taken and iterated
	 * while new requests are added.
	 */
	private Collection<Runnable> m_aDeferredRequests = new CopyOnWriteArrayList<Runnable>();

	/**
	 * Requests collected in batch mode until ExecuteBatchedRequests sends them together.
	 */
	private Collection<Request> m_aBatchedRequests = new CopyOnWriteArrayList<Request>();

	public FacebookSC(SocialConnectMng mng) {
		super(mng);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// A session is restored or created only when none is active; an existing active session is
		// reused as it is.
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				// Uses the state that onSaveInstanceState stored, when there is any.
				session = Session.restoreSession(GetActivity(), null, statusCallback, savedInstanceState);
			}
			if (session == null) {
				ApplicationInfo ai = null;
				try {
					ai = GetActivity().getPackageManager().getApplicationInfo(GetActivity().getPackageName(),
							PackageManager.GET_META_DATA);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				ai.metaData.getString("FACEBOOK_ID");

				session = new Session(GetActivity());
			}
			Session.setActiveSession(session);
			// CREATED_TOKEN_LOADED means a cached token was loaded, so the session is opened right
			// away with the status callback.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(GetActivity()).setCallback(statusCallback));
			}
		}

	}

	@Override
	public void onStart() {
		// Relies on an active session existing, which onCreate ensures by setting one.
		Session.getActiveSession().addCallback(statusCallback);
	}

	@Override
	public void onStop() {
		Session.getActiveSession().removeCallback(statusCallback);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only these two codes reach the session: REQUEST_CODE from Login and RequestPermissions,
		// and the SDK default from openActiveSession.
		if (REQUEST_CODE == requestCode || Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE == requestCode) {
			Session.getActiveSession().onActivityResult(GetActivity(), requestCode, resultCode, data);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Session session = Session.getActiveSession();
		// Pairs with the restoreSession call in onCreate.
		Session.saveSession(session, outState);
	}

	public void Login() {

		Log.d(LOG_TAG, "Logging in");
		Session session = Session.getActiveSession();
		// A session that is neither opened nor closed can still be opened, here with custom
		// permissions and REQUEST_CODE; otherwise openActiveSession sets up a new session with the
		// SDK's default request code.
		if (!session.isOpened() && !session.isClosed()) {
			Session.OpenRequest openRequest = new Session.OpenRequest(GetActivity()).setCallback(statusCallback)
					.setPermissions(READ_PERMISSIONS).setDefaultAudience(SessionDefaultAudience.FRIENDS)
					.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK).setRequestCode(REQUEST_CODE);

			session.openForRead(openRequest);
		} else {
			Session.openActiveSession(GetActivity(), true, statusCallback);
		}

	}

	/**
	 * Returns 0 when a request was sent, and 1 when it was skipped because the flags were wrong,
	 * no session was open, or every permission is already granted.
	 */
	public int RequestPermissions(boolean bReadPermissions, boolean bPublishPermissions, String[] szPermissions,
			int iAudienceCode, int iLoginBehaviorCode) {

		Log.d(LOG_TAG, "RequestPermissions called");

		// check for incorrect permition selection
		if (!(bReadPermissions ^ bPublishPermissions)) {
			return 1;
		}

		List<String> aPermissions = Arrays.asList(szPermissions);

		// One-element arrays act as out-parameters, so DecodeAudienceAndBehavior can replace these
		// defaults; unknown codes keep FRIENDS and SSO_WITH_FALLBACK.
		SessionLoginBehavior[] behavior = { SessionLoginBehavior.SSO_WITH_FALLBACK };
		SessionDefaultAudience[] audience = { SessionDefaultAudience.FRIENDS };

		DecodeAudienceAndBehavior(iAudienceCode, audience, iLoginBehaviorCode, behavior);

		Session session = Session.getActiveSession();

		if (session == null || !session.isOpened()) {
			return 1;
		}

		List<String> aSessionPermissions = session.getPermissions();
		if (aSessionPermissions.containsAll(aPermissions)) {
			// session already has these permissions
			return 1;
		}

		Log.d(LOG_TAG, "Ready to request publish permitions");

		// REQUEST_CODE makes onActivityResult forward the outcome, and the session then reports
		// through statusCallback.
		Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(GetActivity(),
				aPermissions).setDefaultAudience(audience[0]).setLoginBehavior(behavior[0]).setRequestCode(REQUEST_CODE);
		if (bReadPermissions) {
			session.requestNewReadPermissions(newPermissionsRequest);
		} else if (bPublishPermissions) {
			session.requestNewPublishPermissions(newPermissionsRequest);
		} else {
			// unknown mode
			return 2;
		}

		return 0;
	}

	public void Logout() {
		Log.d(LOG_TAG, "Logging out");
		Session session = Session.getActiveSession();

		if (!session.isClosed()) {
			// Closing also clears the stored token, so a later onCreate does not find a loaded
			// token to reopen.
			session.closeAndClearTokenInformation();
		}
	}

	public boolean IsAuthorised() {
		return Session.getActiveSession().isOpened();
	}

	public void RequestOpenGraph(final int iActionCode, String strMethod, String strRequest, boolean bAuthorize,
			boolean bBatchMode) {
		Log.d(LOG_TAG, "RequestOpenGraph: " + strRequest);

		// Splits at the first '?': "me/friends?limit=5&offset=10" gives path "me/friends" with
		// limit and offset in the bundle, and "me?" gives path "me" with an empty bundle. With no
		// '?', params stay null.
		int iQuestionIdx = strRequest.indexOf("?");
		String strRequestPath = strRequest;
		String strRequestParams = "";
		Bundle params = null;

		if (-1 != iQuestionIdx) {
			strRequestPath = strRequest.substring(0, iQuestionIdx);
			if (iQuestionIdx < strRequest.length() - 1) {
				strRequestParams = strRequest.substring(iQuestionIdx + 1);
			}
			params = ParseAllParams(strRequestParams);
		}

		Request.Callback callback = new Request.Callback() {
			@Override
			public void onCompleted(Response response) {

				Log.d(LOG_TAG, "Request.Callback.onCompleted, response: " + response);

				String strResponse = "";
				int iResultCode = 0;

				// An error reports its code and message; otherwise the graph object's JSON is sent
				// with result 0.
				FacebookRequestError error = response.getError();
				if (error != null) {
					iResultCode = error.getErrorCode();
					strResponse = error.getErrorMessage();
				} else {
					GraphObject object = response.getGraphObject();
					strResponse = object.getInnerJSONObject().toString();
				}

				try {
					if (GetNativeCaller() != null) {
						GetNativeCaller().nativeOnFacebookActionCompleted(iActionCode, iResultCode, strResponse);
					}
				} catch (Throwable e) {
					Log.e(LOG_TAG, "Request.Callback: " + e);
					e.printStackTrace();
				}
			}
		};

		// A method string other than GET, POST or DELETE falls back to GET.
		HttpMethod method = HttpMethod.GET;
		if (strMethod.equalsIgnoreCase("GET")) {
			method = HttpMethod.GET;
		} else if (strMethod.equalsIgnoreCase("POST")) {
			method = HttpMethod.POST;
		} else if (strMethod.equalsIgnoreCase("DELETE")) {
			method = HttpMethod.DELETE;
		}

		// When bAuthorize is false the request is built without a session.
		Session session = null;
		if (bAuthorize) {
			session = Session.getActiveSession();
		}

		final Request request = new Request(session, strRequestPath, params, method, callback);
		if (bBatchMode) {
			m_aBatchedRequests.add(request);
		} else {
			TryExecuteRequest(new Runnable() {

				@Override
				public void run() {
					// A request built with a session picks up the active session at run time,
					// because a deferred request may run after the session was replaced, as
					// CLOSED_LOGIN_FAILED does.
					if (request.getSession() != null) {
						request.setSession(Session.getActiveSession());
					}
					request.executeAsync();
				}
			}, bAuthorize);
		}
	}

	public void RequestDialogAction(final int iActionCode, final String strMethod, final String strParams) {

		Log.d(LOG_TAG, "RequestDialogAction: " + strMethod + "?" + strParams);

		// The whole string is parameters here; it has no path part before a '?'.
		final Bundle params = ParseAllParams(strParams);

		final WebDialog.OnCompleteListener callback = new WebDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values, FacebookException error) {

				Log.d(LOG_TAG, "DialogCallback, values: " + values + " , error = " + error);

				String strResponse = "";
				int iActionResultCode = 0;

				if (error != null) {
					// A dialog error gives 5. For apprequests the code is 600 when no recipient
					// came back, and 0 otherwise, with the recipient ids joined by commas.
					iActionResultCode = 5;
					strResponse = error.getLocalizedMessage();
				} else {
					// currently special processing only for request dialog
					if (strMethod.equalsIgnoreCase("apprequests")) {
						String strKey;
						String strToI;
						String strComma = "";
						iActionResultCode = 600;
						// Keys to[0], to[1] and so on are tried for each index below
						// values.size(): a bundle {request, to[0]=A, to[1]=B} has size 3, checks
						// to[0] to to[2], and yields "A,B".
						for (int i = 0; i < values.size(); i++) {
							strKey = "to[" + i + "]";
							strToI = values.getString(strKey);
							if (strToI != null) {
								iActionResultCode = 0;
								strResponse += strComma + strToI;
								strComma = ",";
							}
						}
					}
				}

				// Keeps the native side from receiving null, for example when the error's message
				// is null.
				if (strResponse == null) {
					strResponse = "";
				}

				try {
					if (GetNativeCaller() != null) {
						GetNativeCaller().nativeOnFacebookActionCompleted(iActionCode, iActionResultCode, strResponse);
					}
				} catch (Throwable e) {
					Log.e(LOG_TAG, "WebDialog.OnCompleteListener: " + e);
					e.printStackTrace();
				}
			}

		};

		// Dialogs always require an open session, so they wait behind Login when none is open.
		TryExecuteRequest(new Runnable() {

			@Override
			public void run() {
				Session session = Session.getActiveSession();
				WebDialog.Builder requestBuilder = new WebDialog.Builder(GetActivity(), session, strMethod, params)
						.setOnCompleteListener(callback);
				WebDialog dialog = requestBuilder.build();
				dialog.show();
			}
		}, true);

	}

	public int ExecuteBatchedRequests() {

		int iReqCount = 0;
		// Sends only while the session is open; otherwise the requests stay queued and 0 is
		// returned.
		if (!m_aBatchedRequests.isEmpty() && Session.getActiveSession().isOpened()) {

			Log.d(LOG_TAG, "Ready to execute batched requests");

			// Takes a snapshot and then removes exactly those requests, so any added meanwhile
			// stay for the next call.
			Collection<Request> aRequestsForBatch = new CopyOnWriteArrayList<Request>();
			aRequestsForBatch.addAll(m_aBatchedRequests);

			m_aBatchedRequests.removeAll(aRequestsForBatch);

			iReqCount = aRequestsForBatch.size();

			RequestBatch batchRequest = new RequestBatch(aRequestsForBatch);
			batchRequest.executeAsync();

		}

		return iReqCount;
	}

	private class SessionStatusCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {

			Log.d(LOG_TAG, "SessionStatusCallback: state = " + state + ", Exception: " + exception);

			// The deferred queue is drained on every callback that finds the session open, before
			// the state is reported.
			if (session.isOpened()) {
				ExecuteDeferredRequests();
			}

			// Transitional states such as opening are not reported to native code.
			if (!state.isOpened() && !state.isClosed()) {
				return;
			}

			String strResponse = "";
			int iActionResultCode;
			// Codes: 0 opened and 1 token updated, both with the permission list; 10 login failed;
			// 11 closed; 100 for any other opened or closed state.
			switch (state) {
			case OPENED:
				iActionResultCode = 0;
				strResponse = session.getPermissions().toString();
				break;
			case OPENED_TOKEN_UPDATED:
				iActionResultCode = 1;
				strResponse = session.getPermissions().toString();
				break;
			case CLOSED_LOGIN_FAILED:
				iActionResultCode = 10;
				// Replaces the failed session with a new one, so the next Login finds a session
				// that is neither opened nor closed.
				Session.setActiveSession(new Session(GetActivity()));
				break;
			case CLOSED:
				iActionResultCode = 11;
				break;
			default:
				iActionResultCode = 100;
			}

			try {
				if (GetNativeCaller() != null) {
					GetNativeCaller().nativeOnFacebookActionCompleted(0, iActionResultCode, strResponse);
				}
			} catch (Throwable e) {
				Log.e(LOG_TAG, "SessionStatusCallback: " + e);
				e.printStackTrace();
			}

		}

	}

	/**
	 * Codes outside 0 to 2 leave the array entries unchanged.
	 */
	private void DecodeAudienceAndBehavior(int iAudienceCode, SessionDefaultAudience[] audience, int iLoginBehaviorCode,
			SessionLoginBehavior[] behavior) {
		switch (iAudienceCode) {
		case 0:
			audience[0] = SessionDefaultAudience.ONLY_ME;
			break;
		case 1:
			audience[0] = SessionDefaultAudience.FRIENDS;
			break;
		case 2:
			audience[0] = SessionDefaultAudience.EVERYONE;
			break;
		}

		switch (iLoginBehaviorCode) {
		case 0:
			behavior[0] = SessionLoginBehavior.SSO_WITH_FALLBACK;
			break;
		case 1:
			behavior[0] = SessionLoginBehavior.SSO_ONLY;
			break;
		case 2:
			behavior[0] = SessionLoginBehavior.SUPPRESS_SSO;
			break;
		}
	}

	/**
	 * Splits at the first '=', so "a=b=c" gives key "a" and value "b=c". A part without '=' is
	 * skipped.
	 */
	private void ParseOneKeyParams(String strParam, Bundle retBundle) {
		int iPosEq = strParam.indexOf("=");
		if (iPosEq == -1)
			return;
		String strKey = strParam.substring(0, iPosEq);
		String strVal = strParam.substring(iPosEq + 1);
		retBundle.putString(strKey, strVal);
	}

	/**
	 * Splits on '&' and hands each part to ParseOneKeyParams: "a=1&b=2" gives a and b. The search
	 * starts at iLast + 1, so a leading '&' is not a separator, and "&a=1" yields the key "&a".
	 */
	private Bundle ParseAllParams(String strRequestParams) {
		Bundle retBundle = new Bundle();

		int iLast = 0;
		int iPosAmp;
		do {
			iPosAmp = strRequestParams.indexOf("&", iLast + 1);
			String strParam;
			if (iPosAmp != -1) {
				strParam = strRequestParams.substring(iLast, iPosAmp);
			} else {
				strParam = strRequestParams.substring(iLast);
			}
			ParseOneKeyParams(strParam, retBundle);
			iLast = iPosAmp + 1;
		} while (iPosAmp != -1);

		return retBundle;
	}

	private void TryExecuteRequest(Runnable request, boolean bAuthenticate) {
		// Authentication is needed only when the caller asks for it and the session is not open.
		boolean bAuthenticationRequired = bAuthenticate && !Session.getActiveSession().isOpened();

		Log.d(LOG_TAG, "Trying to execute request: bAuthenticate = " + bAuthenticate + ", bAuthenticationRequired = "
				+ bAuthenticationRequired);

		if (bAuthenticationRequired) {
			// request deffered
			m_aDeferredRequests.add(request);
			// Once the session opens, the status callback runs ExecuteDeferredRequests, which
			// sends the queued request.
			Login();
		} else {
			// execute request
			GetActivity().runOnUiThread(request);
		}
	}

	private void ExecuteDeferredRequests() {
		if (!m_aDeferredRequests.isEmpty() && Session.getActiveSession().isOpened()) {

			Log.d(LOG_TAG, "Ready to execute deferred requests");

			// Takes a snapshot and removes it first, so requests that TryExecuteRequest queues
			// again do not loop inside this pass.
			Collection<Runnable> aRequestsForBatch = new CopyOnWriteArrayList<Runnable>();
			aRequestsForBatch.addAll(m_aDeferredRequests);

			m_aDeferredRequests.removeAll(aRequestsForBatch);

			for (Runnable r : aRequestsForBatch) {
				// Each request goes back through the authorization check; if the session has
				// closed in the meantime, it is queued again and Login runs.
				TryExecuteRequest(r, true);
			}
		}
	}
}
