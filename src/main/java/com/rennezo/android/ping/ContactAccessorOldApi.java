/*
 * Implements the contact operations on the legacy android.provider.Contacts tables, keeping chat
 * buddies as People rows in a group named "PingChat" and linking ordinary contacts to a buddy
 * through a custom IM contact method whose AUX_DATA is PING_IMPROTOCOL and whose DATA is the
 * buddy's number or username. The constructor must run first: it sets that protocol value and
 * creates the group if absent, and the buddy queries filter on one or both. A buddy is found
 * either by group membership plus People.NAME or by the IM method, and getContactUri,
 * updateBuddyInfo and deleteBuddy repeat the same person-in-group loop. queryAllBuddies merges
 * both views into one sorted set of Bundles, while queryAllContactsWithPhoneNumber and
 * insertContact deal with ordinary contacts.
 */
package com.rennezo.android.ping;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TreeSet;

import org.jdom.Element;

/**
 * Subclass of ContactAccessor that works through the inherited mContentResolver, mContext,
 * PING_IMPROTOCOL and BUNDLE_COMPARATOR; it declares no fields of its own, so all buddy state
 * lives in the contacts provider between calls.
 */
public class ContactAccessorOldApi extends ContactAccessor {

    public ContactAccessorOldApi() {
        super();

        // Encodes the custom protocol name into the form stored in ContactMethods.AUX_DATA; each
        // IM query below matches that column against this value, so it has to be set before any of
        // them run.
        PING_IMPROTOCOL = Contacts.ContactMethods.encodeCustomImProtocol("PingChat");

        // Looks the group up by name only to learn whether it exists; the membership queries
        // elsewhere match the group by this same name string.
        Cursor cursor = mContentResolver.query(Contacts.Groups.CONTENT_URI,
                new String[] { Contacts.Groups._ID },
                Contacts.Groups.NAME + "=?",
                new String[] { "PingChat" },
                null);        
        // On an empty result the group is created with SHOULD_SYNC 0; when it already exists
        // nothing is written, so constructing the accessor again does not insert a second group.
        if (cursor.moveToFirst() == false) {
            final ContentValues values = new ContentValues();
            values.put(Contacts.Groups.SHOULD_SYNC, 0);
            values.put(Contacts.Groups.NAME, "PingChat");

            mContentResolver.insert(Contacts.Groups.CONTENT_URI, values);
            
        }
        else {
            cursor.getCount();
        }
        cursor.close();
        
        // initialize() runs last, after the protocol value and the group are in place.
        initialize();
    }       
    
    /**
     * Creates a People row whose NAME is the number or username and adds it to the group; the new
     * row id is read from the last path segment of the returned Uri, so .../people/42 gives 42.
     * Other methods find buddies by this exact NAME together with group membership.
     */
    @Override
    public void addToContactBook(String numberUsername) {

        final ContentValues values = new ContentValues();
        values.put(Contacts.People.NAME, numberUsername);
        Uri newRawContactUri = mContentResolver.insert(Contacts.People.CONTENT_URI, values);
        String rawContactIdString = newRawContactUri.getLastPathSegment();
        Contacts.People.addToGroup(mContentResolver, Long.valueOf(rawContactIdString),"PingChat");
    }

