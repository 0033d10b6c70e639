/* Stand-in for SponsorPay's SDK: a server answer read from a finished request, with its error
 * code and message when it failed, and a check of its signature against a security token. */
package com.sponsorpay.sdk.android.publisher;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractResponse {
	private String mResponseBody;
	private String mResponseSignature;
	private String mErrorCode = null;
	private String mErrorMessage = null;

	/**
	 * A thrown request, an unsuccessful status (its body carries "code" and "message") or an
	 * unreadable body leaves the answer with an error.
	 */
	protected void setResponseData(AsyncRequest request) {
		mResponseBody = request.getResponseBody();
		mResponseSignature = request.getResponseSignature();
		if (request.didRequestThrowError()) {
			setError("ERROR_NO_INTERNET_CONNECTION", "The request could not be made");
			return;
		}
		try {
			JSONObject json = new JSONObject(mResponseBody);
			if (request.hasSucessfulStatusCode())
				parseSuccessfulResponse(json);
			else
				setError(json.optString("code", "ERROR_OTHER"), json.optString("message", ""));
		} catch (JSONException e) {
			setError("ERROR_INVALID_RESPONSE", e.getMessage());
		}
	}

	protected abstract void parseSuccessfulResponse(JSONObject json) throws JSONException;

	protected void setError(String errorCode, String errorMessage) {
		mErrorCode = errorCode;
		mErrorMessage = errorMessage;
	}

	public boolean hasError() {
		return mErrorCode != null;
	}

	public String getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	/**
	 * True when the signature header is the SHA-1 (hex) of the body followed by the token.
	 */
	public boolean verifySignature(String securityToken) {
		if (mResponseBody == null || mResponseSignature == null)
			return false;
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest((mResponseBody + securityToken).getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString().equalsIgnoreCase(mResponseSignature);
		} catch (NoSuchAlgorithmException e) {
			return false;
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + (hasError() ? mErrorCode + ": " + mErrorMessage : mResponseBody);
	}
}
