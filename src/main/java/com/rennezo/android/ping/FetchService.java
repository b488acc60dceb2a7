/*
 * Keeps a background thread holding a TCP push connection to the server named in preferences; each
 * byte value 200 read from it is acknowledged and triggers getUpdates. getUpdates fetches pending
 * messages over HTTP, stores them in the local database, learns unknown participants, then hands
 * updates to the registered listener or posts a notification, and asks the server to clear what it
 * delivered. A failed connection makes the thread sleep with a doubling back-off kept in
 * preferences, reset on each successful connect. State is shared through static fields: CONTEXT,
 * the listener and the gid set of the open conversation, which screens register and unregister.
 * When no listener is registered the clear is saved in preferences, and maybeClearMessages
 * performs it on the next registration.
 */
package com.rennezo.android.ping;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchService extends Service {

	/**
	 * The one screen currently receiving updates; listeners are cast to Context on registration,
	 * so each must be a Context.
	 */
	private static FetchListener	FETCH_LISTENER;
	/**
	 * Participant gids of the conversation the listener shows; a fetched message whose full
	 * participant set equals it goes to the listener. When empty it matches no message, because
	 * every set holds at least the sender.
	 */
	private static TreeSet<String>	BUDDY_GIDS;
	/**
	 * Set by onCreate to the application context, or by a listener registration while still null;
	 * the static methods read preferences through it, so it must be non-null before they run.
	 */
	private static Context			CONTEXT;
	/**
	 * Set only in onCreate; getUpdates uses it to add newly learnt participants to the contact
	 * book.
	 */
	private static ContactAccessor	mContactAccessor;

	/*
	 * Time constraints for when the FetchService attempts to get an incoming update again if the
	 * previous update failed.
	 */
	static final int				MIN_PUSH_RETRY_INTERVAL = 2000;						// 2sec

	/**
	 * Cap for the back-off: doubling from 2000 gives sleeps of 4000, 8000 … 512000 ms, after which
	 * every sleep stays 512000 and the stored value is no longer rewritten.
	 */
	private static final int		MAX_PUSH_RETRY_INTERVAL = 512000;					// 512sec

	/**
	 * A single notification id, so each new notification replaces the previous one and
	 * updateNotification can cancel it.
	 */
	private static final int		NEW_MESSAGE_NOTIFY		= 1;

	/** How often FetchTimerReceiver sends a heartbeat while the push socket is connected. */
	private static final long		HEARTBEAT_INTERVAL		= 240000;					// 4min

	/** The push thread (it runs while it is this field), true while it sleeps in its back-off, and its current socket. */
	public static volatile Thread	FETCHER;
	public static volatile boolean	IS_SLEEPING				= false;
	/**
	 * Published by getPush once connected and set back to null when the connection fails;
	 * onDestroy closes it to end the blocking read.
	 */
	public static Socket			PUSH_SOCKET;
	public static DataOutputStream	PUSH_SOCKET_OUT;

	/**
	 * Registers a screen with no open conversation: with an empty gid set no message is routed to
	 * it individually, but it still gets updateUI calls. Also retries a clear that was deferred
	 * while no listener was registered.
	 */
	public static void setUpdateListener(FetchListener fetchListener) {
		if (CONTEXT == null) {
			CONTEXT = (Context) fetchListener;
		}

		FETCH_LISTENER = fetchListener;
		BUDDY_GIDS = new TreeSet<String>();
		maybeClearMessages();
	}

	/**
	 * Same as setUpdateListener for a conversation screen; the given set is kept by reference and
	 * compared with each fetched message's participants.
	 */
	public static void setUpdateListenerForBuddies(FetchListener fetchListener,
			TreeSet<String> buddyGids) {

		if (CONTEXT == null)
			CONTEXT = (Context) fetchListener;
		FETCH_LISTENER = fetchListener;
		BUDDY_GIDS = buddyGids;
		maybeClearMessages();

	}

	/**
	 * After this, getUpdates finds no listener and saves pending clears in preferences instead of
	 * clearing at once.
	 */
	public static void unsetUpdateListener(FetchListener fetchListener) {
		if (CONTEXT == null) {
			CONTEXT = (Context) fetchListener;
		}
		// Only set the UI update listener to null if the caller is the same
		// object that registered it.
		if (FETCH_LISTENER == fetchListener) {
			FETCH_LISTENER = null;
			BUDDY_GIDS = new TreeSet<String>();
		}
	}

	/**
	 * Performs a clear that getUpdates deferred: reads the flag and bound it saved and asks the
	 * server to clear up to that bound. getUpdates writes flag and bound together, so the default
	 * bound applies only when neither was saved.
	 */
	public static void maybeClearMessages() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CONTEXT);
		boolean shouldClear = settings.getInt("preference_key_uncleared_messages", 0) == 1;
		long last_timestamp = settings.getLong("preference_key_latest_timestamp", 1924905600L);
		if (shouldClear) {
			String gid = settings.getString("preference_key_gid", "");
			try {
				Log.w("PingChat", "clearing: " + last_timestamp);
				// Marked cleared only once the server took it; else the next listener tries again.
				if (HttpHelper.clear(gid, last_timestamp)) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("preference_key_uncleared_messages", 0);
					editor.commit();
				}
			} catch (Exception e) {
				Log.e("PingChat", Log.getStackTraceString(e));
			}
		}
	}

	/**
	 * True from a start command until onDestroy; set only here, for other code to read.
	 */
	public static boolean IS_RUNNING = false;

	/** The local timestamp given to the last fetched row: rows are found by it, so each gets its own. */
	private static long LAST_TIMESTAMP = 0;

	/**
	 * CONTEXT becomes the application context, replacing any listener-supplied one, so static
	 * methods keep a context after the registering screen is gone.
	 */
	public void onCreate() {
		super.onCreate();
		mContactAccessor = ContactAccessor.getInstance(this);
		CONTEXT = getApplicationContext();
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Both start entry points call startService, which ignores repeated starts while the push
	 * thread is alive.
	 */
	public void onStart(Intent intent, int startId) {
		startService();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		startService();
		// START_STICKY asks the system to recreate the service after it is killed, which starts a
		// new push thread.
		return START_STICKY;
	}

	private void startService() {
		Log.w("PingChat", "FetchService startService");
		IS_RUNNING = true;
		// One push thread at a time: a start while the current thread runs, even while it sleeps
		// in back-off, does nothing.
		if (FETCHER != null && FETCHER.isAlive())
			return;
		FETCHER = new Thread(new Runnable() {
			public void run() {
				// The loop ends once onDestroy replaces FETCHER, so the old thread exits after its
				// current connection or sleep ends.
				while (FETCHER == Thread.currentThread()) {
					try {
						Log.i("PingChat", "Starting push...");

						// getPush leaves only by throwing, so every finished pass goes through the
						// back-off below.
						FetchService.getPush();
						Log.i("PingChat", "Stopping push...");
					} catch (Exception ex) {
						Log.e("PingChat", Log.getStackTraceString(ex));

						SharedPreferences settings = PreferenceManager
								.getDefaultSharedPreferences(CONTEXT);

						// The stored interval survives restarts; getPush resets it to the minimum
						// after each successful connect.
						int interval = settings.getInt("preference_key_push_retry_interval",
								MIN_PUSH_RETRY_INTERVAL);

						// Doubling before the sleep makes the first sleep after a good connection
						// 4000 ms, not 2000.
						interval *= 2;

						if (interval > MAX_PUSH_RETRY_INTERVAL) {
							// Reaches max interval. Doesn't increment.
							interval = MAX_PUSH_RETRY_INTERVAL;
						} else {
							SharedPreferences.Editor editor = settings.edit();
							editor.putInt("preference_key_push_retry_interval", interval);
							editor.commit();
						}

						try {
							Log.i("PingChat", "Sleeping for " + (interval / 1000) + " seconds...");
							// The finally clears the flag whether the sleep ends normally or by
							// interrupt.
							IS_SLEEPING = true;
							// onDestroy interrupts this sleep; the loop condition then fails
							// because FETCHER is already null.
							Thread.sleep(interval);
						} catch (Exception ey) {
							Log.e("PingChat", Log.getStackTraceString(ex));
						} finally {
							IS_SLEEPING = false;
						}
					}
				}
			}

		});
		FETCHER.start();
	}

	public void onDestroy() {
		IS_RUNNING = false;
		// The push thread ends with the service; the next start makes a new one.
		Thread fetcher = FETCHER;
		// FETCHER is cleared before the interrupt so the thread's loop condition is already false
		// when it wakes.
		FETCHER = null;
		if (fetcher != null)
			fetcher.interrupt();
		try {
			// Closing the socket makes the blocking read in getPush throw, which stops a connected
			// thread; an interrupt alone does not end a socket read.
			if (PUSH_SOCKET != null)
				PUSH_SOCKET.close();
		} catch (Exception e) {
			Log.e("PingChat", Log.getStackTraceString(e));
		}
	}

	/**
	 * Connects, sends the key line with this device id, then loops: each byte read must be 200, is
	 * answered with byte 1 and triggers getUpdates. Any other value, end of stream (-1) or IO
	 * error throws after the heartbeat alarm and socket fields are cleaned up.
	 */
	@SuppressWarnings("resource")
	public static void getPush() throws Exception {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CONTEXT);
		String deviceID = settings.getString("preference_key_device_id", "");

		String pushServer = settings.getString("preference_key_push_server", "");

		Socket socket = new Socket(pushServer, HttpHelper.PUSH_PORT);
		socket.setKeepAlive(true);
		AlarmManager alarmManager = (AlarmManager) CONTEXT.getSystemService(ALARM_SERVICE);
		// Request code 0 with no flags matches the same PendingIntent each time, so the cancel on
		// failure removes the alarm set here.
		PendingIntent heartbeat = PendingIntent.getBroadcast(CONTEXT, 0,
				new Intent(CONTEXT, FetchTimerReceiver.class), 0);
		try {
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			PUSH_SOCKET = socket;
			PUSH_SOCKET_OUT = dos;
			dos.writeBytes(HttpHelper.PUSH_KEY + deviceID + "\n");
			dos.flush();
			InputStream in = socket.getInputStream();

			SharedPreferences.Editor editor = settings.edit();
			// A completed handshake resets the back-off, so the next failure starts again from
			// 4000 ms.
			editor.putInt("preference_key_push_retry_interval", FetchService.MIN_PUSH_RETRY_INTERVAL);
			editor.commit();
			// Heartbeats start one interval after connecting and repeat every 4 minutes, waking
			// the device, until the catch cancels them.
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL, heartbeat);

			while (true) {
				int val = in.read();
				Log.i("PingChat", "in while true, read value: " + val);

				if (val != 200) {
					throw new Exception("Read value != 200");
				}
				// The acknowledgement goes out before fetching, so a slow getUpdates does not
				// delay it.
				dos.write(1); // Push received.
				Log.i("PingChat", "Received push => updating");
				FetchService.getUpdates();
			}

		} catch (Exception e) {
			// Cleanup runs on every failure so no heartbeat fires for a dead socket; the exception
			// is rethrown to the push thread's back-off.
			alarmManager.cancel(heartbeat);
			PUSH_SOCKET = null;
			PUSH_SOCKET_OUT = null;
			if (!socket.isClosed())
				socket.close();
			throw e;
		}
	}

	/**
	 * Uses CONTEXT, so onCreate or a listener registration must have run first.
	 */
	public static void getUpdates() {
		getUpdates(CONTEXT);
	}

	/** Returns whether the fetch from the server succeeded. */
	@SuppressWarnings("deprecation")
	public static boolean getUpdates(Context context) {
		// Fetched rows are handled in order: receipts pass their data to setMessageChecked, new
		// messages are inserted under a fresh local timestamp, then the listener is updated and
		// the server cleared up to the newest server time, or that clear is deferred.
		SQLiteDatabase db = null;
		DatabaseHelper dbHelper = null;

		boolean hasNewMessages = false;
		boolean shouldNotifyUI = false;
		String fromValue = "";
		TreeSet<String> fromValues = null;

		// BUDDY_GIDS is used later on too, make sure it wasn't
		// deinitialized before.
		if (BUDDY_GIDS == null) {
			BUDDY_GIDS = new TreeSet<String>();
		}

		LinkedList<MessageUpdate> updated_messages = new LinkedList<MessageUpdate>();
		LinkedList<BuddyUpdate> updated_buddies = new LinkedList<BuddyUpdate>();

		// get all messages up to now
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		boolean fetched = false;
		String gid = settings.getString("preference_key_gid", "");
		// Without a gid nothing is fetched and false is returned.
		if (gid.length() != 0) {

			// The clear bound starts from the value saved by the last deferred clear, 0 if none,
			// and only grows from there.
			long latest_timestamp = settings.getLong("preference_key_latest_timestamp", 0);
			try {

				JSONObject fetch = HttpHelper.fetch(gid);
				// Set as soon as the HTTP call returns, so later parse or database errors still
				// report success.
				fetched = true;

				// Save expiry date
				if (!fetch.isNull("expiry")) {
					String expiry = fetch.getString("expiry");

					// Setup dates
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					// Server dates are read in the Canada/Eastern zone, so the stored expiry is
					// epoch milliseconds of that day's midnight there.
					format.setTimeZone(TimeZone.getTimeZone("Canada/Eastern"));
					long msec = format.parse(expiry).getTime();

					Log.w("PingChat", "Expiry: " + msec);

					SharedPreferences setting = PreferenceManager
							.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = setting.edit();
					editor.putLong("preference_key_expiry", msec);
					editor.commit();
				}

				// If no messages, end
				if (fetch.isNull("messages"))
					return true;

				JSONArray messages = fetch.getJSONArray("messages");

				if (db == null) {
					dbHelper = new DatabaseHelper(context);
					db = dbHelper.getWritableDatabase();
				}

				for (int i = 0; i < messages.length(); i++) {
					// Each row is [sender gid, recipient gids or null, server time, type, data].
					JSONArray row = messages.getJSONArray(i);
					fromValue = row.getString(0);
					JSONArray tos = null;
					if (!row.isNull(1))
						tos = row.getJSONArray(1);
					String server_time = row.getString(2);
					int msg_type = row.getInt(3);
					String msg_data = row.getString(4);

					try {
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						format.setTimeZone(TimeZone.getTimeZone("Canada/Eastern"));
						// Rows at 10:00:00 and 10:05:00 leave the bound at the 10:05:00 value
						// whatever their order; a time that fails to parse only leaves the bound
						// unchanged, and the row is still processed.
						Date date = format.parse(server_time);
						long current_message_long = date.getTime();
						if (current_message_long > latest_timestamp) {
							latest_timestamp = current_message_long;
						}
						Log.w("PingChat", "current message long: " + current_message_long);
						Log.w("PingChat", "current message: " + date.toString());
					} catch (Exception ey) {
						Log.e("PingChat", Log.getStackTraceString(ey));
					}

					// Only receipts without recipients are applied; both branches call
					// setMessageChecked, and the first also forwards the receipt when its sender
					// is in the open conversation.
					if (msg_type == DatabaseHelper.MESSAGE_TYPE_RECEIPT) {

						if ((tos == null) || (tos.length() == 0)) {
							shouldNotifyUI = true;
							if (BUDDY_GIDS.contains(fromValue)) {
								String visibleMessage = null;
								MessageUpdate update = new MessageUpdate(null, null,
										msg_data, visibleMessage,
										msg_type, 0);
								updated_messages.add(update);
								DatabaseHelper.setMessageChecked(db, msg_data);
							} else {// mark the message as checked in the local database

								DatabaseHelper.setMessageChecked(db, msg_data);
							}

						}

					} else {
						// Rows are matched to stored ones by server time, so a row fetched again
						// before the server clears it is skipped.
						if (!DatabaseHelper.doesMessageExist(db, server_time)) {
							// The sender plus all recipients; as a TreeSet it equals BUDDY_GIDS
							// regardless of order or repeated gids.
							fromValues = new TreeSet<String>();
							fromValues.add(fromValue);
							if (tos != null) {
								for (int j = 0; j < tos.length(); j++) {
									fromValues.add(tos.getString(j));
								}
							}
							hasNewMessages = true;
							shouldNotifyUI = true;

							// A strictly increasing local key: two rows in millisecond 1000 get
							// 1000 and 1001, and a clock that steps back still yields
							// LAST_TIMESTAMP + 1.
							LAST_TIMESTAMP = Math.max(System.currentTimeMillis(), LAST_TIMESTAMP + 1);
							String timestamp = String.valueOf(LAST_TIMESTAMP);

							// Learn participants not yet in the buddies table, and add them to the
							// contact book under their "username / number" key
							for (String fromVal : fromValues) { // iterate over the
								// participants of the message
								if (!DatabaseHelper.doesBuddyExistWithGid(db, fromVal)) {
									// getMetaData may return several records; each is inserted and
									// counted, and the contact-book key is read back from the row
									// just written.
									for (HttpHelper.UserInfo userInfo : HttpHelper.getMetaData(fromVal)) {
										DatabaseHelper.insertBuddy(db, userInfo.gid, userInfo.number, userInfo.username);
										String numberUsername = getNumberUsername(db, fromVal);
										if (!mContactAccessor.isBuddyExisting(numberUsername))
											mContactAccessor.addToContactBook(numberUsername);
										updated_buddies.add(new BuddyUpdate(fromVal));
									}
								}
							}

							// A message for the open conversation goes to the listener with media
							// state 1 and is inserted with flag false; any other is inserted with
							// flag true and only raises a notification.
							if (BUDDY_GIDS.equals(fromValues)) {
								MessageUpdate update = new MessageUpdate(fromValue, timestamp,
										server_time, msg_data, msg_type, 1);

								Log.e("PingChat", msg_data);
								updated_messages.add(update);
								DatabaseHelper.insertMessage(db, fromValues, DatabaseHelper.FROM_TYPE_BUDDY, fromValue, msg_type,
										msg_data, timestamp, server_time, false, DatabaseHelper.MESSAGE_STATE_COMPLETE);
							} else {
								DatabaseHelper.insertMessage(db, fromValues, DatabaseHelper.FROM_TYPE_BUDDY, fromValue, msg_type,
										msg_data, timestamp, server_time, true, DatabaseHelper.MESSAGE_STATE_COMPLETE);
							}
							// Media types are then set to not fetched, keyed by the local
							// timestamp just assigned.
							if (msg_type != DatabaseHelper.MESSAGE_TYPE_TEXT && msg_type != DatabaseHelper.MESSAGE_TYPE_RECEIPT) {
								DatabaseHelper.setMessageState(db, timestamp, DatabaseHelper.MESSAGE_STATE_MEDIA_NOT_FETCHED, null);
							}

						} else {
							Log.w("PingChat", "Message already exists => skipping");
						}
					}
				}

				if (hasNewMessages) {
					// Only the last row's sender and participant set are passed, even when several
					// messages arrived.
					showNewNotification(context, db, fromValue, fromValues);
				}
			} catch (Exception e) {
				// Error syncing messages with the server: clear nothing new, so the rows not stored come again.
				Log.e("PingChat", Log.getStackTraceString(e));
				Log.w("PingChat", "Error syncing messages");
				// Rows stored before the failure are skipped next time by the server-time check.
				latest_timestamp = settings.getLong("preference_key_latest_timestamp", 0);
			}
			// The screens name buddies from the cache, so the buddies learnt here go into it first.
			if (!updated_buddies.isEmpty() && Common.allBuddiesCache != null)
				Common.allBuddiesCache.refreshData();
			// With a listener, it gets the collected updates and the server is cleared at once;
			// without one, the flag and bound are saved for maybeClearMessages.
			if (shouldNotifyUI) {
				if (FETCH_LISTENER != null) {
					FETCH_LISTENER.updateUI(updated_messages);

					try {
						Log.w("PingChat", "clearing: " + latest_timestamp);
						// A failed clear leaves the rows on the server; the next fetch skips them
						// as already stored.
						HttpHelper.clear(gid, latest_timestamp);
					} catch (Exception e) {
						Log.e("PingChat", Log.getStackTraceString(e));
					}

				} else {
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("preference_key_uncleared_messages", 1);
					editor.putLong("preference_key_latest_timestamp", latest_timestamp);
					editor.commit();
				}

			}

			// The helper exists only when messages were present, so it is closed only then.
			if (dbHelper != null)
				dbHelper.close();
		}
		return fetched;
	}

	/** The address-book key of the buddy with this gid: "username / number", or the part that is set. */
	private static String getNumberUsername(SQLiteDatabase db, String gid) {
		// Falls back to the gid when no buddy row matches; username "u1" and number "123" give "u1
		// / 123", an empty username gives "123".
		String numberUsername = gid;
		Cursor cursor = DatabaseHelper.queryBuddyWithGid(db, gid);
		if (cursor.moveToFirst()) {
			String username = cursor.getString(cursor.getColumnIndex("username"));
			String number = cursor.getString(cursor.getColumnIndex("number"));
			if (TextUtils.isEmpty(username))
				numberUsername = number;
			else if (TextUtils.isEmpty(number))
				numberUsername = username;
			else
				numberUsername = username + " / " + number;
		}
		cursor.close();
		return numberUsername;
	}

	/**
	 * If the message belongs to the open conversation, or nothing is unread, a bare notification
	 * carries only the optional sound; otherwise it names the sender and shows the last unread
	 * entry, or a count when there are several.
	 */
	@SuppressWarnings("deprecation")
	public static void
			showNewNotification(Context context, SQLiteDatabase db, String fromValue, TreeSet<String> fromValues) {

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(NOTIFICATION_SERVICE);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// check the number of unread messages
		Cursor unreadMessagesCursor = DatabaseHelper.queryUnreadConversations(db);

		if (BUDDY_GIDS == null) {
			BUDDY_GIDS = new TreeSet<String>();
		}

		int unreadMessages = unreadMessagesCursor.getCount();
		Log.e("PingChat", BUDDY_GIDS.equals(fromValues) + "");
		Log.e("PingChat", (BUDDY_GIDS.equals(fromValues) || (unreadMessages == 0)) + "");
		if (BUDDY_GIDS.equals(fromValues) || (unreadMessages == 0)) {
			Notification notification = new Notification();
			if (preferences.getBoolean("preference_key_sound_notify", false)) {
				notification.sound = Uri.parse("android.resource://com.rennezo.android.ping/" + R.raw.chime);
			}

			notificationManager.notify(NEW_MESSAGE_NOTIFY, notification);

		} else {
			CharSequence contentTitle = "New message";
			ContactAccessor contactAccessor = ContactAccessor.getInstance(context);

			// The gid becomes the address-book key and, when linked to a contact, that contact's
			// name.
			fromValue = getNumberUsername(db, fromValue);
			if (contactAccessor.isBuddyLinked(fromValue)) {
				fromValue = contactAccessor.getContactName(fromValue);

			}
			unreadMessagesCursor.moveToLast();
			int type = unreadMessagesCursor
					.getInt(unreadMessagesCursor.getColumnIndex("type"));
			String messageText = unreadMessagesCursor.getString(unreadMessagesCursor
					.getColumnIndex("message"));
			Log.e("PingChat", messageText);
			String tickerText = fromValue + ": ";
			if (type == DatabaseHelper.MESSAGE_TYPE_TEXT)
				tickerText += messageText;
			else if (type == DatabaseHelper.MESSAGE_TYPE_PHOTO)
				tickerText += "1 Photo recieved";
			else if (type == DatabaseHelper.MESSAGE_TYPE_VIDEO)
				tickerText += "1 Video recieved";
			else if (type == DatabaseHelper.MESSAGE_TYPE_VOICE)
				tickerText += "1 Voice note recieved";
			else if (type == DatabaseHelper.MESSAGE_TYPE_MAP)
				tickerText += "1 Map location recieved";
			else if (type == DatabaseHelper.MESSAGE_TYPE_CONTACT)
				tickerText += "1 Contact recieved";

			CharSequence contentText = tickerText;

			// With 3 unread the title becomes "New messages" and the text "3 unread messages.",
			// while the ticker still shows one message.
			if (unreadMessages > 1) {
				// there are other messages
				contentTitle = "New messages";
				contentText = unreadMessages + " unread messages.";
			}

			Intent notificationIntent = new Intent(context, MainActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, 0);

			// the next two lines initialize the Notification, using the
			// configurations above
			Notification notification = new Notification(R.drawable.notification_icon, tickerText,
					System.currentTimeMillis());
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			if (preferences.getBoolean("preference_key_sound_notify", false)) {
				notification.sound = Uri.parse("android.resource://com.rennezo.android.ping/" + R.raw.chime);
			}

			if (preferences.getBoolean("preference_key_vibrate_notify", false)) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
			notificationManager.notify(NEW_MESSAGE_NOTIFY, notification);

		}
		unreadMessagesCursor.close();

	}

	/**
	 * Rebuilds the notification from the database alone: cancels it when nothing is unread,
	 * otherwise uses the first unread row, with no sound, lights or vibration.
	 */
	@SuppressWarnings("deprecation")
	public static void updateNotification(Context context, SQLiteDatabase db) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(NOTIFICATION_SERVICE);
		// check the number of unread messages
		Cursor unreadMessagesCursor = DatabaseHelper.queryUnreadConversations(db);
		int unreadMessages = unreadMessagesCursor.getCount();
		if (unreadMessages == 0) {
			notificationManager.cancel(NEW_MESSAGE_NOTIFY);
		} else {
			unreadMessagesCursor.moveToFirst();
			String from_value = unreadMessagesCursor
					.getString(unreadMessagesCursor
							.getColumnIndex("from_value"));
			CharSequence contentTitle = "New message";
			ContactAccessor contactAccessor = ContactAccessor.getInstance(context);

			from_value = getNumberUsername(db, from_value);
			if (contactAccessor.isBuddyLinked(from_value)) {
				from_value = contactAccessor.getContactName(from_value);

			}
			unreadMessagesCursor.moveToFirst();
			int type = unreadMessagesCursor
					.getInt(unreadMessagesCursor.getColumnIndex("type"));
			String messageText = unreadMessagesCursor.getString(unreadMessagesCursor
					.getColumnIndex("message"));

			String tickerText = from_value + ": ";
			if (type == DatabaseHelper.MESSAGE_TYPE_TEXT)
				tickerText += messageText;
			else if (type == DatabaseHelper.MESSAGE_TYPE_PHOTO)
				tickerText += "1 Photo recieved";
			else if (type == DatabaseHelper.MESSAGE_TYPE_VIDEO)
				tickerText += "1 Video recieved";
			else if (type == DatabaseHelper.MESSAGE_TYPE_VOICE)
				tickerText += "1 Voice note recieved";
			else if (type == DatabaseHelper.MESSAGE_TYPE_MAP)
				tickerText += "1 Map location recieved";
			else if (type == DatabaseHelper.MESSAGE_TYPE_CONTACT)
				tickerText += "1 Contact recieved";

			CharSequence contentText = tickerText;

			if (unreadMessages > 1) {
				// there are other messages
				contentTitle = "New messages";
				contentText = unreadMessages + " unread messages.";
			}

			Intent notificationIntent = new Intent(context, MainActivity.class);

			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, 0);

			// the next two lines initialize the Notification, using the
			// configurations above
			Notification notification = new Notification(R.drawable.notification_icon, tickerText,
					System.currentTimeMillis());
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			notificationManager.notify(NEW_MESSAGE_NOTIFY, notification);

		}
		unreadMessagesCursor.close();
	}

	/**
	 * A buddy gid learnt during a fetch; getUpdates uses the list only to decide whether the buddy
	 * cache needs refreshing.
	 */
	public static class BuddyUpdate {
		String	buddyGid;

		public BuddyUpdate(String buddyGid) {
			this.buddyGid = buddyGid;

		}

	}

	/**
	 * What the listener receives: for a new message, the sender gid in buddyGids, local timestamp,
	 * server time, data, type and media state 1; for a receipt, only its data in server_time, the
	 * type and 0.
	 */
	public static class MessageUpdate {

		String	buddyGids;

		String	message;
		String	timestamp;
		String	server_time;
		int		messageType;
		int		mediaState;

		public MessageUpdate(String buddyGids, String timestamp, String server_time,
				String message, int messageType, int mediastate) {
			this.buddyGids = buddyGids;
			this.timestamp = timestamp;
			this.server_time = server_time;
			this.message = message;
			this.messageType = messageType;
			this.mediaState = mediastate;

		}

	}

}
