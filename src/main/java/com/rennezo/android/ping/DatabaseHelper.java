/*
 * Stores chat messages and buddy records in a SQLite database with two tables, messages and
 * buddies, which the nested open helper creates and wipes on any version change. Callers get an
 * SQLiteDatabase from getReadableDatabase or getWritableDatabase and pass it to the static
 * methods, which build SQL by hand and quote values with DatabaseUtils.sqlEscapeString. A
 * conversation is identified by the buddies column, the sorted string from constructBuddiesString,
 * so every method taking a TreeSet matches rows by that exact string. Write methods first call
 * isLocked and, if the database is locked, post a copy of themselves to a Handler after
 * WAIT_TIME_INTERVAL instead of running, so the change lands later on the calling thread's Looper.
 * Query methods return open Cursors the caller must close, while the doesXxxExist checks close
 * their own.
 */
package com.rennezo.android.ping;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.util.Log;

import java.util.Iterator;
import java.util.TreeSet;

public class DatabaseHelper {

	/**
	 * A conversation is the set of rows in this table that share one buddies value.
	 */
	public static final String MESSAGES_TABLE_NAME = "messages";

	public static final String MESSAGE_COL_ID = "_id";
	/**
	 * Holds the string built by constructBuddiesString, for example "a, b" for the buddy set {b,
	 * a}.
	 */
	public static final String MESSAGE_COL_BUDDIES = "buddies";
	public static final String MESSAGE_COL_FROM_TYPE = "from_type";
	public static final String MESSAGE_COL_FROM_VALUE = "from_value";
	public static final String MESSAGE_COL_MSG_TYPE = "type";
	public static final String MESSAGE_COL_MSG_VALUE = "message";
	/**
	 * TEXT column used as the per-message key by queryMessageByTimeStamp,
	 * setMediaMessageCompleted, setMessageState and deleteMessage, and as the sort key of the
	 * message queries.
	 */
	public static final String MESSAGE_COL_TIMESTAMP = "timestamp";
	/**
	 * Matched exactly by doesMessageExist and setMessageChecked, and compared with <= by
	 * setMessagesCleared.
	 */
	public static final String MESSAGE_COL_SERVER_TIME = "server_time";
	public static final String MESSAGE_COL_CHECKED = "checked";
	public static final String MESSAGE_COL_UNREAD = "unread";
	/**
	 * Holds one of the MESSAGE_STATE_* values; the schema default is MESSAGE_STATE_COMPLETE.
	 */
	public static final String MESSAGE_COL_MESSAGE_STATE = "message_state";
	
	/**
	 * The queries below select by exact state: 2 for the download list, 3 or 4 for the send list,
	 * and 5 for media waiting in setMediaMessagePrepared.
	 */
	public static final int MESSAGE_STATE_COMPLETE = 0;
	public static final int MESSAGE_STATE_MEDIA_NOT_FETCHED = 1;
	public static final int MESSAGE_STATE_MEDIA_DOWNLOADING = 2; 	// media message is downloading
	public static final int MESSAGE_STATE_SENDING = 3; 				// outgoing message is still sending
	public static final int MESSAGE_STATE_SENDING_ABORTED = 4; 		// outgoing message was aborted
	public static final int MESSAGE_STATE_PROCESSING_MEDIA = 5; 	// outgoing media message is being processed
	
	/**
	 * Codes stored in the type column; the schema default is 1, MESSAGE_TYPE_TEXT.
	 */
	public static final int MESSAGE_TYPE_TEXT = 1;
	public static final int MESSAGE_TYPE_PHOTO = 2;
	public static final int MESSAGE_TYPE_VIDEO = 3;
	public static final int MESSAGE_TYPE_VOICE = 4;
	public static final int MESSAGE_TYPE_CONTACT = 5;
	public static final int MESSAGE_TYPE_MAP = 6;
	public static final int MESSAGE_TYPE_RECEIPT = 20;
	
	/**
	 * Stored in from_type; setMessageChecked treats any value other than FROM_TYPE_BUDDY as the
	 * user's own message.
	 */
	public static final int FROM_TYPE_SELF = 0;
	public static final int FROM_TYPE_BUDDY = 1;
	
	
	/**
	 * Rows are looked up by gid, number or username, depending on which method is called.
	 */
	public static final String BUDDIES_TABLE_NAME = "buddies";
	
	public static final String BUDDIES_COL_ID = "_id";
	public static final String BUDDIES_COL_GID = "gid";
	public static final String BUDDIES_COL_NUMBER = "number";
	public static final String BUDDIES_COL_USERNAME = "username";
	/**
	 * Stored as 0 or 1; updateBuddyUnregisteredWithGid sets it and updateBuddyForGidChanges resets
	 * it to 0.
	 */
	public static final String BUDDIES_COL_UNREGISTERED = "unregistered";
	
	private static final String DATABASE_NAME = "pingchat.db";
	/**
	 * Any increase makes onUpgrade drop and recreate both tables, deleting all stored messages and
	 * buddies.
	 */
	private static final int DATABASE_VERSION = 5;
	
	/**
	 * Milliseconds a write waits before trying again after finding the database locked; a retry
	 * that is still locked reposts itself, with no limit on attempts.
	 */
	private static final int WAIT_TIME_INTERVAL = 350;
	
    /**
     * Owns the connection that both getters return; close() closes it, which closes the databases
     * it handed out.
     */
    private DBOpenHelper mOpenHelper;


    public void close() {
        mOpenHelper.close();
    }
	
