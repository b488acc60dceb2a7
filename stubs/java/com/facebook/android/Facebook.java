// Stand-in for the Facebook Android SDK's sign-in session: no network, no dialog. authorize()
// simply opens a local session and reports onComplete to the listener.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

public class Facebook {
	private String mAccessToken;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook() {}

	public boolean isSessionValid() {
		return mAccessToken != null;
	}

	/** Opens a local session at once and calls listener.onComplete with the granted values. */
	public void authorize(Context context, String applicationId, String[] permissions, DialogListener listener) {
		mAccessToken = "stand-in-token-" + applicationId;
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", "0");
		listener.onComplete(values);
	}

	void logout() {
		mAccessToken = null;
	}
}
