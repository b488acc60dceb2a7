/*
 * Holds one buddy's identifiers, display name, link flag and contact Uri, and is Serializable with
 * the Uri carried as its string form. The display name alone drives toString, the case-insensitive
 * ordering and the phone-number formatting of all-digit names.
 */
package com.rennezo.android.ping;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class BuddyAttr implements Serializable, Comparable<BuddyAttr> {

	private static final long serialVersionUID = 4292568925146244521L;
	
	protected String mGid;
	protected String mNumberUsername;
	protected String mKey;
	protected String mDisplayName;
	protected boolean mIsLinked; // linked to a local contact
	protected transient Uri mContactUri; // Uri is not Serializable: written as its string

	/**
	 * Fields start as empty strings and the Uri as null, so toString and compareTo see a non-null
	 * name.
	 */
	BuddyAttr() {
		this.mGid = "";
		this.mNumberUsername = "";
		this.mKey = "";
		this.mDisplayName = "";
		this.mIsLinked = false;
	}

	BuddyAttr(String gid, String numberusername, String key, String name, boolean is_linked,
				Uri uri) {

		this.mGid = gid;
		this.mNumberUsername = numberusername;
		this.mKey = key;
		this.mDisplayName = name;
		this.mIsLinked = is_linked;
		this.mContactUri = uri;
	}

	public BuddyAttr(BuddyAttr bd) {

		this.mGid = bd.mGid;
		this.mNumberUsername = bd.mNumberUsername;
		this.mKey = bd.mKey;
		this.mDisplayName = bd.mDisplayName;
		this.mIsLinked = bd.mIsLinked;
		this.mContactUri = bd.mContactUri;
	}

	/**
	 * The Uri string follows the default fields; readObject reads it back in the same order, and
	 * null stays null.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(mContactUri == null ? null : mContactUri.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		String uri = (String) in.readObject();
		mContactUri = uri == null ? null : Uri.parse(uri);
	}

	@Override
	public String toString() {
		return mDisplayName;
	}

	public String formattedToString() {

		return formatDisplayname(mDisplayName);
	}

	public static String formatDisplayname(String displayname) {
		
		String formatted_displayname = displayname;

		// Only numeric names are formatted as phone numbers
		try {
			// Throws for letters, an empty or null name, or values beyond long range, so e.g.
			// "alice" is returned unchanged.
			Long.parseLong(displayname);
			formatted_displayname = PhoneNumberUtils.formatNumber(displayname);
		} catch (Exception e) {
			// Not a number
		}
		return formatted_displayname;
	}

	@Override
	public int compareTo(BuddyAttr another) {

		// Case-insensitive, so "Bob" and "bob" compare as 0.
		return toString().toLowerCase().compareTo(another.toString().toLowerCase());
	}


}
