/*
 * Drives the account flows end to end under Robolectric. Each test starts a PingServer, readies
 * the phone with Phone.boot, often provisions an account through HttpHelper, then launches
 * MainActivity as the launcher would. It follows each screen change by taking the next started
 * activity from the shadow and building that screen itself, and hands results back only through
 * returnResult. Work that finishes in the background is awaited with Phone.settle, which polls a
 * condition for up to 10 s. The tests share the default SharedPreferences, the server field, and
 * the http.proxyPort system property, which some tests point at a socket that never answers so
 * that requests stall.
 */
package com.rennezo.android.ping;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennezo.android.ping.host.Phone;
import com.rennezo.android.ping.host.PingServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/** The account jobs (M2, M3, A1-A5) run from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * UDID is DEVICE with "1" in front; accounts provisioned under UDID are the ones the app,
	 * booted with DEVICE, finds as its own, while any other udid (such as "1other") belongs to
	 * someone else.
	 */
	private static final String DEVICE = "358240051111112", UDID = "1" + DEVICE;
	/**
	 * Set by boot or by a test directly; a test that stops the server itself sets it to null.
	 */
	private PingServer server;

	@After
	public void stopServer() {
		// The null check covers serverDownShowsDownLight, which has already stopped the server and
		// cleared the field.
		if (server != null)
			server.stop();
	}

	private void boot(String line1Number) throws Exception {
		// A fresh server for every test, so no account carries over. Phone.boot then ties the app
		// to it with the device id, country "ca" and the line-1 number; a non-null number lets
		// setup start with the number box already ticked.
		server = PingServer.start(0, 0);
		Phone.boot(server, DEVICE, "ca", line1Number);
	}

	private static SharedPreferences prefs() {
		// Every account field the tests check (gid, number, username, push server, flags) is read
		// from the app's default preferences.
		return PreferenceManager.getDefaultSharedPreferences(Phone.app());
	}

	private static ActivityController<MainActivity> launch() {
		// A launcher intent, so MainActivity takes the same start path as a tap on the home screen
		// icon.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Phone.app().getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launcher).setup();
	}

	/** The screen `from` opened next, brought up as the host does. */
	private static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
		// Returns the screen itself; use opened instead when the test must drive that screen's
		// lifecycle (pause, restart, resume).
		return opened(from, cls).get();
	}

	private static <T extends Activity> ActivityController<T> opened(Activity from, Class<T> cls) throws Exception {
		// The start can come from a server reply on another thread, so it waits up to 10 s. peek
		// leaves the intent queued so that the next line takes it, and a later check for "no
		// further start" sees an empty queue.
		assertTrue(Phone.settle(() -> shadowOf(from).peekNextStartedActivity() != null, 10000));
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup() takes the new screen through create, start and resume, as the host would.
		return Robolectric.buildActivity(cls, intent).setup();
	}

	private static boolean progressShown() {
		// Shown dialogs stay in the list after they are dismissed, so only progress dialogs that
		// are still showing count.
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	private static void returnResult(Activity caller, Activity callee) {
		// Results do not travel between activities by themselves here; this passes the callee's
		// result code and data to the caller's onActivityResult, using the callee's start intent
		// as the request.
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	/** Opens the options menu (menu key) and picks the item. */
	private static void menu(Activity activity, int itemId) {
		RoboMenu menu = new RoboMenu(activity);
		// Create and then prepare, so items that prepare hides or changes look as they do on a
		// device before the pick.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(itemId));
	}

	private static void dialogButton(int which) {
		((AlertDialog) Phone.dialog()).getButton(which).performClick();
		// Runs the work that the click posted, such as showing the next dialog, before the test
		// looks at it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Types into whichever dialog is showing now, which must hold an R.id.edit_text field.
	 */
	private static void type(String text) {
		((EditText) Phone.dialog().findViewById(R.id.edit_text)).setText(text);
	}

	private static String submit(RegisterUsernameActivity screen, String name) {
		((EditText) screen.findViewById(R.id.edit_text)).setText(name);
		screen.findViewById(R.id.button1).performClick();
		// Returns the latest toast so a test can compare refusal messages. When the name is
		// accepted no new toast may appear, so the value can be left over from an earlier submit.
		return ShadowToast.getTextOfLatestToast();
	}

	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private PreferencesActivity openSettings() throws Exception {
		MainActivity main = launch().get();
		// The settings menu is used only once an account is stored, so this waits for a non-empty
		// gid.
		assertTrue(Phone.settle(() -> prefs().getString("preference_key_gid", "").length() > 0, 10000));
		menu(main, 1);
		return next(main, PreferencesActivity.class);
	}

	private static int light(PreferencesActivity settings) {
		View view = ((ViewGroup) settings.findViewById(R.id.server_status)).getChildAt(0);
		// The light is the first child of server_status; this gives the drawable resource it was
		// built from, or 0 when that child is not an ImageView.
		return view instanceof ImageView ? shadowOf(view.getBackground()).getCreatedFromResId() : 0;
	}

	private static String smsCode(String to) {
		// Checks that the code went to the number as typed (for example "416 555 0100", not
		// normalised), then keeps only the digits of the message text as the code.
		assertEquals(to, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().replaceAll("\\D", "");
	}

	private static boolean welcomeShown() {
		// The welcome dialog is known by its custom view, whose second child is a text starting
		// "Welcome!".
		return ShadowDialog.getShownDialogs().stream().map(d -> d instanceof AlertDialog ? shadowOf((AlertDialog) d).getView() : null)
				.anyMatch(v -> v instanceof ViewGroup && ((ViewGroup) v).getChildAt(1) instanceof TextView
						&& ((TextView) ((ViewGroup) v).getChildAt(1)).getText().toString().startsWith("Welcome!"));
	}

	@Test // M2
	public void firstRunWithoutAccountOpensSetupAndBackClosesApp() throws Exception {
		boot(null);
		MainActivity main = launch().get();
		// With no account on the server the app opens setup; backing out of setup and returning
		// its result must close the app.
		SetupActivity setup = next(main, SetupActivity.class);
		setup.onBackPressed();
		returnResult(main, setup);
		assertTrue(main.isFinishing());
	}

	@Test // M2
	public void firstRunWithAccountStoresIt() throws Exception {
		boot(null);
		HttpHelper.UserInfo account = HttpHelper.provision("alice", "14165550100", UDID);
		MainActivity main = launch().get();
		// The wait ends once the provisioned gid is stored; the other fields are stored alongside
		// it, with the push server "localhost" and the boot country "ca" upper-cased to "CA".
		assertTrue(Phone.settle(() -> prefs().getString("preference_key_gid", "").equals(account.gid), 10000));
		assertEquals("14165550100", prefs().getString("preference_key_number", ""));
		assertEquals("alice", prefs().getString("preference_key_username", ""));
		assertEquals("localhost", prefs().getString("preference_key_push_server", ""));
		assertEquals("CA", prefs().getString("preference_country_code", ""));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test // M2
	public void accountCheckLeftMidwayRunsAgainOnReturn() throws Exception {
		boot(null);
		ServerSocket stalled = new ServerSocket(0); // no answer while the account is checked
		// Requests now go to a socket that never answers, so the account check stays in progress.
		System.setProperty("http.proxyPort", String.valueOf(stalled.getLocalPort()));
		ActivityController<MainActivity> main = launch();
		assertTrue(progressShown()); // checking
		main.pause(); // home
		// Points requests back at the server and closes the silent socket so the pending request
		// fails.
		System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
		stalled.close();
		// The condition is never true, so this only lets queued work run for one second.
		Phone.settle(() -> false, 1000);
		main.resume();
		// Resuming must run the check again and, with no account, open setup exactly once with no
		// progress left over.
		next(main.get(), SetupActivity.class);
		assertFalse(progressShown());
		assertNull(shadowOf(main.get()).getNextStartedActivity()); // one setup screen
	}

	@Test // M2
	public void firstRunWithoutTelephonyFindsTheAccountOfThisDevice() throws Exception {
		server = PingServer.start(0, 0);
		Phone.boot(server, null, "ca", null); // a tablet: no telephony device id
		// With no telephony device id, the app must fall back to this Android id; the account is
		// provisioned under "1" followed by that id.
		Settings.Secure.putString(Phone.app().getContentResolver(), Settings.Secure.ANDROID_ID, "9e1f4c2a7b5d3e80");
		HttpHelper.provision("alice", "", "19e1f4c2a7b5d3e80");
		launch();
		assertTrue(Phone.settle(() -> prefs().getString("preference_key_username", "").equals("alice"), 10000));
	}

	@Test // M3
	public void welcomeOnceThenForcedUpdate() throws Exception {
		boot(null);
		// The server now asks for a newer minimum version, so after the welcome the app must
		// demand an update.
		server.setMinVersion(2);
		HttpHelper.provision("alice", "", UDID);
		MainActivity main = launch().get();
		assertTrue(welcomeShown());
		// The welcome shows once: its flag is cleared as soon as it appears.
		assertFalse(prefs().getBoolean("preference_key_show_welcome", true));
		assertTrue(Phone.settle(() -> Phone.dialog() != null
				&& main.getString(R.string.txt_update_required).equals(shadowOf((AlertDialog) Phone.dialog()).getTitle().toString()), 10000));
		dialogButton(BUTTON_POSITIVE);
		// Accepting the update opens the store page for this package.
		assertEquals("market://details?id=com.rennezo.android.ping", shadowOf(main).getNextStartedActivity().getDataString());
		main.showDialog(24);
		// Reopening dialog 24 and declining it must close the app.
		dialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
	}

	@Test // A1
	public void setupRegistersNumberBySmsCodeAndProvisions() throws Exception {
		boot(null);
		ActivityController<MainActivity> main = launch();
		SetupActivity setup = next(main.get(), SetupActivity.class);
		setup.findViewById(R.id.number_register_button).performClick();
		// The number is typed as spaced digits, and the code from the SMS sent to it is typed
		// back.
		type("416 555 0100");
		dialogButton(BUTTON_POSITIVE);
		type(smsCode("416 555 0100"));
		dialogButton(BUTTON_POSITIVE);
		assertTrue(Phone.settle(((CheckBox) setup.findViewById(R.id.number_checkbox))::isChecked, 10000));
		setup.findViewById(R.id.done_button).performClick();
		assertTrue(Phone.settle(setup::isFinishing, 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
		assertEquals(HttpHelper.getMyInfo(UDID).gid, prefs().getString("preference_key_gid", ""));
		// Stored as "14165550100": the 1 comes before the typed number, matching the CA country
		// set at boot.
		assertEquals("14165550100", prefs().getString("preference_key_number", ""));
		assertEquals("localhost", prefs().getString("preference_key_push_server", ""));
		// The welcome flag is set for the next start of main, and cleared once main resumes below.
		assertTrue(prefs().getBoolean("preference_key_show_welcome", false));
		returnResult(main.get(), setup);
		main.pause().resume();
		assertFalse(main.get().isFinishing());
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		assertFalse(prefs().getBoolean("preference_key_show_welcome", true));
	}

	@Test // A2
	public void usernameRulesThenChosenNameShownInSetup() throws Exception {
		// A line-1 number makes setup start with the number box ticked; the test unticks it to
		// register a username only.
		boot("4165550100");
		ActivityController<SetupActivity> setupScreen = opened(launch().get(), SetupActivity.class);
		SetupActivity setup = setupScreen.get();
		assertTrue(((CheckBox) setup.findViewById(R.id.number_checkbox)).isChecked());
		setup.findViewById(R.id.number_checkbox).performClick(); // a username only, please
		setup.findViewById(R.id.username_button).performClick();
		// Setup is covered by the name screen, as on a device.
		setupScreen.pause().stop();
		RegisterUsernameActivity choose = next(setup, RegisterUsernameActivity.class);
		((EditText) choose.findViewById(R.id.edit_text)).setText("Al Ice!X"); // pasted
		// Typed text is filtered as it goes in: "Al Ice!X" becomes "alicex", lower-cased with the
		// space and "!" dropped.
		assertEquals("alicex", ((EditText) choose.findViewById(R.id.edit_text)).getText().toString());
		// Refused in turn: too short, starting with a digit, and two symbols in a row.
		assertEquals(choose.getString(R.string.msg_enter_id_char_length), submit(choose, "abc"));
		assertEquals(choose.getString(R.string.msg_enter_id_start_char), submit(choose, "9abc"));
		assertEquals(choose.getString(R.string.msg_enter_id_no_consc_symbol), submit(choose, "ab._c"));
		submit(choose, "Alice");
		assertTrue(Phone.settle(choose::isFinishing, 10000));
		// Setup restarts before the result arrives and resumes after it, in the order of a real
		// return.
		setupScreen.restart();
		returnResult(setup, choose);
		setupScreen.resume();
		assertEquals("alice", ((TextView) setup.findViewById(R.id.username)).getText().toString());
		assertTrue(((CheckBox) setup.findViewById(R.id.username_checkbox)).isChecked());
		assertFalse(((CheckBox) setup.findViewById(R.id.number_checkbox)).isChecked());
		// Picking a name alone provisions nothing; gid stays empty until Done.
		assertEquals("", HttpHelper.getMyInfo(UDID).gid);
	}

	@Test // A1, A2
	public void repliesReachSetupScreensWhileTheUserIsAway() throws Exception {
		boot(null);
		ActivityController<SetupActivity> setup = opened(launch().get(), SetupActivity.class);
		setup.get().findViewById(R.id.username_button).performClick();
		ActivityController<RegisterUsernameActivity> choose = opened(setup.get(), RegisterUsernameActivity.class);
		submit(choose.get(), "alice");
		// The name screen pauses while the check is in flight; the reply must still finish it.
		choose.pause(); // a call comes in while the name is checked
		assertTrue(Phone.settle(choose.get()::isFinishing, 10000));
		returnResult(setup.get(), choose.get());
		setup.get().findViewById(R.id.done_button).performClick();
		// Setup pauses while the account is made; the reply must still finish it and leave no
		// progress dialog behind.
		setup.pause(); // home, while the account is made
		assertTrue(Phone.settle(setup.get()::isFinishing, 10000));
		assertFalse(progressShown());
		assertEquals("alice", HttpHelper.getMyInfo(UDID).username);
	}

	@Test // A3
	public void settingsShowAccountTogglesAndServerLight() throws Exception {
		boot(null);
		// A number-only account with an empty username.
		HttpHelper.provision("", "14165550100", UDID);
		PreferencesActivity settings = openSettings();
		// The host's part done by hand, to see that a number-only account keeps the service running.
		Intent check = shadowOf(Phone.app()).getNextStartedService();
		IntentServiceController<CoreService> core = Robolectric.buildIntentService(CoreService.class, check).create();
		// Creating the service with a number-only account must not stop it; startCommand then runs
		// the server check that sets the light.
		assertFalse(shadowOf(core.get()).isStoppedBySelf());
		core.startCommand(0, 1);
		assertTrue(Phone.settle(() -> light(settings) == R.drawable.settings_okblock, 10000));
		// Only the digits of the shown number are compared, so its formatting does not matter.
		assertEquals("14165550100", ((TextView) settings.findViewById(R.id.number)).getText().toString().replaceAll("\\D", ""));
		assertTrue(shown(settings, R.id.username_button));
		// Each box starts ticked and one click turns its stored flag off.
		settings.findViewById(R.id.sound_checkbox).performClick();
		assertFalse(prefs().getBoolean("preference_key_sound_notify", true));
		settings.findViewById(R.id.vibrate_checkbox).performClick();
		assertFalse(prefs().getBoolean("preference_key_vibrate_notify", true));
	}

	@Test // A4
	public void settingsUnregisterNumberThenUsername() throws Exception {
		boot(null);
		HttpHelper.provision("alice", "14165550100", UDID);
		PreferencesActivity settings = openSettings();
		// Menu item 1 removes the number; the register button coming back shows that it is gone.
		menu(settings, 1);
		dialogButton(BUTTON_POSITIVE);
		assertTrue(Phone.settle(() -> shown(settings, R.id.number_register_button), 10000));
		assertEquals("", HttpHelper.getMyInfo(UDID).number);
		// Item 2 removes the username; with nothing left the gid is cleared on both sides and
		// settings close.
		menu(settings, 2);
		dialogButton(BUTTON_POSITIVE);
		assertTrue(Phone.settle(settings::isFinishing, 10000));
		assertEquals("", prefs().getString("preference_key_gid", "x"));
		assertEquals("", HttpHelper.getMyInfo(UDID).gid);
	}

	@Test // A4
	public void failedUnregisterWhileTheUserIsAwayClosesItsProgress() throws Exception {
		boot(null);
		HttpHelper.provision("", "14165550100", UDID);
		MainActivity main = launch().get();
		assertTrue(Phone.settle(() -> prefs().getString("preference_key_gid", "").length() > 0, 10000));
		menu(main, 1);
		ActivityController<PreferencesActivity> settings = opened(main, PreferencesActivity.class);
		ServerSocket stalled = new ServerSocket(0); // no answer, then no network
		// Requests stall on a socket that never answers; closing it after the pause makes the
		// removal fail.
		System.setProperty("http.proxyPort", String.valueOf(stalled.getLocalPort()));
		menu(settings.get(), 1);
		dialogButton(BUTTON_POSITIVE);
		settings.pause(); // a call comes in while the number is removed
		stalled.close();
		// The failure must close its progress dialog and show the error toast even though settings
		// are paused.
		assertTrue(Phone.settle(() -> !progressShown(), 10000));
		assertEquals(settings.get().getString(R.string.error_unregst_phonenumber), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void takenNameIsRefused() throws Exception {
		boot(null);
		// "alice" belongs to another device's udid, so this phone's pick must be refused and the
		// name screen stays open.
		HttpHelper.provision("alice", "", "1other");
		SetupActivity setup = next(launch().get(), SetupActivity.class);
		setup.findViewById(R.id.username_button).performClick();
		RegisterUsernameActivity choose = next(setup, RegisterUsernameActivity.class);
		submit(choose, "alice");
		assertTrue(Phone.settle(() -> choose.getString(R.string.txt_un_taken).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(choose.isFinishing());
	}

	@Test
	public void wrongVerificationCodeIsRefusedThenRightOneRegistersNumber() throws Exception {
		boot(null);
		HttpHelper.provision("alice", "", UDID);
		PreferencesActivity settings = openSettings();
		settings.findViewById(R.id.number_register_button).performClick();
		type("416 555 0100");
		dialogButton(BUTTON_POSITIVE);
		// Types a code that must differ from the one sent: "101" if the code is "100", otherwise
		// "100".
		type(smsCode("416 555 0100").equals("100") ? "101" : "100");
		dialogButton(BUTTON_POSITIVE);
		assertEquals(settings.getString(R.string.verf_code_not_match), ShadowToast.getTextOfLatestToast());
		// After a mismatch the register button returns and the verify button is hidden, so the
		// number must be entered again.
		assertTrue(shown(settings, R.id.number_register_button));
		assertFalse(shown(settings, R.id.number_verify_button));
		settings.findViewById(R.id.number_register_button).performClick();
		type("416 555 0100");
		dialogButton(BUTTON_POSITIVE);
		type(smsCode("416 555 0100"));
		dialogButton(BUTTON_POSITIVE);
		assertTrue(Phone.settle(() -> shown(settings, R.id.number), 10000));
		assertEquals("14165550100", HttpHelper.getMyInfo(UDID).number);
	}

	@Test
	public void usernameUnregisteredOnlyOncePerDay() throws Exception {
		boot(null);
		HttpHelper.provision("alice", "14165550100", UDID);
		PreferencesActivity settings = openSettings();
		menu(settings, 2);
		dialogButton(BUTTON_POSITIVE);
		assertTrue(Phone.settle(() -> shown(settings, R.id.username_button), 10000));
		settings.findViewById(R.id.username_button).performClick();
		RegisterUsernameActivity register = next(settings, RegisterUsernameActivity.class);
		submit(register, "bobby");
		assertTrue(Phone.settle(register::isFinishing, 10000));
		returnResult(settings, register);
		assertEquals("bobby", ((TextView) settings.findViewById(R.id.username)).getText().toString());
		assertEquals("bobby", HttpHelper.getMyInfo(UDID).username);
		menu(settings, 2);
		// A second unregister of the username right after the first is refused with a 24-hour wait
		// message.
		assertEquals("Please wait 24 hours before unregistering again.", shadowOf((AlertDialog) Phone.dialog()).getMessage().toString());
	}

	@Test
	public void serverDownShowsDownLight() throws Exception {
		boot(null);
		HttpHelper.provision("alice", "", UDID);
		MainActivity main = launch().get();
		assertTrue(Phone.settle(() -> prefs().getString("preference_key_gid", "").length() > 0, 10000));
		server.stop();
		// Cleared so that stopServer does not stop the server twice.
		server = null;
		menu(main, 1);
		PreferencesActivity settings = next(main, PreferencesActivity.class);
		// With the server gone the settings light must turn to the down drawable.
		assertTrue(Phone.settle(() -> light(settings) == R.drawable.settings_downblock, 10000));
	}

	@Test // A5
	public void aboutAndSetupInfoScreensOpen() throws Exception {
		boot(null);
		HttpHelper.provision("alice", "", UDID);
		MainActivity main = launch().get();
		menu(main, 3);
		AboutInfoActivity about = next(main, AboutInfoActivity.class);
		assertTrue(String.join(" ", Phone.texts(about)).contains("Free messaging with your friends"));
		// Built directly, since no step in this test opens it from main.
		SetupInfoActivity info = Robolectric.buildActivity(SetupInfoActivity.class).setup().get();
		assertTrue(String.join(" ", Phone.texts(info)).contains("Register your phone number or a Ping ID"));
	}
}
