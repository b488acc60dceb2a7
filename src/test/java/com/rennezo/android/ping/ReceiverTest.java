/*
 * Checks that boot and connectivity broadcasts start FetchService. It also checks that a failed
 * push connect doubles the retry interval, and that a later connectivity change reconnects and
 * resets it.
 */
package com.rennezo.android.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.rennezo.android.ping.host.Phone;
import com.rennezo.android.ping.host.PingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** F3: boot and connectivity changes start the fetcher, or wake it from its back-off. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

	@Test
	public void bootAndConnectivityStartTheFetcher() throws Exception {
		// Booted without a PingServer, since these broadcasts only need the service start to be
		// recorded.
		Phone.boot(null, "4713", "ca", null);
		for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, ConnectivityManager.CONNECTIVITY_ACTION }) {
			Phone.app().sendBroadcast(new Intent(action));
			// Idles the main looper so the broadcast reaches its receiver before the check.
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedService takes the intent off the queue, so each pass checks its own
			// start.
			assertEquals(FetchService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
		}
	}

	@Test
	public void failedConnectBacksOffAndConnectivityWakesTheFetcher() throws Exception {
		Phone.boot(null, "4713", "ca", null);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Phone.app());
		prefs.edit().putString("preference_key_device_id", "14713").putString("preference_key_push_server", "localhost")
				.putInt("preference_key_push_retry_interval", 256000).commit();
		// Nothing listens on the push port yet: the connect fails and the fetcher backs off.
		Robolectric.buildService(FetchService.class).create().startCommand(0, 1);
		assertTrue(Phone.settle(() -> FetchService.IS_SLEEPING, 10000));
		// The failed connect doubled the stored interval: 256000 becomes 512000.
		assertEquals(512000, prefs.getInt("preference_key_push_retry_interval", 0));

		PingServer server = PingServer.start(0, HttpHelper.PUSH_PORT);
		try {
			Phone.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			assertTrue(Phone.settle(() -> FetchService.PUSH_SOCKET != null, 10000));
			// A successful connect resets the interval to 2000.
			assertEquals(2000, prefs.getInt("preference_key_push_retry_interval", 0));
		} finally {
			// Stopped in finally so the push port is freed even when an assertion fails.
			server.stop();
		}
	}
}
