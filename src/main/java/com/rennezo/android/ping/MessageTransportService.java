/*
 * Runs queued intents one at a time on the IntentService worker thread, and the LOAD_ACTION extra
 * picks one of three jobs: turning picked media into a private cache file, sending a text or media
 * message to buddy gids over HttpHelper, or downloading incoming media. Each job records its
 * outcome through DatabaseHelper and then tells the single static listener, if one is set, from
 * that worker thread. The static state is mContext and mGid, both set in onCreate, and the public
 * mProcessingQuests set, which this class only removes keys from or clears. When a send fails on
 * unknown gids, the service resolves them once and queues itself a new send intent with the resend
 * flag set.
 */
package com.rennezo.android.ping;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.TreeSet;

public class MessageTransportService extends IntentService {
    public static final String MEDIA_CACHE_FOLDER = "media_cache";
    
    /**
     * Extra key whose int value selects the job. A missing extra gives -1, and like any value
     * other than ACTION_SEND or ACTION_PROCESS_MEDIA it falls into the download branch.
     */
    public static final String LOAD_ACTION = "com.rennezo.meessageservice.load_action";
    
    public static final String MEDIA_URL = "com.rennezo.medialoader.media_url";
    
    public static final String MESSAGE_BUNDLE = "com.rennezo.medialoader.message_bundle";
    
    public static final String BUNDLE_MESSAGE = "com.rennezo.medialoader.message_bundle.message";
    
    public static final String BUNDLE_TIMESTAMP = "com.rennezo.medialoader.message_bundle.timestamp";
    
    public static final String BUNDLE_SENDER_GID = "com.rennezo.medialoader.message_bundle.sender";
    
    public static final String BUNDLE_BUDDY_GIDS = "com.rennezo.medialoader.message_bundle.buddy_gids";
    
    public static final String BUNDLE_MESSAGE_TYPE = "com.rennezo.medialoader.message_bundle.message_type";
    
    public static final String BUNDLE_RESEND_FOR_CORRECTED_IDS = "com.rennezo.medialoader.message_bundle.resend_for_corrected_ids";

    public static final String MEDIA_REQST = "com.rennezo.medialoader.media_reqst";

    public static final int ACTION_SEND = 0;

    public static final int ACTION_DOWNLOAD = 1;
    
    public static final int ACTION_PROCESS_MEDIA = 2;
    
    /**
     * Reason codes passed to onTransactionAbort: 1 when some buddy gids stay invalid, 2 when a
     * download fails, and 0 for any other exception while sending.
     */
    public static final int ABORT_SENDING_NO_CONNECTION = 0;
    
    public static final int ABORT_INVALID_CONTACT = 1;
    
    public static final int ABORT_DOWNLOADING = 2;
    
    /**
     * Application context, static so that static helpers and onHandleIntent share it; it is set in
     * onCreate and nulled in onDestroy.
     */
    private static Context mContext;
    
    private ContactAccessor mContactAccessor;
    
	/**
	 * The local user's gid from preferences. It is the sender for media sends and for queued
	 * resends, while text sends take the sender from the bundle.
	 */
	private static String mGid;
	
    private static MessageTransportListener mListener = null;
    
    /**
     * Shared set of keys for work in progress. Sends remove their timestamp and downloads remove
     * their media URL when they end, and onDestroy clears the set.
     */
    public static TreeSet<String> mProcessingQuests = new TreeSet<String>();

	/**
	 * Together with mDownloadingMsg, this marks a fetch in progress so that onDestroy can flag
	 * that message's row as not fetched.
	 */
	private boolean mIsDownloading = false;

	private String mDownloadingMsg = null;

    public MessageTransportService() {
		super("message_transporter");
	}
    
	/**
	 * Set call back listener to receive the download result
	 * @param listener
	 */
    public static void setListener(MessageTransportListener listener) {
    	mListener = listener;
    }
    
