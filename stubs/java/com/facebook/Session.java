/*
 * Stand-in for Facebook's Android SDK: a login session. Opening it or asking for more permissions
 * starts the login screen for a result; a RESULT_OK answer grants the permissions asked for, any
 * other answer refuses them. No token is cached, so a new session starts CREATED.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

	private static final String LOGIN_ACTION = "com.facebook.LOGIN";
	private static final String SAVED_STATE = "com.facebook.Session.state";
	private static final String SAVED_PERMISSIONS = "com.facebook.Session.permissions";

	private static Session sm_activeSession = null;

	private SessionState m_state = SessionState.CREATED;
	private final List<String> m_permissions = new ArrayList<String>();
	private final List<StatusCallback> m_callbacks = new ArrayList<StatusCallback>();
	private AuthorizationRequest<?> m_pendingRequest = null;

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return sm_activeSession;
	}

	public static void setActiveSession(Session session) {
		sm_activeSession = session;
	}

	/**
	 * Returns null when the bundle holds no session saved by saveSession.
	 */
	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback,
			Bundle bundle) {
		String state = bundle.getString(SAVED_STATE);
		if (state == null) {
			return null;
		}
		Session session = new Session(context);
		session.m_state = SessionState.valueOf(state);
		session.m_permissions.addAll(bundle.getStringArrayList(SAVED_PERMISSIONS));
		session.addCallback(callback);
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		bundle.putString(SAVED_STATE, session.m_state.name());
		bundle.putStringArrayList(SAVED_PERMISSIONS, new ArrayList<String>(session.m_permissions));
	}

	/**
	 * Makes a new active session and, when login UI is allowed, opens it for reading.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		// This always creates, activates and returns a session. The SDK returns null and leaves
		// the active session alone when login UI is not allowed and no cached token lets it open.
		Session session = new Session(activity);
		setActiveSession(session);
		if (allowLoginUI) {
			session.openForRead(new OpenRequest(activity).setCallback(callback));
		}
		return session;
	}

	public SessionState getState() {
		return m_state;
	}

	public boolean isOpened() {
		return m_state.isOpened();
	}

	public boolean isClosed() {
		return m_state.isClosed();
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(m_permissions));
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !m_callbacks.contains(callback)) {
			m_callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		m_callbacks.remove(callback);
	}

	public void openForRead(OpenRequest request) {
		if (m_state != SessionState.CREATED && m_state != SessionState.CREATED_TOKEN_LOADED) {
			throw new UnsupportedOperationException("Cannot open a session in state " + m_state);
		}
		addCallback(request.m_callback);
		setState(SessionState.OPENING, null);
		authorize(request);
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		// Nothing is checked here, while the SDK throws UnsupportedOperationException when the
		// session is not open or already has a pending request.
		authorize(request);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		authorize(request);
	}

	private void authorize(AuthorizationRequest<?> request) {
		m_pendingRequest = request;
		Intent intent = new Intent(LOGIN_ACTION)
				.putStringArrayListExtra("permissions", new ArrayList<String>(request.m_permissions))
				.putExtra("audience", request.m_defaultAudience.name())
				.putExtra("loginBehavior", request.m_loginBehavior.name());
		request.m_activity.startActivityForResult(intent, request.m_requestCode);
	}

	/**
	 * Takes the login screen's answer to the pending request; false when the answer is not for it.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		AuthorizationRequest<?> request = m_pendingRequest;
		if (request == null || request.m_requestCode != requestCode) {
			return false;
		}
		m_pendingRequest = null;
		if (resultCode == Activity.RESULT_OK) {
			for (String permission : request.m_permissions) {
				if (!m_permissions.contains(permission)) {
					m_permissions.add(permission);
				}
			}
			setState(m_state == SessionState.OPENING ? SessionState.OPENED : SessionState.OPENED_TOKEN_UPDATED, null);
		} else if (m_state == SessionState.OPENING) {
			// A cancelled login is a plain FacebookException here. The SDK reports it with its
			// subclass FacebookOperationCanceledException, so an instanceof test on that class
			// never matches with this stub.
			setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Log in attempt aborted."));
		} else {
			setState(m_state, new FacebookException("User canceled operation."));
		}
		return true;
	}

	public void closeAndClearTokenInformation() {
		m_permissions.clear();
		m_pendingRequest = null;
		setState(SessionState.CLOSED, null);
	}

	private void setState(SessionState state, Exception exception) {
		m_state = state;
		// Callbacks run at once, inside the state change. The SDK posts them to a handler, so they
		// run after the call that changed the state returns.
		for (StatusCallback callback : new ArrayList<StatusCallback>(m_callbacks)) {
			callback.call(this, state, exception);
		}
	}

	/**
	 * What a login screen is started with: the activity, permissions, audience, behaviour and
	 * request code.
	 */
	private abstract static class AuthorizationRequest<T extends AuthorizationRequest<T>> {
		final Activity m_activity;
		List<String> m_permissions = Collections.emptyList();
		SessionDefaultAudience m_defaultAudience = SessionDefaultAudience.FRIENDS;
		SessionLoginBehavior m_loginBehavior = SessionLoginBehavior.SSO_WITH_FALLBACK;
		int m_requestCode = DEFAULT_AUTHORIZE_ACTIVITY_CODE;
		StatusCallback m_callback;

		AuthorizationRequest(Activity activity) {
			m_activity = activity;
		}

		abstract T self();

		public T setDefaultAudience(SessionDefaultAudience defaultAudience) {
			m_defaultAudience = defaultAudience;
			return self();
		}

		public T setLoginBehavior(SessionLoginBehavior loginBehavior) {
			m_loginBehavior = loginBehavior;
			return self();
		}

		public T setRequestCode(int requestCode) {
			m_requestCode = requestCode;
			return self();
		}
	}

	public static final class OpenRequest extends AuthorizationRequest<OpenRequest> {

		public OpenRequest(Activity activity) {
			super(activity);
		}

		@Override
		OpenRequest self() {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			m_callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			m_permissions = permissions;
			return this;
		}
	}

	public static final class NewPermissionsRequest extends AuthorizationRequest<NewPermissionsRequest> {

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			super(activity);
			m_permissions = permissions;
		}

		@Override
		NewPermissionsRequest self() {
			return this;
		}
	}
}
