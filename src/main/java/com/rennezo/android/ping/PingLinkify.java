package com.rennezo.android.ping;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.util.Patterns;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the web addresses, e-mail addresses, phone numbers and map addresses in a text, and the
 * intent that opens each of them.
 */
public class PingLinkify {

	public static final int WEB_URLS = 0;
	public static final int EMAIL_ADDRESSES = 1;
	public static final int PHONE_NUMBERS = 2;
	public static final int MAP_ADDRESSES = 3;

	/** Indexed by the pattern numbers above; map addresses are found without a pattern. */
	private static final Pattern[] PATTERNS = { Patterns.WEB_URL, Patterns.EMAIL_ADDRESS, Patterns.PHONE };

	/** Shortest run of digits taken as a phone number. */
	private static final int PHONE_NUMBER_MINIMUM_DIGITS = 5;

	public static class LinkSpecs {
		public int pattern;
		public int start;
		public int end;
		public Intent intent;
	}

	/**
	 * The links in the text, in order of their start, with overlapping matches dropped (the
	 * longer one or the first one stays). Never null.
	 */
	public static ArrayList<LinkSpecs> retrieveLinks(Spannable text, Context context) {
		ArrayList<LinkSpec> found = new ArrayList<LinkSpec>();
		String string = text.toString();
		for (Pattern pattern : PATTERNS) {
			Matcher m = pattern.matcher(string);
			while (m.find()) {
				String url = m.group(0);
				if (pattern == Patterns.PHONE && url.replaceAll("[^0-9]", "").length() < PHONE_NUMBER_MINIMUM_DIGITS)
					continue;
				if (pattern == Patterns.WEB_URL && m.start() > 0 && string.charAt(m.start() - 1) == '@')
					continue;
				addSpec(found, url, m.start(), m.end(), pattern);
			}
		}
		int base = 0;
		String rest = string;
		String address;
		while ((address = WebView.findAddress(rest)) != null) {
			int start = rest.indexOf(address);
			if (start < 0)
				break;
			addSpec(found, address, base + start, base + start + address.length(), null);
			base += start + address.length();
			rest = rest.substring(start + address.length());
		}

		ArrayList<LinkSpecs> links = new ArrayList<LinkSpecs>();
		for (LinkSpec spec : found) {
			LinkSpecs link = new LinkSpecs();
			link.pattern = spec.linkPattern == null ? MAP_ADDRESSES : Arrays.asList(PATTERNS).indexOf(spec.linkPattern);
			link.start = spec.start;
			link.end = spec.end;
			link.intent = new Intent(Intent.ACTION_VIEW, Uri.parse(toUri(link.pattern, spec.url)));
			links.add(link);
		}
		return links;
	}

	/** Adds the match in start order, unless an overlapping match is as long; shorter overlapping ones go. */
	private static void addSpec(ArrayList<LinkSpec> found, String url, int start, int end, Pattern pattern) {
		for (LinkSpec other : found) {
			if (start < other.end && other.start < end && end - start <= other.end - other.start)
				return;
		}
		int index = 0;
		for (int i = found.size() - 1; i >= 0; i--) {
			LinkSpec other = found.get(i);
			if (start < other.end && other.start < end)
				found.remove(i);
		}
		while (index < found.size() && found.get(index).start < start)
			index++;
		LinkSpec spec = new LinkSpec();
		spec.url = url;
		spec.start = start;
		spec.end = end;
		spec.linkPattern = pattern;
		found.add(index, spec);
	}

	private static String toUri(int pattern, String url) {
		switch (pattern) {
		case EMAIL_ADDRESSES:
			return "mailto:" + url;
		case PHONE_NUMBERS:
			return "tel:" + url.replaceAll("[^0-9+]", "");
		case MAP_ADDRESSES:
			return "geo:0,0?q=" + URLEncoder.encode(url);
		default:
			return url.matches("(?i)[a-z][a-z0-9+.-]*://.*") ? url : "http://" + url;
		}
	}
}