    /**
     * Passes the application context so the helper keeps no reference to the caller's own context.
     */
    public DatabaseHelper(final Context ctx) {
        mOpenHelper = new DBOpenHelper(ctx.getApplicationContext());
    }
    
    
    /**
     * SQLiteOpenHelper opens or creates the file on first use, which can run onCreate or onUpgrade
     * before this returns.
     */
    public SQLiteDatabase getReadableDatabase()
    {
    	return mOpenHelper.getReadableDatabase();
    }
    

    /**
     * Opening for writing on first use likewise triggers onCreate or onUpgrade when the stored
     * version differs.
     */
    public SQLiteDatabase getWritableDatabase()
    {
    	return mOpenHelper.getWritableDatabase();
    }
    
    
    /**
     * True when this thread or another holds the database lock; every write method uses it to
     * decide whether to defer.
     */
    public static boolean isLocked (SQLiteDatabase db) {
    	return (db.isDbLockedByCurrentThread() || db.isDbLockedByOtherThreads());
    }
    
    
    /**
     * Joins the set in its sorted order with ", ", so the same members always give the same key
     * whatever order they were added in: {"c", "a", "b"} gives "a, b, c". An empty set makes the
     * first iter.next() throw NoSuchElementException, so callers must pass at least one buddy.
     */
    public static String constructBuddiesString (TreeSet<String> buddies)
    {
    	Iterator<String> iter = buddies.iterator();
    	String buddies_str = iter.next();
    	while (iter.hasNext()) {
    		buddies_str+=", "+iter.next();
    	}

    	return buddies_str;
    }

    
    /**
     * Returns every message of one conversation, oldest first by the TEXT timestamp, as an open
     * Cursor the caller closes.
     */
    public static Cursor queryMessages (final SQLiteDatabase db, final TreeSet<String> buddies) {
    	
    	String buddies_str = constructBuddiesString(buddies);
    	
    	String sql_query = "SELECT * FROM " + MESSAGES_TABLE_NAME + " WHERE " + MESSAGE_COL_BUDDIES + " = " + DatabaseUtils.sqlEscapeString(buddies_str) +
    			" ORDER BY " + MESSAGES_TABLE_NAME + "." + MESSAGE_COL_TIMESTAMP + " ASC";
    			
    	Cursor messages = db.rawQuery(sql_query, null);
    	
		return messages;
	}
    
    
    /**
     * A null time_stamp becomes the text "null" through String.valueOf, so it matches only rows
     * storing that text; the ORDER BY sorts rows that all share one timestamp.
     */
    public static Cursor queryMessageByTimeStamp (final SQLiteDatabase db, final String time_stamp) {
    	
    	String sql_query = "SELECT * FROM " + MESSAGES_TABLE_NAME + " WHERE " + MESSAGE_COL_TIMESTAMP + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(time_stamp)) +
    			" ORDER BY " + MESSAGES_TABLE_NAME + "." + MESSAGE_COL_TIMESTAMP + " ASC";
    			
    	Cursor message = db.rawQuery(sql_query, null);
    	
