package com.rennezo.android.ping;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.TreeSet;

import org.jdom.Element;

/**
 * Base class for ContactAccessor
 * <p>
 * This class provides singleton access. For Android API 5 and up,
 * {@link ContactAccessorNewApi} is used; for older versions,
 * {@link ContactAccessorOldApi} is used.
 */
public abstract class ContactAccessor {

	private static ContactAccessor sInstance = null;

	/** Context and ContentResolver set by getInstance() */
	protected static Context mContext = null;
	protected static ContentResolver mContentResolver = null;

	protected static final String GROUP_TITLE = "PingChat";
	protected static String PING_IMPROTOCOL;

	protected static final String BUNDLE_DISPLAYNAME = "com.rennezo.android.ping.contact.displayname";
	protected static final String BUNDLE_PHONE_NUMBER = "com.rennezo.android.ping.contact.phone_number";
	protected static final String BUNDLE_PHONE_TYPE = "com.rennezo.android.ping.contact.phone_type";
	protected static final String BUNDLE_PHONE_LABEL = "com.rennezo.android.ping.contact.phone_label";
	protected static final String BUNDLE_IS_PING_CONTACT = "com.rennezo.android.ping.contact.is_ping_contact";
	protected static final String BUNDLE_PING_BUDDYKEY = "com.rennezo.android.ping.contact.ping_buddykey";
	protected static final String BUNDLE_PING_NUMBERUSERNAME = "com.rennezo.android.ping.contact.ping_numberusername";
	protected static final String BUNDLE_PING_LINKED = "com.rennezo.android.ping.contact.ping_linked";
	protected static final String BUNDLE_URI = "com.rennezo.android.ping.contact.uri";
	
	private static class BundleComparator implements Comparator<Bundle> {

		public int compare(Bundle object1, Bundle object2) {
			
			// Names compare ignoring case; a bundle without a display name throws
			// NullPointerException here.
			int result =  object1.getString(BUNDLE_DISPLAYNAME).toUpperCase().compareTo(object2.getString(BUNDLE_DISPLAYNAME).toUpperCase());
			
			if( result == 0){
				boolean is_ping_contact_object1 = object1.getBoolean(BUNDLE_IS_PING_CONTACT);
				boolean is_ping_contact_object2 = object2.getBoolean(BUNDLE_IS_PING_CONTACT);
				
				// On equal names, non-Ping contacts sort before Ping ones, two non-Ping contacts
				// fall back to the phone number, so a sorted set keeps both, and two Ping contacts
				// fall back to the buddy key.
				if(!is_ping_contact_object1 && !is_ping_contact_object2){
					result = object1.getString(BUNDLE_PHONE_NUMBER).compareTo(object2.getString(BUNDLE_PHONE_NUMBER));
				}else if(!is_ping_contact_object1 && is_ping_contact_object2){
					result = -1;
				}else if(!is_ping_contact_object2 && is_ping_contact_object1){
					result = 1;
				}else{
					result = object1.getString(BUNDLE_PING_BUDDYKEY).toUpperCase().compareTo(object2.getString(BUNDLE_PING_BUDDYKEY).toUpperCase());
				}
			}
			
			return result;
		}
		
	};

	protected static final BundleComparator BUNDLE_COMPARATOR = new BundleComparator();

	/** Lists of all buddies */
	public volatile ArrayList<Bundle> allBuddies = new ArrayList<Bundle>();
	public volatile ArrayList<Bundle> allContactsWithPhoneNumber = new ArrayList<Bundle>();

	ContactAccessor() {}
	
	protected void initialize(){
		// Queries run off the calling thread, so each list stays empty until its refresh swaps
		// the filled one in.
		new Thread(new Runnable() {
			
			public void run() {
				refreshBuddiesList();				
				refreshContactWithNumberList();
			}
		}).start();
	}

	public ArrayList<Bundle> getFullContactList(){
		
		ArrayList<Bundle> result = new ArrayList<Bundle>();
		
		// Buddies always come before plain contacts; the returned list is a fresh copy, but the
		// bundles in it are shared.
		result.addAll(allBuddies);
		result.addAll(allContactsWithPhoneNumber);
		
		return result;
	}
	
	public ArrayList<Bundle> refreshFullContactList(){		
		
		refreshBuddiesList();		
		refreshContactWithNumberList();
		return getFullContactList();
	}
	
	public synchronized ArrayList<Bundle> refreshBuddiesList(){
		// Fills a separate list and swaps it in, so the public field never holds a half-filled
		// list; one refresh at a time, so an older query never replaces a newer one.
		final ArrayList<Bundle> allBuddiesTemp = new ArrayList<Bundle>();
		allBuddiesTemp.addAll(queryAllBuddies());
		allBuddies = allBuddiesTemp;
		return allBuddies;
	}
	
	public synchronized ArrayList<Bundle> refreshContactWithNumberList(){
		final ArrayList<Bundle> allContactsWithPhoneNumberTemp = new ArrayList<Bundle>();
		allContactsWithPhoneNumberTemp.addAll(queryAllContactsWithPhoneNumber());
		allContactsWithPhoneNumber = allContactsWithPhoneNumberTemp;
		return allContactsWithPhoneNumber;
	}
	
	/**
	 * Returns an initialized singleton instance of an appropriate version
	 * of ContactAccessor. Must be called first with a {@link Context} to
	 * initialize the singleton.
	 */
	public static ContactAccessor getInstance(Context context) {
		// Updated on every call, even once the instance exists; the application context keeps no
		// Activity alive.
		mContext = context.getApplicationContext();
		mContentResolver = mContext.getContentResolver();
		if (sInstance == null) {
			final String className;
			// Build.VERSION.SDK is a string, so "4" picks the old API. Loading by name keeps the
			// other implementation's class from being resolved on a platform that lacks its APIs.
			if (Integer.parseInt(Build.VERSION.SDK) < 5) {
				className = "com.rennezo.android.ping.ContactAccessorOldApi";
			} else {
				className = "com.rennezo.android.ping.ContactAccessorNewApi";
			}
			try {
				// Both subclasses need a public no-argument constructor; any load or instantiation
				// failure surfaces as IllegalStateException.
				final Class<? extends ContactAccessor> clazz = Class.forName(className).asSubclass(ContactAccessor.class);
				sInstance = clazz.newInstance();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return sInstance;
	}

	public abstract CharSequence getPhoneLabel(int phoneType, CharSequence phoneLabel);

	public abstract Intent getContactViewIntent(String numberUsername);

	public abstract Intent getContactViewIntent(Uri uri);

	public abstract Intent getContactPickerIntent();

	public abstract Uri insertContact(Hashtable<String, Object> contactValues);

	public abstract String getContactName(String numberUsername);

	public abstract InputStream openContactPhotoInputStream(Uri uri);
	
	public abstract InputStream openContactPhotoInputStream(String numberUsername);

	public abstract void cleanUpContacts();

	public abstract boolean deleteBuddy(String numberUsername);

	public abstract boolean linkContact(Intent intent, String numberUsername);

	public abstract boolean linkContact(Uri contactUri, String numberUsername);

	public abstract boolean unlinkContact(String numberUsername);
	
	public abstract boolean isBuddyLinked(String numberUsername);
	
	public abstract boolean isBuddyExisting(String numberUsername);

	public abstract TreeSet<Bundle> queryAllBuddies();

	public abstract TreeSet<Bundle> queryAllContactsWithPhoneNumber();

	public abstract void updateBuddyInfo(String oldNumberUsername, String newNumberUsername);

	public abstract Element getContactInformation(Uri uri);
	
	public abstract void addToContactBook(String numberUsername);

}
