package com.rennezo.android.ping;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.flurry.android.FlurryAgent;

/**
 * A static screen that sets its layout and brackets the analytics session between onStart and
 * onStop.
 */
public class SetupInfoActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);

        setContentView(R.layout.setupinfo_activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }
}
