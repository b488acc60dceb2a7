// Stand-in for the Facebook Android SDK's request runner: no network. Requests are answered
// at once, on the calling thread, with a response built locally from what was posted.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
	private final Facebook mFacebook;
	private int mPostCount;

	public interface RequestListener {
		void onComplete(String response);

		void onIOException(IOException e);

		void onFileNotFoundException(FileNotFoundException e);

		void onMalformedURLException(MalformedURLException e);

		void onFacebookError(FacebookError e);
	}

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	/**
	 * Without a session the listener gets onFacebookError; otherwise onComplete with a small JSON
	 * object naming the graph path, method, a made-up id and the posted "message" if any.
	 */
	public void request(String graphPath, Bundle parameters, String httpMethod, RequestListener listener) {
		if (!mFacebook.isSessionValid()) {
			listener.onFacebookError(new FacebookError("no session"));
			return;
		}
		String message = parameters == null ? null : parameters.getString("message");
		String response = "{\"id\":\"standin_" + (++mPostCount) + "\",\"path\":" + quote(graphPath)
				+ ",\"method\":" + quote(httpMethod) + ",\"message\":" + quote(message) + "}";
		listener.onComplete(response);
	}

	/** Ends the session and answers "true". */
	public void logout(Context context, RequestListener listener) {
		mFacebook.logout();
		listener.onComplete("true");
	}

	private static String quote(String s) {
		if (s == null) return "null";
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}
}
