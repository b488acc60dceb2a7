// Stand-in for the Google AdSense for Mobile Apps SDK's ad request spec: only holds the values
// set on it; nothing is sent anywhere.
package com.google.ads;

public class AdSenseSpec {
	public enum AdType { TEXT, IMAGE, TEXT_IMAGE }

	public enum ExpandDirection { TOP, BOTTOM }

	private final String mClientId;
	private String mCompanyName;
	private String mAppName;
	private String mKeywords;
	private String mChannel;
	private AdType mAdType;
	private ExpandDirection mExpandDirection;
	private boolean mAdTestEnabled;

	public AdSenseSpec(String clientId) {
		mClientId = clientId;
	}

	public AdSenseSpec setCompanyName(String companyName) { mCompanyName = companyName; return this; }

	public AdSenseSpec setAppName(String appName) { mAppName = appName; return this; }

	public AdSenseSpec setKeywords(String keywords) { mKeywords = keywords; return this; }

	public AdSenseSpec setChannel(String channel) { mChannel = channel; return this; }

	public AdSenseSpec setAdType(AdType adType) { mAdType = adType; return this; }

	public AdSenseSpec setExpandDirection(ExpandDirection direction) { mExpandDirection = direction; return this; }

	public AdSenseSpec setAdTestEnabled(boolean enabled) { mAdTestEnabled = enabled; return this; }
}