    /**
     * Remove the current listener
     */
    public static void unsetListener() {
    	mListener = null;
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		// Read once per intent, and each branch below handles its own database closing and
		// listener calls.
		int action = intent.getIntExtra(LOAD_ACTION, -1);
		DatabaseHelper databaseHelper = new DatabaseHelper(mContext);
		SQLiteDatabase database = databaseHelper.getWritableDatabase();
		if (action == ACTION_PROCESS_MEDIA) {
			String mediaUrl = intent.getStringExtra(MEDIA_URL);
			String timestamp = intent.getStringExtra(BUNDLE_TIMESTAMP);
			int requestAction = intent.getIntExtra(MEDIA_REQST, -1);
			Uri contactUri = intent.getData();
			File mediaFile = new File(mediaUrl);
			ByteArrayOutputStream mediaOutputStream;
			try {
				// A contact pick is serialized to XML, while a location pick yields null and so
				// takes the same early exit as media that Common rejects.
				if (requestAction == Common.REQST_CHOOSE_CONTACT) {
					mediaOutputStream = Common.XMLConverter.convertContactInfoToXML(
							mContactAccessor.getContactInformation(intent.getData()));
				} else if (requestAction == Common.REQST_CHOOSE_LOCATION) {
					mediaOutputStream = null;
				} else {
					// The first argument is true only for taken or chosen photos, and a null
					// result means the media was not accepted and ends with
					// onMediaExceedSizeLimit.
					mediaOutputStream = Common.getMediaOutputStream(requestAction == Common.REQST_CHOOSE_EXISTING_PHOTO ||
							requestAction == Common.REQST_TAKE_PHOTO,
							mediaFile, mContext);
				}
				if (mediaOutputStream == null) {
					if (mListener != null) {
						mListener.onMediaExceedSizeLimit();
					}
					databaseHelper.close();
					return;
				}
				// The cache name joins the folder constant and the timestamp, so timestamp "12345"
				// gives the private file "media_cache_12345", and getFileStreamPath below resolves
				// that same name.
				FileOutputStream fos = openFileOutput(MEDIA_CACHE_FOLDER +
						"_" + timestamp, Context.MODE_WORLD_READABLE);
				// The finally block closes fos even when writeTo throws, and the IOException then
				// reaches the catch at the end of this branch.
				try {
					mediaOutputStream.writeTo(fos);
					mediaOutputStream.close();
					fos.flush();
				} finally {
					fos.close();
				}
				File bufferedFile = getFileStreamPath(
						MEDIA_CACHE_FOLDER + "_" + timestamp);
				if (requestAction == Common.REQST_TAKE_PHOTO ||
						requestAction == Common.REQST_CHOOSE_EXISTING_PHOTO) {
					// Only photos get a thumbnail, written beside the cache file by
					// Common.getThumbnailFile.
					createThumbNail(bufferedFile);
				}
				// For recorded video or voice, the source file is deleted and so is the content at
				// the intent's data URI, because the cache copy replaces both.
				if (requestAction == Common.REQST_RECORD_VIDEO ||
						requestAction == Common.REQST_RECORD_VOICE_NOTE) {
					mediaFile.delete();
					getContentResolver().delete(contactUri, null, null);
				}
				// A taken photo's source file is deleted, while a chosen existing photo is left in
				// place.
				if (requestAction == Common.REQST_TAKE_PHOTO) {
					mediaFile.delete();
				}
				// The message row is found by its original media path and gets the cache path, and
				// the listener then receives both paths plus the timestamp parsed to a long.
				DatabaseHelper.setMediaMessagePrepared(database, mediaUrl,
						bufferedFile.getAbsolutePath());
				if (mListener != null) {
					mListener.onMediaPrepared(mediaUrl,
							bufferedFile.getAbsolutePath(), Long.valueOf(timestamp));
				}
				database.close();
				databaseHelper.close();
			} catch (FileNotFoundException e) {
				Log.e("PingChat", Log.getStackTraceString(e));
				databaseHelper.close();
			} catch (IOException e) {
				Log.e("PingChat", Log.getStackTraceString(e));
				databaseHelper.close();
			}
			return;
		} else if (action == ACTION_SEND) {
			Bundle messageBundle = intent.getBundleExtra(MessageTransportService.MESSAGE_BUNDLE);
			String sender = messageBundle.getString(BUNDLE_SENDER_GID);
			String buddies = messageBundle.getString(BUNDLE_BUDDY_GIDS);
			int messageType = messageBundle.getInt(BUNDLE_MESSAGE_TYPE, 0);
			String timestamp = messageBundle.getString(MessageTransportService.BUNDLE_TIMESTAMP);
			String message = messageBundle.getString(BUNDLE_MESSAGE);
			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(this);
			// The display name is the username preference, or the formatted phone number when no
			// username is stored.
			final String tmpUsername = sharedPref.getString(
					"preference_key_username", "");
			final String tmpNumber = sharedPref.getString(
					"preference_key_number", "");
			final String username;
			if (tmpUsername.length() == 0) {
				username = PhoneNumberUtils.formatNumber(tmpNumber);
			} else {
				username = tmpUsername;
			}
			TreeSet<String> buddyGids = new TreeSet<String>();
			// The recipient string is split on ", " into a sorted TreeSet, so duplicates collapse
			// and, for example, "b, a, b" becomes {a, b}.
			String[] buddyGidArray = buddies.split(", ");
			for (String buddyGid : buddyGidArray) {
				buddyGids.add(buddyGid);
			}
			try {
				String server_time;
				// The stored row supplies the prepared media path from its "message" column. A row
				// still in MESSAGE_STATE_PROCESSING_MEDIA makes the send return with no listener
				// call.
				Cursor messageCursor = DatabaseHelper.queryMessageByTimeStamp(database,
						timestamp);
				messageCursor.moveToFirst();
				String mediaFilePath = messageCursor.getString(messageCursor
						.getColumnIndex("message"));
				int messageState = messageCursor.getInt(messageCursor
						.getColumnIndex("message_state"));
				messageCursor.close();
				if (messageState == DatabaseHelper.MESSAGE_STATE_PROCESSING_MEDIA) {
					Log.e("PingChat", "media not processed");
					databaseHelper.close();
					return;
				}
				// Gids with no buddy row, or with the unregistered flag set, are collected first,
				// and one such gid throws before anything is sent to any recipient.
				HttpHelper.NotBuddyException exception = new HttpHelper.NotBuddyException();
				for (String bgid : buddyGids) {
					Cursor buddyCursor = DatabaseHelper
							.queryBuddyWithGid(database, bgid);
					if (buddyCursor.moveToFirst()) {
						boolean unregistered = buddyCursor
								.getInt(buddyCursor.getColumnIndex("unregistered")) != 0;
						if (unregistered) {
							exception.addUnknownGid(bgid);
						}
					} else {
						exception.addUnknownGid(bgid);
					}
					buddyCursor.close();
				}
				if (exception.getUnknownGids().size() != 0) {
					throw exception;
				}
				if (messageType == DatabaseHelper.MESSAGE_TYPE_TEXT) {
					server_time = HttpHelper
							.sendMessage(sender, username, buddyGids, message);
					DatabaseHelper.setMessageState(database, timestamp,
							DatabaseHelper.MESSAGE_STATE_COMPLETE, server_time);
					if (mListener != null) {
						mListener.onMessageSent(Long.valueOf(timestamp), null, server_time, true);
					}
				} else {
					File mediaFile = new File(mediaFilePath);
					// Media is sent as two requests: the prepared file's bytes are uploaded, then
					// the returned URL goes to the type-specific send call. An unknown type sends
					// nothing and stores a null server time.
					ByteArrayOutputStream mediaOutputStream = Common
							.getMediaOutputStream(false, mediaFile, mContext);
					byte[] outData = mediaOutputStream.toByteArray();
					mediaOutputStream.close();
					String fullMediaUrl = HttpHelper.uploadMedia(outData);
					// The text after "handle=" (7 characters) becomes the local name, so
					// ".../x?handle=abc" yields "abc", the same naming the download branch uses
					// for received media.
					String mediaUrl = fullMediaUrl.substring(fullMediaUrl
							.indexOf("handle=") + 7);
					if (messageType == DatabaseHelper.MESSAGE_TYPE_PHOTO) {
						server_time = HttpHelper.sendPhoto(mGid, username,
								buddyGids, fullMediaUrl);
					} else if (messageType == DatabaseHelper.MESSAGE_TYPE_VIDEO) {
						server_time = HttpHelper.sendVideo(mGid, username,
								buddyGids, fullMediaUrl);
					} else if (messageType == DatabaseHelper.MESSAGE_TYPE_VOICE) {
						server_time = HttpHelper.sendVoice(mGid, username,
								buddyGids, fullMediaUrl);
					} else if (messageType == DatabaseHelper.MESSAGE_TYPE_CONTACT) {
						server_time = HttpHelper.sendContact(mGid, username,
								buddyGids, fullMediaUrl);
					} else {
						server_time = null;
					}
					File downloadedFile = getFileStreamPath(mediaUrl);
					FileOutputStream fos = openFileOutput(mediaUrl,
							Context.MODE_WORLD_READABLE);
					fos.write(outData);
					fos.flush();
					fos.close();
					// A photo's thumbnail is moved from the cache file's thumbnail name to the new
					// file's, so it follows the renamed media.
					if (messageType == DatabaseHelper.MESSAGE_TYPE_PHOTO) {
						Common.getThumbnailFile(mediaFile).renameTo(
								Common.getThumbnailFile(downloadedFile));
					}
					DatabaseHelper.setMediaMessageCompleted(database, timestamp,
							downloadedFile.getAbsolutePath(), server_time);
					if (mListener != null) {
						mListener.onMessageSent(Long.valueOf(timestamp),
								downloadedFile.getAbsolutePath(), server_time, false);
					}
				}
				// Each recipient's number or username is added to the contact book if it is not
				// there already, and this needs Common.allBuddiesCache to hold every gid.
				for (String bgid : buddyGids) {
					String buddy = Common.allBuddiesCache.getInfoByGid(bgid)
							.mNumberUsername;
					if (!mContactAccessor.isBuddyExisting(buddy)) {
						mContactAccessor.addToContactBook(buddy);
					}
				}
				mProcessingQuests.remove(timestamp);
			} catch (HttpHelper.NotBuddyException e) {
				Log.e("PingChat", Log.getStackTraceString(e));
				// Resolution runs only on a first attempt. A resend already carrying corrected
				// gids skips straight to the abort below, so a send cannot loop.
				boolean reSendForFixedBuddy = messageBundle.getBoolean(BUNDLE_RESEND_FOR_CORRECTED_IDS, false);
				TreeSet<String> invalidGids = e.getUnknownGids();
				boolean abortTransaction = true;
				if (!reSendForFixedBuddy && invalidGids.size() != 0) {
					if (Common.allBuddiesCache == null) {
						Common.allBuddiesCache = new Common.BuddiesCache(this);
					} else {
						Common.allBuddiesCache.refreshData();
					}
					Hashtable<String, String> invalidGidMap = new Hashtable<String, String>();
					Hashtable<String, String> gidMapping = new Hashtable<String, String>();
					TreeSet<HttpHelper.UserInfo> userInfos = new TreeSet<HttpHelper.UserInfo>();
					TreeSet<String> usernums = new TreeSet<String>();
					// Cached names like "alice / 555" are keyed by the part before " / " ("alice")
					// and plain names are keyed whole. Each key maps back to its invalid gid.
					for (String igid : invalidGids) {
						if (Common.allBuddiesCache.getInfoByGid(igid) == null)
							continue; // no buddy row to look up again: it stays invalid
						String buddy = Common.allBuddiesCache.getInfoByGid(igid)
								.mNumberUsername;
						if (buddy.contains(" / ")) {
							String buddyUsername = buddy.substring(0, buddy.indexOf(" / "));
							usernums.add(buddyUsername);
							invalidGidMap.put(buddyUsername, igid);
						} else {
							usernums.add(buddy);
							invalidGidMap.put(buddy, igid);
						}
					}
					try {
						if (usernums.size() > 0) {
							// If the lookup throws, userInfos stays empty, no gid is corrected and
							// the send aborts below.
							userInfos = HttpHelper.getGID(usernums);
						}
					} catch (Exception exc) {
						Log.e("PingChat", Log.getStackTraceString(exc));
					}
					// Each returned user is matched to its old gid by number and then by username,
					// and the username match wins when both hit.
					for (HttpHelper.UserInfo uinfo : userInfos) {
						String invalidGid = "";
						String oldNumberUsername = "";
						if (invalidGidMap.containsKey(uinfo.number)) {
							invalidGid = invalidGidMap.get(uinfo.number);
						}
						if (invalidGidMap.containsKey(uinfo.username)) {
							invalidGid = invalidGidMap.get(uinfo.username);
						}
						if (Common.allBuddiesCache.getInfoByGid(invalidGid) != null) {
							oldNumberUsername = Common.allBuddiesCache
									.getInfoByGid(invalidGid).mNumberUsername;
						} else if (Common.allBuddiesCache.getInfoByGid(uinfo.gid) != null) {
							oldNumberUsername = Common.allBuddiesCache
									.getInfoByGid(uinfo.gid).mNumberUsername;
						}
						// The new display name is "username / number", or just the non-empty one,
						// so username "alice" with number "555" gives "alice / 555".
						String displayUsername = "";
						if (!TextUtils.isEmpty(uinfo.username)) {
							displayUsername = uinfo.username;
						}
						if (!TextUtils.isEmpty(uinfo.number)) {
							if (!TextUtils.isEmpty(displayUsername)) {
								displayUsername += " / ";
							}
							displayUsername += uinfo.number;
						}
						if (mContactAccessor.isBuddyExisting(oldNumberUsername)) {
							mContactAccessor.updateBuddyInfo(oldNumberUsername,
									displayUsername);
						} else {
							mContactAccessor.addToContactBook(displayUsername);
						}
						// Buddy and message rows move from the old gid to the new one. The
						// recipient set and invalid set are updated to match, and the pair is
						// recorded for the listener.
						DatabaseHelper.updateBuddyForGidChanges(database, invalidGid,
								uinfo.gid, uinfo.number, uinfo.username);
						DatabaseHelper.updateMessageForGidChanges(database, invalidGid,
								uinfo.gid);
						buddyGids.remove(invalidGid);
						buddyGids.add(uinfo.gid);
						invalidGids.remove(invalidGid);
						gidMapping.put(invalidGid, uinfo.gid);
					}
					if (mListener != null) {
						mListener.onBuddiesUpdate(gidMapping);
					}
					// Only when every invalid gid was corrected is the same message queued again
					// with the fixed recipients and the resend flag set.
					if (invalidGids.size() == 0) {
						abortTransaction = false;
						Intent sendIntent = new Intent(this,
								MessageTransportService.class);
						Bundle newBundle = new Bundle();
						newBundle.putString(
								MessageTransportService.BUNDLE_SENDER_GID, mGid);
						newBundle.putString(
								MessageTransportService.BUNDLE_BUDDY_GIDS,
								DatabaseHelper.constructBuddiesString(buddyGids));
						newBundle.putString(
								MessageTransportService.BUNDLE_MESSAGE, message);
						newBundle.putInt(MessageTransportService.BUNDLE_MESSAGE_TYPE,
								messageType);
						newBundle.putString(
								MessageTransportService.BUNDLE_TIMESTAMP, timestamp);
						newBundle.putBoolean(
								MessageTransportService.BUNDLE_RESEND_FOR_CORRECTED_IDS,
								true);
						sendIntent.putExtra(
								MessageTransportService.MESSAGE_BUNDLE, newBundle);
						sendIntent.putExtra(LOAD_ACTION, ACTION_SEND);
						startService(sendIntent);
					}
					// Refreshes the cache again so it reflects the gid rows just rewritten.
					Common.allBuddiesCache.refreshData();
				}
				// Gids still unresolved are flagged unregistered, so a later send fails fast on
				// them, and the message is marked aborted with reason ABORT_INVALID_CONTACT.
				if (abortTransaction) {
					for (String invalidGid : invalidGids) {
						DatabaseHelper.updateBuddyUnregisteredWithGid(database, invalidGid, true);
					}
					DatabaseHelper.setMessageState(database, timestamp, DatabaseHelper.MESSAGE_STATE_SENDING_ABORTED, null);
					if (mListener != null) {
						mListener.onTransactionAbort(Long.valueOf(timestamp), ABORT_INVALID_CONTACT);
					}
					mProcessingQuests.remove(timestamp);
					databaseHelper.close();
				}
			} catch (Exception e) {
				Log.e("PingChat", Log.getStackTraceString(e));
				DatabaseHelper.setMessageState(database, timestamp, DatabaseHelper.MESSAGE_STATE_SENDING_ABORTED, null);
				if (mListener != null) {
					mListener.onTransactionAbort(Long.valueOf(timestamp), ABORT_SENDING_NO_CONNECTION);
				}
				mProcessingQuests.remove(timestamp);
				databaseHelper.close();
				return;
			}
		} else {
			String media_url = intent.getStringExtra(MessageTransportService.MEDIA_URL);
			String timestamp = intent.getStringExtra(MessageTransportService.BUNDLE_TIMESTAMP);
			int messageType = intent.getIntExtra(MessageTransportService.BUNDLE_MESSAGE_TYPE, 0);
			String filename;
			// The local filename is the URL text after the host name and the character that
			// follows it (9 + 1 = 10), or else the text after "handle=".
			if (media_url.contains("yfrog.com")) {
				filename = media_url.substring(media_url.indexOf("yfrog.com") + 10);
			} else {
				filename = media_url.substring(media_url.indexOf("handle=") + 7);
			}
			File downloadedFile = mContext.getFileStreamPath(filename);
			try {
				// The flags are set before the fetch so that a destroy during it can mark this
				// message.
				mIsDownloading = true;
				mDownloadingMsg = timestamp;
				HttpHelper.fetchMedia(mContext, media_url, filename);
			} catch (Exception e) {
				Log.e("PingChat", "Error downloading media");
				Log.e("PingChat", Log.getStackTraceString(e));
				// A failed fetch marks the row MEDIA_NOT_FETCHED, reports ABORT_DOWNLOADING and
				// removes the URL key, not the timestamp.
				DatabaseHelper.setMessageState(database, timestamp, DatabaseHelper.MESSAGE_STATE_MEDIA_NOT_FETCHED, null);
				if (mListener != null) {
					mListener.onTransactionAbort(Long.valueOf(timestamp), ABORT_DOWNLOADING);
				}
				mProcessingQuests.remove(media_url);
				databaseHelper.close();
				return;
			}
			if (messageType == DatabaseHelper.MESSAGE_TYPE_PHOTO) {
				createThumbNail(downloadedFile);
			}
			// Downloaded media is stored as completed with no server time, and only photos get a
			// thumbnail first.
			DatabaseHelper.setMediaMessageCompleted(database, timestamp, downloadedFile.getAbsolutePath(), null);
			mIsDownloading = false;
			mDownloadingMsg = null;
			if (mListener != null) {
				mListener.onDownloadDone(Long.valueOf(timestamp),
						downloadedFile.getAbsolutePath());
			}
			mProcessingQuests.remove(media_url);
		}
		database.close();
		databaseHelper.close();
	}
	
