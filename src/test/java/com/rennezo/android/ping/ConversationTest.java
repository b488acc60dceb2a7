/*
 * Robolectric tests that drive the app's home list, conversation screen and share menu against a
 * PingServer that is started fresh for each test. startApp boots the phone and provisions three
 * accounts: alice is this phone, and bob and carol are buddies. It then launches the home screen,
 * waits until the gid preference is stored and a dialog is open, and dismisses that dialog.
 * Incoming messages are posted with HttpHelper.sendMessage and pulled in by calling
 * FetchService.getUpdates directly. Results are checked three ways: through the shown views,
 * through the server inbox returned by HttpHelper.fetch, and through row counts in the local
 * messages table. Helpers wrap the screen steps so that each test reads as a sequence of taps.
 */
package com.rennezo.android.ping;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.Cursor;
import android.os.*;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.*;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.*;
import android.widget.*;

import com.rennezo.android.ping.host.*;

import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
	/**
	 * DEVICE is the device number given to Phone.boot. TIME matches a 12-hour clock reading such
	 * as "09:41 PM"; m1 replaces every match with "time", and c1 expects it for today's messages.
	 */
	private static final String DEVICE = "358240051111120", TIME = "\\d\\d:\\d\\d [AP]M";
	private PingServer server;
	private HttpHelper.UserInfo me, bob, carol;
	/**
	 * Kept so that m5 can use the menu of the first home screen instead of launching another one.
	 */
	private MainActivity started; // the home screen that found the account

	@Before
	public void startApp() throws Exception {
		server = PingServer.start(0, 0);
		server.setPushHost("push.invalid"); // the push socket is not this class's part
		Phone.boot(server, DEVICE, "ca", null);
		// Each test is a fresh process: the fetch thread of the previous test is not this one's.
		FetchService.FETCHER = null;
		// alice's phone id is "1" followed by DEVICE, the number the phone was booted with. Her
		// account is the one the home screen is expected to find.
		me = HttpHelper.provision("alice", "", "1" + DEVICE);
		bob = HttpHelper.provision("bob", "", "bob-phone");
		carol = HttpHelper.provision("carol", "", "carol-phone");
		started = launch();
		// Both conditions must hold within 10000 ms: the gid is stored and a dialog is open.
		// Dismissing that dialog next means every later Phone.dialog() check sees only the dialog
		// its own test opened.
		assertTrue(Phone.settle(() -> PreferenceManager.getDefaultSharedPreferences(Phone.app()).contains("preference_key_gid") && Phone.dialog() != null, 10000));
		Phone.dialog().dismiss(); // welcome
	}

	@After
	public void stopServer() {
		// A new server is started in the next @Before, so stopping this one keeps tests from
		// sharing server state.
		server.stop();
	}

	/**
	 * Builds a new MainActivity from the launcher intent and runs it to resumed. Tests call it
	 * after receiving messages so that the list is loaded from what the database holds at that
	 * moment.
	 */
	private static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(Phone.app(), MainActivity.class.getName())).setup().get();
	}

	/**
	 * Recipients as a sorted set of gids, which is the form sendMessage takes and the form of a
	 * home row's tag that openRow casts. Passing the same user twice gives a single entry.
	 */
	private static TreeSet<String> gids(HttpHelper.UserInfo... users) {
		TreeSet<String> gids = new TreeSet<String>();
		for (HttpHelper.UserInfo u : users) gids.add(u.gid);
		return gids;
	}

	/** A buddy sends through the server; the app fetches as a push would make it. */
	private static void receive(HttpHelper.UserInfo from, String text, HttpHelper.UserInfo... to) throws Exception {
		// Asserting the fetch result makes a failed fetch fail here, rather than show up later as
		// a missing bubble.
		HttpHelper.sendMessage(from.gid, from.username, gids(to), text);
		assertTrue(FetchService.getUpdates(Phone.app()));
	}

	/** What the server holds for that account. */
	private static String inbox(HttpHelper.UserInfo user) throws Exception {
		// Tests search this JSON text for the quoted message, for example "\"hi bob\"", so only a
		// whole string value matches, not part of a longer message.
		return HttpHelper.fetch(user.gid).getJSONArray("messages").toString();
	}

	private static <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
		// Runs the activity built from the intent through setup(). The settle call with an
		// always-true condition and a zero limit lets posted work run before views are read.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		Phone.settle(() -> true, 0);
		return activity;
	}

	/** Taps the home list's row once the buddies cache knows its buddies. */
	@SuppressWarnings("unchecked")
	private static ConvActivity openRow(MainActivity main, int row) throws Exception {
		ListView list = main.getListView();
		// A row's buddy view carries as its tag the set of buddy gids for that row. The wait lasts
		// until the row exists and every gid in the tag resolves in Common.allBuddiesCache, all
		// within the 5000 ms of until.
		until(() -> list.getChildCount() > row && ((TreeSet<String>) list.getChildAt(row).findViewById(R.id.buddy).getTag())
				.stream().allMatch(gid -> Common.allBuddiesCache.getInfoByGid(gid) != null));
		list.performItemClick(list.getChildAt(row), row, 0);
		// The click only records the ConvActivity intent on the home shadow; open builds the
		// activity from that intent.
		return open(ConvActivity.class, shadowOf(main).getNextStartedActivity());
	}

	private static void until(java.util.function.BooleanSupplier condition) throws Exception {
		// Fails the test unless the condition holds within 5000 ms.
		assertTrue(Phone.settle(condition, 5000));
	}

	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.buddy)).getText().toString();
	}

	/**
	 * Nothing waits here. Callers follow with until(() -> sent(...)) or look at the spinner right
	 * away.
	 */
	private static void send(ConvActivity conv, String text) {
		((EditText) conv.findViewById(R.id.message_box)).setText(text);
		conv.findViewById(R.id.send_message).performClick();
	}

	/** The shown bubble holding that text, or null. */
	private static View bubble(ConvActivity conv, String text) {
		// Idles the main looper so that rows for new messages are laid out before the list
		// children are searched.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) conv.findViewById(R.id.message_list);
		for (int i = 0; i < list.getChildCount(); i++)
			for (int side : new int[] { R.id.bubble_me, R.id.bubble_friend }) {
				View b = list.getChildAt(i).findViewById(side);
				if (b != null && b.isShown() && text.equals(((TextView) b.findViewById(R.id.message_text)).getText().toString())) return b;
			}
		// Reached when no row shows the text, for example after a delete; tests pass this to
		// assertNull.
		return null;
	}

	/** Sent: the spinner and the error mark are gone. */
	private static boolean sent(ConvActivity conv, String text) {
		// shown() dereferences the bubble, so callers that may run before the bubble appears test
		// bubble(...) != null first, as c2 does.
		View b = bubble(conv, text);
		return !shown(b, R.id.progress_small) && !shown(b, R.id.error_mark);
	}

	private static boolean shown(View bubble, int id) {
		// Only VISIBLE counts, so GONE and INVISIBLE both read as not shown.
		return bubble.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String time(View bubble) {
		// The timestamp view sits in the bubble's parent row, not inside the bubble.
		return ((TextView) ((View) bubble.getParent()).findViewById(R.id.timestamp)).getText().toString();
	}

	/** Long-presses the bubble: the items of the menu it opens. */
	private static List<String> longPress(View bubble) {
		// The long click goes to the inner message_bubble and opens an AlertDialog list. Its
		// labels are read from the adapter in order, so tests can compare the whole list.
		bubble.findViewById(R.id.message_bubble).performLongClick();
		List<String> items = new ArrayList<String>();
		ListAdapter adapter = ((AlertDialog) Phone.dialog()).getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) items.add(adapter.getItem(i).toString());
		return items;
	}

	private static void choose(List<String> items, String item) {
		// Clicks by the label's position in the list longPress returned, so the dialog that
		// produced the list must still be the open one.
		dialog().clickOnItem(items.indexOf(item));
	}

	private static ShadowAlertDialog dialog() {
		return shadowOf((AlertDialog) Phone.dialog());
	}

	private static void confirm() throws Exception {
		((AlertDialog) Phone.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.settle(() -> true, 0);
	}

	/**
	 * Counts rows of the app's messages table matching a SQL condition; "1" matches every row. The
	 * try-with-resources closes the cursor, then the finally block closes the helper, even if the
	 * query throws.
	 */
	private static int count(String where) {
		DatabaseHelper helper = new DatabaseHelper(Phone.app());
		try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT * FROM messages WHERE " + where, null)) {
			return c.getCount();
		} finally {
			helper.close();
		}
	}

	@Test
	public void m1HomeListShowsConversations() throws Exception {
		receive(bob, "hi alice", me);
		receive(carol, "hi both", me, bob);
		// Carol's photo goes out by URL without going through receive, so the fetch is called here
		// directly.
		HttpHelper.sendPhoto(carol.gid, "carol", gids(me), "http://media.example/get.php?handle=p1");
		assertTrue(FetchService.getUpdates(Phone.app()));
		receive(bob, "bye", me); // a row shows its newest message and sorts by it
		MainActivity main = launch();
		// Waits until the group row's name "bob, carol" appears before the whole list text is
		// read.
		until(() -> Phone.texts(main).contains("bob, carol"));
		// The list is sorted by newest message, so bob's row comes first: his "bye" arrived last
		// and he has 2 messages (hi alice, bye). Carol's row shows her photo as its only message.
		// The group row shows "hi both" with 1 message. The leading "Ping" is the screen title.
		assertEquals("Ping|bob|bye|time|2|carol|" + main.getString(R.string.one_photo_received) + "|time|1|bob, carol|hi both|time|1",
				String.join("|", Phone.texts(main)).replaceAll(TIME, "time"));
	}

	@Test
	public void m4TapOpensConversationAndLongPressDeletesIt() throws Exception {
		receive(bob, "hi alice", me);
		MainActivity main = launch();
		assertNotNull(bubble(openRow(main, 0), "hi alice"));
		ListView list = main.getListView();
		// Opens the first row's context menu, which shows as a dialog.
		list.showContextMenuForChild(list.getChildAt(0));
		dialog().clickOnItem(0); // delete conversation
		confirm();
		until(() -> list.getChildCount() == 0);
		// With only one conversation on the phone, deleting it leaves no rows in the table at all.
		assertEquals(0, count("1"));
	}

	@Test
	public void c1OpensFromBuddyWithTimesAndMarksRead() throws Exception {
		receive(bob, "today", me);
		Calendar day = Calendar.getInstance(); // the same weekday in the same month: a known gap
		day.add(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH) > 7 ? -7 : 7);
		DatabaseHelper helper = new DatabaseHelper(Phone.app());
		// Inserts a row for bob directly, with the computed day's millis as its local timestamp.
		// That bubble must therefore show the dated form "MMM d hh:mm a", while today's bubble
		// shows only TIME.
		DatabaseHelper.insertMessage(helper.getWritableDatabase(), gids(bob), 1, bob.gid, 1, "other day", String.valueOf(day.getTimeInMillis()), "2001-01-01 00:00:00", true, 0);
		helper.close();
		var notifications = shadowOf((NotificationManager) Phone.app().getSystemService(Activity.NOTIFICATION_SERVICE));
		// The single notification comes from the receive of "today".
		assertEquals(1, notifications.size());
		MainActivity main = launch(); // from the notification; then contacts > bob
		main.findViewById(R.id.contacts_button).performClick();
		BuddiesActivity buddies = open(BuddiesActivity.class, shadowOf(main).getNextStartedActivity());
		until(() -> Common.allBuddiesCache.getInfoByKey("bob") != null);
		shadowOf(buddies.getListView()).clickFirstItemContainingText("bob");
		ConvActivity conv = open(ConvActivity.class, shadowOf(buddies).getNextStartedActivity());
		assertEquals("bob", title(conv));
		assertTrue(time(bubble(conv, "today")).matches(TIME));
		assertEquals(new SimpleDateFormat("MMM d hh:mm a").format(day.getTime()), time(bubble(conv, "other day")));
		// Opening the conversation marks its rows read and clears the notification.
		assertEquals(0, count("unread = 1"));
		assertEquals(0, notifications.size());
		Intent chat = new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("imto://pingchat/bob (PingChat)")); // the address book's chat action
		// Resolves the imto chat action through the package manager, then opens the activity it
		// maps to by setting that component explicitly on the intent.
		ActivityInfo target = Phone.app().getPackageManager().resolveActivity(chat, 0).activityInfo;
		assertEquals("bob", title(open(ConvActivity.class, chat.setClassName(target.packageName, target.name))));
	}

	@Test
	public void c2SendsTextOneToOne() throws Exception {
		receive(bob, "hi alice", me);
		ConvActivity conv = openRow(launch(), 0);
		send(conv, "hi bob");
		// The spinner is checked right after the click, before the send has finished.
		assertTrue(shown(bubble(conv, "hi bob"), R.id.progress_small));
		until(() -> sent(conv, "hi bob"));
		assertTrue(inbox(bob).contains("\"hi bob\""));
		// Only the sent row matches all three terms: message_state 0, a server time beginning with
		// "20", and from_type 0. The received "hi alice" row fails at least one of them.
		assertEquals(1, count("message_state = 0 AND server_time LIKE '20%' AND from_type = 0"));
	}

	@Test
	public void c2SendsTextToGroupWithAvatarBar() throws Exception {
		receive(carol, "hi both", me, bob);
		ConvActivity conv = openRow(launch(), 0);
		// A conversation with more than one buddy takes the group title, not a buddy name.
		assertEquals(conv.getString(R.string.txt_group_msg), title(conv));
		send(conv, "hi you two");
		until(() -> sent(conv, "hi you two"));
		assertTrue(inbox(bob).contains("\"hi you two\"") && inbox(carol).contains("\"hi you two\""));
		ViewGroup bar = (ViewGroup) conv.findViewById(R.id.contacts_container);
		// The avatar bar holds one view for each other member, 2 here, and index 1 opens carol's
		// own conversation.
		assertEquals(2, bar.getChildCount());
		bar.getChildAt(1).performClick();
		assertEquals("carol", title(open(ConvActivity.class, shadowOf(conv).getNextStartedActivity())));
	}

	@Test
	public void c2FailedSendShowsErrorAndResends() throws Exception {
		receive(bob, "hi alice", me);
		ConvActivity conv = openRow(launch(), 0);
		System.setProperty("http.proxyPort", "1"); // no network
		send(conv, "hi bob");
		until(() -> Phone.dialog() != null);
		assertEquals(conv.getString(R.string.msg_not_sent_warning), dialog().getMessage().toString());
		Phone.dialog().dismiss();
		assertTrue(shown(bubble(conv, "hi bob"), R.id.error_mark));
		// Points the proxy port back at the server's HTTP port, so the later sends reach the
		// server.
		System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
		String resend = conv.getString(R.string.txt_resend_msg);
		List<String> items = longPress(bubble(conv, "hi bob"));
		// The menu of a failed bubble offers resend and then delete, in that order.
		assertEquals(Arrays.asList(resend, conv.getString(R.string.txt_delete_msg)), items);
		choose(items, resend);
		((AlertDialog) Phone.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // not now
		send(conv, "second"); // a new text, not the declined resend
		until(() -> bubble(conv, "second") != null && sent(conv, "second"));
		// The declined resend must not reach bob, even though "second" went out after it.
		assertFalse(inbox(bob).contains("\"hi bob\""));
		choose(longPress(bubble(conv, "hi bob")), resend);
		confirm(); // send again?
		until(() -> sent(conv, "hi bob"));
		assertTrue(inbox(bob).contains("\"hi bob\""));
		// The total is three rows (hi alice, hi bob, second), so resending "hi bob" reused its row
		// instead of adding a new one.
		assertEquals(3, count("1"));
	}

	@Test
	public void c2UnknownRecipientIsLookedUpAndResentOnce() throws Exception {
		receive(bob, "hi alice", me);
		ConvActivity conv = openRow(launch(), 0);
		HttpHelper.removeUser(bob.gid); // bob set his phone up again: same name, new gid
		HttpHelper.UserInfo newBob = HttpHelper.provision("bob", "", "bob-phone");
		send(conv, "hi bob");
		until(() -> sent(conv, "hi bob"));
		// The message sent under bob's old gid ends up in the inbox of the gid provisioned
		// afterwards.
		assertTrue(inbox(newBob).contains("\"hi bob\""));
	}

	@Test
	public void c2ReplyToASenderWhoLeftBeforeBeingLearntIsAborted() throws Exception {
		HttpHelper.sendMessage(carol.gid, "carol", gids(me), "bye");
		HttpHelper.removeUser(carol.gid); // gone before this phone learnt her: no buddy row
		assertTrue(FetchService.getUpdates(Phone.app()));
		MainActivity main = launch();
		ListView list = main.getListView();
		// The wait covers only the row. Unlike openRow, it does not wait on the buddies cache,
		// which carol never enters.
		until(() -> list.getChildCount() > 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		ConvActivity conv = open(ConvActivity.class, shadowOf(main).getNextStartedActivity());
		send(conv, "still there?");
		until(() -> Phone.dialog() != null);
		// The send is refused: a dialog opens and the bubble keeps its error mark.
		assertTrue(shown(bubble(conv, "still there?"), R.id.error_mark));
	}

	@Test
	public void c2TextToANameNotYetABuddyIsLookedUpSentAndClearedFromTheBox() throws Exception {
		HttpHelper.UserInfo dave = HttpHelper.provision("dave", "", "dave-phone");
		ConvActivity conv = open(ConvActivity.class, new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("imto://pingchat/dave (PingChat)"))
				.setClassName(Phone.app(), ConvActivity.class.getName())); // the address book's chat action
		send(conv, "hi dave");
		until(() -> bubble(conv, "hi dave") != null && sent(conv, "hi dave"));
		assertTrue(inbox(dave).contains("\"hi dave\""));
		// The box is emptied once the text has been sent.
		assertEquals("", ((EditText) conv.findViewById(R.id.message_box)).getText().toString());
	}

	@Test
	public void c3ReceivesLiveAndReceiptsCheckOnlyKnownMessages() throws Exception {
		receive(bob, "hi alice", me);
		ConvActivity conv = openRow(launch(), 0);
		receive(bob, "are you there?", me);
		// The bubble appears in the conversation that is already open, without reopening it.
		assertNotNull(bubble(conv, "are you there?"));
		send(conv, "yes");
		until(() -> sent(conv, "yes"));
		// No check mark shows before bob has read the message.
		assertFalse(shown(bubble(conv, "yes"), R.id.check_mark_middle));
		HttpHelper.sendMessage(me.gid, "alice", gids(bob), "sent elsewhere"); // unknown to this phone
		// The clear time is one minute ahead, so it falls after both of alice's messages to bob.
		HttpHelper.clear(bob.gid, System.currentTimeMillis() + 60000); // bob has read both
		assertTrue(FetchService.getUpdates(Phone.app()));
		assertTrue(shown(bubble(conv, "yes"), R.id.check_mark_middle));
		assertNotNull(((ImageView) bubble(conv, "yes").findViewById(R.id.check_mark_middle)).getDrawable());
		// Exactly one row is checked. "sent elsewhere" was never stored on this phone, so its
		// receipt changed no row.
		assertEquals(1, count("checked = 1"));
	}

	@Test
	public void c6LongPressOffersLinksOnlyForTextWithLinks() throws Exception {
		String links = "see www.example.com, mail bob@example.com or call 416-555-0123";
		receive(bob, links, me);
		receive(bob, "plain words", me);
		ConvActivity conv = openRow(launch(), 0);
		String delete = conv.getString(R.string.txt_delete_msg);
		List<String> items = longPress(bubble(conv, links));
		// Delete comes first, then one entry per link in the order the links appear in the text,
		// prefixed View, Email or Call.
		assertEquals(Arrays.asList(delete, "View: www.example.com", "Email: bob@example.com", "Call: 416-555-0123"), items);
		choose(items, "View: www.example.com");
		Intent view = shadowOf(conv).getNextStartedActivity();
		// The bare www link is opened with an http scheme added.
		assertEquals(Intent.ACTION_VIEW + " http://www.example.com", view.getAction() + " " + view.getDataString());
		choose(longPress(bubble(conv, links)), "Call: 416-555-0123");
		// The dial URI keeps only the digits, so "416-555-0123" becomes tel:4165550123.
		assertEquals("tel:4165550123", shadowOf(conv).getNextStartedActivity().getDataString());
		items = longPress(bubble(conv, "plain words"));
		assertEquals(Arrays.asList(delete), items);
		choose(items, delete);
		assertNull(bubble(conv, "plain words"));
		// The delete removes both the bubble and its stored row.
		assertEquals(0, count("message = 'plain words'"));
	}

	@Test
	public void c7HeaderLinksBuddyAndMenuClears() throws Exception {
		receive(bob, "hi alice", me);
		ContentResolver cr = Phone.app().getContentResolver(); // a contact of the phone's address book
		ContentValues v = new ContentValues();
		// A raw contact with no account name, followed by a StructuredName row that holds the
		// given name.
		v.putNull(RawContacts.ACCOUNT_NAME);
		long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, v));
		v.clear();
		v.put(Data.RAW_CONTACT_ID, raw);
		v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.GIVEN_NAME, "Robert");
		cr.insert(Data.CONTENT_URI, v);
		ConvActivity conv = openRow(launch(), 0);
		conv.findViewById(R.id.link_addrbook).performClick();
		Intent pick = shadowOf(conv).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picker's result carries the Contacts URI with the raw contact's id.
		shadowOf(conv).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, raw)));
		// While linked, the title shows the contact's given name instead of the buddy name.
		assertEquals("Robert", title(conv));
		// The link reaches the buddies cache later, so this waits for mIsLinked.
		until(() -> Common.allBuddiesCache.getInfoByKey("bob").mIsLinked);
		conv.findViewById(R.id.contact_info).performClick();
		assertEquals(ContentUris.withAppendedId(Contacts.CONTENT_URI, raw), shadowOf(conv).getNextStartedActivity().getData());
		conv.findViewById(R.id.unlink).performClick();
		assertEquals("bob", title(conv));
		assertNotNull(conv.findViewById(R.id.link_addrbook));
		// Menu.FIRST is the clear item; after confirming, every stored row goes and the bubble
		// with them.
		shadowOf(conv).clickMenuItem(android.view.Menu.FIRST);
		confirm();
		until(() -> count("1") == 0);
		assertNull(bubble(conv, "hi alice"));
	}

	@Test
	public void c8AdsOnceTheServersExpiryPassed() throws Exception {
		receive(bob, "hi alice", me);
		assertFalse(openRow(launch(), 0).findViewById(R.id.adview).isShown());
		// An expiry date in the past, followed by a fetch so the app learns of it; a conversation
		// opened afterwards shows the ad view.
		server.setExpiry("2010-01-01");
		assertTrue(FetchService.getUpdates(Phone.app()));
		assertTrue(openRow(launch(), 0).findViewById(R.id.adview).isShown());
	}

	@Test
	public void m5ShareOffersTextAppsAndFacebook() throws Exception {
		ResolveInfo mail = new ResolveInfo(); // an app of the phone that takes text/plain
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "org.example.mail";
		mail.activityInfo.name = "org.example.mail.Compose";
		mail.nonLocalizedLabel = "Mail";
		// Registers the mail app for ACTION_SEND with text/plain, so it is listed in the share
		// choices.
		shadowOf(Phone.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
		MainActivity main = started;
		// Menu item 2 opens the share list. The built-in entry sits at index 0, ahead of the apps
		// found by the package manager.
		shadowOf(main).clickMenuItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(String.join("|", Phone.texts(main)).endsWith("|Facebook|Mail"));
		dialog().clickOnItem(1);
		Intent shared = shadowOf(main).getNextStartedActivity();
		assertEquals("org.example.mail.Compose", shared.getComponent().getClassName());
		// The shared text names the account, alice, between a space and a period.
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(" alice. "));
		shadowOf(main).clickMenuItem(2);
		dialog().clickOnItem(0);
		// Choosing the built-in entry asks for confirmation first, and confirming it shows the
		// done message.
		assertEquals(main.getString(R.string.confirm_share_facebook), dialog().getMessage().toString());
		confirm();
		assertEquals(main.getString(R.string.sharing_done_facebook), dialog().getMessage().toString());
	}
}
