/*
 * Checks that the launcher intent resolves to MainActivity, which shows a ListView. It also checks
 * that booting with no server ends in the setup error dialog, whose positive button finishes the
 * activity.
 */
package com.rennezo.android.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.rennezo.android.ping.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsConversationListAndSetupErrorWithoutServer() throws Exception {
		Phone.boot(null, "358240051111110", "ca", null);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(Phone.app().getPackageName());
		// The first activity matching MAIN plus LAUNCHER in this package must be MainActivity.
		assertEquals(MainActivity.class.getName(), Phone.app().getPackageManager()
				.queryIntentActivities(launcher, 0).get(0).activityInfo.name);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		assertTrue(activity.findViewById(android.R.id.list) instanceof ListView);

		// Waits past any progress dialog for the first dialog of another kind.
		assertTrue(Phone.settle(() -> Phone.dialog() != null && !(Phone.dialog() instanceof ProgressDialog), 10000));
		AlertDialog dialog = (AlertDialog) Phone.dialog();
		assertEquals(activity.getString(R.string.txt_setup_error), shadowOf(dialog).getTitle().toString());
		// Pressing the positive button must make the activity finish within 2000 ms.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Phone.settle(activity::isFinishing, 2000));
	}
}
