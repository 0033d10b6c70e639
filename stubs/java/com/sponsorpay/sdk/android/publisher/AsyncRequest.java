/* Stand-in for SponsorPay's SDK: an HTTP GET in the background that tells its listener on the
 * main thread how it ended (status code, body, signature header, or a thrown error). */
package com.sponsorpay.sdk.android.publisher;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncRequest extends AsyncTask<Void, Void, Void> {
	private static final String SIGNATURE_HEADER = "X-Sponsorpay-Response-Signature";

	public interface AsyncRequestResultListener {
		void onAsyncRequestComplete(AsyncRequest request);
	}

	private final String mUrl;
	private final AsyncRequestResultListener mListener;
	private int mStatusCode = 0;
	private String mResponseBody = null;
	private String mResponseSignature = null;
	private boolean mDidRequestThrowError = false;

	public AsyncRequest(String url, AsyncRequestResultListener listener) {
		mUrl = url;
		mListener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
			mStatusCode = connection.getResponseCode();
			mResponseSignature = connection.getHeaderField(SIGNATURE_HEADER);
			InputStream in = hasSucessfulStatusCode() ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read; in != null && (read = in.read(buffer)) > 0;)
				body.write(buffer, 0, read);
			mResponseBody = body.toString("UTF-8");
			connection.disconnect();
		} catch (IOException e) {
			Log.e("AsyncRequest", mUrl + ": " + e);
			mDidRequestThrowError = true;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		mListener.onAsyncRequestComplete(this);
	}

	public int getHttpStatusCode() {
		return mStatusCode;
	}

	public boolean hasSucessfulStatusCode() {
		return mStatusCode >= 200 && mStatusCode < 300;
	}

	public boolean didRequestThrowError() {
		return mDidRequestThrowError;
	}

	public String getResponseBody() {
		return mResponseBody;
	}

	public String getResponseSignature() {
		return mResponseSignature;
	}
}