    /**
     * Renames a buddy in two independent steps: first the DATA of the IM method holding the old
     * value, then the NAME of the group member called by the old value. Equal old and new values
     * return at once so no rows are rewritten.
     */
    @Override
    public void updateBuddyInfo(String oldNumberUsername, String newNumberUsername) {

        if (oldNumberUsername.equals(newNumberUsername)) {
            return;
        }
        
        ContentValues values = new ContentValues();
        
        long contactId = 0;
        
        Cursor cursor = mContentResolver.query(
                Contacts.ContactMethods.CONTENT_URI, 
                new String[] { Contacts.ContactMethods._ID }, 
                Contacts.ContactMethods.AUX_DATA +"=? AND " +Contacts.ContactMethods.DATA+"=?", 
                new String[]{PING_IMPROTOCOL,oldNumberUsername}, 
                null);
        
        // Only the first matching IM method is rewritten; values is cleared afterwards so the same
        // object can carry the People.NAME change below without also sending a DATA column.
        if (cursor.moveToFirst()) {
            values.put(Contacts.ContactMethods.DATA, newNumberUsername);

            contactId = cursor.getLong(0);
            Uri methodURI = ContentUris.withAppendedId(Contacts.ContactMethods.CONTENT_URI,contactId);
            mContentResolver.update(methodURI, values, null, null);
            values.clear();
        }
        cursor.close();
        
        values.put(Contacts.People.NAME, newNumberUsername);
        
        cursor = mContentResolver.query(
                Contacts.People.CONTENT_URI, 
                new String[] { Contacts.People._ID}, 
                Contacts.People.NAME +"=?", 
                new String[]{oldNumberUsername}, 
                null);

        contactId = 0;
        // Walks every person with the old NAME and stops at the first that belongs to the group,
        // so a contact outside the group sharing that name is skipped.
        while (cursor.moveToNext()) {           
            contactId = cursor.getLong(0);
            Cursor cursor2 = mContentResolver.query(
                    Contacts.GroupMembership.CONTENT_URI, 
                    new String[] { Contacts.GroupMembership._ID },
                    Contacts.GroupMembership.PERSON_ID +"=?AND " +Contacts.GroupMembership.NAME+"=?",
                    new String[] {String.valueOf(contactId),"PingChat" },
                    null);

            if (cursor2.moveToFirst()) {
                cursor2.close();
                break;
            }
            
            cursor2.close();           
        }
        // A break leaves the cursor on the matching row, while running out of rows leaves it after
        // the last one, meaning no member matched and the id goes back to 0. For example, two
        // persons named "5551234" where only the second is in the group end with the second one's
        // id.
        if (cursor.isAfterLast()) {
            contactId = 0;
        }
        cursor.close();

        Uri personURI = ContentUris.withAppendedId(Contacts.People.CONTENT_URI,contactId);
        mContentResolver.update(personURI, values, null, null);
    }


   

    @Override
    public Intent getContactPickerIntent() {
        return new Intent(Intent.ACTION_PICK,Contacts.People.CONTENT_URI);
    }
    

    /**
     * Hands the picked data Uri on; when the result carries none, the Uri overload returns false.
     */
    @Override
    public boolean linkContact(Intent data,String numberUsername) {
        return linkContact(data.getData(), numberUsername);
    }
    
