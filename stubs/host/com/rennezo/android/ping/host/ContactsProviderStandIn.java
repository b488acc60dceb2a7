// Stand-in for the phone's contacts provider (authority "com.android.contacts"), which
// Robolectric does not have. It serves only the ContactsContract URIs and columns that the app's
// ContactAccessorNewApi uses, over an in-memory SQLite database. Register it before the app
// touches contacts:
//   Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
// Simplifications: every raw contact is its own contact (contact _id == raw contact _id, no
// aggregation), deletes remove rows at once, there is no sync/account logic and no display-photo
// files (only the thumbnail blob in the Photo data row).
package com.rennezo.android.ping.host;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import java.util.ArrayList;

public class ContactsProviderStandIn extends ContentProvider {

	private static final int GROUPS = 1, GROUPS_ID = 2, RAW_CONTACTS = 3, RAW_CONTACTS_ID = 4,
			DATA = 5, DATA_ID = 6, CONTACTS = 7, CONTACTS_ID = 8, CONTACTS_ID_DATA = 9,
			CONTACTS_ID_PHOTO = 10;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "groups", GROUPS);
		MATCHER.addURI(a, "groups/#", GROUPS_ID);
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACTS_ID);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/#", DATA_ID);
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACTS_ID);
		MATCHER.addURI(a, "contacts/#/data", CONTACTS_ID_DATA);
		MATCHER.addURI(a, "contacts/#/photo", CONTACTS_ID_PHOTO);
	}

	private static String q(String s) {
		return "'" + s + "'";
	}

	private static final String NAME = q(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
	private static final String ORG = q(CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
	private static final String PHONE = q(CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
	private static final String EMAIL = q(CommonDataKinds.Email.CONTENT_ITEM_TYPE);
	private static final String PHOTO = q(CommonDataKinds.Photo.CONTENT_ITEM_TYPE);

	/**
	 * Name text of one data row n. A structured name is composed from its parts (prefix, given,
	 * middle, family, suffix = data4, data2, data5, data3, data6) so that updating a part changes
	 * the display name; without parts its data1 is used. Other kinds use data1.
	 */
	private static final String ROW_NAME = "(CASE WHEN n.mimetype=" + NAME
			+ " THEN coalesce(nullif(trim(ifnull(n.data4||' ','')||ifnull(n.data2||' ','')"
			+ "||ifnull(n.data5||' ','')||ifnull(n.data3||' ','')||ifnull(n.data6,'')),''), n.data1)"
			+ " ELSE n.data1 END)";

	/** Display name of raw contact r: first non-empty of name, organization, phone, email. */
	private static final String DISPLAY_NAME = "(SELECT " + ROW_NAME + " FROM data n"
			+ " WHERE n.raw_contact_id=r._id AND n.mimetype IN (" + NAME + "," + ORG + "," + PHONE + "," + EMAIL + ")"
			+ " AND ifnull(" + ROW_NAME + ",'')<>''"
			+ " ORDER BY CASE n.mimetype WHEN " + NAME + " THEN 0 WHEN " + ORG + " THEN 1 WHEN " + PHONE
			+ " THEN 2 ELSE 3 END, n._id LIMIT 1)";

	private static final String[] SCHEMA = {
		"CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT,"
			+ " system_id TEXT, sourceid TEXT, account_name TEXT, account_type TEXT,"
			+ " group_visible INTEGER NOT NULL DEFAULT 0, should_sync INTEGER NOT NULL DEFAULT 1,"
			+ " deleted INTEGER NOT NULL DEFAULT 0)",
		"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
			+ " account_name TEXT, account_type TEXT, sourceid TEXT, starred INTEGER NOT NULL DEFAULT 0,"
			+ " aggregation_mode INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)",
		// Data columns are TEXT like the real provider's, so "dataN=?" with string args matches
		// numbers stored by the app; the Photo blob (data15) stays a blob.
		"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
			+ " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
			+ " is_super_primary INTEGER NOT NULL DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT,"
			+ " data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT,"
			+ " data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 TEXT)",
		"CREATE VIEW contacts AS SELECT r._id AS _id, " + DISPLAY_NAME + " AS display_name,"
			+ " CAST(r._id AS TEXT) AS lookup, r.starred AS starred,"
			+ " CAST(EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id=r._id AND p.mimetype=" + PHONE
			+ ") AS INTEGER) AS has_phone_number,"
			+ " (SELECT p._id FROM data p WHERE p.raw_contact_id=r._id AND p.mimetype=" + PHOTO
			+ " ORDER BY p._id LIMIT 1) AS photo_id"
			+ " FROM raw_contacts r WHERE r.deleted=0",
		"CREATE VIEW data_view AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name,"
			+ " r.account_type AS account_type, c.display_name AS display_name"
			+ " FROM data d JOIN raw_contacts r ON r._id=d.raw_contact_id"
			+ " LEFT JOIN contacts c ON c._id=r.contact_id WHERE r.deleted=0",
	};

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		// A null name gives an in-memory database that lives as long as this provider.
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String sql : SCHEMA) db.execSQL(sql);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
		};
		return true;
	}

	/** Whether the URI names one row by its _id (groups/#, raw_contacts/#, data/#, contacts/#). */
	private static boolean isRowUri(Uri uri) {
		int code = match(uri);
		return code == GROUPS_ID || code == RAW_CONTACTS_ID || code == DATA_ID || code == CONTACTS_ID;
	}

	/** The selection arguments with one more at the end, for the condition and() appends. */
	private static String[] withArg(String[] args, String arg) {
		String[] all = new String[args == null ? 1 : args.length + 1];
		if (args != null) System.arraycopy(args, 0, all, 0, args.length);
		all[all.length - 1] = arg;
		return all;
	}

	private static String and(String selection, String extra) {
		if (selection == null || selection.trim().isEmpty()) return extra;
		return "(" + selection + ") AND " + extra;
	}

	private static int match(Uri uri) {
		int code = MATCHER.match(uri);
		if (code == UriMatcher.NO_MATCH) throw new IllegalArgumentException("Unsupported URI: " + uri);
		return code;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (isRowUri(uri)) {
			selection = and(selection, "_id=?");
			selectionArgs = withArg(selectionArgs, uri.getLastPathSegment());
		}
		String table;
		switch (match(uri)) {
			case GROUPS: case GROUPS_ID: table = "groups"; break;
			case RAW_CONTACTS: case RAW_CONTACTS_ID: table = "raw_contacts"; break;
			case DATA: case DATA_ID: table = "data_view"; break;
			case CONTACTS: case CONTACTS_ID: table = "contacts"; break;
			case CONTACTS_ID_DATA:
				table = "data_view";
				selection = and(selection, "contact_id=?");
				selectionArgs = withArg(selectionArgs, uri.getPathSegments().get(1));
				break;
			case CONTACTS_ID_PHOTO:
				table = "data_view";
				selection = and(selection, "contact_id=? AND mimetype=" + PHOTO);
				selectionArgs = withArg(selectionArgs, uri.getPathSegments().get(1));
				break;
			default: throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		Cursor c = mHelper.getWritableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		long id;
		switch (match(uri)) {
			case GROUPS:
				id = db.insertOrThrow("groups", null, values);
				break;
			case RAW_CONTACTS:
				id = db.insertOrThrow("raw_contacts", null, values);
				db.execSQL("UPDATE raw_contacts SET contact_id=_id WHERE _id=?", new Object[] { id });
				break;
			case DATA:
				id = db.insertOrThrow("data", null, values);
				break;
			default:
				throw new UnsupportedOperationException("Insert not supported: " + uri);
		}
		changed();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (isRowUri(uri)) {
			selection = and(selection, "_id=?");
			selectionArgs = withArg(selectionArgs, uri.getLastPathSegment());
		}
		String table;
		switch (match(uri)) {
			case GROUPS: case GROUPS_ID: table = "groups"; break;
			case RAW_CONTACTS: case RAW_CONTACTS_ID: table = "raw_contacts"; break;
			case DATA: case DATA_ID:
				// Selections may name joined columns (contact_id, display_name...), so rows are
				// picked through the data view.
				table = "data";
				selection = "_id IN (SELECT _id FROM data_view" + (selection == null ? "" : " WHERE " + selection) + ")";
				break;
			default: throw new UnsupportedOperationException("Update not supported: " + uri);
		}
		int count = mHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
		if (count > 0) changed();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (isRowUri(uri)) {
			selection = and(selection, "_id=?");
			selectionArgs = withArg(selectionArgs, uri.getLastPathSegment());
		}
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count;
		switch (match(uri)) {
			case GROUPS: case GROUPS_ID:
				count = db.delete("groups", selection, selectionArgs);
				break;
			case RAW_CONTACTS: case RAW_CONTACTS_ID:
				// A raw contact goes with all its data rows.
				String where = selection == null ? "" : " WHERE " + selection;
				db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts" + where + ")", selectionArgs);
				count = db.delete("raw_contacts", selection, selectionArgs);
				break;
			case DATA: case DATA_ID:
				count = db.delete("data", "_id IN (SELECT _id FROM data_view"
						+ (selection == null ? "" : " WHERE " + selection) + ")", selectionArgs);
				break;
			default: throw new UnsupportedOperationException("Delete not supported: " + uri);
		}
		if (count > 0) changed();
		return count;
	}

	/** Runs the batch in one transaction; back references are resolved by ContentProvider. */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public String getType(Uri uri) {
		switch (match(uri)) {
			case GROUPS: return ContactsContract.Groups.CONTENT_TYPE;
			case GROUPS_ID: return ContactsContract.Groups.CONTENT_ITEM_TYPE;
			case RAW_CONTACTS: return ContactsContract.RawContacts.CONTENT_TYPE;
			case RAW_CONTACTS_ID: return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
			case DATA: case CONTACTS_ID_DATA: return ContactsContract.Data.CONTENT_TYPE;
			case CONTACTS: return ContactsContract.Contacts.CONTENT_TYPE;
			case CONTACTS_ID: return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
			case CONTACTS_ID_PHOTO: return "image/jpeg";
			default: return null;
		}
	}

	private void changed() {
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
	}
}
