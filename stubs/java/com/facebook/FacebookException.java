/* Stand-in for Facebook's Android SDK: the error a dialog or session reports. */
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
