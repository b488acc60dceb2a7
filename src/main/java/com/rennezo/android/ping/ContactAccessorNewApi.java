/*
 * Keeps a chat buddy list inside the Android contacts provider. Each buddy is a raw contact that
 * belongs to one dedicated contacts group, and its given name is the buddy's number or username. A
 * buddy is linked to an ordinary contact by adding a custom-protocol IM row whose handle is that
 * name plus a fixed suffix. The constructor makes sure the group exists before anything else runs,
 * and getGroupId caches the group's row id for the membership queries most methods issue. Name
 * lookups try the IM link first and fall back to the group member, so a linked contact stands in
 * for its buddy. insertContact and getContactInformation move whole contacts between the provider
 * and key/label maps or a plist-style JDOM tree.
 */
package com.rennezo.android.ping;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.jdom.Element;

public class ContactAccessorNewApi extends ContactAccessor {
	/**
	 * Row id of the buddy group, or -1 until getGroupId has read it once. It is filled lazily and
	 * only ever set there, so a group recreated under a new id while this object lives is not
	 * picked up.
	 */
	private Long mGroupId = new Long(-1);
	
	@SuppressWarnings("deprecation")
	public ContactAccessorNewApi() {
		// PING_IMPROTOCOL is the custom protocol name written to the IM rows' DATA6 column. Every
		// link query and the cleanup filter on it, so it is set before any query runs.
		PING_IMPROTOCOL = "PingChat";
		// Looks for a live group with the fixed title. DELETED is compared with "0", so a group
		// that is only marked deleted counts as absent and a new one gets created.
		Cursor c = mContentResolver.query(ContactsContract.Groups.CONTENT_URI,
		    new String[] { ContactsContract.Groups.TITLE }, 
		    ContactsContract.Groups.TITLE+"=? AND "+ContactsContract.Groups.DELETED+"=?", 
		    new String[] { "PingChat", "0" }, null);
		if(!c.moveToFirst()) {
			c.close();
			// No group yet, so the account of the system group whose SYSTEM_ID is "Contacts" is
			// borrowed, putting the new group in the same account as the main contact list. If
			// that group is missing, both account fields stay null and the group is created
			// without an account.
			c = mContentResolver.query(ContactsContract.Groups.CONTENT_URI,
				    new String[] {ContactsContract.Groups.ACCOUNT_NAME, ContactsContract.Groups.ACCOUNT_TYPE}, 
				    ContactsContract.Groups.SYSTEM_ID+"=?", 
				    new String[] { "Contacts" }, null);
			String account_name = null;
			String account_type = null;
			if(c.moveToFirst()) {
				account_name = c.getString(0);
				account_type = c.getString(1);
			}
			// The single insert goes through applyBatch. A failure is only logged, so the
			// constructor still finishes when the group could not be created.
			ArrayList<ContentProviderOperation> batchOperation = new ArrayList<ContentProviderOperation>();
	        batchOperation.add(ContentProviderOperation.newInsert(ContactsContract.Groups.CONTENT_URI)
	        		.withValue(ContactsContract.Groups.TITLE, "PingChat")
	        		.withValue(ContactsContract.Groups.SHOULD_SYNC, 1)
	        		.withValue(ContactsContract.Groups.ACCOUNT_NAME, account_name)
	        		.withValue(ContactsContract.Groups.ACCOUNT_TYPE, account_type)
	        		.build());
	        try {
				mContentResolver.applyBatch(ContactsContract.AUTHORITY, batchOperation);
			} catch (RemoteException e) {
				Log.e("Pingchat", Log.getStackTraceString(e));
			} catch (OperationApplicationException e) {
				Log.e("Pingchat", Log.getStackTraceString(e));
			}
		}
		// Closes whichever cursor c holds now: the first query's when the group already existed,
		// otherwise the account query's, because the first cursor was closed before c was
		// reassigned.
		c.close();
		
		
		
		initialize();
	}
	@Override
	public Intent getContactPickerIntent() {
		// Picks a contact by content type. The data of the returned intent is the contact URI that
		// linkContact(Intent) reads.
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.AUTHORITY_URI);
		contactPickerIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);		
		return contactPickerIntent;
	}
	@Override
	public void addToContactBook(String numberUsername) {
		// Reads the group's id and its account together. The new raw contact goes into that same
		// account, so the membership row below belongs to the account that owns the group. A live
		// group row is expected here, as the constructor creates one.
		Cursor groupCursor = mContentResolver.query(ContactsContract.Groups.CONTENT_URI, 
				new String[] { ContactsContract.Groups._ID, ContactsContract.Groups.ACCOUNT_NAME, ContactsContract.Groups.ACCOUNT_TYPE }, 
				ContactsContract.Groups.TITLE+"=? AND "+ContactsContract.Groups.DELETED+"=?",
				new String[] { "PingChat", "0" }, null);
		groupCursor.moveToFirst();
		long groupId = groupCursor.getLong(0);
		String account_name = groupCursor.getString(1);
		String account_type = groupCursor.getString(2);
		groupCursor.close();		
		
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();	    		

		// Operation 0 creates the raw contact. The later inserts refer back to result 0 for their
		// raw contact id, so within one batch they all land on this new raw contact.
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
		builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account_name);
		builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account_type);
		// Suspended aggregation stops the provider from merging this buddy with other people's
		// contacts. The buddy then keeps its own contact, whose display name other lookups compare
		// against numberUsername.
		builder.withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_SUSPENDED);
		operationList.add(builder.build());

		builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		// Organization.RAW_CONTACT_ID, like the other kinds' RAW_CONTACT_ID constants used in this
		// file, names the shared raw_contact_id column. The back reference therefore fills in the
		// name row's owner no matter which class the constant is taken from.
		builder.withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0);
		builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		// The given name becomes the contact's display name. Membership lookups later match that
		// display name against numberUsername exactly.
		builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, numberUsername);
		operationList.add(builder.build());
	   
		builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
		// The membership row is what makes the raw contact a buddy. Every buddy query selects
		// group-membership rows whose GROUP_ROW_ID equals this group's id.
		builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
		builder.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
		operationList.add(builder.build());
		// Failures are only logged and the caller is not told. After a failed batch,
		// isBuddyExisting reports false for the name.
		try {
			mContentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
		} catch (RemoteException e) {
			Log.e("Pingchat", Log.getStackTraceString(e));
		} catch (OperationApplicationException e) {
			Log.e("Pingchat", Log.getStackTraceString(e));
		}
	}
	@Override
	public void updateBuddyInfo(String oldNumberUsername, String newNumberUsername) {
		// Equal names mean there is nothing to rename. The comparison is case-sensitive, so a
		// change of case alone still runs both steps.
		if(!oldNumberUsername.equals(newNumberUsername)) {
			//rename the linked IM entry
			Cursor cursor = mContentResolver.query(ContactsContract.Data.CONTENT_URI, 
					new String[] {ContactsContract.Data._ID},
					ContactsContract.Data.MIMETYPE + "=? AND "+
					ContactsContract.Data.DATA6 + "=? AND "+ContactsContract.CommonDataKinds.Im.DATA1+"=?",
					new String[] {ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, PING_IMPROTOCOL, oldNumberUsername+" (PingChat)"}, null);
			// Link rows are matched by the protocol name in DATA6 and by the full handle, which is
			// the old name plus the fixed suffix. For old name "alice" and new name "bob", every
			// matching handle becomes "bob" plus the suffix. The count check only skips the update
			// call when nothing matches.
			if(cursor.getCount()!=0) {
				ContentValues values = new ContentValues();
				values.put(ContactsContract.CommonDataKinds.Im.DATA1, newNumberUsername+" (PingChat)");
				mContentResolver.update(ContactsContract.Data.CONTENT_URI, values, 
						ContactsContract.Data.MIMETYPE + "=? AND "+
						ContactsContract.Data.DATA6 + "=? AND "+ContactsContract.CommonDataKinds.Im.DATA1+"=?",
						new String[] {ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, PING_IMPROTOCOL, oldNumberUsername+" (PingChat)"});
				values.clear();
			}
			cursor.close();
			// For StructuredName rows DATA2 is the given name column. Setting it changes the
			// buddy's given name and, with it, the display name that membership lookups match on.
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.DATA2, newNumberUsername);
			
			// The buddy is found by its old display name among this group's membership rows. Only
			// the first match is renamed, so when two buddies share a display name the second
			// keeps the old one.
			cursor = mContentResolver.query(ContactsContract.Data.CONTENT_URI, 
					new String[] {ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID}, 
					ContactsContract.Data.MIMETYPE+"=? AND "+ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID+"=? AND "+ContactsContract.CommonDataKinds.GroupMembership.DISPLAY_NAME+"=?", 
					new String[] {ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(getGroupId()), oldNumberUsername}, null);
			if(cursor.moveToFirst()) {
				long rawContactId = cursor.getLong(0);
				// Only the name row of that raw contact is updated. The membership row carries no
				// name and needs no change.
				mContentResolver.update(ContactsContract.Data.CONTENT_URI, values, 
						ContactsContract.CommonDataKinds.StructuredName.MIMETYPE+"=? AND "+ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID+"=?",
						new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, String.valueOf(rawContactId)});
			} else {
				Log.e("PingChat", "could not find pingchat group raw contact: "+oldNumberUsername);
			}
			cursor.close();			
		}
	}
	@Override
	public boolean linkContact(Intent intent, String numberUsername) {
		// The picker's result carries the chosen contact URI as its data. Null data makes the
		// overload return false.
		return linkContact(intent.getData(), numberUsername);
	}	
	@Override
	public boolean linkContact(Uri contactUri, String numberUsername) {
		boolean result = true;
		// A null URI means nothing was picked: no rows are touched and the result is false.
		if(contactUri!=null){
			//get the contact id
			Cursor idCursor = mContentResolver.query(contactUri, new String[] {ContactsContract.Contacts._ID}, null, null, null);
			// The first row of the contact URI gives the aggregate contact's id. The code expects
			// the URI to resolve to a row.
			idCursor.moveToFirst();
			long contactId = idCursor.getLong(0);
			idCursor.close();			
			
			//get the raw contact with the account type in the contact
			idCursor = mContentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
					new String[] {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE},
					ContactsContract.RawContacts.CONTACT_ID+"=?",
					new String[] {String.valueOf(contactId)}, null);
			// On a fresh cursor moveToNext lands on the first row. The link is therefore attached
			// to whichever raw contact the provider returns first for that contact, not to one
			// chosen by account.
			idCursor.moveToNext();
			long newRawContactId = idCursor.getLong(0);
			idCursor.close();
			
			//check this contact linked already or not
			Cursor c = mContentResolver.query(ContactsContract.Data.CONTENT_URI, 
					new String[] {ContactsContract.CommonDataKinds.Im.DATA1}, 
					ContactsContract.Data.MIMETYPE+"=? AND "+ContactsContract.CommonDataKinds.Im.DATA5+"=? AND "+ContactsContract.CommonDataKinds.Im.DATA6+"=? AND "+ContactsContract.Data.RAW_CONTACT_ID+"=?",
					new String[] {ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, String.valueOf(ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM), PING_IMPROTOCOL, String.valueOf(newRawContactId)},
					null);
			// Only the first IM row on that raw contact with the custom protocol and this protocol
			// name is checked. A non-empty handle there means the contact is already linked to
			// some buddy, so the method returns false and changes nothing.
			if(c.moveToFirst()) {
				//if the contact matching with the numberUsername already, return false. 				
				if(!TextUtils.isEmpty(c.getString(0))) {
					c.close();
					return false;
				}
			} 
			c.close();
			// A raw contact that is itself a member of the buddy group is a buddy record, not a
			// contact to link, so it is refused as well.
			c = mContentResolver.query(ContactsContract.Data.CONTENT_URI, 
					new String[] {ContactsContract.CommonDataKinds.GroupMembership._ID}, 
					ContactsContract.Data.MIMETYPE+"=? AND "+ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID+"=? AND "+ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID+"=?", 
					new String[] {ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(getGroupId()), String.valueOf(newRawContactId)}, null);
			if(c.moveToFirst()) {
				c.close();
				return false;
			}
			c.close();	
			// The new IM row is the link. Its handle is the buddy name plus the fixed suffix; it
			// has TYPE_CUSTOM with a label, PROTOCOL_CUSTOM in DATA5 and the protocol name in
			// DATA6. getContactUri, isBuddyLinked, unlinkContact and queryAllBuddies all find
			// links by DATA6 and this handle, so these values must stay in step with them.
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, newRawContactId);
			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
			values.put(ContactsContract.CommonDataKinds.Im.DATA1, numberUsername+" (PingChat)");
			values.put(ContactsContract.CommonDataKinds.Im.DATA2, ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM);
			values.put(ContactsContract.CommonDataKinds.Im.DATA3, "PingChat");			   
			values.put(ContactsContract.CommonDataKinds.Im.DATA5, ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM);
			values.put(ContactsContract.CommonDataKinds.Im.DATA6, PING_IMPROTOCOL);
			// The insert result is not checked, so the method returns true once it reaches this
			// point.
			mContentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
	    
		}
		else{
			result = false;
		}

		return result;
	}
	@Override
	public InputStream openContactPhotoInputStream(String numberUsername) {
		// Resolves the name to a contact URI first. An unknown name gives a null URI and therefore
		// a null stream.
		return openContactPhotoInputStream(getContactUri(numberUsername));		
	}
	@Override
	public InputStream openContactPhotoInputStream(Uri contactUri) {
		if(contactUri==null) {
			return null;
		}
		// Delegates to the platform helper, which returns the contact's stored photo as a stream,
		// or null when the contact has none.
		return ContactsContract.Contacts.openContactPhotoInputStream(mContentResolver, contactUri);
	}
	/**
	 * Returns the Contacts URI for a buddy name, and a linked contact wins. First the IM row whose
	 * handle is the name plus the suffix supplies its CONTACT_ID. Without a link, the method falls
	 * back to the buddy's own group member, found by exact display name. With neither, it returns
	 * null. For "alice" linked to contact 42, the result is the Contacts URI ending in 42, even
	 * though the buddy's own raw contact belongs to a different aggregate.
	 */
	private Uri getContactUri(String numberUsername) {
		Cursor c = mContentResolver.query(ContactsContract.Data.CONTENT_URI, 
				new String[] {ContactsContract.CommonDataKinds.Im.CONTACT_ID}, 
				ContactsContract.Data.MIMETYPE+"=? AND "+ContactsContract.CommonDataKinds.Im.DATA6+"=? AND "+ContactsContract.CommonDataKinds.Im.DATA1+"=?",
				new String[] {ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, PING_IMPROTOCOL, numberUsername+" (PingChat)"}, null);
		long contact_id;
		if(c.moveToFirst()) {
			contact_id = c.getLong(0);
		} else {
			c.close();
			c = mContentResolver.query(ContactsContract.Data.CONTENT_URI, 
					new String[] {ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID}, 
					ContactsContract.Data.MIMETYPE+"=? AND "+ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID+"=? AND "+ContactsContract.CommonDataKinds.GroupMembership.DISPLAY_NAME+"=?", 
					new String[] {ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(getGroupId()), numberUsername}, null);
			if(c.moveToFirst()) {
				contact_id = c.getLong(0);
			} else {
				c.close();
				return null;
			}
		}
		// Both branches that reach here leave c open on a found row, so this single close covers
		// them.
		c.close();					
		return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact_id); 
	}
	@Override
	public Intent getContactViewIntent(String numberUsername) {
		// An unknown name yields a null URI, which is passed on as the intent's data.
		return getContactViewIntent(getContactUri(numberUsername));
	}
        @Override
	public Intent getContactViewIntent(Uri contactUri) {
		return new Intent(Intent.ACTION_VIEW, contactUri);
	}
	@Override
	public boolean unlinkContact(String numberUsername) {
		// Deletes every IM row, on any contact, that carries this protocol name and the handle for
		// this name. The buddy's group membership is left alone, so the buddy still exists,
		// unlinked. True means at least one row was removed.
		int affect_count = mContentResolver.delete(
				ContactsContract.Data.CONTENT_URI, 
				ContactsContract.Data.MIMETYPE+"=? AND "+ContactsContract.CommonDataKinds.Im.DATA6+"=? AND "+ContactsContract.CommonDataKinds.Im.DATA1+"=?",
				new String[] {ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, PING_IMPROTOCOL, numberUsername+" (PingChat)"});
		return affect_count > 0;
	}
	/**
	 * Returns "" for an empty numberUsername or a name that is not in the group. Otherwise it
	 * returns the display name of the contact that getContactUri picks, cut before " / ". For
	 * example, "Bob / 555" becomes "Bob".
	 */
	@Override
	public String getContactName(String numberUsername) {
		// The empty check runs first, so a null or empty name never reaches the queries.
		String result = "";
		if(TextUtils.isEmpty(numberUsername)) {
			result = "";
		} else if(!isBuddyExisting(numberUsername)) {
			result = "";
		} else {
			// getContactUri prefers a linked contact, so for a linked buddy this is the linked
			// contact's display name, not the buddy name. isBuddyExisting above ran the same
			// membership query as the fallback branch, so a URI is found even when there is no
			// link.
			Cursor c = mContentResolver.query(getContactUri(numberUsername), new String[] { ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
			c.moveToFirst();
			result = c.getString(0);
			c.close();
			if(result.contains(" / ")) {
				result = result.substring(0, result.indexOf(" / "));
			}			
		}
		return result;
	}
	@Override
	public boolean isBuddyLinked(String numberUsername) {
		Cursor c = mContentResolver.query(ContactsContract.Data.CONTENT_URI, 
				new String[] {ContactsContract.CommonDataKinds.Im._ID}, 
				ContactsContract.Data.MIMETYPE+"=? AND "+ContactsContract.CommonDataKinds.Im.DATA6+"=? AND "+ContactsContract.CommonDataKinds.Im.DATA1+"=?",
				new String[] {ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, PING_IMPROTOCOL, numberUsername+" (PingChat)"}, null);
		// The result is true when at least one link row exists for the handle, regardless of which
		// contact carries it.
		boolean islinked = c.moveToFirst();
		c.close();
		return islinked;
	}
	
	@Override
	public TreeSet<Bundle> queryAllBuddies() {
		// Builds the list in two passes. The first covers every member of the group; the second
		// covers the IM links, which upgrade matching members to linked. The group id is read once
		// up front.
		long groupId = getGroupId();
		TreeSet<Bundle> buddies = new TreeSet<Bundle>(BUNDLE_COMPARATOR);
		// ref maps each member's full display name to its bundle, so the second pass can find a
		// bundle from the name recovered from a link handle. A later member with the same display
		// name replaces the earlier one in ref.
		Hashtable<String, Bundle> ref = new Hashtable<String, Bundle>();
		Cursor c = mContentResolver.query(ContactsContract.Data.CONTENT_URI, 
				new String[] { 
					ContactsContract.CommonDataKinds.GroupMembership.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID},
				ContactsContract.Data.MIMETYPE+"=? AND "+ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID+"=?",
				new String[] {
					ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
					String.valueOf(groupId)},
				null);		
		while(c.moveToNext()) {
			String numberUsername = c.getString(0);
			// Rows without a display name are skipped. The buddy key and the initial display name
			// are the name cut before " / ". For "Bob / 555" both become "Bob", while the full
			// "Bob / 555" is kept as the number-or-username and used as the ref key.
			if(TextUtils.isEmpty(numberUsername)) {
				continue;
			}			
			String buddyKey = numberUsername;
			if(buddyKey.contains(" / ")) {
				buddyKey = buddyKey.substring(0, buddyKey.indexOf(" / "));
			}
			Bundle bundle = new Bundle();
			bundle.putBoolean("com.rennezo.android.ping.contact.is_ping_contact", true);
			bundle.putString("com.rennezo.android.ping.contact.ping_numberusername", numberUsername);
			bundle.putString("com.rennezo.android.ping.contact.ping_buddykey", buddyKey);
			bundle.putString("com.rennezo.android.ping.contact.displayname", buddyKey);
			bundle.putBoolean("com.rennezo.android.ping.contact.ping_linked", false);
			// Until a link is found, the URI points at the buddy's own aggregate contact.
			bundle.putParcelable("com.rennezo.android.ping.contact.uri", ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.getLong(1)));
			ref.put(numberUsername, bundle);
			buddies.add(bundle);
		}
		c.close();
		c = mContentResolver.query(ContactsContract.Data.CONTENT_URI, 
				new String[] { ContactsContract.CommonDataKinds.Im.DATA1, ContactsContract.CommonDataKinds.Im.DISPLAY_NAME, ContactsContract.CommonDataKinds.Im.CONTACT_ID},
				ContactsContract.Data.MIMETYPE+"=? AND "+ContactsContract.CommonDataKinds.Im.DATA6+"=?",
				new String[] {ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, PING_IMPROTOCOL}, null);
		while(c.moveToNext()) {
			String numberUsername = c.getString(0);
			if(TextUtils.isEmpty(numberUsername)) {
				//This is corrupt, and cleanup contacts will clean them up
				continue;
			}
			String displayname = c.getString(1);
			// The fixed suffix is removed from the handle to recover the buddy name, and handles
			// without it are used as they are. A name that matches no group member is ignored.
			if(numberUsername.contains(" (PingChat)")) {
				numberUsername = numberUsername.substring(0, numberUsername.indexOf(" (PingChat)"));
			}
			Bundle buddy = ref.get(numberUsername);
			if(buddy!=null) {
				// The set is ordered by BUNDLE_COMPARATOR, so the bundle is taken out before its
				// fields change and added back afterwards. Changing fields the comparator reads
				// while the bundle is inside the set could leave it where remove and contains no
				// longer find it.
				buddies.remove(buddy);
				buddy.putBoolean("com.rennezo.android.ping.contact.ping_linked", true);
				// A linked buddy shows the linked contact's display name when that name is not
				// empty, and its URI now points at the linked contact. When several link rows
				// match one buddy, the last row read decides.
				if(!TextUtils.isEmpty(displayname)) {
					buddy.putString("com.rennezo.android.ping.contact.displayname", displayname);
				}
				buddy.putParcelable("com.rennezo.android.ping.contact.uri", ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.getLong(2)));
				buddies.add(buddy);
			}	
		}		
		c.close();	
		return buddies;
	}
	@Override
	public TreeSet<Bundle> queryAllContactsWithPhoneNumber() {
		// Lists every contact that has a phone number as a non-buddy bundle, one bundle per
		// contact.
		TreeSet<Bundle> contacts = new TreeSet<Bundle>(BUNDLE_COMPARATOR);		
		
		Cursor c = mContentResolver.query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
				ContactsContract.Contacts.HAS_PHONE_NUMBER+"=?", new String[] { "1" }, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
		while(c.moveToNext()) {
			long contactId = c.getLong(0);
			String displayname = c.getString(1);
			
			// Phone rows are sorted by TYPE ascending and only the first is used, so the lowest
			// type constant wins. A contact with a mobile (2) and a work (3) number is listed with
			// the mobile number, and a custom-typed number (0) beats both.
			Cursor phoneCursor = mContentResolver.query(ContactsContract.Data.CONTENT_URI, 
					new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL},
					ContactsContract.Data.MIMETYPE+"=? AND "+ContactsContract.CommonDataKinds.Phone.CONTACT_ID+"=?", 
					new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, String.valueOf(contactId)},
					ContactsContract.CommonDataKinds.Phone.TYPE + " ASC");
			if(phoneCursor!=null && phoneCursor.moveToFirst()) {
				String phoneNumber = phoneCursor.getString(0);
				int phoneType = phoneCursor.getInt(1);
				String phoneLabel = phoneCursor.getString(2);
				
				phoneCursor.close();			
				
				// A contact without a display name is shown by its number, and an empty label
				// becomes "Custom".
				if(TextUtils.isEmpty(displayname)) {
					displayname = phoneNumber;
				}
				if(TextUtils.isEmpty(phoneLabel)) {
					phoneLabel = "Custom";
				}
				
				Bundle contactInfo = new Bundle();
				contactInfo.putBoolean("com.rennezo.android.ping.contact.is_ping_contact", false);				
				contactInfo.putString("com.rennezo.android.ping.contact.displayname", displayname);
				contactInfo.putString("com.rennezo.android.ping.contact.phone_number", phoneNumber);
				contactInfo.putInt("com.rennezo.android.ping.contact.phone_type", phoneType);
				contactInfo.putString("com.rennezo.android.ping.contact.phone_label", phoneLabel);				
				contactInfo.putParcelable("com.rennezo.android.ping.contact.uri", ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
				contacts.add(contactInfo);
			} else {
				// Reached when the phone query yields no row, so contacts without a phone row are
				// left out.
				phoneCursor.close();
			}
		}
		c.close();
			
		return contacts;
	}
	/**
	 * The IM link is removed before the lookup. If no group member matches numberUsername the
	 * result is false, even when the unlink deleted rows.
	 */
	@Override
	public boolean deleteBuddy(String numberUsername) {
		unlinkContact(numberUsername);
		// Only the first group member with exactly this display name is found, and its raw contact
		// is the one deleted.
		Cursor c = mContentResolver.query(
				ContactsContract.Data.CONTENT_URI, 
				new String[] { ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID,
								ContactsContract.CommonDataKinds.GroupMembership._ID }, 
				ContactsContract.Data.MIMETYPE+"=? AND "+ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID+"=? AND "+ContactsContract.CommonDataKinds.GroupMembership.DISPLAY_NAME+"=?",
				new String[] { 
					ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
					String.valueOf(getGroupId()),
					numberUsername}, null);
		if(!c.moveToFirst()) {
			c.close();
			return false;
		} 
		long rawContactId = c.getLong(0);
		c.close();
		// The delete targets that raw contact through its own URI. The result is true when the
		// provider reports at least one deleted row.
		int affect_count = mContentResolver.delete(
				ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId), 
				null, null);
		
		return affect_count > 0;
	}
	@Override
	public boolean isBuddyExisting(String numberUsername) {
		// A buddy exists when some membership row of the group has exactly this display name. A
		// display name such as "Bob / 555" is found only with the full string, not with "Bob".
		Cursor c = mContentResolver.query(ContactsContract.Data.CONTENT_URI, 
				new String[] { ContactsContract.Data._ID }, 
				ContactsContract.Data.MIMETYPE+"=? AND "+ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID+"=? AND "+ContactsContract.CommonDataKinds.GroupMembership.DISPLAY_NAME+"=?",
				new String[] {
					ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
					String.valueOf(getGroupId()),
					numberUsername}, null);
		boolean result = c.moveToFirst();
		c.close();		
		return result;
	}
	@Override
	public void cleanUpContacts() {
		// The first pass repairs link rows. A row with an empty handle is deleted. A handle
		// missing the fixed suffix is cut to its first token, splitting on spaces and parentheses,
		// and the suffix is appended again. For "alice(old)" the token is "alice", so the handle
		// becomes "alice" plus the suffix.
		Cursor c = mContentResolver.query(ContactsContract.Data.CONTENT_URI, 
				new String[] {ContactsContract.Data._ID, ContactsContract.Data.DATA1},
				ContactsContract.Data.MIMETYPE+"=? AND "+ContactsContract.CommonDataKinds.Im.DATA6+"=?",
				new String[] {ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, PING_IMPROTOCOL}, null);
		// values is reused across rows and cleared before each update, so no value from an earlier
		// row is carried over.
		ContentValues values = new ContentValues();
		while(c.moveToNext()) {
			String linkName = c.getString(1);
			if(TextUtils.isEmpty(linkName)) {
				mContentResolver.delete(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, c.getLong(0)), null, null);
			} else if(!linkName.endsWith(" (PingChat)")) {
				StringTokenizer st = new StringTokenizer(linkName, " ()");
				linkName = st.nextToken();
				linkName += " (PingChat)";
				values.clear();
				values.put(ContactsContract.Data.DATA1, linkName);
				mContentResolver.update(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, c.getLong(0)), values, null, null);
			}			
		}
		c.close();
		// The second pass queues an update to suspended for each raw contact in the group whose
		// aggregation mode is not already suspended, restoring the mode addToContactBook sets. The
		// updates go out in one batch, and only if any were queued.
		c = mContentResolver.query(ContactsContract.Data.CONTENT_URI, 
				new String[] {ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID},
				ContactsContract.Data.MIMETYPE+"=? AND "+ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID+"=?",
				new String[] {ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(getGroupId())}, null);
		ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
		while(c.moveToNext()) {
			// The raw contact id comes from the membership row as a string. The query returns at
			// most that one raw contact, and only when its mode differs from suspended.
			Cursor rawCursor = mContentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
					new String[] {ContactsContract.RawContacts._ID},
					ContactsContract.RawContacts.AGGREGATION_MODE+"!=? AND "+ContactsContract.RawContacts._ID+"=?",
					new String[] { String.valueOf(ContactsContract.RawContacts.AGGREGATION_MODE_SUSPENDED), c.getString(0) }, null);
			while(rawCursor.moveToNext()) {
				opList.add(ContentProviderOperation.newUpdate(ContactsContract.RawContacts.CONTENT_URI)
						.withSelection(
								ContactsContract.RawContacts._ID+"=?",
								new String[] { rawCursor.getString(0) })
						.withValue(ContactsContract.RawContacts.AGGREGATION_MODE,
								ContactsContract.RawContacts.AGGREGATION_MODE_SUSPENDED)
						.build());
			}
			rawCursor.close();
		}
		c.close();
		try {
			if(opList.size()>0) {
				mContentResolver.applyBatch(ContactsContract.AUTHORITY, opList);
			}
		} catch (RemoteException e) {
			Log.e("Pingchat", Log.getStackTraceString(e));
		} catch (OperationApplicationException e) {
			Log.e("Pingchat", Log.getStackTraceString(e));
		}
	}
	public long getGroupId() {
		// The Long is unboxed and compared with -1; any other value is the cached id. On the first
		// call the same live-group query as the constructor runs and is expected to find a row,
		// and its id is cached for later calls.
		if(mGroupId!=-1) {
			return mGroupId;
		}
		Cursor c = mContentResolver.query(ContactsContract.Groups.CONTENT_URI, 
				new String[] { ContactsContract.Groups._ID }, 
				ContactsContract.Groups.TITLE+"=? AND "+ContactsContract.Groups.DELETED+"=?", 
				new String[] { "PingChat", "0" }, null);
		c.moveToFirst();
		mGroupId = c.getLong(0);
		c.close();
		return mGroupId;
	}
	@Override
	public CharSequence getPhoneLabel(int type, CharSequence label) {
		// The platform helper turns the type into its localized label from the app's resources,
		// and uses the given label for custom types.
		return ContactsContract.CommonDataKinds.Phone.getTypeLabel(mContext.getResources(), type, label);
	}
	@Override
	public Uri insertContact(Hashtable<String, Object> contactInfo) {
		// Fixed account defaults are used when no group with row id 0 exists. When that group
		// exists, its account is used instead and the new raw contact is also made a member of
		// group 0.
		String account_name = "Google Account";
		String account_type = "com.google";
		boolean hasDefaultGroup = false;
		Cursor c = mContentResolver.query(ContactsContract.Groups.CONTENT_URI,
				new String[] { ContactsContract.Groups.ACCOUNT_NAME, ContactsContract.Groups.ACCOUNT_TYPE }, 
				ContactsContract.Groups._ID + "=?", new String[] { "0" }, null);
		if(c.moveToFirst()) {
			hasDefaultGroup = true;
			account_name = c.getString(0);
			account_type = c.getString(1);
		}
		c.close();
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();	    		

		// Operation 0 is the raw contact. Every data insert refers back to result 0, and after the
		// batch the result of operation 0 is read to find the new contact.
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
		builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account_name);
		builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account_type);
		operationList.add(builder.build());
		
		if(hasDefaultGroup) {
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, 0);
			operationList.add(builder.build());
		}
		// Any one of these keys starts a name row; a prefix or suffix alone does not. A nickname
		// becomes the given name only when the first name is empty, so a map holding only
		// "Nickname" "Al" stores "Al" as the given name, while with "First Name" "Alan" present
		// the nickname is dropped.
		if(contactInfo.containsKey("First Name") || 
		   contactInfo.containsKey("Last Name") || 
		   contactInfo.containsKey("Nickname") || 
		   contactInfo.containsKey("Middle Name") || 
		   contactInfo.containsKey("Phonetic First Name") || 
		   contactInfo.containsKey("Phonetic Last Name")) {
			// Each name value is cast to String, so it must be a String or absent. Null and empty
			// values are skipped below.
			String firstName = (String) contactInfo.get("First Name");
			String middleName = (String) contactInfo.get("Middle Name");
			String lastName = (String) contactInfo.get("Last Name");
			String nickName = (String) contactInfo.get("Nickname");
			String prefix = (String) contactInfo.get("Prefix");
			String suffix = (String) contactInfo.get("Suffix");
			String phoneticFirst = (String) contactInfo.get("Phonetic First Name");
			String phoneticLast = (String) contactInfo.get("Phonetic Last Name");
			
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			
			if(!TextUtils.isEmpty(firstName)) {
				builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName);
			}
			if(!TextUtils.isEmpty(middleName)) {
				builder.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, middleName);
			}
			if(!TextUtils.isEmpty(lastName)) {
				builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName);
			}
			if(!TextUtils.isEmpty(nickName) && TextUtils.isEmpty(firstName)) {
				builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, nickName);
			}
			if(!TextUtils.isEmpty(prefix)) {
				builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, prefix);
			}
			if(!TextUtils.isEmpty(suffix)) {
				builder.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, suffix);
			}
			if(!TextUtils.isEmpty(phoneticFirst)) {
				builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, phoneticFirst);
			}
			if(!TextUtils.isEmpty(phoneticLast)) {
				builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, phoneticLast);
			}
			operationList.add(builder.build());
		}
		if(contactInfo.containsKey("Note")) {
			String note = (String) contactInfo.get("Note");
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Note.NOTE, note);
			operationList.add(builder.build());
		}
		if(contactInfo.containsKey("Address")) {
			@SuppressWarnings("unchecked")
			ArrayList<Hashtable<String, Object>> addressList = (ArrayList<Hashtable<String, Object>>) contactInfo.get("Address");
			// Each list entry is a map with a "label" string and a nested "value" map. The label
			// must be non-null, since contains is called on it.
			for(Hashtable<String, Object> addressInfo : addressList) {
				String label = (String) addressInfo.get("label");
				// The type checks run in order and the last match wins, so "Work Home" ends as
				// TYPE_HOME. A label containing none of the words stays TYPE_CUSTOM and is stored
				// as the row's label.
				int type = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM;
				if(label.contains("Work")) {
					type = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
				}
				if(label.contains("Home")) {
					type = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
				}					
				if(label.contains("Other")) {
					type = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
				}					
				@SuppressWarnings("unchecked")
				Hashtable<String, Object> value = (Hashtable<String, Object>) addressInfo.get("value");
				// The nested map holds the postal fields under fixed keys, and empty or missing
				// fields are left out of the row. The input's "State" and "ZIP" go to REGION and
				// POSTCODE.
				String street = (String) value.get("Street");
				String city = (String) value.get("City");
				String state = (String) value.get("State");
				String post = (String) value.get("ZIP");
				String country = (String) value.get("Country");
				
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0);
				builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
				builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, type);
				if(!TextUtils.isEmpty(street)) {
					builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, street);
				}
				if(!TextUtils.isEmpty(city)) {
					builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city);
				}
				if(!TextUtils.isEmpty(state)) {
					builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, state);
				}
				if(!TextUtils.isEmpty(post)) {
					builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, post);
				}
				if(!TextUtils.isEmpty(country)) {
					builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country);
				}
				// Only a custom type keeps the raw label text; for the standard types the type
				// constant alone identifies the label.
				if(type==ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM) {
					builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, label);
				}
				operationList.add(builder.build());
			}
		}
		if(contactInfo.containsKey("Email")) {
			@SuppressWarnings("unchecked")
			ArrayList<Hashtable<String, Object>> emailList = (ArrayList<Hashtable<String, Object>>) contactInfo.get("Email");
			// Email entries follow the same last-match label rule, and their "value" object is
			// stored as the address unchanged.
			for(Hashtable<String, Object> emailInfo : emailList) {
				String label = (String) emailInfo.get("label");
				int type = ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;
				if(label.contains("Work")) {
					type = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
				}
				if(label.contains("Home")) {
					type = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
				}					
				if(label.contains("Other")) {
					type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
				}					
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0);
				builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
				builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, type);
				builder.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, emailInfo.get("value"));
				if(type==ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) {
					builder.withValue(ContactsContract.CommonDataKinds.Email.LABEL, label);
				}
				operationList.add(builder.build());
			}
		}
		if(contactInfo.containsKey("Instant Message")) {
			@SuppressWarnings("unchecked")
			ArrayList<Hashtable<String, Object>> imList = (ArrayList<Hashtable<String, Object>>) contactInfo.get("Instant Message");
			// IM entries carry a nested map with "service" and "username". The service is compared
			// with equals, so it must be non-null.
			for(Hashtable<String, Object> imInfo : imList) {
				String label = (String) imInfo.get("label");
				int type = ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM;
				if(label.contains("Work")) {
					type = ContactsContract.CommonDataKinds.Im.TYPE_WORK;
				}
				if(label.contains("Home")) {
					type = ContactsContract.CommonDataKinds.Im.TYPE_HOME;
				}					
				if(label.contains("Other")) {
					type = ContactsContract.CommonDataKinds.Im.TYPE_OTHER;
				}					
				@SuppressWarnings("unchecked")
				Hashtable<String, Object> value = (Hashtable<String, Object>) imInfo.get("value");
				String service = (String) value.get("service");
				String username = (String) value.get("username");
				
				// Known service names map to the platform protocol constants. Any other service
				// stays PROTOCOL_CUSTOM and is written as CUSTOM_PROTOCOL below, so a service
				// "Foo" is kept as custom protocol text.
				int protocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM;
				if(service.equals("Yahoo")) {
					protocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO;
				}
				if(service.equals("AIM")) {
					protocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM;
				}
				if(service.equals("MSN")) {
					protocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN;
				}					
				if(service.equals("ICQ")) {
					protocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ;
				}					
				if(service.equals("Jabber")) {
					protocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER;
				}					
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValueBackReference(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, 0);
				builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
				builder.withValue(ContactsContract.CommonDataKinds.Im.TYPE, type);
				// An empty service leaves the protocol column unset, but CUSTOM_PROTOCOL is still
				// written below with the empty string, since the protocol variable stays custom.
				if(!TextUtils.isEmpty(service)) {
					builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, protocol);
				}
				if(!TextUtils.isEmpty(username)) {
					builder.withValue(ContactsContract.CommonDataKinds.Im.DATA, username);
				}
				
				if(type==ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM) {
					builder.withValue(ContactsContract.CommonDataKinds.Im.LABEL, label);
				}
				if(protocol==ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM) {
					builder.withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, service);					
				}
				operationList.add(builder.build());
			}
		}
		if(contactInfo.containsKey("URL")) {
			@SuppressWarnings("unchecked")
			ArrayList<Hashtable<String, Object>> urlList = (ArrayList<Hashtable<String, Object>>) contactInfo.get("URL");
			// "HomePage" also contains "Home", so TYPE_HOME is set first and then replaced by
			// TYPE_HOMEPAGE. A label that also contains "Other" ends as TYPE_OTHER, because that
			// check comes last.
			for(Hashtable<String, Object> urlInfo : urlList) {
				String label = (String) urlInfo.get("label");
				int type = ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM;
				if(label.contains("Work")) {
					type = ContactsContract.CommonDataKinds.Website.TYPE_WORK;
				}
				if(label.contains("Home")) {
					type = ContactsContract.CommonDataKinds.Website.TYPE_HOME;
				}					
				if(label.contains("HomePage")) {
					type = ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE;
				}					
				if(label.contains("Other")) {
					type = ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
				}					
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValueBackReference(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, 0);
				builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
				builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE, type);
				builder.withValue(ContactsContract.CommonDataKinds.Website.URL, urlInfo.get("value"));
				if(type==ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM) {
					builder.withValue(ContactsContract.CommonDataKinds.Website.LABEL, label);
				}
				operationList.add(builder.build());
			}
		}		
		if(contactInfo.containsKey("Phone")) {
			@SuppressWarnings("unchecked")
			ArrayList<Hashtable<String, Object>> phoneList = (ArrayList<Hashtable<String, Object>>) contactInfo.get("Phone");
			// Phone labels rely on the same last-match order. "HomeFax" first matches "Home" and
			// is then overridden to TYPE_FAX_HOME, and "WorkFax" likewise ends as TYPE_FAX_WORK.
			// "Mobile Work" ends as TYPE_MOBILE, because the Mobile check comes after Work.
			for(Hashtable<String, Object> phoneInfo : phoneList) {
				String label = (String) phoneInfo.get("label");
				int type = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
				if(label.contains("Work")) {
					type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
				}
				if(label.contains("Home")) {
					type = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
				}					
				if(label.contains("Mobile")) {
					type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
				}
				if(label.contains("Main")) {
					type = ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
				}
				if(label.contains("HomeFax")) {
					type = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
				}					
				if(label.contains("WorkFax")) {
					type = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
				}					
				// The label "Pager" maps to TYPE_WORK_PAGER.
				if(label.contains("Pager")) {
					type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER;
				}
				if(label.contains("Other")) {
					type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
				}									
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
				builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type);
				builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneInfo.get("value"));
				if(type==ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
					builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, label);
				}
				operationList.add(builder.build());
			}
		}
		// Any of the three keys starts one organization row, and empty parts are skipped.
		if(contactInfo.containsKey("Organization") || 
			   contactInfo.containsKey("Job Title") ||
			   contactInfo.containsKey("Department")) {
			String organization = (String) contactInfo.get("Organization");
			String jobTitle = (String) contactInfo.get("Job Title");
			String department = (String) contactInfo.get("Department");
			
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
			
			if(!TextUtils.isEmpty(organization)) {
				builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, organization);
			}
			if(!TextUtils.isEmpty(jobTitle)) {
				builder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, jobTitle);
			}
			if(!TextUtils.isEmpty(department)) {
				builder.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, department);
			}
			operationList.add(builder.build());
		}
		if(contactInfo.containsKey("Image")) {
			// The image is expected as raw bytes and is stored in the PHOTO column of a photo row.
			byte[] photo = (byte[]) contactInfo.get("Image");
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
			operationList.add(builder.build());
		}
		try {
			// All rows are applied in one batch. results[0] is the raw contact from operation 0,
			// and its CONTACT_ID is read to build the aggregate contact URI. If that id cannot be
			// read the result is null; a failed batch is logged and also gives null.
			ContentProviderResult[] results = mContentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
		    Uri rawContactUri = results[0].uri;
			c = mContentResolver.query(rawContactUri, new String[] {ContactsContract.RawContacts.CONTACT_ID}, null, null, null);
			if(c.moveToFirst()) {
				long contact_id = c.getLong(0);
				c.close();
				return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact_id); 
			} else {
				c.close();
				return null;
			}
		} catch (RemoteException e) {
			Log.e("Pingchat", Log.getStackTraceString(e));
		} catch (OperationApplicationException e) {
			Log.e("Pingchat", Log.getStackTraceString(e));
		}
		return null;
	}	
	@Override
	public Element getContactInformation(Uri contactUri) {
		// lookupContact turns the given URI into a plain contact URI. Its data directory is then
		// queried once for each data kind.
		Uri uri = ContactsContract.Contacts.lookupContact(mContentResolver, contactUri);
		// The output is a plist-style tree: a plist element with version 1.0 holding one dict.
		// Each entry in the dict is a key element followed by its value element, which is either a
		// string or an array of dicts.
		Element plist = new Element("plist");
		plist.setAttribute("version", "1.0");
		Element dict = new Element("dict");
		plist.addContent(dict);
	    Uri contactDataUri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
	    //Name Information
	    Cursor cursor = mContentResolver.query(contactDataUri, 
	    		new String[]{	ContactsContract.CommonDataKinds.Phone.DATA2,
	    						ContactsContract.CommonDataKinds.Phone.DATA5,
	    						ContactsContract.CommonDataKinds.Phone.DATA3,
	    						ContactsContract.CommonDataKinds.Phone.DATA4,
	    						ContactsContract.CommonDataKinds.Phone.DATA6,
	    						ContactsContract.CommonDataKinds.Phone.DATA7,
	    						ContactsContract.CommonDataKinds.Phone.DATA9
	    			}, 
	    		ContactsContract.CommonDataKinds.Phone.MIMETYPE+"=?", 
	    		new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, 
	    		null);
	    // The Phone.DATA names are aliases for the shared data columns. On name rows they read the
	    // given name (DATA2), middle name (DATA5), family name (DATA3), prefix (DATA4), suffix
	    // (DATA6), phonetic given name (DATA7) and phonetic family name (DATA9). Each flag lets
	    // only the first non-empty value of its field, across all name rows, into the output.
	    boolean fstname = true;
		boolean mddname = true;
		boolean lstname = true;
		boolean pfix = true;
		boolean sfix = true;
		boolean phfname = true;
		boolean phlname = true;
	    while(cursor.moveToNext()){
	    	String firstName = cursor.getString(0);
	    	String middleName = cursor.getString(1);
	    	String lastName = cursor.getString(2);
	    	String prefix = cursor.getString(3);
	    	String suffix = cursor.getString(4);
	    	String phoneticFirst = cursor.getString(5);
	    	String phoneticLast = cursor.getString(6);
	    	if(!TextUtils.isEmpty(firstName)&&fstname) {
	    		fstname=false;
	    		addStringNod(dict, "First Name", firstName);
	    	}
	    	if(!TextUtils.isEmpty(middleName)&&mddname) {
	    		mddname=false;
	    		addStringNod(dict, "Middle Name", middleName);
	    	}
	    	if(!TextUtils.isEmpty(lastName)&&lstname) {
	    		lstname=false;
	    		addStringNod(dict, "Last Name", lastName);
	    	}
	    	if(!TextUtils.isEmpty(prefix)&&pfix) {
	    		pfix=false;
	    		addStringNod(dict, "Prefix", prefix);
	    	}
	    	if(!TextUtils.isEmpty(suffix)&&sfix) {
	    		sfix=false;
	    		addStringNod(dict, "Suffix", suffix);
	    	}
	    	if(!TextUtils.isEmpty(phoneticFirst)&&phfname) {
	    		phfname=false;
	    		addStringNod(dict, "Phonetic First Name", phoneticFirst);
	    	}
	    	if(!TextUtils.isEmpty(phoneticLast)&&phlname) {
	    		phlname=false;
	    		addStringNod(dict, "Phonetic Last Name", phoneticLast);
	    	}
	    }
	    cursor.close();
	    //Organization Information
	    cursor = mContentResolver.query(contactDataUri, 
	    							new String[]{	ContactsContract.CommonDataKinds.Organization.COMPANY,
	    											ContactsContract.CommonDataKinds.Organization.TITLE,
	    											ContactsContract.CommonDataKinds.Organization.DEPARTMENT
	    								}, 
	    							ContactsContract.CommonDataKinds.Organization.MIMETYPE+"=?", 
	    							new String[] {ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, 
	    							null);
	    // Organization fields follow the same rule: only the first non-empty value of each field
	    // is exported.
	    boolean orgnz = true;
		boolean jobtt = true;
		boolean depart = true;
		while(cursor.moveToNext()) {
	    	String organization = cursor.getString(0);
	    	String jobTitle = cursor.getString(1);
	    	String department = cursor.getString(2);
	    	
	    	if(!TextUtils.isEmpty(organization)&&orgnz) {
	    		orgnz=false;
	    		addStringNod(dict, "Organization", organization);			
	    	}
	    	if(!TextUtils.isEmpty(jobTitle)&&jobtt) {
	    		jobtt=false;
	    		addStringNod(dict, "Job Title", jobTitle);			
	    	}
	    	if(!TextUtils.isEmpty(department)&&depart) {
	    		depart=false;
	    		addStringNod(dict, "Department", department);			
	    	}
	    }
	    cursor.close();
	    //email information
	    cursor = mContentResolver.query(contactDataUri, 
	    								new String[]{	ContactsContract.CommonDataKinds.Email.DATA,
	    												ContactsContract.CommonDataKinds.Email.TYPE
	    									}, 
	    								ContactsContract.CommonDataKinds.Email.MIMETYPE + "=?",
	    								new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}, 
	    								null);
	    Element emailArray = null;
	    // The "Email" key and its array are added only when the contact has email rows, so a
	    // missing kind leaves no key at all.
	    if(cursor.getCount() > 0)
	    {
	    	Element email = new Element("key");
	    	email.setText("Email");
	    	dict.addContent(email);
	    	emailArray = new Element("array");
	    	dict.addContent(emailArray);
	    }
	    while (cursor.moveToNext()) {
	    	String data = cursor.getString(0);
	    	String label = "";
	    	int type = cursor.getInt(1);
	    	// Types map to labels in angle brackets that contain the words insertContact looks
	    	// for, so "<Work>" read back in maps to TYPE_WORK. Custom, other and unknown types all
	    	// become "<Other>", and a custom label text is not exported.
	    	switch(type)
	    	{
		    	case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
		    		label = "<Home>";
		    		break;
		    	case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
		    		label = "<Work>";
		    		break;
		    	case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
		    		label = "<Mobile>";
		    		break;
		    	case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
		    	case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
		    	default:
		    		label = "<Other>";
		    		break;
	    	}
	    	Element dictEmail = new Element("dict");
	    	addStringNod(dictEmail, "label", label);
	    	addStringNod(dictEmail, "value", data);
	    	emailArray.addContent(dictEmail);
	    }
	    cursor.close();
	
	    //Phone information
	    cursor = mContentResolver.query(contactDataUri,new String[]
	                {	ContactsContract.CommonDataKinds.Phone.NUMBER, 
	    				ContactsContract.CommonDataKinds.Phone.TYPE
	                }, 
	    		ContactsContract.Data.MIMETYPE + "=?",
	            new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, 
	            null);
	    Element phoneArray = null;
	    if(cursor.getCount() > 0)
	    {
	    	Element phone = new Element("key");
	    	phone.setText("Phone");
	    	dict.addContent(phone);
	    	phoneArray = new Element("array");
	    	dict.addContent(phoneArray);
	    }
	    while (cursor.moveToNext()) {
	    	String number = cursor.getString(0);
	    	String label = "";
	    	int type = cursor.getInt(1);
	    	// Phone types map the same way. Pager, main and both fax types get their own labels,
	    	// and any type not listed, custom included, becomes "<Other>".
	    	switch(type)
	    	{
		    	case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
		    		label = "<Home>";
		    		break;
		    	case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
		    		label = "<Mobile>";
		    		break;
		    	case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
		    		label = "<Work>";
		    		break;
		    	case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
		    		label = "<WorkFax>";
		    		break;
		    	case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
		    		label = "<HomeFax>";
		    		break;
		    	case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
		    		label = "<Pager>";
		    		break;
		    	case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
		    		label = "<Main>";
		    		break;
		    	case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
		    	case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
		    	default:
		    		label = "<Other>";
		    		break;
	    	}
	    	Element dictPhone = new Element("dict");
	    	addStringNod(dictPhone, "label", label);
	    	addStringNod(dictPhone, "value", number);
	    	phoneArray.addContent(dictPhone);
	    }
	    cursor.close();
	    
	    //Website
	    cursor = mContentResolver.query(contactDataUri, new String[]
	    	            {			ContactsContract.CommonDataKinds.Website.URL, 
	    					ContactsContract.CommonDataKinds.Website.TYPE
	    	            }, 
	    	    		ContactsContract.CommonDataKinds.Website.MIMETYPE + "=?",
	    	            new String[]{ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE}, 
	    	            null);
	    	    Element urlArray = null;
	    	    if(cursor.getCount() > 0)
	    	    {
	    	    	Element url = new Element("key");
	    	    	url.setText("URL");
	    	    	dict.addContent(url);
	    	    	urlArray = new Element("array");
	    	    	dict.addContent(urlArray);
	    	    }
	    	    while (cursor.moveToNext()) {
	    	    	String urlString = cursor.getString(0);
	    	    	String label = "";
	    	    	int type = cursor.getInt(1);
	    	    	// Home page, home and work keep their names, and every other website type
	    	    	// becomes "<Other>".
	    	    	switch(type)
	    	    	{
	    		    	case ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE:
	    		    		label = "<HomePage>";
	    		    		break;
	    		    	case ContactsContract.CommonDataKinds.Website.TYPE_HOME:
	    		    		label = "<Home>";
	    		    		break;
	    		    	case ContactsContract.CommonDataKinds.Website.TYPE_WORK:
	    		    		label = "<Work>";
	    		    		break;
	    		    	case ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM:
	    		    	case ContactsContract.CommonDataKinds.Website.TYPE_OTHER:
	    		    	default:
	    		    		label = "<Other>";
	    		    		break;
	    	    	}
	    	    	Element dictUrl = new Element("dict");
	    	    	addStringNod(dictUrl, "label", label);
	    	    	addStringNod(dictUrl, "value", urlString);
	    	    	urlArray.addContent(dictUrl);
	    	    }
	    cursor.close();
	    //IM
	    cursor = mContentResolver.query(contactDataUri, new String[]
	    	                {			ContactsContract.CommonDataKinds.Im.DATA, 
	    					ContactsContract.CommonDataKinds.Im.TYPE,
	    					ContactsContract.CommonDataKinds.Im.PROTOCOL
	    	                }, 
	    	    			ContactsContract.CommonDataKinds.Im.MIMETYPE + "=?",
	    	                new String[]{ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE}, 
	    	                null);
	    Element imArray = null;
	    // The key and array are added whenever any IM row exists, but rows whose protocol is
	    // custom or unknown are skipped below, so the array can end up empty. Link rows made by
	    // linkContact use the custom protocol and so are never exported.
	    if(cursor.getCount() > 0)
	    {
	    	Element im = new Element("key");			    	
	    	im.setText("Instant Message");
	    	dict.addContent(im);
	    	imArray = new Element("array");
	    	dict.addContent(imArray);
	    }
	    while (cursor.moveToNext()) {
	    	String label = "";
	    	String protocolString = "";
	    	String username = cursor.getString(0);
	    	int type = cursor.getInt(1);
	    	int protocol = cursor.getInt(2);
	    	switch(type)
	    	{
		    	case ContactsContract.CommonDataKinds.Im.TYPE_HOME:
		    		label = "<Home>";
		    		break;
		    	case ContactsContract.CommonDataKinds.Im.TYPE_WORK:
		    		label = "<Work>";
		    		break;
		    	case ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM:
		    	case ContactsContract.CommonDataKinds.Im.TYPE_OTHER:
		    	default:
		    		label = "<Other>";
		    		break;
	    	}
			switch(protocol)
			{
		    	case ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO:
		    		protocolString = "Yahoo";
		    		break;
		    	case ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM:
		    		protocolString = "AIM";
		    		break;
		    	case ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN:
		    		protocolString = "MSN";
		    		break;
		    	case ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ:
		    		protocolString = "ICQ";
		    		break;
		    	case ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER:
		    		protocolString = "Jabber";
		    		break;
		    	case ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM:
		    	default:
		    		protocolString = "Other";
		    		break;
			}
			// Each exported IM row nests a dict under "value" holding service and username, the
			// same shape insertContact reads back.
			if(!protocolString.equals("Other")){
				Element dictIm = new Element("dict");
				addStringNod(dictIm, "label", label);
				Element valueKey = new Element("key");
				valueKey.setText("value");
				dictIm.addContent(valueKey);
	    		Element dictImDetail = new Element("dict");
	    		addStringNod(dictImDetail, "service", protocolString);
	    		addStringNod(dictImDetail, "username", username);
	    		dictIm.addContent(dictImDetail);
				imArray.addContent(dictIm);
			}
	    }
	    cursor.close();
	    //address
	    cursor = mContentResolver.query(contactDataUri,new String[]
	    				{		ContactsContract.CommonDataKinds.StructuredPostal.STREET, 
	    						ContactsContract.CommonDataKinds.StructuredPostal.CITY,
	    						ContactsContract.CommonDataKinds.StructuredPostal.REGION,
	    						ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
	    						ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
	    						ContactsContract.CommonDataKinds.StructuredPostal.TYPE
	    				}, 
	    				ContactsContract.Data.MIMETYPE + "=?",
	    				new String[]{ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE}, 
	    				null);
	    Element addressArray = null;			    
	    if(cursor.getCount() > 0)
	    {
		    Element address = new Element("key");
		    address.setText("Address");
		    dict.addContent(address);
		    addressArray = new Element("array");
		    dict.addContent(addressArray);
	    }
	    while (cursor.moveToNext()) {
	    	String street = "";
	    	String city = "";
	    	String region = "";
	    	String country = "";
	    	String postcode = "";
	    	String label = "";
	    	
	    	// A null postal field stays an empty string, so each address dict always holds all
	    	// five detail keys.
	    	if(cursor.getString(0) == null){
	    		
	    	}
	    	else{
	    		street = cursor.getString(0);
	    	}
	    	if(cursor.getString(1) == null){
	    		
	    	}
	    	else{
	    		city = cursor.getString(1);
	    	}
	    	if(cursor.getString(2) == null){
	    		
	    	}
	    	else{
	    		region = cursor.getString(2);
	    	}
	    	if(cursor.getString(3) == null){
	    		
	    	}
	    	else{
	    		country = cursor.getString(3);
	    	}
	    	if(cursor.getString(4) == null){
	    		
	    	}
	    	else{
	    		postcode = cursor.getString(4);
	    	}
	    	
	    	int type = cursor.getInt(5);
	    	switch(type)
	    	{
		    	case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
		    		label = "<Home>";
		    		break;
		    	case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
		    		label = "<Work>";
		    		break;
		    	case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM:
		    	case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
		    	default:
		    		label = "<Other>";
		    		break;
	    	}
	    	Element dictAddress = new Element("dict");
	    	addStringNod(dictAddress, "label", label);
	    	Element valueKey = new Element("key");
	    	valueKey.setText("value");
	    	dictAddress.addContent(valueKey);
	    	Element dictAddressDetail = new Element("dict");
	    	// The detail keys match those insertContact reads: "State" carries the region and
	    	// "ZIP" the postcode.
	    	addStringNod(dictAddressDetail, "City", city);
	    	addStringNod(dictAddressDetail, "Country", country);
	    	addStringNod(dictAddressDetail, "State", region);
	    	addStringNod(dictAddressDetail, "Street", street);
	    	addStringNod(dictAddressDetail, "ZIP", postcode);
	    	dictAddress.addContent(dictAddressDetail);
			addressArray.addContent(dictAddress);
	    }
	    cursor.close();
	    //Note
	    cursor = mContentResolver.query(contactDataUri,new String[]
	    {
	    	ContactsContract.CommonDataKinds.Note.NOTE
	    },
	    ContactsContract.Data.MIMETYPE + "=?",
		new String[]{ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE}, 
		null);
	    // Only the first non-empty note is exported.
	    boolean not = true;
	    while(cursor.moveToNext()) {
	    	String note = cursor.getString(0);
	    	if(!TextUtils.isEmpty(note)&&not){
	    		not = false;
	    		addStringNod(dict, "Note", note);			
	    	}
	    }
	    cursor.close();
		return plist;
	}
	/**
	 * Appends to dict a key element holding key, then a string element holding value. This
	 * adjacent pair is what makes the dict readable as key/value entries.
	 */
	private void addStringNod(Element dict, String key, String value) {
		Element keyEle = new Element("key");
		keyEle.setText(key);
		dict.addContent(keyEle);
    	Element string = new Element("string");
    	string.setText(value);
    	dict.addContent(string);
	}

}
