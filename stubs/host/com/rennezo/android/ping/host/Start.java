// The start command's host run: the phone (Robolectric) launches the app's launcher activity
// against the stand-in server, writes target/screen.png and prints the texts on the screen.
package com.rennezo.android.ping.host;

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
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		Phone.settle(() -> Phone.dialog() != null && Phone.dialog().findViewById(android.R.id.progress) == null
				|| org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity() != null, 15000);
		Phone.screenshot(activity, "target/screen.png");
		System.out.println("Screen (target/screen.png):");
		for (String text : Phone.texts(activity))
			System.out.println("  " + text);
		Intent next = org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity();
		if (next != null)
			System.out.println("Started: " + next.getComponent().getShortClassName());
		if (server != null)
			server.stop();
	}
}
