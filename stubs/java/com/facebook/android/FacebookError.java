// Stand-in for the Facebook Android SDK's service error (no network; see Facebook.java).
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
