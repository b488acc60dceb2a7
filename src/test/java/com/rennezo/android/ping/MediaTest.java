/*
 * Robolectric tests that send and receive photos, sound, video and contacts, and that compose
 * first messages, all starting from the app's launcher screen. The nested Media provider,
 * registered under the authority "media", plays the phone's media store. Its URIs end in an index
 * into a static file list; query answers with the file's path, delete removes the file, and call
 * registers a scanned path. start boots the phone with a number, turns on camera and microphone,
 * sets the country to CA, provisions alice and bob, and launches home. Tests press dialog views by
 * id and feed results back to captured startActivityForResult intents. They then check the server
 * rows, the local message_state values and the files on disk.
 */
package com.rennezo.android.ping;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.*;
import android.net.Uri;
import android.os.*;
import android.preference.PreferenceManager;
import android.provider.*;
import android.view.View;
import android.widget.*;

import com.rennezo.android.ping.host.Phone;
import com.rennezo.android.ping.host.PingServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Files;
import java.util.*;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

/** C4-C6 (media), N1-N2 (compose) from the app's start against the stand-in server: alice is the phone's account. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the host's drawing mode, where photos are decoded natively
public class MediaTest {

	/** The phone's media store (the host's part): a content URI for each file the camera, recorder or scanner handles. */
	public static class Media extends ContentProvider {
		/**
		 * Static, and cleared in start so that indexes begin at 0 in every test.
		 */
		static final List<File> FILES = new ArrayList<File>();

		static Uri add(File file) {
			FILES.add(file);
			return Uri.parse("content://media/external/file/" + (FILES.size() - 1));
		}
		/**
		 * parseId reads the trailing number back as the list index.
		 */
		static File file(Uri uri) { return FILES.get((int) ContentUris.parseId(uri)); }
		@Override public Bundle call(String method, String path, Bundle extras) { // scan_file
			Bundle out = new Bundle();
			// The scanned path is added and its new URI returned under EXTRA_STREAM; c5 checks for
			// the saved picture in FILES this way.
			out.putParcelable(Intent.EXTRA_STREAM, add(new File(path)));
			return out;
		}
		@Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			// One row whose only value is the file's path, under the first column the caller asked
			// for; the selection arguments are ignored.
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] { file(uri).getPath() });
			return cursor;
		}
		/**
		 * Returns 1 only if the file was removed from disk; c4 then checks that the camera's file
		 * is gone.
		 */
		@Override public int delete(Uri uri, String s, String[] a) { return file(uri).delete() ? 1 : 0; }
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	private PingServer server;
	private String aliceGid, bobGid;
	/**
	 * launched and home are replaced by reopen; composing is set by compose so a test can destroy
	 * that screen.
	 */
	private ActivityController<MainActivity> launched;
	private ActivityController<NewMessageActivity> composing;
	private MainActivity home;

	@Before
	public void start() throws Exception {
		server = PingServer.start(0, 0);
		Phone.boot(server, "358240051111110", "ca", "16135550101");
		Media.FILES.clear();
		Robolectric.setupContentProvider(Media.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (String feature : new String[] { PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_MICROPHONE })
			shadowOf(Phone.app().getPackageManager()).setSystemFeature(feature, true);
		PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putString("preference_country_code", "CA").commit();
		aliceGid = HttpHelper.provision("alice", "16135550101", "1358240051111110").gid;
		bobGid = HttpHelper.provision("bob", "16135550102", "1358240052222220").gid;
		home = (launched = Robolectric.buildActivity(MainActivity.class, LAUNCHER).setup()).get();
		// Waits up to 10000 ms until the app has stored a push server preference.
		assertTrue(Phone.settle(() -> PreferenceManager.getDefaultSharedPreferences(home).getString("preference_key_push_server", "").length() > 0, 10000));
	}

	@After
	public void stop() { server.stop(); }

	/** Compose, recipients typed; with a text, Send tapped. */
	private NewMessageActivity compose(String to, String text) throws Exception {
		home.findViewById(R.id.compose_button).performClick();
		// The compose button only records the NewMessageActivity intent, and the activity is built
		// from it.
		NewMessageActivity compose = (composing = Robolectric.buildActivity(NewMessageActivity.class, shadowOf(home).getNextStartedActivity()).setup()).get();
		((EditText) compose.findViewById(R.id.newmsg_contacts)).setText(to);
		((EditText) compose.findViewById(R.id.message_box)).setText(text);
		// With empty text nothing is sent, so attachment tests can start from a composed screen.
		if (text.length() > 0)
			compose.findViewById(R.id.send_message).performClick();
		return compose;
	}

	private static ConvActivity opened(NewMessageActivity compose) throws Exception {
		// Compose finishes after a send and records the conversation's intent, which is built
		// here.
		assertTrue(Phone.settle(compose::isFinishing, 10000));
		return Robolectric.buildActivity(ConvActivity.class, shadowOf(compose).getNextStartedActivity()).setup().get();
	}

	private ConvActivity conversationWithBob() throws Exception {
		ConvActivity conv = opened(compose("bob", "hi"));
		// Bob's server holds one message, the "hi" that opened the conversation.
		assertTrue(Phone.settle(() -> rows(bobGid).length() == 1, 10000));
		return conv;
	}

	private static JSONArray rows(String gid) {
		// Checked exceptions are rethrown as AssertionError so rows can be called inside settle
		// conditions.
		try { return HttpHelper.fetch(gid).getJSONArray("messages"); } catch (Exception e) { throw new AssertionError(e); }
	}

	/** bob's phone uploads the media and sends its URL to alice. */
	private void bobSends(boolean photo, byte[] media) throws Exception {
		String url = HttpHelper.uploadMedia(media);
		// The upload's URL is sent either as a photo or as a contact.
		if (photo) HttpHelper.sendPhoto(bobGid, "bob", toAlice(), url); else HttpHelper.sendContact(bobGid, "bob", toAlice(), url);
	}

	private TreeSet<String> toAlice() {
		return new TreeSet<String>(Collections.singleton(aliceGid));
	}

	/** Back, then the app opened again: it fetches, its list shows the conversations. */
	private ListView reopen(int conversations) throws Exception {
		launched.pause().stop().destroy();
		// The old home screen is destroyed first; the new one fetches, and the wait lasts until
		// its adapter lists the expected number of conversations.
		ListView list = (home = (launched = Robolectric.buildActivity(MainActivity.class, LAUNCHER).setup()).get()).getListView();
		assertTrue(Phone.settle(() -> list.getAdapter().getCount() == conversations, 10000));
		return list;
	}

	private ConvActivity receivedConversation() throws Exception {
		ListView list = reopen(1);
		// getView builds the row directly, because the list is not laid out.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return Robolectric.buildActivity(ConvActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	private static byte[] jpeg(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A black RGB image of the given size, encoded as JPEG bytes by ImageIO.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/**
	 * Clicks a view inside the dialog that is open now.
	 */
	private static void click(int id) { Phone.dialog().findViewById(id).performClick(); }

	private static void confirm() throws Exception {
		((AlertDialog) Phone.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle(() -> true, 0);
	}

	private static String message() { return shadowOf((AlertDialog) Phone.dialog()).getMessage().toString(); }

	private static boolean shows(int message) throws Exception {
		// Waits up to 10000 ms for a dialog whose message equals that string resource.
		return Phone.settle(() -> Phone.dialog() != null && message().equals(Phone.app().getString(message)), 10000);
	}

	/** A view in the bubble of a message, as the list draws it. */
	private static View bubble(ConvActivity conv, int index, int id) {
		ListView list = conv.findViewById(R.id.message_list);
		// The adapter position is index plus the header count. The visible side, bubble_me or
		// bubble_friend, is searched for the id.
		View row = list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
		return row.findViewById(row.findViewById(R.id.bubble_me).getVisibility() == View.VISIBLE ? R.id.bubble_me : R.id.bubble_friend).findViewById(id);
	}

	private static void longPress(ConvActivity conv, int option) throws Exception {
		// Long-presses the first message and clicks the item whose label equals the option's
		// string; if no label matches, nothing is clicked.
		bubble(conv, 0, R.id.message_bubble).performLongClick();
		ListAdapter items = ((AlertDialog) Phone.dialog()).getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i).equals(conv.getString(option)))
				shadowOf((AlertDialog) Phone.dialog()).clickOnItem(i);
		Phone.settle(() -> true, 0);
	}

	private static int state(Activity activity, int row) {
		// Rows are ordered by timestamp and row is a position in that order: state(conv, 1) is the
		// second message. -1 means there is no such row.
		Cursor c = new DatabaseHelper(activity).getReadableDatabase().rawQuery("SELECT message_state FROM messages ORDER BY timestamp", null);
		int state = c.moveToPosition(row) ? c.getInt(0) : -1;
		c.close();
		return state;
	}

	/** Attach (dialog 2), photo, take new: the phone's camera writes the picture and returns. */
	private static File takePhoto(ConvActivity conv) throws Exception {
		conv.findViewById(R.id.conv_attach_button).performClick();
		click(R.id.attch_photo);
		click(R.id.take_new);
		ShadowActivity.IntentForResult camera = shadowOf(conv).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera intent's EXTRA_OUTPUT is a Media URI, and the photo is written to the file
		// behind it.
		File photo = Media.file((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// A 1400 by 1000 JPEG stands in the camera's place as the picture taken.
		Files.write(photo.toPath(), jpeg(1400, 1000));
		shadowOf(conv).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Phone.settle(() -> true, 0); // ACTION_PROCESS_MEDIA
		return photo;
	}

	/** Attach (dialog 2), contact: the phone's contact picker returns a new contact. */
	private static void pickContact(Activity host) throws Exception {
		host.findViewById(R.id.conv_attach_button).performClick();
		click(R.id.attch_contact);
		ContentValues ann = new ContentValues();
		ann.put(ContactsContract.RawContacts.ACCOUNT_NAME, "ann");
		Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
				ContentUris.parseId(host.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, ann)));
		shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(contact));
		Phone.settle(() -> true, 0); // ACTION_PROCESS_MEDIA
	}

	/** Attach, video, choose existing: a 3 MB video, too large to send; OK on dialog 20. */
	private static void tooLargeVideo(ConvActivity conv) throws Exception {
		conv.findViewById(R.id.conv_attach_button).performClick();
		click(R.id.attch_video);
		click(R.id.choose_existing);
		File video = new File(conv.getCacheDir(), "video.3gp");
		// 3 << 20 is 3,145,728 bytes, above the 2048 KB limit.
		Files.write(video.toPath(), new byte[3 << 20]);
		shadowOf(conv).receiveResult(shadowOf(conv).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Media.add(video)));
		Phone.settle(() -> true, 0); // ACTION_PROCESS_MEDIA
		assertEquals(conv.getString(R.string.media_too_large), message());
		((AlertDialog) Phone.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Phone.settle(() -> true, 0);
	}

	@Test
	public void c4TakenPhotoIsUploadedAndSentAsUrl() throws Exception {
		ConvActivity conv = conversationWithBob();
		File photo = takePhoto(conv);
		confirm();
		// Two rows on bob's server: the opening "hi" and the photo.
		assertTrue(Phone.settle(() -> rows(bobGid).length() == 2, 10000));
		// Field 3 of the photo row is 2, where the contact test gets 5; field 4 holds the URL.
		assertEquals(2, rows(bobGid).getJSONArray(1).getInt(3));
		String url = rows(bobGid).getJSONArray(1).getString(4);
		// The app keeps its own copy named after the handle value. The offset 7 is the length of
		// "handle=".
		File own = Phone.app().getFileStreamPath(url.substring(url.indexOf("handle=") + 7));
		HttpHelper.fetchMedia(Phone.app(), url, "uploaded");
		// The downloaded upload matches the app's copy byte for byte.
		assertArrayEquals(Files.readAllBytes(own.toPath()), Files.readAllBytes(Phone.app().getFileStreamPath("uploaded").toPath()));
		assertTrue(Common.getThumbnailFile(own).exists());
		// The camera's file is deleted once it has been sent.
		assertFalse(photo.exists());
		assertEquals(0, state(conv, 1));
	}

	@Test
	public void c5ReceivedPhotoTapDownloadsThenViewSaveShare() throws Exception {
		bobSends(true, jpeg(300, 200));
		ConvActivity conv = receivedConversation();
		// A received photo starts in state 1 and moves to state 0 once the tap has downloaded it.
		assertEquals(1, state(conv, 0));
		bubble(conv, 0, R.id.media_image).performClick();
		assertTrue(Phone.settle(() -> state(conv, 0) == 0, 10000));
		assertTrue(Phone.settle(() -> bubble(conv, 0, R.id.media_border).getVisibility() == View.VISIBLE, 5000)); // thumbnail drawn
		bubble(conv, 0, R.id.media_image).performClick();
		Intent view = shadowOf(conv).getNextStartedActivity();
		assertEquals("image/*", view.getType());
		File file = new File(view.getData().getPath()); // the download, in the app's files with a thumbnail
		assertTrue(file.getParentFile().equals(conv.getFilesDir()) && Common.getThumbnailFile(file).exists());

		longPress(conv, R.string.txt_save_media);
		// Saving copies the file to Pictures on external storage, with ".jpg" added to its name.
		File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/" + file.getName() + ".jpg");
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(saved.toPath()));
		assertTrue(Phone.settle(() -> Media.FILES.contains(saved), 5000)); // the media scanner was told

		longPress(conv, R.string.txt_share_media);
		Intent share = shadowOf(conv).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		File attached = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(attached.toPath()));
	}

	@Test
	public void c6LongPressDownloadsContactSavesToAddressBookDeletes() throws Exception {
		bobSends(false, ("<?xml version=\"1.0\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\"><dict><key>First Name</key><string>Ann</string></dict></plist>").getBytes("UTF-8"));
		ConvActivity conv = receivedConversation();
		longPress(conv, R.string.txt_download_media);
		assertTrue(Phone.settle(() -> state(conv, 0) == 0, 10000));
		longPress(conv, R.string.txt_view_media);
		assertEquals(conv.getString(R.string.confirm_save_view_contact), message());
		confirm();
		Intent contact = shadowOf(conv).getNextStartedActivity();
		Cursor c = conv.getContentResolver().query(contact.getData(), new String[] { ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
		assertTrue(c.moveToFirst() && c.getString(0).contains("Ann"));
		c.close();
		// The downloaded contact is the app's only file; deleting the message removes both the row
		// and the file.
		assertEquals(1, conv.fileList().length);
		longPress(conv, R.string.txt_delete_msg);
		assertEquals(-1, state(conv, 0));
		assertEquals(0, conv.fileList().length);
	}

	@Test
	public void n1RecipientsFilterBuddiesPickMakesNameBubble() throws Exception {
		String carolGid = HttpHelper.provision("carol", "16135550103", "1358240053333330").gid;
		HttpHelper.sendMessage(bobGid, "bob", toAlice(), "hi");
		HttpHelper.sendMessage(carolGid, "carol", toAlice(), "hi");
		reopen(2);
		NewMessageActivity compose = compose("", "");
		ListView buddies = compose.getListView();
		// Both buddies from the reloaded list show before any filtering.
		assertTrue(Phone.settle(() -> buddies.getAdapter().getCount() == 2, 5000)); // the reloaded buddies
		EditText to = compose.findViewById(R.id.newmsg_contacts);
		to.setText("ca");
		// Typing "ca" leaves only carol in the list.
		assertTrue(Phone.settle(() -> buddies.getAdapter().getCount() == 1, 5000));
		buddies.performItemClick(buddies.getAdapter().getView(0, null, buddies), 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10)); // the bubble is drawn
		// The pick replaces the typed text with "carol, " and marks the name with a UserNameSpan.
		assertEquals("carol, ", to.getText().toString());
		assertEquals(1, to.getText().getSpans(0, 5, NewMessageActivity.UserNameSpan.class).length);
	}

	@Test
	public void n2FirstMessageToNumberOpensConversation() throws Exception {
		ConvActivity conv = opened(compose("6135550102", "hi bob")); // the number, parsed for CA, is bob's
		// The conversation opens for a set holding only bob's gid.
		assertEquals(Collections.singleton(bobGid), conv.getIntent().getSerializableExtra("com.rennezo.android.buddy_gids"));
		assertTrue(Phone.settle(() -> rows(bobGid).length() == 1, 10000));
		// Field 0 is the sender's gid and field 4 the text.
		assertEquals(aliceGid, rows(bobGid).getJSONArray(0).getString(0));
		assertEquals("hi bob", rows(bobGid).getJSONArray(0).getString(4));
	}

	@Test
	public void c5DownloadEndingInAnotherConversationIsStored() throws Exception {
		String carolGid = HttpHelper.provision("carol", "16135550103", "1358240053333330").gid;
		bobSends(true, jpeg(300, 200));
		HttpHelper.sendMessage(carolGid, "carol", toAlice(), "hi alice");
		ListView list = reopen(2); // carol's conversation on top, then bob's
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		ActivityController<ConvActivity> bobs = Robolectric.buildActivity(ConvActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		bubble(bobs.get(), 0, R.id.media_image).performClick(); // download
		bobs.pause().stop().destroy(); // back, and into carol's while it downloads
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Robolectric.buildActivity(ConvActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		// Both rows reach state 0, so the download was stored although bob's screen was destroyed
		// before it finished.
		assertTrue(Phone.settle(() -> state(home, 0) == 0 && state(home, 1) == 0, 10000));
	}

	@Test
	public void n2NameTypedWithACapitalIsTheBuddy() throws Exception {
		opened(compose("Bob", "hi bob")); // as the keyboard capitalised it
		assertTrue(Phone.settle(() -> rows(bobGid).length() == 1, 10000));
	}

	@Test
	public void n2MessageIsSentWhenComposeClosesWhileSending() throws Exception {
		compose("bob", "hi bob");
		composing.pause().stop().destroy(); // back, while the recipient is looked up
		// The message reaches bob even though the compose screen was destroyed.
		assertTrue(Phone.settle(() -> rows(bobGid).length() == 1, 10000));
	}

	@Test
	public void n2ContactPickedInComposeIsSentAndOpensConversation() throws Exception {
		NewMessageActivity compose = compose("bob", "");
		pickContact(compose);
		assertEquals(compose.getString(R.string.confirm_send_contact), message());
		confirm();
		opened(compose);
		assertTrue(Phone.settle(() -> rows(bobGid).length() == 1, 10000));
		// 5 is the kind value the server stores for a contact.
		assertEquals(5, rows(bobGid).getJSONArray(0).getInt(3));
	}

	@Test
	public void mediaOver2MbAfterAnotherKindCancelsItsOwnConfirmation() throws Exception {
		ConvActivity conv = conversationWithBob();
		tooLargeVideo(conv);
		pickContact(conv);
		confirm();
		tooLargeVideo(conv);
		assertNull(Phone.dialog(conv)); // the video's confirmation went with dialog 20
		assertEquals(-1, state(conv, 2)); // no row for the video, none left in state 5
	}

	@Test
	public void mediaOver2MbShowsDialog20AndIsNotSent() throws Exception {
		NewMessageActivity compose = compose("bob", "");
		compose.findViewById(R.id.conv_attach_button).performClick();
		click(R.id.attch_sound);
		click(R.id.take_new);
		ShadowActivity.IntentForResult recorder = shadowOf(compose).getNextStartedActivityForResult();
		assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, recorder.intent.getAction());
		File voice = new File(compose.getCacheDir(), "voice.amr");
		// One byte over Common.MEDIA_MAXIUM_SIZE.
		Files.write(voice.toPath(), new byte[(int) Common.MEDIA_MAXIUM_SIZE + 1]);
		shadowOf(compose).receiveResult(recorder.intent, Activity.RESULT_OK, new Intent().setData(Media.add(voice)));
		// The confirmation shows as soon as the result arrives, before the media is processed.
		assertEquals(compose.getString(R.string.confirm_send_audio), message());
		Phone.settle(() -> true, 0); // ACTION_PROCESS_MEDIA
		assertEquals(compose.getString(R.string.media_too_large), message());
		// The toast states the limit as 2048 KB.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("2048 KB"));
		assertEquals(0, rows(bobGid).length());
	}

	@Test
	public void failedUploadMarksPhotoNotSent() throws Exception {
		ConvActivity conv = conversationWithBob();
		takePhoto(conv);
		// With the server stopped, the upload started by confirm() fails.
		server.stop();
		confirm();
		assertTrue(shows(R.string.msg_not_sent_warning));
		// The photo's row is left in state 4 and its bubble shows the error mark.
		assertEquals(4, state(conv, 1));
		assertEquals(View.VISIBLE, bubble(conv, 1, R.id.error_mark).getVisibility());
	}

	@Test
	public void failedDownloadLeavesMediaNotFetched() throws Exception {
		bobSends(true, jpeg(300, 200));
		ConvActivity conv = receivedConversation();
		server.stop();
		bubble(conv, 0, R.id.media_image).performClick();
		assertTrue(shows(R.string.msg_not_downloaded_warning));
		// The photo stays in state 1 when the download fails.
		assertEquals(1, state(conv, 0));
	}

	@Test
	public void unknownRecipientShowsDialog16() throws Exception {
		// One unknown name among the recipients stops the whole send, and compose stays open.
		NewMessageActivity compose = compose("bob, zed", "hi");
		assertTrue(shows(R.string.msg_sendto_invalid_contact));
		assertFalse(compose.isFinishing());
		assertEquals(0, rows(bobGid).length());
	}

	@Test
	public void numberThatDoesNotParseIsLookedUpAsTyped() throws Exception {
		compose("613-555-0102", "hi"); // bob's number, but not digits only: not parsed, unknown as typed
		assertTrue(shows(R.string.msg_sendto_invalid_contact));
		assertEquals(0, rows(bobGid).length());
	}
}