    /**
     * Attaches a buddy to an existing contact by inserting an IM method for it. Returns false for
     * a null Uri, for a contact that already has a non-empty method with this protocol, or when
     * the membership check finds the group; otherwise it inserts and returns true.
     */
    @Override
    public boolean linkContact(Uri contactUri, String numberUsername) {
        
        if (contactUri == null) {
            return false;
        }
        
        // check if an account is already linked
        Cursor cursor = mContentResolver.query(contactUri, 
                new String[] { Contacts.People._ID },
                null,
                null,
                null);
        
        // The _ID of the first row behind the given Uri is taken as the person id that the
        // following queries filter on.
        cursor.moveToFirst();
        final long personId = cursor.getLong(0);
        cursor.close();     
        
        cursor = mContentResolver.query(
                Contacts.ContactMethods.CONTENT_URI, 
                new String[] { Contacts.ContactMethods.DATA }, 
                Contacts.ContactMethods.AUX_DATA +"=? AND " +Contacts.ContactMethods.PERSON_ID+"=?", 
                new String[]{PING_IMPROTOCOL,String.valueOf(personId)}, 
                null
                );
        
        // Only the first protocol row is inspected; a row with empty DATA does not count as a
        // link, and cleanUpContacts removes such rows.
        if (cursor.moveToFirst()) {
            String username = cursor.getString(0);
            if (TextUtils.isEmpty(username) == false) {
                // someone is already linked
                cursor.close();
                return false;
            } else {
                cursor.close();                
            }
        } else {
            cursor.close();            
        }
        
        // check if contact is a pingchat one
        
        cursor = mContentResolver.query(
                Contacts.GroupMembership.CONTENT_URI, 
                new String[] { Contacts.GroupMembership.NAME },
                Contacts.GroupMembership.PERSON_ID +"=?",
                new String[] {String.valueOf(personId)},
                null);
        
        // Only the first membership row is compared; when it names the group the contact is itself
        // a buddy row and linking is refused.
        if (cursor.moveToFirst()) {
            
            String groupName = cursor.getString(0);
            if (groupName.equals("PingChat")) {
                cursor.close();
                return false;
            } else {
                cursor.close();
            }
        }
        else {
            cursor.close();
        }  

        // The new method is a custom-type IM whose AUX_DATA carries the encoded protocol and whose
        // DATA carries the buddy value, which are the columns isBuddyLinked, unlinkContact,
        // getContactUri and queryAllBuddies match on; it is not marked primary.
        ContentValues values = new ContentValues();
        values.put(Contacts.ContactMethods.PERSON_ID,personId);
        values.put(Contacts.ContactMethods.KIND, Contacts.KIND_IM);
        values.put(Contacts.ContactMethods.TYPE, Contacts.ContactMethodsColumns.TYPE_CUSTOM);
        values.put(Contacts.ContactMethods.AUX_DATA, PING_IMPROTOCOL);
        values.put(Contacts.ContactMethods.DATA, numberUsername);
        values.put(Contacts.ContactMethods.ISPRIMARY, 0);
        values.put(Contacts.ContactMethodsColumns.LABEL,"PingChat");
        mContentResolver.insert(Contacts.ContactMethods.CONTENT_URI, values); 
        
        return true;
    }

    /**
     * Resolves the value through getContactUri, which never returns null, so the null check in the
     * Uri overload only matters for direct callers of that overload.
     */
    @Override
    public InputStream openContactPhotoInputStream(String numberUsername) {
        return openContactPhotoInputStream(getContactUri(numberUsername));
    }
    
    @Override
    public InputStream openContactPhotoInputStream(Uri contactUri) {
        if (contactUri == null) {
            return null;
        }
        
        return Contacts.People.openContactPhotoInputStream(mContentResolver, contactUri);
    }

    /**
     * As with the photo lookup, the view intent targets getContactUri's result, which is the
     * person Uri with id 0 when nothing matches.
     */
    @Override
    public Intent getContactViewIntent(String numberUsername) {
        return getContactViewIntent(getContactUri(numberUsername));
    }

    @Override
    public Intent getContactViewIntent(Uri contactUri) {
        return new Intent(Intent.ACTION_VIEW,contactUri);
    }
    
    /**
     * Returns the People Uri of the buddy; the id is appended even when it stayed 0, so callers
     * get a Uri rather than null.
     */
    protected Uri getContactUri(String numberUsername) {
        long contactId = 0;
        
        Cursor cursor = mContentResolver.query(
                Contacts.ContactMethods.CONTENT_URI, 
                new String[] { Contacts.ContactMethods.PERSON_ID }, 
                Contacts.ContactMethods.AUX_DATA +"=? AND " +Contacts.ContactMethods.DATA+"=?", 
                new String[]{PING_IMPROTOCOL,numberUsername}, 
                null);
        
        // A person linked through an IM method is preferred; only without one does the lookup fall
        // back to a "PingChat" group member with the same NAME. With no such member the id stays
        // 0.
        if (cursor.moveToFirst()) {
            contactId = cursor.getLong(0);
        } else {            
            Cursor cursor2 = mContentResolver.query(
                    Contacts.People.CONTENT_URI, 
                    new String[] { Contacts.People._ID}, 
                    Contacts.People.NAME +"=?", 
                    new String[]{numberUsername}, 
                    null);

            // Same search as in updateBuddyInfo: each person with this NAME is checked for
            // membership in the group, and the loop stops on the first member found.
            while (cursor2.moveToNext()) {
    
                contactId = cursor2.getLong(0);
                Cursor cursor3 = mContentResolver.query(
                        Contacts.GroupMembership.CONTENT_URI, 
                        new String[] { Contacts.GroupMembership._ID },
                        Contacts.GroupMembership.PERSON_ID +"=?AND " +Contacts.GroupMembership.NAME+"=?",
                        new String[] {String.valueOf(contactId),"PingChat" },
                        null);
                    
            if (cursor3.moveToFirst()) {
                cursor3.close();
                break;
                }
                
            cursor3.close();           
                }
            // Without a break the cursor sits after the last row, and the last examined id, which
            // was not a member, is discarded.
            if (cursor2.isAfterLast()) {
                contactId = 0;
            }
            cursor2.close();
        }
        cursor.close();
        return ContentUris.withAppendedId(Contacts.People.CONTENT_URI,contactId);
    }

