/*
 * Stand-in for Facebook's Android SDK: a web dialog (app requests, feed...). Nothing is shown: the
 * dialog completes on the main thread with its own parameters, a "to" list of ids split into
 * to[0], to[1]... as a sent app request reports its recipients.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final Bundle m_params;
	private final OnCompleteListener m_listener;

	WebDialog(Bundle params, OnCompleteListener listener) {
		m_params = params;
		m_listener = listener;
	}

	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Bundle values = new Bundle(m_params);
				String to = m_params.getString("to");
				if (to != null && to.length() > 0) {
					String[] ids = to.split(",");
					for (int i = 0; i < ids.length; i++) {
						values.putString("to[" + i + "]", ids[i]);
					}
				}
				m_listener.onComplete(values, null);
			}
		});
	}

	public static class Builder {

		private final Bundle m_params;
		private OnCompleteListener m_listener;

		/**
		 * Context, session and action are ignored here, while the SDK builds the dialog's page
		 * from the action and session.
		 */
		public Builder(Context context, Session session, String action, Bundle parameters) {
			m_params = parameters;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			m_listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(m_params, m_listener);
		}
	}
}
