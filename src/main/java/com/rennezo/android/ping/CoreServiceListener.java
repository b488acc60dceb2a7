/*
 * Callback that CoreService invokes with the result of its server-connectivity check.
 */
package com.rennezo.android.ping;

public interface CoreServiceListener {
	/**
	 * Runs on the IntentService worker thread, so UI updates need posting to the main thread.
	 */
	public void onCheckServerDone(boolean serverOkay);
}