    /**
     * Deletes the first IM method of this protocol whose DATA equals the value, also matching
     * KIND; returns true when that delete removed a row and false when none matched. The buddy's
     * People row is left in place.
     */
    @Override
    public boolean unlinkContact(String numberUsername) {
        
        int count = 0;
        
        Cursor cursor = mContentResolver.query(
                Contacts.ContactMethods.CONTENT_URI, 
                new String[] { Contacts.ContactMethods._ID }, 
                Contacts.ContactMethods.KIND +"=? AND " +Contacts.ContactMethods.AUX_DATA+"=? AND " +Contacts.ContactMethods.DATA+"=?",  
                new String[]{String.valueOf(Contacts.KIND_IM),
                        PING_IMPROTOCOL,numberUsername}, 
                null);
        
        if (cursor.moveToFirst()) {
            long method_id = cursor.getLong(0);
            Uri methodURI = ContentUris.withAppendedId(Contacts.ContactMethods.CONTENT_URI,method_id);
            count = mContentResolver.delete(methodURI, null, null);
        }
        cursor.close();     
        return count > 0;        
    }

    /**
     * Returns "" for a value no group member has as NAME; otherwise reads DISPLAY_NAME from the
     * Uri getContactUri resolves, which favours a linked contact over the buddy row itself.
     */
    @Override
    public String getContactName(String numberUsername) {
        if (isBuddyExisting(numberUsername) == false) {
            return "";
        }
        
        final Cursor cursor = mContentResolver.query(getContactUri(numberUsername), 
                new String[] { Contacts.People.DISPLAY_NAME },
                null,
                null,
                null);
        
        cursor.moveToFirst();
        String name = cursor.getString(0);
        
        cursor.close();     
        
        //remove the label suffix after " / "
        if (name.contains(" / ")) {
            // For example "Ann / Work" becomes "Ann"; everything from the first separator onward
            // is dropped.
            name = name.substring(0, name.indexOf(" / "));
        }
        return name;
    }

    /**
     * True when at least one IM method with this protocol has the value as DATA; only existence is
     * checked and the row is not read.
     */
    @Override
    public boolean isBuddyLinked(String numberUsername) {
        final Cursor cursor = mContentResolver.query(
                Contacts.ContactMethods.CONTENT_URI, 
                new String[] { Contacts.ContactMethods._ID }, 
                Contacts.ContactMethods.KIND +"=? AND " +Contacts.ContactMethods.AUX_DATA+"=? AND " +Contacts.ContactMethods.DATA+"=?",  
                new String[]{String.valueOf(Contacts.KIND_IM),
                        PING_IMPROTOCOL,numberUsername}, 
                null);
        
        boolean islinked = cursor.moveToFirst();
        cursor.close();     
        return islinked;
    }

