/* Stand-in for Facebook's Android SDK: graph requests sent together, each answered to its own callback. */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RequestBatch {

	private final List<Request> m_requests;

	public RequestBatch(Collection<Request> requests) {
		m_requests = new ArrayList<Request>(requests);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (Request request : m_requests) {
					request.complete();
				}
			}
		});
	}
}
