// Stands for the phone that hosts the app under Robolectric: it does only the host's part (contacts
// provider, permissions, telephony, running the services the app starts, the main looper).
package com.rennezo.android.ping.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class Phone {

	private Phone() {}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A new phone: the contacts provider registered, the manifest's permissions granted, a device
	 * id, a SIM country and (when not null) the phone's own number; HTTP goes through the proxy.
	 */
	public static void boot(PingServer server, String deviceId, String simCountry, String line1Number) throws Exception {
		// A new phone runs a new process: the app's process-wide caches of the contacts start empty.
		for (String[] field : new String[][] { { "ContactAccessor", "sInstance" }, { "Common", "allBuddiesCache" } }) {
			Field cache = Class.forName("com.rennezo.android.ping." + field[0]).getDeclaredField(field[1]);
			cache.setAccessible(true);
			cache.set(null, null);
		}
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts");
		PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app()).grantPermissions(info.requestedPermissions);
		TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId(deviceId);
		shadowOf(telephony).setSimCountryIso(simCountry);
		shadowOf(telephony).setLine1Number(line1Number);
		// No server: the proxy points at a closed local port, so every request fails at once.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", server == null ? "1" : String.valueOf(server.httpPort()));
	}

	/** Starts each service the app asked for; an IntentService handles its intent on its own worker thread. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(cls))
				Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().startCommand(0, 1);
			else
				Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}
	}

	/** Lets the main looper and the started services run until the condition holds or the time is up. */
	public static boolean settle(BooleanSupplier condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(25);
		}
	}

	/** The dialog on top, if one is showing. */
	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The dialog showing on top of this activity, if any. */
	public static Dialog dialog(Activity activity) {
		Dialog top = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.getOwnerActivity() == activity)
				top = dialog;
		return top;
	}

	/** The texts shown by the activity and by the dialog on top of it. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		if (dialog(activity) != null)
			collect(dialog(activity).getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	/** Draws the screen (the activity, and the dialog on top) to a PNG file. */
	public static void screenshot(Activity activity, String path) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 320), Math.max(decor.getHeight(), 480), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		if (dialog(activity) != null) {
			View top = dialog(activity).getWindow().getDecorView();
			canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
