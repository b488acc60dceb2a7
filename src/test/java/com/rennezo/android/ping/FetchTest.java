/*
 * Tests of FetchService.getUpdates and the rows it stores. They cover the notification settings,
 * read receipts, a row that cannot be stored, per-row timestamps, a retried clear and skipping of
 * duplicates. Each test instance starts its own PingServer and boots the phone. It provisions
 * alice for this phone and bob with a phone number, then opens the app's database. signIn writes
 * alice's gid preference straight away and creates FetchService, instead of waiting for the home
 * screen to find the account. Checks read local rows through DatabaseHelper.queryMessages or raw
 * SQL, and the server through HttpHelper.fetch.
 */
package com.rennezo.android.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.rennezo.android.ping.host.Phone;
import com.rennezo.android.ping.host.PingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/** F2, M6 and the rows FetchService.getUpdates rests on: receipts and duplicates. */
@RunWith(RobolectricTestRunner.class)
public class FetchTest {

	/**
	 * JUnit builds a new instance for each test, so each test gets its own server from this
	 * initializer.
	 */
	private final PingServer server = PingServer.start(0, 0);
	private HttpHelper.UserInfo me, bob;
	private SQLiteDatabase db;

	/**
	 * Declares throws Exception because the field initializer's PingServer.start may throw.
	 */
	public FetchTest() throws Exception {}

	@Before
	public void accounts() throws Exception {
		Phone.boot(server, "4712", "ca", null);
		me = HttpHelper.provision("alice", "", "14712");
		bob = HttpHelper.provision("bob", "15550100", "19999");
		db = new DatabaseHelper(Phone.app()).getReadableDatabase();
	}

	@After
	public void stop() {
		server.stop();
	}

	private TreeSet<String> to(String gid) {
		return new TreeSet<String>(Collections.singleton(gid));
	}

	/** The account as the app stores it, and the service created as the phone would. */
	private void signIn() {
		// commit() writes the gid synchronously, so the service created next already sees it.
		PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putString("preference_key_gid", me.gid).commit();
		Robolectric.buildService(FetchService.class).create();
	}

	/**
	 * Counts local rows of the conversation with exactly that set of gids.
	 */
	private int count(TreeSet<String> conversation) {
		Cursor rows = DatabaseHelper.queryMessages(db, conversation);
		int count = rows.getCount();
		rows.close();
		return count;
	}

	@Test
	public void openListRefreshesAndNotificationFollowsSettings() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Waits up to 10000 ms for the home screen to store the account's gid.
		assertTrue(Phone.settle(() -> !PreferenceManager.getDefaultSharedPreferences(home)
				.getString("preference_key_gid", "").isEmpty(), 10000));
		// Sound off and vibrate on; the notification checks at the end of this test depend on
		// both.
		PreferenceManager.getDefaultSharedPreferences(home).edit()
				.putBoolean("preference_key_sound_notify", false).putBoolean("preference_key_vibrate_notify", true).commit();
		assertEquals(0, home.getListAdapter().getCount());

		HttpHelper.sendMessage(bob.gid, "bob", to(me.gid), "hi alice");
		assertTrue(FetchService.getUpdates(home));

		assertTrue(Phone.settle(() -> home.getListAdapter().getCount() == 1, 10000));
		// The list is never laid out on its own here, so measure and layout are needed before
		// getChildAt returns a row.
		home.getListView().measure(0, 0);
		home.getListView().layout(0, 0, 320, 480);
		assertEquals("bob", ((TextView) home.getListView().getChildAt(0).findViewById(R.id.buddy)).getText().toString());
		NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(1);
		// The ticker reads name / phone: text, using bob's provisioned number 15550100.
		assertEquals("bob / 15550100: hi alice", notification.tickerText.toString());
		assertNull(notification.sound);
		assertTrue((notification.defaults & Notification.DEFAULT_VIBRATE) != 0);
	}

	@Test
	public void readReceiptChecksTheMessageItNames() throws Exception {
		signIn();
		String serverTime = HttpHelper.sendMessage(me.gid, "alice", to(bob.gid), "hello bob");
		// Stores alice's outgoing row with the server time that sendMessage returned, so bob's
		// read receipt has a row to name.
		DatabaseHelper.insertMessage(db, to(bob.gid), 0, me.gid, 1, "hello bob", "1", serverTime, false, 0);
		// A clear time one second from now covers the message just sent.
		HttpHelper.clear(bob.gid, System.currentTimeMillis() + 1000);

		assertTrue(FetchService.getUpdates(Phone.app()));
		Cursor row = DatabaseHelper.queryMessages(db, to(bob.gid));
		row.moveToFirst();
		assertEquals(1, row.getInt(row.getColumnIndex("checked")));
		row.close();
	}

	@Test
	public void rowNotStoredIsNotClearedWhileAScreenListens() throws Exception {
		signIn();
		MainActivity home = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		HttpHelper.sendMessage(bob.gid, "bob", to(me.gid), "kept");
		// The network drops after fetch.php: bob's details can't be had, so his row is not stored.
		ProxySelector proxies = ProxySelector.getDefault();
		// Only getMetaData.php requests are sent to a proxy at localhost port 1, which fails them;
		// every other URI uses the previous selector.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return uri.getPath().endsWith("getMetaData.php")
						? List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1))) : proxies.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {}
		});
		try {
			FetchService.getUpdates(home);
		} finally {
			// Restoring the selector in finally keeps a throwing fetch from leaving the failing
			// proxy in place for the next fetch.
			ProxySelector.setDefault(proxies);
		}
		// Bob's message was fetched, but with its metadata unavailable no row was stored.
		assertEquals(0, count(to(bob.gid)));
		assertTrue(FetchService.getUpdates(home));
		// The second fetch stores the row, so the server still held the message after the first
		// fetch.
		assertEquals(1, count(to(bob.gid)));
	}

	@Test
	public void rowsOfOneFetchEachGetTheirOwnTimestamp() throws Exception {
		signIn();
		// Forty messages are sent before a single fetch takes them all in.
		for (int i = 0; i < 40; i++)
			HttpHelper.sendMessage(bob.gid, "bob", to(me.gid), "m" + i);
		assertTrue(FetchService.getUpdates(Phone.app()));
		Cursor rows = db.rawQuery("SELECT DISTINCT timestamp FROM messages", null);
		// Forty distinct timestamps mean that no two rows of the same fetch share one.
		assertEquals(40, rows.getCount());
		rows.close();
	}

	@Test
	public void clearFailedOfflineIsTriedAgainOnTheNextResume() throws Exception {
		signIn();
		HttpHelper.sendMessage(bob.gid, "bob", to(me.gid), "hi");
		assertTrue(FetchService.getUpdates(Phone.app())); // no screen listens: clear.php waits
		// The proxy port is pointed at a closed port while the home screen is set up, so its clear
		// call fails.
		System.setProperty("http.proxyPort", "1"); // offline
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
		// With the port restored, the pause and resume are what trigger the clear again.
		home.pause().resume();
		// The server's messages for alice are empty, so the retried clear went through.
		assertEquals(0, HttpHelper.fetch(me.gid).getJSONArray("messages").length());
	}

	@Test
	public void unclearedRowFetchedAgainIsSkipped() throws Exception {
		signIn();
		HttpHelper.sendMessage(bob.gid, "bob", to(me.gid), "once");
		// No screen listens, so the rows stay on the server for the next fetch.
		assertTrue(FetchService.getUpdates(Phone.app()));
		assertTrue(FetchService.getUpdates(Phone.app()));
		// The message comes back on the second fetch but is stored only once.
		assertEquals(1, count(to(bob.gid)));
	}
}
