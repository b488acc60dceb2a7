/*
 * Checks push delivery against a PingServer listening on the push port. One test provisions two
 * accounts and opens MainActivity until the push socket is up. Bob then sends alice a message, and
 * the test checks the stored row, that bob is recorded as buddy and contact, and that the server
 * is emptied for alice. The other test checks that start commands share one fetcher thread, that
 * the thread ends with its service, and that the next service replaces it.
 */
package com.rennezo.android.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.rennezo.android.ping.host.Phone;
import com.rennezo.android.ping.host.PingServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.TreeSet;

/** F1: the push socket named by the account wakes the app, which fetches, stores, learns the sender and clears. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final PingServer server = PingServer.start(0, HttpHelper.PUSH_PORT);

	/**
	 * Declared only so that the field initializer may throw the checked exception of
	 * PingServer.start.
	 */
	public PushTest() throws Exception {}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void pushedMessageIsFetchedStoredLearntAndCleared() throws Exception {
		Phone.boot(server, "4711", "ca", null);
		HttpHelper.UserInfo me = HttpHelper.provision("alice", "", "14711");
		HttpHelper.UserInfo bob = HttpHelper.provision("bob", "15550100", "19999");
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		// Everything below needs the push connection, so the test waits until PUSH_SOCKET is set.
		assertTrue(Phone.settle(() -> FetchService.PUSH_SOCKET != null, 10000));
		// While connected, the heartbeat is scheduled.
		AlarmManager alarms = (AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE);
		// The next scheduled alarm's pending intent must target FetchTimerReceiver.
		assertEquals(FetchTimerReceiver.class.getName(), shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());

		HttpHelper.sendMessage(bob.gid, "bob", new TreeSet<String>(Collections.singleton(me.gid)), "hi alice");

		SQLiteDatabase db = new DatabaseHelper(Phone.app()).getReadableDatabase();
		// The conversation is looked up by the set holding only bob's gid.
		TreeSet<String> conversation = new TreeSet<String>(Collections.singleton(bob.gid));
		assertTrue(Phone.settle(() -> DatabaseHelper.queryMessages(db, conversation).getCount() > 0, 10000));
		// Queried again because the cursor built inside the wait condition is not kept.
		Cursor rows = DatabaseHelper.queryMessages(db, conversation);
		rows.moveToFirst();
		assertEquals("hi alice", rows.getString(rows.getColumnIndex("message")));
		rows.close();
		assertTrue(DatabaseHelper.doesBuddyExistWithGid(db, bob.gid));
		// The contact is named from bob's provisioned name and number.
		assertTrue(ContactAccessor.getInstance(Phone.app()).isBuddyExisting("bob / 15550100"));
		// clear.php dropped the row and queued the read receipt for bob.
		assertTrue(Phone.settle(() -> fetched(me.gid).equals("{\"messages\":[]}")
				&& fetched(bob.gid).contains(",20,"), 10000));
	}

	@Test
	public void pushThreadEndsWithItsServiceAndComesBackWithTheNext() throws Exception {
		Phone.boot(server, "4713", "ca", null);
		PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putString("preference_key_push_server", "localhost").commit();
		ServiceController<FetchService> service = Robolectric.buildService(FetchService.class).create().startCommand(0, 1);
		Thread first = FetchService.FETCHER;
		assertTrue(Phone.settle(() -> FetchService.PUSH_SOCKET != null, 10000));
		// A second start command must reuse the running thread rather than start another.
		service.startCommand(0, 2);
		assertSame(first, FetchService.FETCHER);
		service.destroy();
		// Destroying the service must let the thread finish within 10000 ms.
		first.join(10000);
		assertFalse(first.isAlive());
		Robolectric.buildService(FetchService.class).create().startCommand(0, 1);
		assertTrue(FetchService.FETCHER != first && FetchService.FETCHER.isAlive());
	}

	/**
	 * Wraps checked exceptions in AssertionError so the fetch can be called inside a settle
	 * condition.
	 */
	private static String fetched(String gid) {
		try {
			return HttpHelper.fetch(gid).toString();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
