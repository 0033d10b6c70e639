/* Stand-in for Amazon's in-app purchasing SDK: the answer to a user id request, failed when no user is signed in. */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {
	public enum GetUserIdRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final String mRequestId;
	private final String mUserId;

	GetUserIdResponse(String requestId, String userId) {
		mRequestId = requestId;
		mUserId = userId;
	}

	public String getRequestId() {
		return mRequestId;
	}

	/**
	 * Here the status follows from a null user id; the SDK takes it from the store.
	 */
	public GetUserIdRequestStatus getUserIdRequestStatus() {
		return mUserId != null ? GetUserIdRequestStatus.SUCCESSFUL : GetUserIdRequestStatus.FAILED;
	}

	public String getUserId() {
		return mUserId;
	}
}