	/**
	 * Writes the thumbnail file for media as the JPEG from Common.compressPhoto at quality 50, or
	 * as a byte copy of the media when that returns null. Errors are only logged, and callers
	 * ignore the returned value.
	 */
	private static File createThumbNail(File media) {
		File thumbNailFile = Common.getThumbnailFile(media);
		Bitmap resultedBitmap = Common.compressPhoto(media, true);
		FileOutputStream out;
		try {
			out = new FileOutputStream(thumbNailFile);
			//Fall back to copying the original media
			if (resultedBitmap == null) {
				FileInputStream in = new FileInputStream(media);
				Common.writeStream(in, out);
				in.close();
			} else {
				resultedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
				resultedBitmap.recycle();
			}
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			Log.e("PingChat", Log.getStackTraceString(e));
		} catch (IOException e) {
			Log.e("PingChat", Log.getStackTraceString(e));
		}
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		mContactAccessor = ContactAccessor.getInstance(this);
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Without a stored gid the service stops itself.
		mGid = sharedPref.getString("preference_key_gid", "");
    	if (mGid.length() == 0) {
    		stopSelf();
    	}
	}
	
	@Override
    public void onDestroy() {
		// If the service dies while a fetch is in progress, the message being fetched is marked
		// MEDIA_NOT_FETCHED so it does not stay in a downloading state.
		if (mIsDownloading) {
			DatabaseHelper databaseHelper = new DatabaseHelper(mContext);
			SQLiteDatabase database = databaseHelper.getWritableDatabase();
			DatabaseHelper.setMessageState(database, mDownloadingMsg,
					DatabaseHelper.MESSAGE_STATE_MEDIA_NOT_FETCHED, null);
			database.close();
			databaseHelper.close();
		}
		mContext = null;
		mProcessingQuests.clear();
		super.onDestroy();
	}
}
