// The start command's host run: the phone (Robolectric) launches the app's launcher activity
// against the stand-in server, writes target/screen.png and prints the texts on the screen.
package com.rennezo.android.ping.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.rennezo.android.ping.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		boolean withServer = !"none".equals(System.getProperty("server"));
		PingServer server = withServer ? PingServer.start(0, PingServer.DEFAULT_PUSH_PORT) : null;
		Phone.boot(server, "358240051111110", "ca", null);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(Phone.app(), MainActivity.class.getName());
		Activity home = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		Phone.settle(() -> Phone.dialog() != null && !(Phone.dialog() instanceof ProgressDialog)
				|| shadowOf(home).peekNextStartedActivity() != null, 15000);
		Activity activity = home;
		Intent next = shadowOf(home).getNextStartedActivity();
		if (next != null) {
			// The phone opens the activity the app started, on top of the home screen.
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			Phone.settle(() -> false, 1000);
		}
		Phone.screenshot(activity, "target/screen.png");
		System.out.println(activity.getClass().getSimpleName() + " (target/screen.png):");
		for (String text : Phone.texts(activity))
			System.out.println("  " + text);
		if (server != null)
			server.stop();
	}
}