    /**
     * Scans every member of the group, issuing one People query per member to read its NAME, and
     * returns true on the first match; the cost grows with the group size.
     */
    @Override
    public boolean isBuddyExisting(String numberUsername) {
        final Cursor cursor = mContentResolver.query(
                Contacts.GroupMembership.CONTENT_URI, 
                new String[] { Contacts.GroupMembership.PERSON_ID }, 
                Contacts.GroupMembership.NAME +"=?",
                new String[] {"PingChat"},
                null);
        Log.w("PingChat", "TEST");
        while (cursor.moveToNext()) {
            
             long contactID =  cursor.getLong(0);
             Uri person = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactID);
                final Cursor cursor2 = mContentResolver.query(person, 
                        new String[] { Contacts.People.NAME }, 
                        null, 
                        null, 
                        null);
                cursor2.moveToFirst();
                String buddyUsername = cursor2.getString(0);
                Log.w("PingChat", String.valueOf(buddyUsername) );
                cursor2.close();
             
            // String.equals is case-sensitive, so a NAME "Bob" does not match "bob".
            if (numberUsername.equals(buddyUsername)) {
                cursor.close();
                return true;
            }
            
        }
        cursor.close();
        return false;
    }

    /**
     * Removes the IM link first through unlinkContact, then deletes each person with this NAME
     * that is a group member. count is overwritten on each deletion, so the result comes from the
     * last one; same-named persons outside the group are kept.
     */
    @Override
    public boolean deleteBuddy(String numberUsername) {
        long contactId = 0;
        int count = 0;
        
        unlinkContact(numberUsername);
        
        Cursor cursor = mContentResolver.query(
                Contacts.People.CONTENT_URI, 
                new String[] { Contacts.People._ID }, 
                Contacts.People.NAME +"=?",  
                new String[]{numberUsername}, 
                null);
        
        while (cursor.moveToNext()) {
            contactId = cursor.getLong(0);
            
            Cursor cursor2 = mContentResolver.query(
                    Contacts.GroupMembership.CONTENT_URI, 
                    new String[] { Contacts.GroupMembership._ID },
                    Contacts.GroupMembership.PERSON_ID +"=?AND " +Contacts.GroupMembership.NAME+"=?",
                    new String[] {String.valueOf(contactId),"PingChat"},
                    null);

            if (cursor2.moveToFirst()) {
                Uri personURI = ContentUris.withAppendedId(Contacts.People.CONTENT_URI,contactId);
                count = mContentResolver.delete(personURI, null, null);
            }
            cursor2.close();
        }
        cursor.close();
        return count > 0;
    }
    
    /**
     * Deletes every IM method of this protocol whose DATA is null or empty and leaves rows with a
     * value untouched; such rows are otherwise passed over by linkContact's already-linked check
     * and by queryAllBuddies.
     */
    @Override
    public void cleanUpContacts() {
        final Cursor cursor = mContentResolver.query(
                Contacts.ContactMethods.CONTENT_URI, 
                new String[] { 
                        Contacts.ContactMethods._ID,
                        Contacts.ContactMethods.DATA}, 
                Contacts.ContactMethods.KIND +"=? AND " 
                +Contacts.ContactMethods.AUX_DATA+"=?",  
                new String[]{
                        String.valueOf(Contacts.KIND_IM),
                        PING_IMPROTOCOL}, 
                null);
        
        while (cursor.moveToNext()) {
            String username = cursor.getString(1);
            Uri methodURI = ContentUris.withAppendedId(Contacts.ContactMethods.CONTENT_URI,cursor.getLong(0));
            if (TextUtils.isEmpty(username)) {
                mContentResolver.delete(methodURI, null, null);                 
            }
        }
        cursor.close();
    }

    /**
     * Builds the buddy set in two passes: every group member becomes an unlinked Bundle stored in
     * ref under its NAME, then each protocol IM method whose DATA matches a key marks that Bundle
     * linked and points it at the linked contact.
     */
    @Override
    public TreeSet<Bundle> queryAllBuddies() {

        // Ordering and duplicate detection both come from BUNDLE_COMPARATOR; a Bundle it judges
        // equal to one already present is not added.
        final TreeSet<Bundle> allBuddies = new TreeSet<Bundle>(ContactAccessor.BUNDLE_COMPARATOR);

        final Hashtable<String,Bundle> ref = new Hashtable<String,Bundle>();        

        // query buddy list
        Cursor cursor = mContentResolver.query(
                Contacts.GroupMembership.CONTENT_URI, 
                new String[] { Contacts.GroupMembership.PERSON_ID }, 
                Contacts.GroupMembership.NAME +"=?",
                new String[] {"PingChat"},
                null);

        while (cursor.moveToNext()) {
            
             long contactID =  cursor.getLong(0);
             Uri person = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactID);
                final Cursor cursor2 = mContentResolver.query(person, 
                        new String[] { Contacts.People.NAME }, 
                        null, 
                        null, 
                        null);
                cursor2.moveToFirst();
                String buddyUsername = cursor2.getString(0);
                cursor2.close();
               
                // Members with an empty NAME are skipped, so they never reach ref and cannot be
                // linked in the second pass.
                if (TextUtils.isEmpty(buddyUsername)) {
                    continue;
                }
            
                String displayname = buddyUsername;
            
            // The buddy key and initial display name drop any " / " suffix, while
            // ping_numberusername keeps the full NAME that ref is keyed on.
            if (displayname.contains(" / ")) {
                displayname = displayname.substring(0, displayname.indexOf(" / "));
            }
           
            final Bundle bundle = new Bundle();
            bundle.putBoolean("com.rennezo.android.ping.contact.is_ping_contact",true);
            bundle.putString("com.rennezo.android.ping.contact.ping_numberusername",buddyUsername);
            bundle.putString("com.rennezo.android.ping.contact.ping_buddykey",displayname);
            bundle.putString("com.rennezo.android.ping.contact.displayname",displayname);
            bundle.putBoolean("com.rennezo.android.ping.contact.ping_linked",false);
            bundle.putParcelable("com.rennezo.android.ping.contact.uri", ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactID));
            
            // ref is a Hashtable, so of two members with the same NAME only the later Bundle stays
            // reachable for linking.
            ref.put(buddyUsername, bundle);
            allBuddies.add(bundle);
        }
        cursor.close();

        
        cursor = mContentResolver.query(
                Contacts.ContactMethods.CONTENT_URI,
                new String[] {
                        Contacts.ContactMethods.DATA, 
                        Contacts.ContactMethods.DISPLAY_NAME,
                        Contacts.ContactMethods.PERSON_ID}, 
                Contacts.ContactMethods.KIND +"=? AND " +Contacts.ContactMethods.AUX_DATA+"=?",
                new String[]{
                        String.valueOf(Contacts.KIND_IM),
                        PING_IMPROTOCOL}, 
                null);
        
        while (cursor.moveToNext()) {
            
            String username = cursor.getString(0);
            String displayname = cursor.getString(1);
            
            if (TextUtils.isEmpty(username)) {
                continue;
            }
            
            // IM methods whose value is not the NAME of a group member are ignored.
            Bundle buddy = ref.get(username);            
            if (buddy == null) {
                continue;
            }
            
            // A TreeSet places an element only when it is added, so the Bundle is taken out before
            // its fields change and added back afterwards to be ordered by the new values.
            allBuddies.remove(buddy);
            buddy.putBoolean("com.rennezo.android.ping.contact.ping_linked",true);
            
            // The linked contact's DISPLAY_NAME replaces the stripped buddy name only when
            // present, and the Uri switches to the linked person so viewing the buddy opens that
            // contact.
            if (displayname != null) {
                buddy.putString("com.rennezo.android.ping.contact.displayname",displayname);
            }

            buddy.putParcelable(
                    "com.rennezo.android.ping.contact.uri", 
                    ContentUris.withAppendedId(Contacts.People.CONTENT_URI,cursor.getLong(2)));
            
            allBuddies.add(buddy);
        }
        cursor.close();
        return allBuddies;
    }

    /**
     * Returns one Bundle per People row whose NUMBER differs from "0", carrying the number, its
     * type and label and the person Uri; the final order comes from the TreeSet comparator, not
     * from the ORDER BY on NAME.
     */
    @Override
    public TreeSet<Bundle> queryAllContactsWithPhoneNumber() {

        final TreeSet<Bundle> allContacts = new TreeSet<Bundle>(ContactAccessor.BUNDLE_COMPARATOR);
        
        final Cursor cursor = mContentResolver.query(
                Contacts.People.CONTENT_URI, 
                new String[] { 
                        Contacts.People._ID, 
                        Contacts.People.NAME,
                        Contacts.People.NUMBER_KEY,
                        Contacts.People.TYPE,
                        Contacts.People.LABEL}, 
                Contacts.People.NUMBER + "!=?",  
                new String[]{"0"}, 
                Contacts.People.NAME+" ASC");
        
        while (cursor.moveToNext()) {

            final long contactId = cursor.getLong(0);
            
            String displayname = cursor.getString(1);

            final String phoneNumber = cursor.getString(2);
            final int phoneType = cursor.getInt(3);
            final String phoneLabel = cursor.getString(4);
            
            // the number key is stored reversed
            String correctedPhoneNumber = "";
            // Prepending each character restores the digit order: "4321" builds up as "4", "34",
            // "234", "1234".
            for(int i = 0; i < phoneNumber.length(); i++) {
                correctedPhoneNumber = phoneNumber.charAt(i)+correctedPhoneNumber;
            }
            
            // A contact without a NAME is listed under its restored number.
            if (displayname == null) {
                displayname = correctedPhoneNumber;
            }
            
            final Bundle contactInfo = new Bundle();
            contactInfo.putBoolean("com.rennezo.android.ping.contact.is_ping_contact",false);
            contactInfo.putString("com.rennezo.android.ping.contact.displayname",displayname);
            contactInfo.putString("com.rennezo.android.ping.contact.phone_number",correctedPhoneNumber);
            contactInfo.putInt("com.rennezo.android.ping.contact.phone_type",phoneType);
            contactInfo.putString("com.rennezo.android.ping.contact.phone_label",phoneLabel);
            contactInfo.putParcelable("com.rennezo.android.ping.contact.uri", ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactId));

            allContacts.add(contactInfo);
        }
        cursor.close();
        return allContacts;
    }
    
    /**
     * Turns a phone type and custom label into display text through the platform helper, using the
     * inherited context.
     */
    @Override
    public CharSequence getPhoneLabel(int type, CharSequence label) {
        return Contacts.Phones.getDisplayLabel(mContext,type,label);
    }

    /**
     * Creates a person from a map of named fields: name parts, phonetic name and note go into the
     * People row, any "Address" entries become postal contact methods, and the new person's Uri is
     * returned. Fields that end up empty are left out of the insert rather than stored as empty
     * strings.
     */
    @Override
    public Uri insertContact(Hashtable<String, Object> contactInfo) {
        
        String displayName = "";
        String phoneticName = "";
        String notes = "";
        
        if (contactInfo.containsKey("First Name")
                || contactInfo.containsKey("Last Name")
                || contactInfo.containsKey("Nickname")
                || contactInfo.containsKey("Middle Name")
                || contactInfo.containsKey("Phonetic First Name")
                || contactInfo.containsKey("Phonetic Last Name")) {
            
            final String name = (String)contactInfo.get("First Name");
            final String middleName = (String)contactInfo.get("Middle Name");
            final String lastName = (String)contactInfo.get("Last Name");
            final String nickname = (String)contactInfo.get("Nickname");
            final String phoneticFirstName = (String)contactInfo.get("Phonetic First Name");
            final String phoneticLastName = (String)contactInfo.get("Phonetic Last Name");
            
            // Name parts are appended with no separator, so First Name "Ann" and Last Name "Lee"
            // give "AnnLee".
            if (TextUtils.isEmpty(name) == false) {
                displayName += name;
            }
            if (TextUtils.isEmpty(middleName) == false) {
                displayName += middleName;
            }
            if (TextUtils.isEmpty(lastName) == false) {
                displayName += lastName;
            }
            // A nickname replaces the built name only when First Name is empty: Last Name "Lee"
            // with Nickname "Al" yields "Al", while any First Name keeps the nickname out.
            if (TextUtils.isEmpty(nickname) == false && TextUtils.isEmpty(name)) {
                displayName = nickname;
            }
            if (TextUtils.isEmpty(phoneticFirstName) == false) {
                phoneticName += phoneticFirstName;
            }
            if (TextUtils.isEmpty(phoneticLastName) == false) {
                phoneticName += phoneticLastName;
            }        
        }
        
        if (contactInfo.containsKey("Note")) {
            notes = (String)contactInfo.get("Note");
        }
        
        final ContentValues values = new ContentValues();
        
        if (displayName.length() != 0) {
            values.put(Contacts.People.NAME, displayName);
        }
        if (phoneticName.length() != 0) {
            values.put(Contacts.People.PHONETIC_NAME, phoneticName);
        }
        if (notes.length() != 0) {
            values.put(Contacts.People.NOTES, notes);
        }
        
        // The person id is parsed from the returned Uri's last path segment and is needed for the
        // group and address rows below.
        final Uri newPersonUri = mContentResolver.insert(Contacts.People.CONTENT_URI, values);
        final String personIdString = newPersonUri.getLastPathSegment();
        long personId = Long.valueOf(personIdString);

        Cursor cursor = mContentResolver.query(
                Contacts.Groups.CONTENT_URI, 
                new String[] { Contacts.Groups._ID }, 
                Contacts.Groups._ID + "=?",
                new String[] { "0" },
                null);
        
        // The person is added to the group with _ID 0 only when the query finds such a group.
        if (cursor.moveToFirst()) {
            Contacts.People.addToGroup(mContentResolver, personId, 0L);
        }
                    
        cursor.close();

        if (contactInfo.containsKey("Address")) {

            // The "Address" value is taken to be a list of maps, each with a "label" string and a
            // "value" map holding Street, City, State, ZIP and Country; the casts assume exactly
            // this shape.
            final ArrayList<Hashtable<String, Object>> addresses = (ArrayList<Hashtable<String, Object>>)contactInfo.get("Address");
            for (Hashtable<String, Object> address : addresses) {
                
                final String labelString  = (String)address.get("label");
                // The type starts at 3 and is overridden by the label text; Home is tested after
                // Work, so a label containing both words ends as 1.
                int label = 3;
                if (labelString.contains("Work")) {
                    // Work
                    label = 2;
                }
                if (labelString.contains("Home")) {
                    // Home
                    label = 1;
                }

                final Hashtable<String, Object> adr = (Hashtable<String, Object>)address.get("value");
                final String street  = (String)adr.get("Street");
                final String city  = (String)adr.get("City");
                final String state  = (String)adr.get("State");
                final String zip  = (String)adr.get("ZIP");                
                final String country  = (String)adr.get("Country");
                
                // Present parts are joined in this fixed order, each followed by a space, so
                // Street "1 Main St" and City "Springfield" give "1 Main St Springfield " with a
                // trailing space.
                String addressString = "";                
                if (TextUtils.isEmpty(street) == false) {
                    addressString += street + " ";
                }
                if (TextUtils.isEmpty(city) == false) {
                    addressString += city + " ";
                }
                if (TextUtils.isEmpty(state) == false) {
                    addressString += state + " ";
                }                
                if (TextUtils.isEmpty(zip) == false) {
                    addressString += zip + " ";
                }
                if (TextUtils.isEmpty(country) == false) {
                    addressString += country + " ";
                }
                
                // values still holds the People columns from the insert above, so it is cleared
                // before each address row is built.
                values.clear();
                values.put(Contacts.ContactMethods.PERSON_ID, personId);
                values.put(Contacts.ContactMethods.KIND, Contacts.KIND_POSTAL);
                values.put(Contacts.ContactMethods.TYPE,label);
                values.put(Contacts.ContactMethods.DATA,addressString);
                values.put(Contacts.ContactMethods.ISPRIMARY, 0);
                mContentResolver.insert(Contacts.ContactMethods.CONTENT_URI, values);               
            }
        }
        
        return newPersonUri;
    }

    @Override
    public Element getContactInformation(Uri contactUri) {
        return null;
    }

}
