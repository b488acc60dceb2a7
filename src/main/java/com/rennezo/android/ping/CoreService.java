package com.rennezo.android.ping;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.rennezo.android.ping.HttpHelper.UserInfo;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TreeSet;

/**
 * Runs each queued intent one at a time on the IntentService worker thread, either reporting a
 * server check or doing start-up cleanup and a buddy sync throttled to once every three days.
 */
public class CoreService extends IntentService {

	private static final String TAG = "PingChat";
	
	public static final String SERVICE_ACTION = "com.rennezo.coreservice.load_action";
	public static final String BUNDLE_BUDDIES = "com.rennezo.coreservice.buddies";
	
	public static final int ACTION_CLEAN_ON_START = 0x0;
	public static final int ACTION_CHECK_SERVER = 0x1;
	
	/**
	 * Static so that whoever registers through setListener gets results from any service instance.
	 * It is only called back if it is still set when a check finishes.
	 */
	private static CoreServiceListener mListener = null;
	
	private ContactAccessor mContactAccessor;
	
	private String mGid;
	
	public CoreService() {
		super("core_service");
	}
	
	public static void setListener(CoreServiceListener listener)
	{
		mListener = listener;
	}
	
	public static void unsetListener()
	{
		mListener = null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing or unknown action gives -1, which matches neither branch. The database is
		// still opened and closed.
		int action = intent.getIntExtra(SERVICE_ACTION, -1);
		
		DatabaseHelper dbHelper = new DatabaseHelper(this.getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		if(action == ACTION_CHECK_SERVER)
		{
			boolean serverOkay = HttpHelper.serverConnected();
			CoreServiceListener listener = mListener;
			
			if(listener != null)
			{
				if(serverOkay)
					listener.onCheckServerDone(true);
				else
					listener.onCheckServerDone(false);
			}
		}
		
		else if(action == ACTION_CLEAN_ON_START)
		{
			/*
			 * if "downloading", but not in mProcessingQuests, set the state back to 1 (new)
			 * so that the message can be downloaded again
			 */
			Cursor downloadingCursor = DatabaseHelper.queryDownloadingMessages(db);
			while(downloadingCursor.moveToNext())
			{
				String downloadingText = downloadingCursor.getString(downloadingCursor.getColumnIndex("message"));
				String downloadingTimeStamp = downloadingCursor.getString(downloadingCursor.getColumnIndex("timestamp"));
				
				if(!MessageTransportService.mProcessingQuests.contains(downloadingText))
				{
					DatabaseHelper.setMessageState(db, downloadingTimeStamp, DatabaseHelper.MESSAGE_STATE_MEDIA_NOT_FETCHED, null);
				}
			}
			downloadingCursor.close();
			
			//remove unused_photos
			Cursor sendingCursor = DatabaseHelper.querySendingAndAbortedMessages(db);
			String[] cacheFiles = this.fileList();
			ArrayList<String> cacheToRemove = new ArrayList<String>();
			for(String fileName : cacheFiles)
			{
				if(fileName.startsWith("media_cache_")) 
					//it's one of our app's files, may need to delete it
					cacheToRemove.add(fileName);
			}
			
			//files still referenced by sending/aborted messages are kept
			while(sendingCursor.moveToNext())
			{
				String messageTimeStamp = sendingCursor.getString(sendingCursor.getColumnIndex("timestamp"));
				String messageText = sendingCursor.getString(sendingCursor.getColumnIndex("message"));
				int messageState = sendingCursor.getInt(sendingCursor.getColumnIndex("message_state"));
				
				//a message in state 3 (sending) that is not being processed is stuck, set it to 4 (abort)
				if(messageState == DatabaseHelper.MESSAGE_STATE_SENDING && !MessageTransportService.mProcessingQuests.contains(messageTimeStamp))
				{
					DatabaseHelper.setMessageState(db, messageTimeStamp, DatabaseHelper.MESSAGE_STATE_SENDING_ABORTED, null);
				}
				
				// The photo file name is taken from the prefix to the end of the text. For
				// example, "x/media_cache_12.jpg" gives "media_cache_12.jpg".
				int index = messageText.indexOf("media_cache_");
				
				if(index != -1)//it's a photo message
				{
					messageText = messageText.substring(index, messageText.length());
					
					if(cacheToRemove.contains(messageText))
					{
						cacheToRemove.remove(messageText);
						//later we will delete it out of for loop so no concurrency issue
						//keep the thumbnail
						cacheToRemove.remove("thumbnail_" + messageText);
					}
				}
			}
			sendingCursor.close();
			
			// Deleting only after the cursor loop keeps cacheToRemove from changing while it is
			// walked.
			for(String fileToRemove: cacheToRemove)
			{
				deleteFile(fileToRemove);
			}

			try{
				mContactAccessor.cleanUpContacts();
			} catch(Exception e){
				Log.e(TAG, Log.getStackTraceString(e));
			}

			
			boolean succeed = true;
			Long currentTime = System.currentTimeMillis();
			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();
			Long lastTimeUpdated = preferences.getLong("preference_key_last_time_updated", 0);
			boolean needUpdate = false;
			//update with the server at most every three days
			if (currentTime - lastTimeUpdated > 259200000L) {
				needUpdate = true;
			}
			
			if(needUpdate)
			{
				// The cache must exist and be current here, because its mAllBuddiesInfoFromBook is
				// read after the server metadata step.
				if(Common.allBuddiesCache == null)
				{
					Common.allBuddiesCache = new Common.BuddiesCache(this);
				}
				else
				{
					Common.allBuddiesCache.refreshData();
				}

				
				// An empty code leaves only numbers written with a leading + parseable. Other
				// numbers go to the "No iso code" skip below.
				String isoCode = preferences.getString("preference_country_code", "");
				
				PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
				
				TreeSet<Bundle> addressBook = mContactAccessor.queryAllContactsWithPhoneNumber();
				
				Hashtable<String, Uri> contactHashtable = new Hashtable<String, Uri>();
				
				TreeSet<String> toPostGID = new TreeSet<String>();
				for(Bundle contact: addressBook)//loop through the address book
				{
					String originalPhoneNumber = contact.getString("com.rennezo.android.ping.contact.phone_number");
					
					try{
						Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(originalPhoneNumber, isoCode);
						//format the number for db/display/server communication, in international format
						String formattedPhoneNumber = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
						
						//we only want digit in the number
						String processedNumber = "";
						// Keeps only digits. For example, "+1 555-010-0199" becomes "15550100199",
						// the form compared against the "number" column.
						for(int i = 0; i < formattedPhoneNumber.length(); i++)
						{
							char c = formattedPhoneNumber.charAt(i);
							if(Character.isDigit(c))
								processedNumber += c;
						}
						
						//skip numbers that already exist in the database
						boolean shouldUpdate = true;
						Cursor buddiesCursor = DatabaseHelper.queryBuddies(db);
						while(buddiesCursor.moveToNext())
						{
							String numberExisting = buddiesCursor.getString(buddiesCursor.getColumnIndex("number"));
							
							if(processedNumber.equals(numberExisting))
							{
								shouldUpdate = false;
								break;
							}
						}
						buddiesCursor.close();
												
						//if the number does not exist in database then 
						//added the phone number to the list so that we can ask server about the unique buddies' GID
						if(shouldUpdate)
						{
							// The TreeSet drops duplicate numbers. In the hashtable, the last
							// contact with a given number wins.
							toPostGID.add(processedNumber);
							contactHashtable.put(processedNumber, contact.getParcelable("com.rennezo.android.ping.contact.uri"));
						}
						
					} catch(NumberParseException e){
						if(isoCode.length() == 0)
							Log.w(TAG, "No iso code => skipping "+ originalPhoneNumber);
						else
							Log.w(TAG, "NumberParseException: " + e.toString() + " number = " + originalPhoneNumber);
					}	
				}
				
				try {
					
					TreeSet<UserInfo> contactListFromServer = null;
					
					// The server is asked only when there are unknown numbers. An empty set skips
					// the loop.
					if (toPostGID.size() > 0)
						contactListFromServer = HttpHelper.getGID(toPostGID);
					else
						contactListFromServer = new TreeSet<UserInfo>(); //make it an empty set
					
					for(UserInfo userInfo : contactListFromServer)
					{			
						//if there's already a record on the db having the same phone number
						//try and update the existing record
						if (userInfo.number.length() > 0 && DatabaseHelper.doesBuddyExistWithNumber(db, userInfo.number)) {
							DatabaseHelper.updateBuddyWithNumber(db, userInfo.number, userInfo.gid, userInfo.username);
						} else if (userInfo.username.length() > 0 && DatabaseHelper.doesBuddyExistWithUsername(db, userInfo.username)) {//if there's sth with the same username
							DatabaseHelper.updateBuddyWithUsername(db, userInfo.username, userInfo.gid, userInfo.number);
						} else {
							//update the db
							DatabaseHelper.insertBuddy(db, userInfo.gid, userInfo.number, userInfo.username);
						}
						
						// The address-book key is "username / number", or just whichever part is
						// non-empty. It is empty when both are missing.
						String numberUsername = "";
						if (!TextUtils.isEmpty(userInfo.username))
							numberUsername += userInfo.username;
						if (!TextUtils.isEmpty(userInfo.number)) {
							if (!TextUtils.isEmpty(userInfo.username))
								numberUsername += " / "; 
							numberUsername += userInfo.number;
						}
													
						//update address book
						if (!numberUsername.equals("") && !mContactAccessor.isBuddyExisting(numberUsername)) {
							if (!TextUtils.isEmpty(userInfo.username) && mContactAccessor.isBuddyExisting(userInfo.username))
								mContactAccessor.updateBuddyInfo(userInfo.username, numberUsername);
							else if (!TextUtils.isEmpty(userInfo.number) && mContactAccessor.isBuddyExisting(userInfo.number))
								mContactAccessor.updateBuddyInfo(userInfo.number, numberUsername);
							else
								mContactAccessor.addToContactBook(numberUsername);
						}
						
						//linking the contact
						if (!mContactAccessor.isBuddyLinked(numberUsername)) {
							// The URI is looked up by the server's number, so it is found only for
							// numbers collected in this pass.
							Uri uri = contactHashtable.get(userInfo.number);
							mContactAccessor.linkContact(uri, numberUsername);
						}

					}
				} catch (Exception e) {
					// Any failure leaves the last-update time unchanged, so the next start retries
					// the whole sync.
					succeed = false;
					Log.e(TAG, Log.getStackTraceString(e));
				} 	
				
				//after updating the db with buddies in address book
				//we should update the db with buddies that may be on the server but not in the address book
				
				//get all the GIDs in db
				Cursor buddiesCursor = DatabaseHelper.queryBuddies(db);
				TreeSet<String> gidsInDB = new TreeSet<String>();
				while(buddiesCursor.moveToNext())
				{
					gidsInDB.add(buddiesCursor.getString(buddiesCursor.getColumnIndex("gid")));
				}
				// Deactivated rather than closed so the same cursor can be requeried below, after
				// the unregistered flags and buddy updates are written.
				buddiesCursor.deactivate();
				
				TreeSet<UserInfo> gidsOnServer = new TreeSet<UserInfo>();
				if (gidsInDB.size() > 0)
				{
					try {
						gidsOnServer = HttpHelper.getMetaData(gidsInDB);			
						for (UserInfo userInfo: gidsOnServer) {
							// The GIDs the server still reports are removed here. Whatever remains
							// in gidsInDB is then flagged unregistered instead of being deleted.
							gidsInDB.remove(userInfo.gid);
							//update phone number and username
							DatabaseHelper.updateBuddyWithGid(db, userInfo.gid, userInfo.number, userInfo.username);
						}
						
						for (String deletedGid :gidsInDB)//these GIDs are no longer valid
						{
							DatabaseHelper.updateBuddyUnregisteredWithGid(db, deletedGid, true);
						}
						
						//let's link up buddies between db and address book
						buddiesCursor.requery();
						
						// The address-book keys are collected once, from the cache refreshed
						// above.
						TreeSet<String> numberUsernameSet = new TreeSet<String>();
						for (BuddyAttr buddy :Common.allBuddiesCache.mAllBuddiesInfoFromBook) {
							numberUsernameSet.add(buddy.mNumberUsername);
						}
						
						while(buddiesCursor.moveToNext())
						{
							boolean buddyUnregistered = buddiesCursor.getInt(buddiesCursor.getColumnIndex("unregistered")) != 0;
							
							if (buddyUnregistered)
								continue;  //if the buddy has already been deleted (not registered on server), ignore it
							
							String username = buddiesCursor.getString(buddiesCursor.getColumnIndex("username"));
							String number =  buddiesCursor.getString(buddiesCursor.getColumnIndex("number"));
							String numberUsername = "";
							if (!TextUtils.isEmpty(username))
								numberUsername += username;
							if (!TextUtils.isEmpty(number)) {
								if (!TextUtils.isEmpty(username))
									numberUsername += " / "; 
								numberUsername += number;
							}
														
							//update address book
							if (!numberUsername.equals("") && !numberUsernameSet.contains(numberUsername)) {
								if (!TextUtils.isEmpty(username) && numberUsernameSet.contains(username)) {
									mContactAccessor.updateBuddyInfo(username, numberUsername); //update buddy's number/username
								} else if (!TextUtils.isEmpty(number) && numberUsernameSet.contains(number)) { //update username/number for buddy
									mContactAccessor.updateBuddyInfo(number, numberUsername);
								}
							}
						}
					} catch(Exception e) {
						Log.e(TAG, Log.getStackTraceString(e));
						succeed = false;
					}
				}
				buddiesCursor.close();
				
				// The time is stored only when both server steps succeeded.
				if (succeed) {//if all succeed, update the lastTimeUpdated
					editor.putLong("preference_key_last_time_updated", currentTime);
					editor.commit();
				}
			}
			
		}
		
		// Runs for every action, including unknown ones.
		db.close();
		dbHelper.close();
	}
	
	@Override public void onCreate() {
		super.onCreate();
		mContactAccessor = ContactAccessor.getInstance(this);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		mGid = preferences.getString("preference_key_gid", "");
		// With no account (no gid), the service asks to be stopped right after creation. An
		// account may hold only a number, so the username is not the test.
		if (mGid.length() == 0)//if there is no account, stop the service
			stopSelf();
	}

}
