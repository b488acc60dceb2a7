/*
 * Shows the about page without a title bar, with the progress feature requested.
 */
package com.rennezo.android.ping;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * AboutInfo Page Activity
 */
public class AboutInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or that call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.aboutinfo_activity);		
	}

}