		return message;
	}
    
    
    /**
     * Selects only the message and timestamp columns, so the cursor holds them at indexes 0 and 1.
     */
    public static Cursor queryDownloadingMessages (final SQLiteDatabase db) {
    	
    	String sql_query = "SELECT " + MESSAGES_TABLE_NAME + "." + MESSAGE_COL_MSG_VALUE + ", " + MESSAGES_TABLE_NAME + "." + MESSAGE_COL_TIMESTAMP + 
    			" FROM " + MESSAGES_TABLE_NAME + 
    			" WHERE " + MESSAGES_TABLE_NAME + "." + MESSAGE_COL_MESSAGE_STATE + " = " + MESSAGE_STATE_MEDIA_DOWNLOADING + 
    			" ORDER BY " + MESSAGES_TABLE_NAME + "." + MESSAGE_COL_TIMESTAMP + " ASC";
    			
    	Cursor messages = db.rawQuery(sql_query, null);
    	
		return messages;
	}
    
    
    /**
     * Returns full rows in state MESSAGE_STATE_SENDING or MESSAGE_STATE_SENDING_ABORTED, oldest
     * first.
     */
    public static Cursor querySendingAndAbortedMessages (final SQLiteDatabase db) {
    	
    	String sql_query = "SELECT * FROM " + MESSAGES_TABLE_NAME + " WHERE " + MESSAGES_TABLE_NAME + "." + MESSAGE_COL_MESSAGE_STATE + " = " + MESSAGE_STATE_SENDING
    			+ " OR " + MESSAGES_TABLE_NAME + "." + MESSAGE_COL_MESSAGE_STATE + " = " + MESSAGE_STATE_SENDING_ABORTED +
    			" ORDER BY " + MESSAGES_TABLE_NAME + "." + MESSAGE_COL_TIMESTAMP + " ASC";
    			
    	Cursor messages = db.rawQuery(sql_query, null);
    	
		return messages;
	}
    
    
    /**
     * Counts rows with this server_time and closes the cursor before returning, so nothing is left
     * for the caller to close.
     */
    public static boolean doesMessageExist (final SQLiteDatabase db, final String server_time) {
    	
    	String sql_query = "SELECT * FROM " + MESSAGES_TABLE_NAME + " WHERE " + MESSAGE_COL_SERVER_TIME + " = " + DatabaseUtils.sqlEscapeString(server_time);
    	
    	Cursor c = db.rawQuery(sql_query, null);
		boolean exists = (c.getCount() > 0);
		c.close();
		
    	return exists;
    }
    
    
    /**
     * Builds the INSERT first, then either runs it or, when locked, posts a retry that rebuilds it
     * and checks the lock again. The checked column is always inserted as 0 and unread as 1 or 0.
     * from_value, time_stamp and server_date go through String.valueOf, so a null there is stored
     * as the text "null"; buddies and message are escaped directly.
     */
    public static void insertMessage (final SQLiteDatabase db, final TreeSet<String> buddies, final int from_type, final String from_value, final int type, 
    		final String message, final String time_stamp, final String server_date, final boolean unread, final int message_state) {
    	
    	String buddies_str = constructBuddiesString(buddies);
    	
    	String sql_query = String.format("INSERT INTO " + MESSAGES_TABLE_NAME + " " +
    			"(" + MESSAGE_COL_BUDDIES + ", " + MESSAGE_COL_FROM_TYPE + ", " + MESSAGE_COL_FROM_VALUE + ", " + MESSAGE_COL_MSG_TYPE + ", " + MESSAGE_COL_MSG_VALUE + ", " + MESSAGE_COL_TIMESTAMP + ", " + 
    			MESSAGE_COL_SERVER_TIME + ", " + MESSAGE_COL_UNREAD + ", " + MESSAGE_COL_CHECKED + ", " + MESSAGE_COL_MESSAGE_STATE + ")" +
    			" VALUES (%s, %d, %s, %d, %s, %s, %s, %d, %d, %d)", DatabaseUtils.sqlEscapeString(buddies_str), from_type, DatabaseUtils.sqlEscapeString(String.valueOf(from_value)), type, DatabaseUtils.sqlEscapeString(message), DatabaseUtils.sqlEscapeString(String.valueOf(time_stamp)), 
    			DatabaseUtils.sqlEscapeString(String.valueOf(server_date)), unread ? 1 : 0, 0, message_state);
    	
    	// new Handler() binds to the calling thread's Looper, so this must run on a thread that
    	// has one, and the method returns before the deferred row exists.
    	if (isLocked(db)) {
        	new Handler().postDelayed(new Runnable(){
                @Override
				public void run() {
                	insertMessage(db, buddies, from_type, from_value, type, message, time_stamp, server_date, unread, message_state);
                }       
            }, WAIT_TIME_INTERVAL);
        }
        else {
        	db.execSQL(sql_query);
        }
    }
    
    
    /**
     * Replaces oldGID with newGID in the messages table in three steps: the sender column,
     * conversations whose buddies value is exactly oldGID, then conversations listing oldGID among
     * several members.
     */
    public static void updateMessageForGidChanges (final SQLiteDatabase db, final String oldGID, final String newGID) {
    	
    	String update_query = String.format("UPDATE " + MESSAGES_TABLE_NAME + " SET " + MESSAGE_COL_FROM_VALUE + " = %s WHERE " + MESSAGE_COL_FROM_VALUE + " = %s",
    			DatabaseUtils.sqlEscapeString(String.valueOf(newGID)), DatabaseUtils.sqlEscapeString(String.valueOf(oldGID)));
    	db.execSQL(update_query);		
    	
    	// Covers one-to-one conversations, whose buddies string is just the single gid.
    	update_query = String.format("UPDATE " + MESSAGES_TABLE_NAME + " SET " + MESSAGE_COL_BUDDIES + " = %s WHERE " + MESSAGE_COL_BUDDIES + " = %s",
    			DatabaseUtils.sqlEscapeString(String.valueOf(newGID)), DatabaseUtils.sqlEscapeString(String.valueOf(oldGID)));
    	db.execSQL(update_query);
    	
    	// group conversations containing the old gid anywhere in the buddies list
    	String sql_query = String.format("SELECT " + MESSAGES_TABLE_NAME + "." + MESSAGE_COL_BUDDIES + " FROM " + MESSAGES_TABLE_NAME +
    			" WHERE (" + MESSAGE_COL_BUDDIES + " LIKE %s) OR (" + MESSAGE_COL_BUDDIES + " LIKE %s) OR (" + MESSAGE_COL_BUDDIES + " LIKE %s)", 
    			DatabaseUtils.sqlEscapeString("%, " + oldGID + ", %"), DatabaseUtils.sqlEscapeString("%, " + oldGID), DatabaseUtils.sqlEscapeString(oldGID + ", %")); 
    			
    	// The three LIKE patterns match oldGID in the middle, at the end and at the start of the
    	// list: for oldGID "b" they match "a, b, c", "a, b" and "b, c".
    	Cursor c = db.rawQuery(sql_query, null);

    	// The two exact updates above have already run; on retry they run again but find no rows
    	// still holding oldGID unless new ones were added meanwhile, and the cursor is closed so
    	// it is not left open.
    	if (isLocked(db)) {
    		c.close();
    		new Handler().postDelayed(new Runnable(){
                @Override
				public void run() {
                	updateMessageForGidChanges(db, oldGID, newGID);
                }       
            }, WAIT_TIME_INTERVAL);
        }
        else {
        
	    	// The query returns one row per message, so the same buddies string arrives many
	    	// times; after its first UPDATE, later ones for that old string match nothing.
	    	while (c.moveToNext()) {
	    		
	    		// Column 0 is the buddies value, the only column selected.
	    		String old_buddies_str = c.getString(0);
	    		String[] buddies_array = old_buddies_str.split(", ");
	    		
	    		// Rebuilding through a TreeSet re-sorts the members: "a, b, c" with b replaced by
	    		// z becomes "a, c, z", the same key constructBuddiesString gives for the new set,
	    		// and a newGID already in the list is kept once.
	    		TreeSet<String> buddies = new TreeSet<String>();
	    		for (String buddie : buddies_array)
	    		{
	    			if (buddie.equals(oldGID))
	    				buddies.add(newGID);
	    			else
	    				buddies.add(buddie);
	    		}
	    		
	    		String new_buddies_str = constructBuddiesString(buddies);
	    		update_query = String.format("UPDATE " + MESSAGES_TABLE_NAME + " SET " + MESSAGE_COL_BUDDIES + " = %s WHERE " + MESSAGE_COL_BUDDIES + " = %s",
	    				DatabaseUtils.sqlEscapeString(new_buddies_str), DatabaseUtils.sqlEscapeString(old_buddies_str));
	        	db.execSQL(update_query);
	        	
	    	}
	    	
	    	c.close();
        }
    }
    
    
    /**
     * Replaces the message value of the row with this timestamp and marks it
     * MESSAGE_STATE_COMPLETE; when server_time is null the stored server_time is left unchanged,
     * otherwise it is overwritten.
     */
    public static void setMediaMessageCompleted (final SQLiteDatabase db, final String time_stamp, final String new_message, final String server_time) {
    	
    	String update_query;
    	if (server_time == null)
    	{
    		update_query = String.format("UPDATE " + MESSAGES_TABLE_NAME + " SET " + MESSAGE_COL_MSG_VALUE + " = %s, " + MESSAGE_COL_MESSAGE_STATE + " = " + MESSAGE_STATE_COMPLETE + " " +
        			"WHERE " + MESSAGE_COL_TIMESTAMP + " = %s", DatabaseUtils.sqlEscapeString(String.valueOf(new_message)), DatabaseUtils.sqlEscapeString(String.valueOf(time_stamp)));
    	}
    	else
    	{
    		update_query = String.format("UPDATE " + MESSAGES_TABLE_NAME + " SET " + MESSAGE_COL_MSG_VALUE + " = %s, " + MESSAGE_COL_MESSAGE_STATE + " = " + MESSAGE_STATE_COMPLETE + ", " + MESSAGE_COL_SERVER_TIME + " =%s " + 
        			"WHERE " + MESSAGE_COL_TIMESTAMP + " = %s", DatabaseUtils.sqlEscapeString(String.valueOf(new_message)), DatabaseUtils.sqlEscapeString(server_time), DatabaseUtils.sqlEscapeString(String.valueOf(time_stamp)));
    	}
    		
    	if (isLocked(db)) {
        	new Handler().postDelayed(new Runnable(){
                @Override
				public void run() {
                	setMediaMessageCompleted (db, time_stamp, new_message, server_time);
                }       
            }, WAIT_TIME_INTERVAL);
        }
        else {
        	db.execSQL(update_query);
        }
    	
    }


    /**
     * Returns true when a message whose value is old_url is in MESSAGE_STATE_PROCESSING_MEDIA, and
     * then sets its value to new_url and its state to MESSAGE_STATE_SENDING. When locked it still
     * returns true and defers only the UPDATE; the deferred call repeats the lookup and its return
     * value goes nowhere.
     */
    public static boolean setMediaMessagePrepared (final SQLiteDatabase db, final String old_url, final String new_url) {

    	String sql_query = String.format("SELECT " + MESSAGES_TABLE_NAME + "." + MESSAGE_COL_MSG_VALUE + " FROM " + MESSAGES_TABLE_NAME + " WHERE "  + MESSAGE_COL_MSG_VALUE + " = %s AND " + MESSAGE_COL_MESSAGE_STATE + " = " + MESSAGE_STATE_PROCESSING_MEDIA + " ORDER BY " + MESSAGES_TABLE_NAME + "." + MESSAGE_COL_TIMESTAMP + " ASC", 
			DatabaseUtils.sqlEscapeString(old_url));
		
    	Cursor c = db.rawQuery(sql_query, null);
    	boolean ret;
    	
    	// moveToFirst is false when no row matched, the only case that returns false.
    	if (!c.moveToFirst())
    	{
    		c.close();
			ret = false;
		
    	}
		else
		{
			// The cursor only answered whether a row exists, so it is closed before the update.
			c.close();
    		ret = true;
        	
        	// The WHERE repeats the state condition, so rows with the same value in another state
        	// are left untouched.
        	String update_query = String.format("UPDATE " + MESSAGES_TABLE_NAME + " SET " + MESSAGE_COL_MSG_VALUE + " = %s, " + MESSAGE_COL_MESSAGE_STATE + " = " + MESSAGE_STATE_SENDING + " " +
        			"WHERE " + MESSAGE_COL_MSG_VALUE + " = %s AND " + MESSAGE_COL_MESSAGE_STATE + " = " + MESSAGE_STATE_PROCESSING_MEDIA, DatabaseUtils.sqlEscapeString(new_url), DatabaseUtils.sqlEscapeString(old_url));
        	
        	if (isLocked(db)) {
	        	new Handler().postDelayed(new Runnable(){
	                @Override
					public void run() {
	                	setMediaMessagePrepared (db, old_url, new_url);
	                }       
	            }, WAIT_TIME_INTERVAL);
	        }
	        else {
	        	db.execSQL(update_query);
	        }
        	
		}
    	
    	return ret;
    }
    
    
    /**
     * Sets the state of the row with this timestamp and, when server_time is not null, its
     * server_time too; a null server_time leaves that column as it was.
     */
    public static void setMessageState (final SQLiteDatabase db, final String message_time_stamp, final int message_state, final String server_time) {
    	
    	String update_query;
    	if (server_time == null)
    	{
    		update_query = String.format("UPDATE " + MESSAGES_TABLE_NAME + " SET " + MESSAGE_COL_MESSAGE_STATE + " = %d WHERE " + MESSAGE_COL_TIMESTAMP + " = %s",
        			message_state, DatabaseUtils.sqlEscapeString(message_time_stamp));
    	}
    	else
    	{
    		update_query = String.format("UPDATE " + MESSAGES_TABLE_NAME + " SET " + MESSAGE_COL_MESSAGE_STATE + " = %d, " + MESSAGE_COL_SERVER_TIME + " =%s " + 
        			"WHERE " + MESSAGE_COL_TIMESTAMP + " = %s",
        			message_state, DatabaseUtils.sqlEscapeString(server_time), DatabaseUtils.sqlEscapeString(message_time_stamp));
    	}
    	
    	if (isLocked(db)) {
        	new Handler().postDelayed(new Runnable(){
                @Override
				public void run() {
                	setMessageState (db, message_time_stamp, message_state, server_time);
                }       
            }, WAIT_TIME_INTERVAL);
        }
        else {
        	db.execSQL(update_query);
        }
    }
    
    
    /**
     * Sets checked = 1 on rows with this server_time whose from_type is not FROM_TYPE_BUDDY, such
     * as FROM_TYPE_SELF; rows from buddies are never changed.
     */
    public static void setMessageChecked (final SQLiteDatabase db, final String server_date) {
    	
    	if (isLocked(db)) {
        	new Handler().postDelayed(new Runnable(){
                @Override
				public void run() {
                	setMessageChecked (db, server_date);
                }       
            }, WAIT_TIME_INTERVAL);
        }
        else {

        	String update_query = String.format("UPDATE " + MESSAGES_TABLE_NAME + " SET " + MESSAGE_COL_CHECKED + " = 1 WHERE " + MESSAGE_COL_SERVER_TIME + " = %s AND "
        			+ MESSAGE_COL_FROM_TYPE + " != " + FROM_TYPE_BUDDY, DatabaseUtils.sqlEscapeString(String.valueOf(server_date)));
        	db.execSQL(update_query);
        }
    }
    
    
    /**
     * Sets the cleared column, created in onCreate but without a name constant, on every row whose
     * server_time is at or before server_date. Both are TEXT, so <= compares character by
     * character, not numerically.
     */
    public static void setMessagesCleared (final SQLiteDatabase db, final String server_date) {
    	
    	if (isLocked(db)) {
        	new Handler().postDelayed(new Runnable(){
                @Override
				public void run() {
                	setMessagesCleared (db, server_date);
                }       
            }, WAIT_TIME_INTERVAL);
        }
        else {

        	String update_query = String.format("UPDATE " + MESSAGES_TABLE_NAME + " SET cleared = 1 WHERE " + MESSAGE_COL_SERVER_TIME + " <= %s", DatabaseUtils.sqlEscapeString(String.valueOf(server_date)));
        	db.execSQL(update_query);
        }
    }
    

    /**
     * The buddies string is built before the lock check, so an empty set throws at once rather
     * than in the deferred run.
     */
    public static void updateMarkMessagesRead (final SQLiteDatabase db, final TreeSet<String> buddies) {
    	
    	String buddies_str = constructBuddiesString(buddies);
    	
    	if (isLocked(db)) {
        	new Handler().postDelayed(new Runnable(){
                @Override
				public void run() {
                	updateMarkMessagesRead (db, buddies);
                }       
            }, WAIT_TIME_INTERVAL);
        }
        else {
        
	    	// Clears the unread flag on every message of the conversation, which brings its
	    	// num_unread in queryConversations to 0.
	    	String update_query = String.format("UPDATE " + MESSAGES_TABLE_NAME + " SET " + MESSAGE_COL_UNREAD + " = 0 WHERE " + MESSAGE_COL_BUDDIES + " = %s", DatabaseUtils.sqlEscapeString(buddies_str));
	    	db.execSQL(update_query);
        }
	}

    
    /**
     * Deletes every message row of one conversation; the buddies string is built only when the
     * delete actually runs.
     */
    public static void deleteMessagesForConversation (final SQLiteDatabase db, final TreeSet<String> buddies) {

    	if (isLocked(db)) {
        	new Handler().postDelayed(new Runnable(){
                @Override
				public void run() {
                	deleteMessagesForConversation (db, buddies);
                }       
            }, WAIT_TIME_INTERVAL);
        }
        else {
	    	String buddies_str = constructBuddiesString(buddies);
	    	String delete_query = String.format("DELETE FROM " + MESSAGES_TABLE_NAME + " WHERE " + MESSAGE_COL_BUDDIES + " = %s", DatabaseUtils.sqlEscapeString(buddies_str));
	    	db.execSQL(delete_query);
        }
    }
    
    
    /**
     * Deletes every row with this timestamp, so rows that share a timestamp are all removed
     * together.
     */
    public static void deleteMessage (final SQLiteDatabase db, final String time_stamp) {

    	if (isLocked(db)) {
        	new Handler().postDelayed(new Runnable(){
                @Override
				public void run() {
                	deleteMessage(db, time_stamp);
                }       
            }, WAIT_TIME_INTERVAL);
        }
        else {
	    	String delete_query = String.format("DELETE FROM " + MESSAGES_TABLE_NAME + " WHERE " + MESSAGE_COL_TIMESTAMP + " = %s", DatabaseUtils.sqlEscapeString(String.valueOf(time_stamp)));
	    	db.execSQL(delete_query);
        }
    }
    
    
    /**
     * Returns one row per conversation, newest first. In SQLite, when an aggregate query has a
     * single MAX(), its bare columns, here * and last_message, come from the row holding that
     * maximum, so each row shows the message with the highest _id. num_unread sums the 0/1 unread
     * flags: flags 1, 0, 1 give 2.
     */
    public static Cursor queryConversations(final SQLiteDatabase db) {
    	
    	String sql_query = "SELECT *" + ", MAX(" + MESSAGES_TABLE_NAME + "." + MESSAGE_COL_ID + ")" + ", SUM(" + MESSAGES_TABLE_NAME + "." + MESSAGE_COL_UNREAD + ") as num_unread" + ", " + MESSAGES_TABLE_NAME + "." + MESSAGE_COL_MSG_VALUE + 
								" as last_message FROM " + MESSAGES_TABLE_NAME +
								" GROUP BY " + MESSAGES_TABLE_NAME + "." + MESSAGE_COL_BUDDIES +
								" ORDER BY " + MESSAGES_TABLE_NAME + "." + MESSAGE_COL_TIMESTAMP + " DESC";
    			
    	Cursor conversations = db.rawQuery(sql_query, null);
    	
		return conversations;
    }
    
    
    /**
     * Returns individual unread message rows, not one row per conversation; the caller closes the
     * cursor.
     */
    public static Cursor queryUnreadConversations(final SQLiteDatabase db) {
    	
    	String sql_query = "SELECT * FROM " + MESSAGES_TABLE_NAME + " WHERE " + MESSAGES_TABLE_NAME + "." + MESSAGE_COL_UNREAD + " = 1";
    			
    	Cursor conversations = db.rawQuery(sql_query, null);
    	
		return conversations;
    }
    
    
    /**
     * Logs every message row at debug level under the tag PingChat and closes the cursor when
     * done.
     */
    public static void dumpMessages (final SQLiteDatabase db) {

    	String sql_query = "SELECT * FROM " + MESSAGES_TABLE_NAME;
    	Cursor c = db.rawQuery(sql_query, null);
    	
    	Log.d("PingChat", "-------------------------- Messages --------------------------");
    	while (c.moveToNext()) {
    		// getColumnIndex looks each column up by name, so the log lines do not depend on the
    		// column order in the schema.
    		int _id           = c.getInt(c.getColumnIndex(MESSAGE_COL_ID));
    		String buddies    = c.getString(c.getColumnIndex(MESSAGE_COL_BUDDIES));
    		int from_type     = c.getInt(c.getColumnIndex(MESSAGE_COL_FROM_TYPE));
    		String from_value = c.getString(c.getColumnIndex(MESSAGE_COL_FROM_VALUE));
    		int type          = c.getInt(c.getColumnIndex(MESSAGE_COL_MSG_TYPE));
    		String message    = c.getString(c.getColumnIndex(MESSAGE_COL_MSG_VALUE)); 
    	    Log.d("PingChat", String.format("_id = %d | buddies = %s | from_type = %d | from_value = %s | type = %d | message = %s",
    	    		                               _id, buddies, from_type, from_value, type, message));
    	}
    	
    	c.close();
    	Log.d("PingChat", "-------------------------------------------------------------");
    }
    
    
    /**
     * The buddies table has no unique constraint, so calling this twice with the same gid stores
     * two rows.
     */
    public static void insertBuddy (final SQLiteDatabase db, final String gid, final String number, final String username) {
    	
    	if (isLocked(db)) {
    		new Handler().postDelayed(new Runnable() {
                @Override
				public void run() {
                	insertBuddy(db, gid, number, username);
                }
            }, WAIT_TIME_INTERVAL);
        }
        else {
        	// Each value goes through String.valueOf, so a null is stored as the text "null"
        	// rather than as SQL NULL.
        	String insert_query = String.format("INSERT INTO " + BUDDIES_TABLE_NAME + " " +
        			"(" + BUDDIES_COL_GID + ", " + BUDDIES_COL_NUMBER + ", " + BUDDIES_COL_USERNAME + ")" +
        			" VALUES (%s, %s, %s)", DatabaseUtils.sqlEscapeString(String.valueOf(gid)), DatabaseUtils.sqlEscapeString(String.valueOf(number)), DatabaseUtils.sqlEscapeString(String.valueOf(username)));
        	db.execSQL(insert_query);
        }
    }

    
    /**
     * Sets number and username on every row whose gid matches; gid itself is unchanged.
     */
    public static void updateBuddyWithGid (final SQLiteDatabase db, final String gid, final String number, final String username) {
   
    	if (isLocked(db)) {
        	new Handler().postDelayed(new Runnable(){
                @Override
				public void run() {
                	updateBuddyWithGid (db, gid, number, username);
                }       
            }, WAIT_TIME_INTERVAL);
        }
        else {
		
	    	String update_query = String.format("UPDATE " + BUDDIES_TABLE_NAME + " SET " + BUDDIES_COL_NUMBER + " = %s, " + BUDDIES_COL_USERNAME + " = %s WHERE " + BUDDIES_COL_GID + " = %s",
	    			DatabaseUtils.sqlEscapeString(String.valueOf(number)), DatabaseUtils.sqlEscapeString(String.valueOf(username)), DatabaseUtils.sqlEscapeString(String.valueOf(gid)));
	    	db.execSQL(update_query);
        }
    }
    
    
    /**
     * Renames gid_old to gid on the buddy row, replaces number and username, and marks it
     * registered again by setting unregistered to 0. Message rows are not touched here;
     * updateMessageForGidChanges rewrites them.
     */
    public static void updateBuddyForGidChanges (final SQLiteDatabase db, final String gid_old, final String gid, final String number, final String username) {
    	   
    	if (isLocked(db)) {
        	new Handler().postDelayed(new Runnable(){
                @Override
				public void run() {
                	updateBuddyForGidChanges (db, gid_old, gid, number, username);
                }       
            }, WAIT_TIME_INTERVAL);
        }
        else {
		
	    	String update_query = String.format("UPDATE " + BUDDIES_TABLE_NAME + " SET " + BUDDIES_COL_GID + " = %s, " + BUDDIES_COL_NUMBER + " = %s, " + BUDDIES_COL_USERNAME + " = %s, " + 
	    			BUDDIES_COL_UNREGISTERED + " = 0 WHERE " + BUDDIES_COL_GID + " = %s", DatabaseUtils.sqlEscapeString(String.valueOf(gid)), DatabaseUtils.sqlEscapeString(String.valueOf(number)),
	    			DatabaseUtils.sqlEscapeString(String.valueOf(username)), DatabaseUtils.sqlEscapeString(String.valueOf(gid_old)));
	    	db.execSQL(update_query);
        }
    }
    
    
    /**
     * Sets gid and username on rows matched by number; number is escaped directly, not through
     * String.valueOf.
     */
    public static void updateBuddyWithNumber (final SQLiteDatabase db, final String number, final String gid, final String username) {
    	
    	if (isLocked(db)) {
        	new Handler().postDelayed(new Runnable(){
                @Override
				public void run() {
                	updateBuddyWithNumber (db, number, gid, username);
                }       
            }, WAIT_TIME_INTERVAL);
        }
        else {
        	
        	String update_query = String.format("UPDATE " + BUDDIES_TABLE_NAME + " SET " + BUDDIES_COL_GID + " = %s, " + BUDDIES_COL_USERNAME + " = %s WHERE " + 
		    		BUDDIES_COL_NUMBER + " = %s", DatabaseUtils.sqlEscapeString(String.valueOf(gid)), DatabaseUtils.sqlEscapeString(String.valueOf(username)), DatabaseUtils.sqlEscapeString(number));
		    db.execSQL(update_query);
        }
    }
    
    
    /**
     * Stores the boolean as 1 or 0 in the unregistered column of rows with this gid.
     */
    public static void updateBuddyUnregisteredWithGid (final SQLiteDatabase db, final String gid, final boolean unregistered) {
    	
    	if (isLocked(db)) {
        	new Handler().postDelayed(new Runnable(){
                @Override
				public void run() {
                	updateBuddyUnregisteredWithGid (db, gid, unregistered);
                }       
            }, WAIT_TIME_INTERVAL);
        }
        else {
        	
        	String update_query = String.format("UPDATE " + BUDDIES_TABLE_NAME + " SET " + BUDDIES_COL_UNREGISTERED + " = %d WHERE " + 
		    		BUDDIES_COL_GID + " = %s", unregistered ? 1 : 0, DatabaseUtils.sqlEscapeString(String.valueOf(gid)));
		    db.execSQL(update_query);
        }
    }
    
    
    /**
     * Sets gid and number on rows matched by username; username is escaped directly.
     */
    public static void updateBuddyWithUsername (final SQLiteDatabase db, final String username, final String gid, final String number) {
    	
    	if (isLocked(db)) {
        	new Handler().postDelayed(new Runnable(){
                @Override
				public void run() {
                	updateBuddyWithUsername (db, username, gid, number);
                }       
            }, WAIT_TIME_INTERVAL);
        }
        else {
        	
        	String update_query = String.format("UPDATE " + BUDDIES_TABLE_NAME + " SET " + BUDDIES_COL_GID + " = %s, " + BUDDIES_COL_NUMBER + " = %s WHERE " + 
		    		BUDDIES_COL_USERNAME + " = %s", DatabaseUtils.sqlEscapeString(String.valueOf(gid)), DatabaseUtils.sqlEscapeString(String.valueOf(number)), DatabaseUtils.sqlEscapeString(username));
		    db.execSQL(update_query);
        }
    }
    
    
    /**
     * Counts matching rows and closes the cursor itself; any count above zero means the buddy
     * exists.
     */
    public static boolean doesBuddyExistWithGid (final SQLiteDatabase db, final String gid) {
    	
    	String sql_query = String.format("SELECT * FROM " + BUDDIES_TABLE_NAME + " WHERE " + BUDDIES_COL_GID + " = %s", DatabaseUtils.sqlEscapeString(String.valueOf(gid)));
    	Cursor c = db.rawQuery(sql_query, null);
    	
    	boolean exists = (c.getCount() > 0);
    	
    	c.close();
    	
    	return exists;
    }

    
    /**
     * Same check as doesBuddyExistWithGid, matched on the number column.
     */
    public static boolean doesBuddyExistWithNumber (final SQLiteDatabase db, final String number) {
    	
    	String sql_query = String.format("SELECT * FROM " + BUDDIES_TABLE_NAME + " WHERE " + BUDDIES_COL_NUMBER + " = %s", DatabaseUtils.sqlEscapeString(number));
    	Cursor c = db.rawQuery(sql_query, null);
    	
    	boolean exists = (c.getCount() > 0);
    	
    	c.close();
    	
    	return exists;
    }

    
    /**
     * Same check matched on the username column.
     */
    public static boolean doesBuddyExistWithUsername (final SQLiteDatabase db, final String username) {
    	
    	String sql_query = String.format("SELECT * FROM " + BUDDIES_TABLE_NAME + " WHERE " + BUDDIES_COL_USERNAME + " = %s", DatabaseUtils.sqlEscapeString(username));
    	Cursor c = db.rawQuery(sql_query, null);
    	
    	boolean exists = (c.getCount() > 0);
    	
    	c.close();
    	
    	return exists;
    }
    
    
    /**
     * Passes the same value to both columns, so it is true when it matches either a number or a
     * username.
     */
    public static boolean doesBuddyExistWithNumberUsername (final SQLiteDatabase db, final String number_username) {
    	
    	String sql_query = String.format("SELECT * FROM " + BUDDIES_TABLE_NAME + " WHERE " + BUDDIES_COL_NUMBER + " = %s OR " + BUDDIES_COL_USERNAME + " = %s", 
    			DatabaseUtils.sqlEscapeString(number_username), DatabaseUtils.sqlEscapeString(number_username));
    	Cursor c = db.rawQuery(sql_query, null);
    	
    	boolean exists = (c.getCount() > 0);
    	
    	c.close();
    	
    	return exists;
    }
    
    
    /**
     * Returns an open Cursor over rows with this gid; the caller closes it.
     */
    public static Cursor queryBuddyWithGid (final SQLiteDatabase db, final String gid) {
        
    	String sql_query = String.format("SELECT * FROM " + BUDDIES_TABLE_NAME + " WHERE " + BUDDIES_COL_GID + " = %s", DatabaseUtils.sqlEscapeString(String.valueOf(gid)));
        Cursor result = db.rawQuery(sql_query, null);

        return result;
    }
    
    
    /**
     * Matches the value against number or username, as doesBuddyExistWithNumberUsername does, but
     * returns the rows.
     */
    public static Cursor queryBuddyWithNumberUsername (final SQLiteDatabase db, final String number_username) {
        
    	String sql_query = String.format("SELECT * FROM " + BUDDIES_TABLE_NAME + " WHERE " + BUDDIES_COL_NUMBER + " = %s OR " + BUDDIES_COL_USERNAME + " = %s", 
    			DatabaseUtils.sqlEscapeString(number_username), DatabaseUtils.sqlEscapeString(number_username));
        Cursor result = db.rawQuery(sql_query, null);

        return result;
    }
    
    
    /**
     * Returns every buddy row unsorted; the caller closes the cursor.
     */
    public static Cursor queryBuddies(final SQLiteDatabase db) {
    	
    	String sql_query = "SELECT * FROM " + BUDDIES_TABLE_NAME;
    			
    	Cursor buddies = db.rawQuery(sql_query, null);
    	
		return buddies;
    }
    
    
    /**
     * Logs every buddy row at debug level under the tag PingChat, then closes the cursor.
     */
    public static void dumpBuddies (final SQLiteDatabase db) {

    	String sql_query = "SELECT * FROM " + BUDDIES_TABLE_NAME;
    	Cursor c = db.rawQuery(sql_query, null);
    	
    	Log.d("PingChat", "-------------------------- Buddies --------------------------");
    	while (c.moveToNext()) {
    		int _id           = c.getInt(c.getColumnIndex(BUDDIES_COL_ID));
    		String gid    = c.getString(c.getColumnIndex(BUDDIES_COL_GID));
    		String number     = c.getString(c.getColumnIndex(BUDDIES_COL_NUMBER));
    		String username = c.getString(c.getColumnIndex(BUDDIES_COL_USERNAME));
    	    Log.d("PingChat", String.format("_id = %d | gid = %s | number = %s | username = %s",
    	    		                               _id, gid, number, username));
    	}
    	
    	c.close();
    	Log.d("PingChat", "-------------------------------------------------------------");
    }
    
	
    /**
     * Creates the schema on first open and replaces it whenever DATABASE_VERSION rises above the
     * stored version.
     */
    private static class DBOpenHelper extends SQLiteOpenHelper {

            DBOpenHelper(final Context ctx) {
            	super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
            }

            @Override
            public void onCreate(final SQLiteDatabase db) {
            	Log.w("PingChat", "Creating database " + DATABASE_NAME);
            	
            	// _id INTEGER PRIMARY KEY gives an auto-assigned row id that queryConversations
            	// uses to find each conversation's latest message; new rows default to state
            	// complete, unchecked, uncleared and read.
            	db.execSQL("CREATE TABLE " + MESSAGES_TABLE_NAME + " (" + MESSAGE_COL_ID + " INTEGER PRIMARY KEY, "
                		+ MESSAGE_COL_BUDDIES + " TEXT DEFAULT '', "
                		+ MESSAGE_COL_FROM_TYPE + " INTEGER DEFAULT 0, "
                		+ MESSAGE_COL_FROM_VALUE + " TEXT DEFAULT '', "
                		+ MESSAGE_COL_MSG_TYPE + " INTEGER DEFAULT 1, "
                		+ MESSAGE_COL_MSG_VALUE + " TEXT DEFAULT '', " 
                		+ MESSAGE_COL_MESSAGE_STATE + " INTEGER DEFAULT 0, "
                		+ MESSAGE_COL_TIMESTAMP + " TEXT DEFAULT '', " 
                		+ MESSAGE_COL_SERVER_TIME + " TEXT DEFAULT '', " 
                		+ MESSAGE_COL_CHECKED + " INTEGER DEFAULT 0, "
                		+ "cleared INTEGER DEFAULT 0, "
                		+ MESSAGE_COL_UNREAD + " INTEGER DEFAULT 0);");
            	
            	// Every text column defaults to an empty string, and unregistered defaults to 0.
            	db.execSQL("CREATE TABLE " + BUDDIES_TABLE_NAME + " (" + BUDDIES_COL_ID + " INTEGER PRIMARY KEY, "
            			+ BUDDIES_COL_GID + " TEXT DEFAULT '', "
            			+ BUDDIES_COL_NUMBER + " TEXT DEFAULT '', "
            			+ BUDDIES_COL_USERNAME + " TEXT DEFAULT '', "
            			+ BUDDIES_COL_UNREGISTERED + " INTEGER DEFAULT 0);");
            }

            /**
             * Any version increase drops both tables and recreates them through onCreate, so
             * stored messages and buddies are lost.
             */
            @Override
            public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            	Log.w("PingChat", "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
                db.execSQL("DROP TABLE IF EXISTS " + MESSAGES_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + BUDDIES_TABLE_NAME);
                onCreate(db);
            }
    }
    
}
