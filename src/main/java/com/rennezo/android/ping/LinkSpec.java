/*
 * Plain data holder for a url string, two int bounds and a regex Pattern.
 */
package com.rennezo.android.ping;

import java.util.regex.Pattern;

class LinkSpec {
	
	String url;
	int start;
	int end;
	Pattern linkPattern;
	
}
