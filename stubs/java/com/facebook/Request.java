/*
 * Stand-in for Facebook's Android SDK: a graph API request. No server is called: the answer echoes
 * the request as JSON (path, method, then the parameters by name), or is the error a test set for
 * its path.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private static final Map<String, FacebookRequestError> sm_failures = new ConcurrentHashMap<String, FacebookRequestError>();

	private Session m_session;
	private final String m_graphPath;
	private final Bundle m_parameters;
	private final HttpMethod m_httpMethod;
	private final Callback m_callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		m_session = session;
		m_graphPath = graphPath;
		m_parameters = parameters == null ? new Bundle() : parameters;
		// A null method stays null here, while the SDK takes a null method as GET.
		m_httpMethod = httpMethod;
		m_callback = callback;
	}

	/**
	 * Makes every later request to graphPath answer with error; a null error removes it.
	 */
	public static void setFailure(String graphPath, FacebookRequestError error) {
		if (error == null) {
			sm_failures.remove(graphPath);
		} else {
			sm_failures.put(graphPath, error);
		}
	}

	public Session getSession() {
		return m_session;
	}

	public void setSession(Session session) {
		m_session = session;
	}

	/**
	 * The callback gets the answer on the main thread.
	 */
	public void executeAsync() {
		// This method returns nothing here, while the SDK's executeAsync returns the
		// RequestAsyncTask it starts.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				complete();
			}
		});
	}

	void complete() {
		FacebookRequestError error = sm_failures.get(m_graphPath);
		final JSONObject json = new JSONObject();
		if (error == null) {
			try {
				json.put("path", m_graphPath).put("method", m_httpMethod.name());
				for (String key : new TreeSet<String>(m_parameters.keySet())) {
					json.put(key, m_parameters.get(key));
				}
			} catch (JSONException e) {
				error = new FacebookRequestError(-1, e.getMessage());
			}
		}
		Response response = error != null ? new Response(null, error) : new Response(() -> json, null);
		if (m_callback != null) {
			m_callback.onCompleted(response);
		}
	}
}
