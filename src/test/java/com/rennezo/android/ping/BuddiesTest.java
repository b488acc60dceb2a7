/*
 * Drives the buddy list against a running server. Before each test the server is started, the
 * phone booted with a device id, and three accounts provisioned: this phone's "me", "bob" (with a
 * number) and "carol" (without). home() launches main, waits for the stored gid and dismisses the
 * welcome; buddies() then opens the list. The tests fill the phone's address book through
 * content-resolver rows and read the list back as the text of its rows. Background work is awaited
 * with this file's own settle, which runs CoreService by hand.
 */
package com.rennezo.android.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.rennezo.android.ping.host.Phone;
import com.rennezo.android.ping.host.PingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BuddiesTest {

	private static final int MOBILE = CommonDataKinds.Phone.TYPE_MOBILE, WORK = CommonDataKinds.Phone.TYPE_WORK;
	/**
	 * The text of the row shown when there are no buddies.
	 */
	private static final String HINT = "No contacts yet. Add a friend!";

	private PingServer server;

	@Before
	public void newPhone() throws Exception {
		server = PingServer.start(0, 0);
		Phone.boot(server, "358240051111110", "CA", null);
		// The udid is "1" followed by the boot device id, so "me" is this phone's own account.
		HttpHelper.provision("me", "14165550100", "1358240051111110");
		HttpHelper.provision("bob", "14165550101", "udid-bob"); // u1002
		HttpHelper.provision("carol", "", "udid-carol"); // u1003
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void b1HintRowThenPhoneContactsUnderLetters() throws Exception {
		contact("Zoe", "416-555-0109", WORK, false);
		contact("Alice", "416-555-0108", MOBILE, false);
		contact("andy", "416-555-0107", MOBILE, false);
		contact("Zoe", "416-555-0110", MOBILE, false); // another Zoe
		BuddiesActivity buddies = buddies(home());
		assertTrue(settle(() -> texts(buddies).size() > 4));
		// Letter headings group the contacts without regard to case ("Alice" comes before "andy"),
		// and two contacts named Zoe stay separate rows, each with its number type.
		assertEquals(List.of("Contacts", "Ping", HINT, "A", "Alice", "Mobile: 416-555-0108", "andy",
				"Mobile: 416-555-0107", "Z", "Zoe", "Work: 416-555-0109", "Zoe", "Mobile: 416-555-0110"), texts(buddies));
	}

	@Test
	public void b2AddBuddyByName() throws Exception {
		BuddiesActivity buddies = buddies(home());
		// Typed as "Bob", the buddy is listed as the server's "bob", and the address-book entry
		// name is the username, " / " and the number.
		add(buddies, "Bob");
		assertTrue(settle(() -> texts(buddies).contains("bob")));
		assertEquals(List.of("Contacts", "Ping", "bob"), texts(buddies));
		assertTrue(ContactAccessor.getInstance(buddies).isBuddyExisting("bob / 14165550101"));
		assertTrue(DatabaseHelper.doesBuddyExistWithGid(db(), "u1002"));
		// his cached entry, address-book uri and all, goes through a Parcel as a serializable extra does
		assertTrue(settle(() -> Common.allBuddiesCache.getInfoByGid("u1002") != null
				&& Common.allBuddiesCache.getInfoByGid("u1002").mContactUri != null));
		Parcel parcel = Parcel.obtain();
		parcel.writeSerializable(Common.allBuddiesCache.getInfoByGid("u1002"));
		parcel.setDataPosition(0);
		// The cached entry keeps its address-book uri through writeSerializable and
		// readSerializable.
		assertEquals(Common.allBuddiesCache.getInfoByGid("u1002").mContactUri, ((BuddyAttr) parcel.readSerializable()).mContactUri);
		// Refused as existing although the typed name is only part of the entry "bob /
		// 14165550101"; carol, with no number, is refused the same way.
		add(buddies, "bob"); // his entry is "bob / 14165550101"
		assertEquals(buddies.getString(R.string.contact_already_exists), ShadowToast.getTextOfLatestToast());

		add(buddies, "carol");
		add(buddies, "carol");
		assertEquals(buddies.getString(R.string.contact_already_exists), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void b3TapBuddyOpensConversationTapContactTexts() throws Exception {
		contact("Alice", "416-555-0108", MOBILE, false);
		BuddiesActivity buddies = buddies(home());
		add(buddies, "bob");
		assertTrue(settle(() -> texts(buddies).contains("bob")));
		// Row 1 is Alice's address-book row: tapping it starts an SMS to her number as stored. Row
		// 0, the buddy, opens the conversation and closes the list.
		shadowOf(buddies.getListView()).performItemClick(1);
		Intent sms = shadowOf(buddies).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:416-555-0108", sms.getDataString());
		shadowOf(buddies.getListView()).performItemClick(0);
		Intent conv = shadowOf(buddies).getNextStartedActivity();
		assertEquals(ConvActivity.class.getName(), conv.getComponent().getClassName());
		assertEquals("bob", conv.getStringExtra("com.rennezo.android.buddy_key"));
		assertTrue(buddies.isFinishing());
	}

	@Test
	public void b4LinkInfoUnlinkDelete() throws Exception {
		Uri alice = contact("Alice", "416-555-0108", MOBILE, true);
		contact("Zoe", "416-555-0109", WORK, false);
		BuddiesActivity buddies = buddies(home());
		add(buddies, "bob");
		assertTrue(settle(() -> texts(buddies).get(2).equals("bob")));
		TreeSet<String> bob = new TreeSet<String>(List.of("u1002"));
		// A message with bob, so the check after the delete can show that his conversation goes
		// too.
		DatabaseHelper.insertMessage(db(), bob, 1, "u1002", 1, "hi", "1", "2024-01-01 10:00:00", false, 0);

		link(buddies, 0, alice);
		// the linked buddy shows the contact's name and photo (as Alice's own row does; Zoe has none)
		assertTrue(settle(() -> texts(buddies).get(2).equals("Alice") && photoOnFirstTwoRows(buddies)));
		// Linked, the buddy row shows Alice's name with the username below it, and her contact
		// still has its own row under A.
		assertEquals(List.of("Contacts", "Ping", "Alice", "bob", "A", "Alice", "Mobile: 416-555-0108",
				"Z", "Zoe", "Work: 416-555-0109"), texts(buddies));

		longPress(buddies, 0, "Contact info");
		Intent view = shadowOf(buddies).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(alice, view.getData());

		longPress(buddies, 0, "Unlink");
		// Unlinking brings back the username as the row title.
		assertTrue(settle(() -> texts(buddies).get(2).equals("bob")));

		longPress(buddies, 0, "Delete contact");
		((AlertDialog) Phone.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deleting and confirming empties the list back to the hint row and removes the
		// address-book entry and the messages.
		assertTrue(settle(() -> texts(buddies).get(2).equals(HINT)));
		assertFalse(ContactAccessor.getInstance(buddies).isBuddyExisting("bob / 14165550101"));
		try (Cursor c = DatabaseHelper.queryMessages(db(), bob)) {
			assertEquals(0, c.getCount());
		}
	}

	@Test
	public void b5StartCleansAndSyncsAddressBook() throws Exception {
		// A contact whose number matches bob's, so the start must find bob and add him linked to
		// this contact.
		contact("Bob Smith", "(416) 555-0101", MOBILE, true);
		Uri zoe = contact("Zoe", "416-555-0109", WORK, false);
		// An IM row on Zoe's contact that the start must take as a link to the buddy "zoe".
		data(ContentUris.parseId(zoe), Im.CONTENT_ITEM_TYPE, Im.DATA, "zoe(PingChat", Im.CUSTOM_PROTOCOL, "PingChat");
		TreeSet<String> them = new TreeSet<String>(List.of("u1003"));
		DatabaseHelper.insertMessage(db(), them, 0, "", 2, "/x/media_cache_1.jpg", "1", "", false, 3);
		DatabaseHelper.insertMessage(db(), them, 1, "u1003", 2, "http://m/get.php?handle=a", "2", "2024-01-01 10:00:00", true, 2);
		// Two cache files, only the first named in a message; the start must delete the other.
		for (String name : new String[] { "media_cache_1.jpg", "media_cache_2.jpg" })
			Phone.app().openFileOutput(name, 0).close();

		BuddiesActivity buddies = buddies(home());
		try (Cursor c = db().rawQuery("SELECT message_state FROM messages ORDER BY timestamp", null)) {
			c.moveToFirst(); // sending -> aborted
			// 4 and 1 are the stored message_state values after the start runs.
			assertEquals(4, c.getInt(0));
			c.moveToNext(); // downloading -> new
			assertEquals(1, c.getInt(0));
		}
		assertEquals(List.of("media_cache_1.jpg"),
				List.of(Phone.app().fileList()).stream().filter(f -> f.startsWith("media_cache_")).toList());
		assertTrue(ContactAccessor.getInstance(buddies).isBuddyLinked("zoe"));
		assertTrue(DatabaseHelper.doesBuddyExistWithGid(db(), "u1002"));
		assertTrue(settle(() -> texts(buddies).size() > 6 && photoOnFirstTwoRows(buddies)));
		assertEquals(List.of("Contacts", "Ping", "Bob Smith", "bob", "B", "Bob Smith", "Mobile: (416) 555-0101",
				"Z", "Zoe", "Work: 416-555-0109"), texts(buddies));
	}

	@Test
	public void unknownNameAndNoConnectionShowDialogs() throws Exception {
		BuddiesActivity buddies = buddies(home());
		add(buddies, "nobody");
		assertEquals(buddies.getString(R.string.invalid_contact_add), message());
		// With the server down the add must report no connection, and the list keeps its hint row.
		server.stop();
		add(buddies, "dave");
		assertEquals(buddies.getString(R.string.no_internet_connection), message());
		assertEquals(HINT, texts(buddies).get(2));
	}

	@Test
	public void ownNameIsRefused() throws Exception {
		BuddiesActivity buddies = buddies(home());
		add(buddies, "me");
		assertEquals(buddies.getString(R.string.error_add_self), ShadowToast.getTextOfLatestToast());
		assertFalse(ContactAccessor.getInstance(buddies).isBuddyExisting("me / 14165550100"));
	}

	@Test
	public void contactLinkedToAnotherBuddyIsRefused() throws Exception {
		Uri alice = contact("Alice", "416-555-0108", MOBILE, false);
		BuddiesActivity buddies = buddies(home());
		add(buddies, "bob");
		add(buddies, "carol");
		assertTrue(settle(() -> texts(buddies).containsAll(List.of("bob", "carol"))));
		link(buddies, 0, alice);
		// Bob is already linked to Alice, so linking carol to the same contact is refused and
		// carol stays unlinked.
		link(buddies, 1, alice);
		assertEquals(buddies.getString(R.string.contact_already_linked), message());
		assertTrue(ContactAccessor.getInstance(buddies).isBuddyLinked("bob / 14165550101"));
		assertFalse(ContactAccessor.getInstance(buddies).isBuddyLinked("carol"));
	}

	@Test
	public void gidGoneFromServerIsFlaggedThreeDaysLater() throws Exception {
		HttpHelper.provision("dave", "", "udid-dave"); // u1004
		MainActivity main = home();
		BuddiesActivity buddies = buddies(main);
		add(buddies, "carol");
		add(buddies, "dave");
		HttpHelper.removeUser("u1004");
		// Carol is provisioned again, now with a number, to check that the refresh updates her
		// entry.
		HttpHelper.provision("carol", "14165550102", "udid-carol");
		// three days on, the home screen comes back
		PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putLong("preference_key_last_time_updated",
				System.currentTimeMillis() - 3 * 24 * 3600 * 1000L - 1000).commit();
		Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
		assertTrue(settle(() -> unregistered("u1004")));
		// Only the gid removed from the server is flagged unregistered; carol's entry now carries
		// her number.
		assertFalse(unregistered("u1003"));
		assertTrue(ContactAccessor.getInstance(buddies).isBuddyExisting("carol / 14165550102"));
	}

	// ---- the phone and its screens

	private static MainActivity home() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(Phone.app().getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// The buddy list needs a stored account, so this waits for a non-empty gid.
		assertTrue(settle(() -> !PreferenceManager.getDefaultSharedPreferences(Phone.app())
				.getString("preference_key_gid", "").isEmpty()));
		((AlertDialog) Phone.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // welcome
		return main;
	}

	private static BuddiesActivity buddies(MainActivity main) {
		main.findViewById(R.id.contacts_button).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(BuddiesActivity.class, intent).setup().get();
	}

	/** Like Phone.settle, but runs only CoreService: the push (FetchService) is other tests' part. */
	private static boolean settle(BooleanSupplier condition) throws Exception {
		// Same 10 s limit as Phone.settle, polled every 25 ms.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent service;
			// Drains the started-service queue, running only CoreService intents; any other
			// service intent is dropped from the queue.
			while ((service = shadowOf(Phone.app()).getNextStartedService()) != null)
				if (service.getComponent().getClassName().equals(CoreService.class.getName()))
					Robolectric.buildIntentService(CoreService.class, service).create().startCommand(0, 1);
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			// The pause gives background threads time to post replies between looper runs.
			Thread.sleep(25);
		}
	}

	private static List<String> texts(BuddiesActivity buddies) {
		// Builds the list's child views so Phone.texts can read their text.
		shadowOf(buddies.getListView()).populateItems();
		return Phone.texts(buddies);
	}

	private static String message() {
		return shadowOf((AlertDialog) Phone.dialog()).getMessage().toString();
	}

	/** Types a name in the + dialog, taps Add and waits until the server round ends. */
	private static void add(BuddiesActivity buddies, String name) throws Exception {
		buddies.findViewById(R.id.addcontact_button).performClick();
		AlertDialog dialog = (AlertDialog) Phone.dialog();
		((EditText) dialog.findViewById(R.id.buddy_username)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The add ends when no progress dialog is showing any more, whether the server accepted or
		// refused the name.
		assertTrue(settle(() -> !(Phone.dialog() instanceof ProgressDialog)));
	}

	/** Long-presses a row and picks the context menu entry with that title. */
	private static void longPress(BuddiesActivity buddies, int row, String title) {
		ListView list = buddies.getListView();
		shadowOf(list).populateItems();
		// The context menu shows as a dialog whose list items are MenuItems, searched here by
		// title.
		list.getChildAt(row).performLongClick();
		AlertDialog menu = (AlertDialog) Phone.dialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItem(i)).getTitle().toString().equals(title)) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		fail("no menu entry " + title);
	}

	/** Link to address book, and the contact picker returns that contact. */
	private static void link(BuddiesActivity buddies, int row, Uri contact) {
		longPress(buddies, row, "Link to address book");
		// The link entry starts a pick for result; the test answers it with the contact uri as if
		// the user chose that contact.
		Intent picker = shadowOf(buddies).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		shadowOf(buddies).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(contact));
	}

	/** Rows 0 and 1 show the same contact photo, row 2 the default avatar. */
	private static boolean photoOnFirstTwoRows(BuddiesActivity buddies) {
		Object[] avatars = new Object[3];
		for (int row = 0; row < 3; row++) {
			ImageView view = (ImageView) buddies.getListView().getChildAt(row).findViewById(R.id.buddy_avatar);
			avatars[row] = view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
		}
		// Rows 0 and 1 must share the same Bitmap object, and row 2 must differ from it, whether
		// it has no drawable or another bitmap.
		return avatars[0] != null && avatars[0] == avatars[1] && avatars[0] != avatars[2];
	}

	private static SQLiteDatabase db() {
		// A new helper on every call; each gives a database on the app's own data.
		return new DatabaseHelper(Phone.app()).getWritableDatabase();
	}

	private static boolean unregistered(String gid) {
		try (Cursor c = DatabaseHelper.queryBuddyWithGid(db(), gid)) {
			// Flagged only when a row exists for the gid and its unregistered column is 1.
			return c.moveToFirst() && c.getInt(c.getColumnIndex("unregistered")) == 1;
		}
	}

	/** A contact already in the phone's address book. */
	private static Uri contact(String name, String number, int type, boolean photo) throws Exception {
		ContentValues v = new ContentValues();
		v.putNull(RawContacts.ACCOUNT_NAME);
		// The raw contact id is also used below as the contact id of the returned uri.
		long raw = ContentUris.parseId(Phone.app().getContentResolver().insert(RawContacts.CONTENT_URI, v));
		data(raw, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredName.GIVEN_NAME, name);
		data(raw, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER, number, CommonDataKinds.Phone.TYPE, type);
		if (photo)
			data(raw, CommonDataKinds.Photo.CONTENT_ITEM_TYPE, CommonDataKinds.Photo.PHOTO,
					Files.readAllBytes(new File("src/main/res/drawable/icon_launcher.png").toPath()));
		return ContentUris.withAppendedId(Contacts.CONTENT_URI, raw); // the stand-in does not aggregate
	}

	private static void data(long raw, String mimetype, Object... columns) {
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, raw);
		v.put(Data.MIMETYPE, mimetype);
		// Columns come as name and value pairs; a byte array is stored as it is, anything else as
		// its string form, so the phone type goes in as text.
		for (int i = 0; i < columns.length; i += 2)
			if (columns[i + 1] instanceof byte[])
				v.put((String) columns[i], (byte[]) columns[i + 1]);
			else
				v.put((String) columns[i], String.valueOf(columns[i + 1]));
		Phone.app().getContentResolver().insert(Data.CONTENT_URI, v);
	}
}
