// Stand-in for the Google AdSense for Mobile Apps SDK's ad view: an empty view that loads and
// shows no ads; showAds only records the spec and makes the view visible.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class GoogleAdView extends LinearLayout {
	private AdSenseSpec mSpec;

	public GoogleAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showAds(AdSenseSpec spec) {
		mSpec = spec;
		setVisibility(VISIBLE);
	}
}
