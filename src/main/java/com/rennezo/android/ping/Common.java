/*
 * Static helpers shared across the app's screens: dialog and request-code constants, size limits,
 * and utilities for contacts, avatars, attachments, phone-number registration and media files.
 * BuddiesCache merges address-book buddies from ContactAccessor with buddy rows from
 * DatabaseHelper into lookup tables, all swapped in together at the end of each refresh. Avatars
 * flow from a contact Uri through decodeAvatarBitmapFromInputStream and getRoundedCornerBitmap
 * inside BitmapCachingTask, while BitmapCachingPool queues keys, starts a task when none is
 * running and redraws its adapter as results arrive. The dialog builders return unshown
 * AlertDialogs whose buttons lead to onSelectAttachmentChoice, the host's sendMessage, or
 * background registration threads that write shared preferences. Media is downsampled or copied
 * byte for byte through compressPhoto, writeMediaToOutputStream and writeStream.
 */
package com.rennezo.android.ping;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.telephony.gsm.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class Common {
	
	//If DEBUG_VERBOSE is true, PingChat prints log messages for debugging.
	protected static final boolean DEBUG_VERBOSE = false;
	
	// these are used for onCreateDialog() and onPrepareDIalog()
	protected static final int DIALOG_UNREGISTER_PHONE_NUMBER = 100;
	protected static final int DIALOG_UNREGISTER_USERNAME = 101;
	protected static final int DIALOG_REGISTER_PHONE_NUMBER = 102;
	protected static final int DIALOG_VERIFY_PHONE_NUMBER = 103;
	protected static final int DIALOG_CANNOT_UNREGISTER_USERNAME = 104;
	protected static final int DIALOG_SHARE_PINGCHAT = 23;
	protected static final int DIALOG_MUST_UPDATE = 24;
	protected static final int DIALOG_NO_CONNECTION = 25;
	protected static final int DIALOG_INVALID_CONTACT_FOR_LINK = 26;
	protected static final int DIALOG_ABOUT_WELCOME = 26;
	protected static final int DIALOG_ABORT_OLD_MEDIA = 27;
	protected static final int DIALOG_INVALID_CONTACT = 28;
	protected static final int DIALOG_ADD_BUDDY = 29;
	protected static final int DIALOG_ALREADY_LINKED = 1;
	protected static final int DIALOG_ATTACHMENT = 2;
	protected static final int DIALOG_ATTACHMENT_PHOTO = 3;
	protected static final int DIALOG_ATTACHMENT_VIDEO = 4;
	protected static final int DIALOG_ATTACHMENT_AUDIO = 5;
	protected static final int DIALOG_IF_SEND_PHOTO = 6;
	protected static final int DIALOG_IF_SEND_VIDEO = 7;
	protected static final int DIALOG_IF_SEND_AUDIO = 8;
	protected static final int DIALOG_IF_SEND_CONTACT = 9;
	protected static final int DIALOG_IF_SEND_MAP = 10;
	protected static final int DIALOG_SAVE_SEND_PHOTO = 11;
	protected static final int DIALOG_SAVE_SEND_VIDEO = 12;
	protected static final int DIALOG_SAVE_SEND_AUDIO = 13;
	protected static final int DIALOG_DUPLICATE_USERNAME = 14;
	protected static final int DIALOG_SELF_MESSAGE = 15;
	protected static final int DIALOG_INVALID_USERNAME = 16;
	protected static final int DIALOG_MESSAGE_NOT_SENT = 17;
	protected static final int DIALOG_RESENT_MESSAGE = 18;
	protected static final int DIALOG_MESSAGE_NOT_DOWNLOADED = 19;
	protected static final int DIALOG_MEDIA_TOO_LARGE = 20;
	protected static final int DIALOG_IF_CLEAR_MESSAGE = 21;
	protected static final int DIALOG_SETUP_NO_CONNECTION = 22;
	protected static final int DIALOG_SETUP_NO_SIM = 200;
	
	// ways of scaling down photos in compressPhoto()
	protected static final int PHOTO_SCALE_BY_DIVISION = 1; // divide the photo by a constant number
	protected static final int PHOTO_SCALE_BY_LOG = 2; // scale the photo to the closest power of 2

	/**
	 * Request codes passed to startActivityForResult by onSelectAttachmentChoice, so the host's
	 * result handler can tell which picker or recorder returned; REQST_SAVE_MEDIA and
	 * REQST_EMAIL_MEDIA never start an activity and instead call ConvActivity directly.
	 */
	protected static final int REQST_CHOOSE_EXISTING_VIDEO = 0;
	protected static final int REQST_CHOOSE_EXISTING_PHOTO = 1;
	protected static final int REQST_CHOOSE_LOCATION = 2;
	protected static final int REQST_CHOOSE_CONTACT = 3;
	protected static final int REQST_TAKE_PHOTO = 4;
	protected static final int REQST_RECORD_VIDEO = 5;	//video
	protected static final int REQST_RECORD_VOICE_NOTE = 6;
	protected static final int REQST_EXTERNAL_SOUND_CLIP = 7;
	protected static final int REQST_LINK_CONTACT_RESULT = 8;
	protected static final int REQST_SAVE_MEDIA = 9;
	protected static final int REQST_EMAIL_MEDIA = 10;
	

	/**
	 * 24*3600*1000 is 86,400,000 ms, one day; the product is computed in int, fits well below the
	 * int limit, and then widens to long.
	 */
	protected static final long UNREGISTER_USERNAME_INTERVAL = 24*3600*1000; // milli secs
	
	protected static final String SERVER_UPDATE_STORAGE = "com.rennezo.android.ping.server_update_storage";
	/**
	 * 72*3600*1000 is 259,200,000 ms, three days, still inside int range before the widening to
	 * long.
	 */
	protected static final long SERVER_UPDATE_INTERVAL = 72*3600*1000; // milli secs
	
	/**
	 * 2*1024*1024 is 2,097,152 bytes; writeStream flushes its output after every chunk once more
	 * than this many bytes have been copied.
	 */
	protected static final long BUFFER_SIZE_LIMIT = 2*1024*1024; // 2MB
	
	
	/**
	 * Longest side in pixels for thumbnails; it starts at 0.0 and is read by
	 * getRoundedCornerBitmap when convPic is set and by compressPhoto for thumbnails, so it must
	 * hold a positive length before either path runs.
	 */
	protected static double mMaxThumbnailLength = 0.0;
	/**
	 * Read by compressPhoto to choose the inSampleSize formula; a value matching neither constant
	 * leaves the sample size unset, so the photo decodes at full size.
	 */
	protected static int mPhotoScaleMethod = PHOTO_SCALE_BY_DIVISION;
	
	/**
	 * Cap of 2,097,152 bytes: writeMediaToOutputStream refuses larger files, and the voice
	 * recorder intent receives it as its byte limit.
	 */
	protected static final long MEDIA_MAXIUM_SIZE = 2 * 1024 * 1024; // 2MB
	/**
	 * Longest side, in pixels, above which compressPhoto downsamples a photo that is not a
	 * thumbnail.
	 */
	protected static final double MAX_IMAGE_LENGTH = 700;
	protected static final double MAX_THUMBNAIL_LENGTH_LOW_DENSITY = 100;
	protected static final double MAX_THUMBNAIL_LENGTH_HIGH_DENSITY = 150;
	/**
	 * Avatar longest-side limits for decodeAvatarBitmapFromInputStream, picked by screen density.
	 */
	protected static final int MAX_AVATAR_LENGTH_LOW_DENSITY = 70;
	protected static final int MAX_AVATAR_LENGTH_HIGH_DENSITY = 100;
	
	/**
	 * In-memory index of buddies rebuilt by refreshData: mAllBuddiesInfo holds every buddy,
	 * mAllBuddiesInfoFromBook only those from the address book, and the three tables find the same
	 * BuddyAttr objects by gid, key or label.
	 */
	public static class BuddiesCache{
		public ArrayList<BuddyAttr> mAllBuddiesInfo;
		public ArrayList<BuddyAttr> mAllBuddiesInfoFromBook;
		private Hashtable<String, BuddyAttr> mGidToBuddyInfo;
		private Hashtable<String, BuddyAttr> mKeyToBuddyInfo;
		private Hashtable<String, BuddyAttr> mNumberUsernameToBuddyInfo;
		private ContactAccessor mContactAccessor;
		private Context mContext;
		
		/**
		 * Keeps the application context rather than the caller's and builds the accessor before
		 * the first refresh, because refreshData reads both.
		 */
		BuddiesCache(Context context){
			mAllBuddiesInfo = new ArrayList<BuddyAttr>();
			mAllBuddiesInfoFromBook = new ArrayList<BuddyAttr>();
			mGidToBuddyInfo = new Hashtable<String, BuddyAttr>();
			mKeyToBuddyInfo = new Hashtable<String, BuddyAttr>();
			mNumberUsernameToBuddyInfo = new Hashtable<String, BuddyAttr>();
			mContactAccessor = ContactAccessor.getInstance(context);
			mContext = context.getApplicationContext();
			refreshData();
		}
		
		/**
		 * Builds everything into local temporaries and assigns them to the fields only at the end,
		 * so readers keep the previous complete set during a rebuild and never see half-filled
		 * tables. Address-book buddies come first and receive a gid when the database has a row
		 * for their key; database rows then add buddies absent from the address book, or correct
		 * the address-book label when the stored username or number differs.
		 */
		public void refreshData(){
			ArrayList<BuddyAttr> mAllBuddiesInfoTemp = new ArrayList<BuddyAttr>();
			ArrayList<BuddyAttr> mAllBuddiesInfoFromBookTemp = new ArrayList<BuddyAttr>();
			Hashtable<String, BuddyAttr> mGidToBuddyInfoTemp = new Hashtable<String, BuddyAttr>();
			Hashtable<String, BuddyAttr> mKeyToBuddyInfoTemp = new Hashtable<String, BuddyAttr>();
			Hashtable<String, BuddyAttr> mNumberUsernameToBuddyInfoTemp = new Hashtable<String, BuddyAttr>();
			BuddyAttr buddyInfo;
			TreeSet<Bundle> allBuddies = this.mContactAccessor.queryAllBuddies();
			
			// The helper stays open across both cursors below and is closed only after the second
			// one.
			DatabaseHelper databaseHelper = new DatabaseHelper(mContext);
			SQLiteDatabase database = databaseHelper.getReadableDatabase();
			// For each Buddy, build a BuddyInfo which is added to the list
			Cursor cursor;
			
			for (Bundle buddy: allBuddies){
				String key = buddy.getString("com.rennezo.android.ping.contact.ping_buddykey");
				// A matching row supplies the gid; without one the buddy is kept with a null gid
				// and can be found only by key or label.
				cursor = DatabaseHelper.queryBuddyWithNumberUsername(database, key);
				if (cursor.moveToFirst()){
					buddyInfo = new BuddyAttr(
							cursor.getString(cursor.getColumnIndex("gid")),
							buddy.getString("com.rennezo.android.ping.contact.ping_numberusername"),
							buddy.getString("com.rennezo.android.ping.contact.ping_buddykey"),
							buddy.getString("com.rennezo.android.ping.contact.displayname"),
							buddy.getBoolean("com.rennezo.android.ping.contact.ping_linked"),
							(Uri) buddy.getParcelable("com.rennezo.android.ping.contact.uri"));
				}else{
					buddyInfo = new BuddyAttr(
							null,
							buddy.getString("com.rennezo.android.ping.contact.ping_numberusername"),
							buddy.getString("com.rennezo.android.ping.contact.ping_buddykey"),
							buddy.getString("com.rennezo.android.ping.contact.displayname"),
							buddy.getBoolean("com.rennezo.android.ping.contact.ping_linked"),
							(Uri) buddy.getParcelable("com.rennezo.android.ping.contact.uri"));					
				}
				// Closed on every pass because each buddy opens its own cursor.
				cursor.close();
				// Add BuddyInfo to ArrayList
				mAllBuddiesInfoTemp.add(buddyInfo);
				// The same object goes into both lists, so a later change made to it through a
				// table shows in both.
				mAllBuddiesInfoFromBookTemp.add(buddyInfo);
				// If the mGidToBuddyInfo already has Buddy with same Gid, then it will be replaced
				if (buddyInfo.mGid != null){
					mGidToBuddyInfoTemp.put(buddyInfo.mGid, buddyInfo);
				}
				// Hashtable keeps one value per key, so two buddies sharing a key or label leave
				// only the later one findable.
				mKeyToBuddyInfoTemp.put(buddyInfo.mKey, buddyInfo);
				mNumberUsernameToBuddyInfoTemp.put(buddyInfo.mNumberUsername, buddyInfo);
			}
			
			ContactAccessor mContactAccessor = ContactAccessor.getInstance(mContext);
			
			// Second pass over every buddy row in the database, including rows already matched to
			// address-book entries above.
			cursor = DatabaseHelper.queryBuddies(database);
			while (cursor.moveToNext()){
				String username = cursor.getString(cursor.getColumnIndex("username"));
				String number = cursor.getString(cursor.getColumnIndex("number"));
				String gid = cursor.getString(cursor.getColumnIndex("gid"));
				String numberUsername = null;
				String key = null;
				// Label and key depend on which fields are present: username amy with number 123
				// gives label "amy / 123" and key amy; a username alone gives amy for both;
				// otherwise the number serves as both.
				if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(number)){
					numberUsername = username + " / " + number;
					key = username;
				}else if (!TextUtils.isEmpty(username)){
					numberUsername = username;
					key = username;
				}else{
					numberUsername = number;
					key = number;
				}
				// Create contact entry if not added already (Check mGidToBuddyInfoTemp)
				buddyInfo = new BuddyAttr(gid, numberUsername, key, key, false, null);
				// A gid not seen in the first pass means the buddy is missing from the address
				// book, so it is added with its key as display name, unlinked and without a
				// contact Uri, and it does not enter mAllBuddiesInfoFromBook.
				if (mGidToBuddyInfoTemp.get(gid) == null) {
					mAllBuddiesInfoTemp.add(buddyInfo);
					mGidToBuddyInfoTemp.put(buddyInfo.mGid, buddyInfo);
					mKeyToBuddyInfoTemp.put(buddyInfo.mKey, buddyInfo);
					mNumberUsernameToBuddyInfoTemp.put(buddyInfo.mNumberUsername, buddyInfo);
				}else{
					// Update the phone book entry if different
					if (!numberUsername.equals(mGidToBuddyInfoTemp.get(gid).mNumberUsername)){
						// The address-book entry is rewritten through ContactAccessor, then the
						// cached object's label and key are changed in place while its display
						// name keeps the value read from the address book.
						mContactAccessor.updateBuddyInfo(mGidToBuddyInfoTemp.get(gid).mNumberUsername, numberUsername);
						mGidToBuddyInfoTemp.get(gid).mNumberUsername = numberUsername;
						mGidToBuddyInfoTemp.get(gid).mKey = key;
					}
				}
			}
			cursor.close();
			databaseHelper.close();
			
			// All five references are replaced together; a caller still holding a list from before
			// keeps that older list.
			mAllBuddiesInfo = mAllBuddiesInfoTemp;
			mAllBuddiesInfoFromBook = mAllBuddiesInfoFromBookTemp;
			mGidToBuddyInfo = mGidToBuddyInfoTemp;
			mKeyToBuddyInfo = mKeyToBuddyInfoTemp;
			mNumberUsernameToBuddyInfo = mNumberUsernameToBuddyInfoTemp;
		}
		
		public BuddyAttr getInfoByGid(String gid){
			// Null is answered before the lookup because Hashtable.get throws on a null key; the
			// same guard appears in the two lookups below.
			return (gid == null? null: mGidToBuddyInfo.get(gid));
		}
		
		public BuddyAttr getInfoByKey(String key){
			return (key ==  null ? null: mKeyToBuddyInfo.get(key));
		}

		public BuddyAttr getInfoByNumberUsername(String numberUsername){
			return (numberUsername ==  null ? null: mNumberUsernameToBuddyInfo.get(numberUsername));
		}		

	}
	
	/**
	 * Shared cache slot; it holds null until a BuddiesCache is assigned to it.
	 */
	protected static BuddiesCache allBuddiesCache = null;
	
	/**
	 * Writes and reads contact cards in the XML property-list format.
	 */
	public static class XMLConverter{
		
		/**
		 * Wraps the element as document root under the plist doctype and prints it, tab-indented,
		 * into memory; an output failure returns null rather than a partial stream.
		 */
		public static ByteArrayOutputStream convertContactInfoToXML(Element ele){
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			XMLOutputter outputter = new org.jdom.output.XMLOutputter();			
			outputter.setFormat(Format.getPrettyFormat().setIndent("\t"));
			DocType type = new DocType("plist", "-//Apple//DTD PLIST 1.0//EN", "http://www.apple.com/DTDs/PropertyList-1.0.dtd");
			Document doc = new Document(ele, type);
			try {
				outputter.output(doc, out);
			} catch (IOException e) {
				e.printStackTrace();
				out = null;
			}
			return out;
		}
		
		/**
		 * Returns the entries of the root element's dict child as a table, or null when the file
		 * cannot be read or parsed.
		 */
		public static Hashtable<String, Object> parseContactXML(File xmlFile) {
			Document contact;
			Hashtable<String, Object> hashtable = null;
			
			SAXBuilder parser = new SAXBuilder();
			// do not resolve external entities of received files
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// nor read the DTD they name (a plist names Apple's DTD by URL)
			parser.setEntityResolver(new org.xml.sax.EntityResolver() {
				public org.xml.sax.InputSource resolveEntity(String publicId, String systemId) {
					return new org.xml.sax.InputSource(new java.io.StringReader(""));
				}
			});
			try {
				// A parse or read error thrown here skips the dict parsing and leaves the result
				// null.
				contact = parser.build(xmlFile);
				Element dict = contact.getRootElement().getChild("dict");
				hashtable = parseDict(dict);
			} catch (JDOMException e) {
				Log.e("PingChat", Log.getStackTraceString(e));
			} catch (IOException e) {
				Log.e("PingChat", Log.getStackTraceString(e));
			}
			return hashtable;
		}
		
		/**
		 * Parses a node of an XML Property List file. The specifications can be found at
		 * http://www.apple.com/DTDs/PropertyList-1.0.dtd
		 * @param dict node of type "dict" of the XML Property List file
		 * @return contact info to be returned
		 */
		private static Hashtable<String, Object> parseDict(Element dict){
			// Children come in pairs, a key element followed by its value element, so each pass
			// takes two elements; for example <key>name</key><string> x </string> stores name
			// mapped to x after trimming.
			Hashtable<String, Object> table = new Hashtable<String, Object>();			
			List<Element> entries = dict.getChildren();
			
			for (Iterator<Element> iterator = entries.iterator(); iterator.hasNext();) {
				Element infoName = iterator.next();
				Element infoDetail = iterator.next();
				String key = infoName.getText();
				String infoType = infoDetail.getName();
				
				if(infoType.equals("string")){
					String info = infoDetail.getText();
					// A string element without text still yields an empty string, so a
					// string-valued key is always present in the table.
					if (info == null)
						info = "";
					else
						info = info.trim();
					table.put(key, info);
				}				
				else if(infoType.equals("array")){
					// Each child of the array element is parsed as a dict, giving a list of tables
					// in document order.
					ArrayList<Hashtable<String, Object>> array = new ArrayList<Hashtable<String,Object>>();
					List<Element> dictEles = infoDetail.getChildren();
					for (Iterator<Element> arrayIterator = dictEles.iterator(); arrayIterator.hasNext();) {
						Element dictEle = arrayIterator.next();
						array.add(parseDict(dictEle));						
					}
					table.put(key, array);
				}
				else if(infoType.equals("data")){
					// data entries are skipped
				}
				else if(infoType.equals("date")){
					// date entries are skipped
				}
				else if(infoType.equals("dict")){
					// Nested dicts are parsed recursively; value types with no branch here, such
					// as integers or booleans, are dropped without notice.
					Hashtable<String, Object> dictEle = parseDict(infoDetail);
					table.put(key, dictEle);
				}
			} 
			return table;
		}
	}
	
    /**
     * Asks the media scanner to index one file: the constructor connects, the connected callback
     * requests the scan, and the completion callback disconnects.
     */
    private static class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mConnection;
        private String mPath;
        private String mMimeType;

        public MediaScannerNotifier(Context context, String path, String mimeType) {
            mPath = path;
            mMimeType = mimeType;
            mConnection = new MediaScannerConnection(context, this);
            mConnection.connect();
        }

        public void onMediaScannerConnected() {
            mConnection.scanFile(mPath, mMimeType);
        }

        public void onScanCompleted(String path, Uri uri){
        	mConnection.disconnect();
        }
    }

	protected static Bitmap getRoundedCornerBitmap(Bitmap bitmap, boolean convPic){
		// Rounds the corners with a default radius of 8 pixels.
		return getRoundedCornerBitmap(bitmap, convPic, 8);
	}

	/**
	 * Returns null if bitmap is null. The given bitmap is recycled.
	 */
	protected static Bitmap getRoundedCornerBitmap(Bitmap bitmap, boolean convPic, int numRoundedCorner){
		Bitmap roundedBitmap = null;
		if (bitmap != null) {
			// scale the photo so that its longer side is mMaxThumbnailLength
			if (convPic) {
				// With convPic the output is resized so its longer side equals
				// mMaxThumbnailLength: a 300x200 source with a length of 150 gives factor 2 and a
				// 150x100 output.
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				int longer = (width > height ? width : height);
				double factor = longer / mMaxThumbnailLength;
				int resizedWidth = (int) Math.round(width / factor);
				int resizedHeight = (int) Math.round(height / factor);
				roundedBitmap = Bitmap.createBitmap(resizedWidth, resizedHeight, Bitmap.Config.ARGB_8888);
			} else {
				// Without convPic the output keeps the source's dimensions.
				roundedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			}

			Canvas canvas = new Canvas(roundedBitmap);
			final Paint paint = new Paint();
			// rect covers the whole source and tempRect the whole output, so drawBitmap below
			// scales the source to fill the output.
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			final Rect tempRect = new Rect(0, 0, roundedBitmap.getWidth(), roundedBitmap.getHeight());
			final RectF tempRectF = new RectF(tempRect);

			paint.setAntiAlias(true);
			if (convPic) {
				// A radius of 0 draws a plain opaque rectangle as the mask, so thumbnails keep
				// square corners.
				canvas.drawRoundRect(tempRectF, 0, 0, paint);
			} else {
				// The canvas is cleared to transparent and then an opaque rounded mask is painted;
				// the color only needs full alpha, since the next step keeps source pixels
				// wherever the mask is opaque.
				canvas.drawARGB(0, 0, 0, 0);
				paint.setColor(0xff424242);
				canvas.drawRoundRect(tempRectF, numRoundedCorner, numRoundedCorner, paint);
			}

			// SRC_IN draws the source only where the canvas already has alpha, which cuts away the
			// transparent corners.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, tempRect, paint);
			// The source bitmap is recycled here, so callers must use only the returned bitmap
			// afterwards.
			bitmap.recycle();
		}
		return roundedBitmap;
	}
	
    /**
     * Two-pass decode: the first pass reads only the dimensions, the stream is reset, and the
     * second pass decodes with a sample size that brings the longer side near maxAvatarLength. The
     * stream must therefore support reset, and it is closed after the second decode. A null stream
     * returns null, and an IOException before the second decode is logged and returns null.
     */
    protected static Bitmap decodeAvatarBitmapFromInputStream(InputStream in, boolean isHighDensity){
    	Bitmap avatarImage = null;
		// check the size first so that large photos are sampled down while decoding
		int maxAvatarLength = MAX_AVATAR_LENGTH_LOW_DENSITY;
		if (isHighDensity){
			maxAvatarLength = MAX_AVATAR_LENGTH_HIGH_DENSITY;
		}
		if (in != null){
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// With inJustDecodeBounds set, the call returns no bitmap and only fills outWidth
				// and outHeight.
				avatarImage = BitmapFactory.decodeStream(in, null, options);

				int height = options.outHeight;
				int width = options.outWidth;
				
				if (in != null){
					in.reset();
				}
				
				// From here on width holds the longer of the two sides.
				if (width <= height) width = height;
				if (Common.DEBUG_VERBOSE)
					Log.v("PingChat", "Photo size: " + height + "x" + width);
				if(width > maxAvatarLength){
			        // For example a longer side of 250 with a limit of 100 gives ceil(2.5) = 3.
			        int inSampleSize = (int)Math.ceil((double) width / (double) maxAvatarLength);
					options.inSampleSize = inSampleSize;
				}
				options.inJustDecodeBounds = false;
				options.inTempStorage = new byte[16 * 1024];
				
				Reflect.setInputStreamInPurgeable(options, true);
				Reflect.setInputStreamInInputShareable(options, true);
				
			    avatarImage = BitmapFactory.decodeStream(in, null, options);
				
				if (in != null){
					in.close();
				}
			} catch (IOException e) {
				Log.e("PingChat", Log.getStackTraceString(e));
			}
		}
		return avatarImage;
    }
    
	/**
	 * Decodes a batch of keys off the main thread and hands each bitmap to onBitmapCached on the
	 * main thread as soon as it is ready, then calls onCachingDone; subclasses override those
	 * hooks and may replace convertKeyToBitmap.
	 */
	public static class BitmapCachingTask<K> extends AsyncTask<K, BitmapCachingTask.KeyValuePair<K>, Void>{
		private Context mContext;
		private ContactAccessor mContactAccessor;
		private boolean isHighDensity;
		
		public static class KeyValuePair<K>{
			public final K key;
			public final Bitmap bitmap;
			
			private KeyValuePair(K k, Bitmap b){
				key = k;
				bitmap = b;
			}
		}
		
		public BitmapCachingTask(Context context){
			mContext = context.getApplicationContext(); // this is to prevent memory leaks from an activity
			mContactAccessor = ContactAccessor.getInstance(mContext);
			// Density is read once here and decides both the avatar size limit and the corner
			// radius used in convertKeyToBitmap.
			isHighDensity = Reflect.isHighDensity(mContext);
		}
		
		@Override
		protected Void doInBackground(K... params) {
			// Lowest priority keeps the decoding loop from competing with drawing on the main
			// thread.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			Bitmap avatar = null;
			for (K key: params){
				avatar = convertKeyToBitmap(key);
				// Keys whose decode yields null are never published, so the hooks only ever see
				// decoded bitmaps.
				if (avatar != null){
					publishProgress(new KeyValuePair<K>(key, avatar)); // updates the avatarsMap so GUI is responsive
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(KeyValuePair<K>... values) {
			// publishProgress is called with a single pair each time, so only the first value
			// exists.
			onBitmapCached(values[0].key, values[0].bitmap);			
		}
		
		@Override
		protected void onPostExecute(Void params) {
			onCachingDone();
		}
		
		public Bitmap convertKeyToBitmap(K key){
			// The default conversion treats each key as a contact Uri, so keys of any other type
			// fail this cast unless a subclass overrides the method.
			InputStream in = mContactAccessor.openContactPhotoInputStream((Uri) key);
			Bitmap bitmap = decodeAvatarBitmapFromInputStream(in, isHighDensity);
			// Corner radius is 10 pixels on high-density screens and 6 otherwise.
			if (isHighDensity) {
				bitmap = getRoundedCornerBitmap(bitmap, false, 10);
			} else {
				bitmap = getRoundedCornerBitmap(bitmap, false, 6);
			}
			return bitmap;
		}
		
		/**
		 * Empty hooks for subclasses; both are called on the main thread.
		 */
		public void onBitmapCached(K key, Bitmap bitmap){}
		
		public void onCachingDone(){}
	}
	
	/**
	 * Fills a soft-reference bitmap cache for an adapter on demand: getBitmap returns what is
	 * cached and queues missing keys, a new BitmapDecodeTask starts only when no task is running,
	 * and each decoded bitmap triggers notifyDataSetChanged so the adapter asks again and finds
	 * it. A key moves from pendingAvatars to decodingAvatars as a batch is started, so it sits in
	 * at most one of the two.
	 */
	public static class BitmapCachingPool<K>{
		private Context mContext;
		private Hashtable<K, SoftReference<Bitmap>> mAvatarsMap;
		private ArrayList<K> pendingAvatars;
		private ArrayList<K> decodingAvatars;
		private ArrayList<K> nullAvatars;
		private BaseAdapter mAdapter;
		private BitmapDecodeTask mCurrentTask;
		
		/**
		 * When true, decodeToBitmap replaces the default contact-photo decoding.
		 */
		public boolean mUseCustomDecoding = false;
		
		BitmapCachingPool(Context context, BaseAdapter adapter){
			mContext = context;
			mAdapter = adapter;
			mAvatarsMap = new Hashtable<K, SoftReference<Bitmap>>();
			pendingAvatars = new ArrayList<K>();
			decodingAvatars = new ArrayList<K>();
			nullAvatars = new ArrayList<K>();
			mCurrentTask = null;
		}
		
		/**
		 * Task variant that writes results into this pool's maps and lists; its callbacks run on
		 * the main thread.
		 */
		private class BitmapDecodeTask extends BitmapCachingTask<K>{
			public BitmapDecodeTask(Context context) {
				super(context);
			}

			@Override
			public void onBitmapCached(K key, Bitmap bitmap){
				if (bitmap == null){
					nullAvatars.add(key);
				}else{
					// Soft references let the garbage collector reclaim avatars under memory
					// pressure; getBitmap then finds a cleared reference and queues the key again.
					mAvatarsMap.put(key, new SoftReference<Bitmap>(bitmap)); // updates the avatarsMap so GUI is responsive
				}
				decodingAvatars.remove(key);
				// Redrawing makes the adapter call getBitmap again, which now finds the bitmap in
				// the map.
				refreshForDataChange();
			}
			
			@Override
			public void onCachingDone(){
				// create a new task that runs right after this one
				if (pendingAvatars.size() != 0){
					// Keys requested while this task ran go to a fresh task; toArray copies them,
					// so clearing the pending list afterwards does not affect the new task.
					mCurrentTask = new BitmapDecodeTask(mContext);
					mCurrentTask.execute((K[]) pendingAvatars.toArray());
					decodingAvatars.addAll(pendingAvatars);
					pendingAvatars.clear();					
				}
			}
			
			@Override
			public Bitmap convertKeyToBitmap(K key){
				// Chooses between the pool's own decoding hook and the contact-photo decoding of
				// the base task.
				if (mUseCustomDecoding){
					return decodeToBitmap(key);
				}else{
					return super.convertKeyToBitmap(key);
				}
			}
		}
		
		/**
		 * Returns the cached bitmap or null; on a miss the key is queued at the front so the most
		 * recently requested rows decode first, and a task starts if none is running. A null
		 * result is followed later by an adapter refresh once the bitmap is ready.
		 */
		public Bitmap getBitmap(K key){
			Bitmap contactImage = null;
			if (nullAvatars.contains(key)){
				contactImage = null;
			}else{
				boolean needAvatar = true;
				// A key whose soft reference has been cleared counts as missing and is decoded
				// again.
				if (mAvatarsMap.containsKey(key) && mAvatarsMap.get(key).get() != null){
					needAvatar = false;
				}
				if (pendingAvatars.contains(key)
					|| decodingAvatars.contains(key)
					|| nullAvatars.contains(key)){
					needAvatar = false;
				}
				if (needAvatar && !pendingAvatars.contains(key)) pendingAvatars.add(0, key);
				
				// While a task is still running the pending keys wait; that task's onCachingDone
				// picks them up.
				if (mCurrentTask == null
					|| (mCurrentTask != null && mCurrentTask.getStatus() == AsyncTask.Status.FINISHED)){
					if (pendingAvatars.size() > 0){
						mCurrentTask = new BitmapDecodeTask(mContext);
						mCurrentTask.execute((K[]) pendingAvatars.toArray());
						decodingAvatars.addAll(pendingAvatars);
						pendingAvatars.clear();
					}
				}
				// Read after the queueing, so a key queued just now returns null on this call.
				contactImage = mAvatarsMap.containsKey(key) ? mAvatarsMap.get(key).get() : null;
			}
			return contactImage;
		}
		
		/**
		 * Hook used when mUseCustomDecoding is set; it returns null here, so a subclass must
		 * supply the decoding.
		 */
		public Bitmap decodeToBitmap(K key){
			return null;
		}
				
		public void refreshForDataChange(){
			// Called after every cached bitmap so the adapter's rows request their images again.
			mAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Deletes a conversation's media files and then its message rows off the main thread, behind a
	 * progress dialog. Subclasses implement setContent, which must set mProgressDialog and
	 * mDatabase before the task runs; mCursor and mAdapter are optional and refreshed when it
	 * ends.
	 */
	public static abstract class DeleteConversationTask extends AsyncTask<String, Void, Void>{
		public ProgressDialog mProgressDialog = null;
		public SQLiteDatabase mDatabase = null;
		public Cursor mCursor = null;
		public BaseAdapter mAdapter = null;
		
		@Override
		protected void onPreExecute() {
			// setContent runs first because the dialog it assigns is shown on the next line.
			setContent();
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			// params[0] lists the conversation's buddies joined by ", "; for example "a, b, a"
			// becomes the set {a, b}, so duplicates collapse.
			String phoneNumbers = params[0];
			String[] buddiesArray = phoneNumbers.split(", ");
			TreeSet<String> buddiesSet = new TreeSet<String>();
			for (String buddy: buddiesArray){
				buddiesSet.add(buddy);
			}
			
			Cursor c = DatabaseHelper.queryMessages(mDatabase, buddiesSet);
			String message = null;
			int type = -1;
			int state = -1;
			while (c.moveToNext()){
				message = c.getString(c.getColumnIndex("message"));
				type = c.getInt (c.getColumnIndex("type"));
				// For messages other than text, the message column is read as a file path.
				state = c.getInt (c.getColumnIndex("message_state"));
				// type 1 is a text message
				if (type != DatabaseHelper.MESSAGE_TYPE_TEXT && Common.hasMediaFile(state)){
					(new File(message)).delete();
					// getThumbnailFile derives the thumbnail path from the photo path: same
					// folder, name prefixed with thumbnail_.
					if (type == DatabaseHelper.MESSAGE_TYPE_PHOTO){
						// Delete the thumbnail file if it is a photo message
						Common.getThumbnailFile(new File(message)).delete();
					}
				}
			}
			c.close();
			
			// Rows are deleted only after the file loop, because the paths are read from those
			// rows.
			DatabaseHelper.deleteMessagesForConversation(mDatabase, buddiesSet);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void params) {
			// Runs on the main thread: closes the dialog, then reloads the list cursor and redraws
			// so the deleted conversation disappears.
			mProgressDialog.cancel();
			if (mCursor != null) mCursor.requery();
			if (mAdapter != null) mAdapter.notifyDataSetChanged();
		}
		
		public abstract void setContent();
	}
	

	/**
	 * This gives a dialog to choose between attachment categories.
	 * This method doesn't show the dialog but instead returns a AlertDialog object.
	 * @return AlertDialog to be shown
	 */
	protected static AlertDialog getAttachmentDialog(final Activity host){
		final AlertDialog dialog = new AlertDialog.Builder(host).create();
		LayoutInflater inflater = LayoutInflater.from(host);
		LinearLayout attachmentView = (LinearLayout) inflater.inflate(R.layout.attachment_dialog, null);
		// Photo, video and sound open a second dialog through the host's showDialog, which offers
		// take-new or choose-existing; contact and map skip that step and launch their pickers
		// directly. Each choice closes this menu after acting.
		attachmentView.findViewById(R.id.attch_photo)
				.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view){
					host.showDialog(DIALOG_ATTACHMENT_PHOTO);
					dialog.dismiss();
				}
		});
		attachmentView.findViewById(R.id.attch_video)
				.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view){
					host.showDialog(DIALOG_ATTACHMENT_VIDEO);
					dialog.dismiss();
				}
		});
		attachmentView.findViewById(R.id.attch_sound)
				.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view){
					host.showDialog(DIALOG_ATTACHMENT_AUDIO);
					dialog.dismiss();
				}
		});
		attachmentView.findViewById(R.id.attch_contact)
				.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view){
					onSelectAttachmentChoice(REQST_CHOOSE_CONTACT, host);
					dialog.dismiss();
				}
		});
		attachmentView.findViewById(R.id.attch_map)
				.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view){
					onSelectAttachmentChoice(REQST_CHOOSE_LOCATION, host);
					dialog.dismiss();
				}
		});

		dialog.setView(attachmentView);
		return dialog;
	}
	
	/**
	 * Pops up a dialog with two options. One is "take a new photo" and the other is "choose existing photo".
	 * This method is used either when you are attaching a photo to the conversation or when you are sharing a photo with your friends.
	 * This method doesn't show the dialog but instead returns a AlertDialog object.
	 * @param dialogID - attachment dialog or save/share dialog for photo, video or audio
	 * @return AlertDialog to be shown
	 */
	protected static AlertDialog getMediaOptionDialog(final Activity host, final int dialogID){
		// Each dialog ID fills two labels, two icons and two request codes below; an ID not listed
		// leaves the request codes at -1, which onSelectAttachmentChoice ignores.
		final AlertDialog dialog;
		int text1 = 0;
		int text2 = 0;
		int image1 = 0;
		int image2 = 0;
		int reqst1 = -1;
		int reqst2 = -1;
		
		if(dialogID == DIALOG_ATTACHMENT_PHOTO){
			text1 = R.string.txt_take_photo;
			text2 = R.string.txt_choose_existing;
			image1 = R.drawable.app_camera;
			image2 = R.drawable.app_gallery;
			reqst1 = REQST_TAKE_PHOTO;
			reqst2 = REQST_CHOOSE_EXISTING_PHOTO;
		}else if(dialogID == DIALOG_ATTACHMENT_AUDIO){
			text1 = R.string.txt_record_voice;
			text2 = R.string.txt_choose_existing;
			image1 = R.drawable.app_voice;
			image2 = R.drawable.app_music;
			reqst1 = REQST_RECORD_VOICE_NOTE;
			reqst2 = REQST_EXTERNAL_SOUND_CLIP;
		}else if(dialogID == DIALOG_ATTACHMENT_VIDEO){
			text1 = R.string.txt_record_video;
			text2 = R.string.txt_choose_existing;
			image1 = R.drawable.app_video_camera;
			image2 = R.drawable.app_gallery;
			reqst1 = REQST_RECORD_VIDEO;
			reqst2 = REQST_CHOOSE_EXISTING_VIDEO;
		}else if (dialogID == DIALOG_SAVE_SEND_PHOTO){
			// The save/share IDs map option 1 to saving and option 2 to emailing, both carried out
			// by ConvActivity.
			text1 = R.string.txt_save_photo;
			text2 = R.string.txt_share_photo;
			image1 = R.drawable.app_gallery;
			image2 = R.drawable.app_email;
			reqst1 = REQST_SAVE_MEDIA;
			reqst2 = REQST_EMAIL_MEDIA;
		}else if (dialogID == DIALOG_SAVE_SEND_VIDEO){
			text1 = R.string.txt_save_video;
			text2 = R.string.txt_share_video;
			image1 = R.drawable.app_gallery;
			image2 = R.drawable.app_email;
			reqst1 = REQST_SAVE_MEDIA;
			reqst2 = REQST_EMAIL_MEDIA;
		}else if (dialogID == DIALOG_SAVE_SEND_AUDIO){
			text1 = R.string.txt_save_voice;
			text2 = R.string.txt_share_voice;
			image1 = R.drawable.app_music;
			image2 = R.drawable.app_email;
			reqst1 = REQST_SAVE_MEDIA;
			reqst2 = REQST_EMAIL_MEDIA;
		}
		
		// Copied into final locals so the click listeners can capture them.
		final int reqst_opt1 = reqst1;
		final int reqst_opt2 = reqst2;
		
		dialog = new AlertDialog.Builder(host).create();
		LayoutInflater inflater = LayoutInflater.from(host);

		/* inflate a view with custom layout in order to
		 * change the textsize of the two options 
		 * while using setPositiveButton() that uses system default textsize
		 */
		LinearLayout mediaOptionView = (LinearLayout) inflater.inflate(R.layout.two_option_dialog, null);
		TextView option1 = (TextView) mediaOptionView.findViewById(R.id.opt_1);
		TextView option2 = (TextView) mediaOptionView.findViewById(R.id.opt_2);
		
		((ImageView)mediaOptionView.findViewById(R.id.opt_1_image)).setImageResource(image1);
		
		((ImageView)mediaOptionView.findViewById(R.id.opt_2_image)).setImageResource(image2);
		
		// take_new is the first row and runs reqst_opt1, choose_existing runs reqst_opt2; for the
		// save/share dialogs these rows mean save and share despite their IDs.
		mediaOptionView.findViewById(R.id.take_new)
				.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view){
					onSelectAttachmentChoice(reqst_opt1, host);
					dialog.dismiss();
				}
		});
		mediaOptionView.findViewById(R.id.choose_existing)
				.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view){
					onSelectAttachmentChoice(reqst_opt2, host);
					dialog.dismiss();
				}
		});
		
		option1.setText(text1);
		option2.setText(text2);
		
		// Build.VERSION.SDK is a string. hasSystemFeature exists from API 5, the camera feature
		// from API 7 and the microphone feature from API 8, so each check is gated on that level.
		// Older devices always show "take new".
		int sdkLevel = Integer.parseInt(Build.VERSION.SDK);
		if(sdkLevel >= 5){
			if(sdkLevel >= 7){
				// Only the photo and video dialogs lose the capture row when the device has no
				// camera.
				if(!Reflect.hasSystemFeature("android.hardware.camera", host) 
						&& (dialogID == DIALOG_ATTACHMENT_PHOTO || dialogID == DIALOG_ATTACHMENT_VIDEO)){
					mediaOptionView.findViewById(R.id.take_new).setVisibility(View.GONE); //make "take new" item not visible
				}
			}
			if(sdkLevel >= 8){
				// Only the audio dialog lose its recording row when the device has no microphone.
				if(!Reflect.hasSystemFeature("android.hardware.microphone", host)
						&& dialogID == DIALOG_ATTACHMENT_AUDIO){
					mediaOptionView.findViewById(R.id.take_new).setVisibility(View.GONE); //make "take new" item not visible
				}
			}
		}
		
		dialog.setView(mediaOptionView);
		return dialog;
	}
		
	/**
	 * Pops up a confirmation dialog (yes/no) before send a photo/video/audio/map/contact.
	 * This method will call the sendMessage() method in ConvActivity whenever the user confirms
	 * (So, the ConvActivity should have a public sendMessage() method)
	 * @return AlertDialog to be shown
	 */
	protected static AlertDialog getConfirmationDialog(final Activity host, final int messageType, int DialogId){
		// The prompt comes from the dialog ID, while the message type to send is captured
		// separately for the listener.
		int confirmMsg = 0;

		if(DialogId == DIALOG_IF_SEND_PHOTO){
			confirmMsg = R.string.confirm_send_photo;
		}else if(DialogId == DIALOG_IF_SEND_VIDEO){
			confirmMsg = R.string.confirm_send_video;
		}else if(DialogId == DIALOG_IF_SEND_AUDIO){
			confirmMsg = R.string.confirm_send_audio;
		}else if(DialogId == DIALOG_IF_SEND_CONTACT){
			confirmMsg = R.string.confirm_send_contact;
		}else if(DialogId == DIALOG_IF_SEND_MAP){
			confirmMsg = R.string.confirm_send_map;
		}else if (DialogId == DIALOG_RESENT_MESSAGE){
			confirmMsg = R.string.confirm_resend_msg;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(host);
		// One listener serves both buttons; only the positive one acts, and the negative button
		// just closes the dialog.
		DialogInterface.OnClickListener confirmDialogListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					dialog.dismiss();
					// Only ConvActivity and NewMessageActivity hosts send; any other host only
					// closes the dialog.
					if (host instanceof ConvActivity) {
						((ConvActivity)host).sendMessage(null, messageType); // put null because message has been passed earlier
					}
					if (host instanceof NewMessageActivity) {
						((NewMessageActivity)host).sendMessage(null, messageType); // put null because message has been passed earlier
					}
				}

			}
		};

		dialog.setMessage(confirmMsg)
			  .setNegativeButton(R.string.txt_cancel, confirmDialogListener)
			  .setPositiveButton(R.string.txt_confirm, confirmDialogListener);
		return dialog.create();
	}
		
	/**
     * This returns a dialog which comes out when the Preference of Registration of Phone Number is clicked.
     * This method doesn't show the dialog but instead returns a AlertDialog object.
	 */
	protected static AlertDialog getRegisterPhoneNumberDialog(final ActivityStatus activityStatus, final Button registerButton, final Button verifyButton, final TextView numberText){
		// Every listener built here reads and writes the default shared preferences through this
		// one editor.
		final Activity activity = activityStatus.getActivity();
		final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(activity);
		final SharedPreferences.Editor editor = preference.edit();
		LayoutInflater inflater = activity.getLayoutInflater();
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

		dialog.setTitle(R.string.txt_register_phonenumber);
		dialog.setIcon(android.R.drawable.ic_dialog_dialer);

		// The SIM's own number, reduced to digits without leading zeros; it is empty when the
		// telephony service reports none, and that picks between manual entry and one-tap
		// registration below.
		final String tel = stripSymbolsAndLeadingZeros(((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number());
		Log.i("PingChat", "Tel: " + tel);
		View profilePrefsView;
		// Manual path: the user types a number and receives an SMS code to prove it.
		if (tel == null || tel.length() == 0){
			profilePrefsView = inflater.inflate(R.layout.dialog_edit_text, null);
			((TextView)profilePrefsView.findViewById(R.id.text1)).setText(R.string.verify_phonenumber_direction);
			((TextView)profilePrefsView.findViewById(R.id.text2)).setText(R.string.note_send_text);
			profilePrefsView.findViewById(R.id.text3).setVisibility(View.GONE);
			final EditText phoneNumberEdit = (EditText) profilePrefsView.findViewById(R.id.edit_text);
			phoneNumberEdit.setHint(R.string.txt_your_phonenumber);
	        
			dialog.setPositiveButton(R.string.txt_send_verification, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
					try {
						String number = phoneNumberEdit.getText().toString();
						// nextInt(900) gives 0 to 899, so the code always has three digits, from
						// 100 to 999.
						String verification_code = String.valueOf(new SecureRandom().nextInt(900) + 100);
						String countryCode = preference.getString("preference_country_code", "");
						PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();						
						// The number is parsed against the saved country code, formatted
						// internationally and stripped to digits, for example +1 650-555-0100
						// becomes 16505550100; the SMS itself goes to the number as typed.
						Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, countryCode);
						String formattedNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
						formattedNumber = Common.stripSymbolsAndLeadingZeros(formattedNumber);		
						SmsManager smsManager = SmsManager.getDefault();
						smsManager.sendTextMessage(number, null, activity.getResources().getString(R.string.verification_code_is) + verification_code, null, null);
						// Code and number are stored so the verify dialog, built later from these
						// preferences, can compare and show them.
						editor.putString("preference_number_verification_code", verification_code);
						editor.putString("preference_number_value", formattedNumber);
						editor.commit(); 
						Log.i("PingChat", "Number = " + number + " | formattedNumber = " + formattedNumber);
						registerButton.setVisibility(View.GONE);
						verifyButton.setVisibility(View.VISIBLE);
						// removeDialog drops the cached dialog, so the next showDialog for this ID
						// rebuilds it from current state.
						activity.removeDialog(DIALOG_REGISTER_PHONE_NUMBER);
						activity.showDialog(DIALOG_VERIFY_PHONE_NUMBER);
					} catch (Exception e) {
						// A parse or send failure lands here before anything is stored, so the
						// preferences and buttons stay as they were.
						Log.e("PingChat", "Couldn't send SMS: ", e);
						Toast.makeText(activity, R.string.fail_verify_number, Toast.LENGTH_LONG).show();
					}
	            }
	        });
			dialog.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
					activity.removeDialog(DIALOG_REGISTER_PHONE_NUMBER);
	            }
	        });

		}else{
			// One-tap path: the detected number is registered without SMS verification.
			profilePrefsView = inflater.inflate(R.layout.dialog_multi_text, null);

			final String telString = PhoneNumberUtils.formatNumber(tel);
			Log.i("PingChat", "Tel: " + tel + " | telString: " + telString);
			((TextView)profilePrefsView.findViewById(R.id.text1)).setText(R.string.phone_number_detection);
			((TextView)profilePrefsView.findViewById(R.id.text2)).setText(telString);
			((TextView)profilePrefsView.findViewById(R.id.text3)).setText(R.string.confirm_register_phonenumber);
			
			dialog.setPositiveButton(R.string.txt_register, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// get device ID
					final String deviceId = preference.getString("preference_key_device_id", "");
					final String username = preference.getString("preference_key_username", "");
					final ProgressDialog progressDialog = ProgressDialog.show(activity, "",
							activity.getResources().getString(R.string.txt_registering_phonenumber));
					// Network calls run on a separate thread; every change to views goes back
					// through runOnUiThread.
					Thread checkUsername = new Thread(new Runnable() {
						@Override
						public void run() {
							try{
								// checkUsername reports whether the number is still free;
								// provisioning happens only when it is.
								boolean usernameOK = HttpHelper.checkUsername(tel);
								if (usernameOK) {
									// save user info to shared preferences
									HttpHelper.UserInfo userInfo = HttpHelper.provision(username, tel, deviceId);
									// The number and the push server from the provisioning reply
									// are committed before the UI reports success.
									editor.putString("preference_key_number", tel);
									editor.putString("preference_key_push_server", userInfo.pushServer);
									editor.commit();
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											progressDialog.dismiss();
											registerButton.setVisibility(View.GONE);
											numberText.setVisibility(View.VISIBLE);
											numberText.setText(PhoneNumberUtils.formatNumber(tel));
											Toast.makeText(activity, R.string.phonenumber_regst_success, Toast.LENGTH_SHORT).show();
										}
									});
								} else {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// The activity may have stopped while the thread ran,
											// so the progress dialog and toast are touched only if
											// it is still running.
											if (activityStatus.isActivityRunning()){
												progressDialog.dismiss();
												Toast.makeText(activity, R.string.phonenumber_regst_already_used, Toast.LENGTH_SHORT).show();
											}
										}
									});
								}
							} catch (Exception e) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (activityStatus.isActivityRunning()){
											progressDialog.dismiss();
											Toast.makeText(activity, R.string.error_regst_phonenumber, Toast.LENGTH_SHORT).show();
										}
									}
								});
								Log.e("PingChat", Log.getStackTraceString(e));
							}
						}
					});
					checkUsername.start();
					// Removing the dialog at once means the next showDialog rebuilds it with fresh
					// detection; the progress dialog covers the wait.
					activity.removeDialog(DIALOG_REGISTER_PHONE_NUMBER);
				}
			});
			dialog.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.removeDialog(DIALOG_REGISTER_PHONE_NUMBER);
				}
			});		
		}
		
		dialog.setView(profilePrefsView);
		return dialog.create();	
	}
	
	/**
     * This returns a dialog for verifying the phone number with the code sent by SMS.
     * This method doesn't show the dialog but instead returns a AlertDialog object.
	 */
	protected static AlertDialog getVerifyPhoneNumberDialog(final ActivityStatus activityStatus, final Button registerButton, final Button verifyButton, final TextView numberText, final CheckBox numberCheckBox){
		final Activity activity = activityStatus.getActivity();
		final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(activity);
		final SharedPreferences.Editor editor = preference.edit();
		LayoutInflater inflater = activity.getLayoutInflater();
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

		dialog.setTitle(R.string.txt_verify_number);
		dialog.setIcon(android.R.drawable.ic_dialog_dialer);
		

		// The stored number and code are read once, when the dialog is built, so a newer code
		// needs a rebuilt dialog; every button therefore ends with removeDialog.
		final String numberValue = preference.getString("preference_number_value", "");
		final String numberVerificationCode = preference.getString("preference_number_verification_code", "");

		View profilePrefsView = inflater.inflate(R.layout.dialog_edit_text, null);
		String verificationCodeSent = activity.getResources().getString(R.string.verification_code_sent1) + PhoneNumberUtils.formatNumber(numberValue) + activity.getResources().getString(R.string.verification_code_sent2);
		((TextView)profilePrefsView.findViewById(R.id.text1)).setText(verificationCodeSent);
		profilePrefsView.findViewById(R.id.text2).setVisibility(View.GONE);
		profilePrefsView.findViewById(R.id.text3).setVisibility(View.GONE);
		final EditText verificationCodeEdit = (EditText) profilePrefsView.findViewById(R.id.edit_text);
		verificationCodeEdit.setHint(R.string.txt_your_verification_code);
        
		dialog.setPositiveButton(R.string.txt_verify, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// check if the verification code matches
				if (!verificationCodeEdit.getText().toString().equals(numberVerificationCode)) {
					// A wrong code discards both stored values and returns the screen to its
					// register state, so a fresh code must be requested.
					editor.putString("preference_number_verification_code", "");
					editor.putString("preference_number_value", "");
					editor.commit();
					Toast.makeText(activity, R.string.verf_code_not_match, Toast.LENGTH_LONG).show();
					activity.removeDialog(DIALOG_VERIFY_PHONE_NUMBER);
					registerButton.setVisibility(View.VISIBLE);
					verifyButton.setVisibility(View.GONE);
				} else {
					// get device ID
					final String deviceId = preference.getString("preference_key_device_id", "");
					final String username = preference.getString("preference_key_username", "");
					final ProgressDialog progressDialog;
					// SetupActivity only checks that the number is free and marks it verified;
					// other hosts provision the account right away.
					if (activity instanceof SetupActivity){
						progressDialog = ProgressDialog.show(activity, "",
								activity.getResources().getString(R.string.checking_phonenumber));	
					}else{
						progressDialog = ProgressDialog.show(activity, "",
								activity.getResources().getString(R.string.regsting_phonenumber));
					}
					Thread checkUsername = new Thread(new Runnable() {
						@Override
						public void run() {
							try{
								boolean usernameOK = HttpHelper.checkUsername(numberValue);
								if (usernameOK) {
									if (activity instanceof SetupActivity){
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// The views change only while the activity is
												// running, but the number is recorded on
												// SetupActivity and the verified flag committed in
												// either case.
												if (activityStatus.isActivityRunning()){
													progressDialog.dismiss();
													verifyButton.setVisibility(View.GONE);
													numberCheckBox.setEnabled(true);
													numberCheckBox.setChecked(true);
													numberText.setVisibility(View.VISIBLE);
													numberText.setText(PhoneNumberUtils.formatNumber(numberValue));
												}
												
												((SetupActivity)activity).mNumber = numberValue; // set the number when registered
												
												// Update preferences
												editor.putInt("preference_number_verified", 1);
												editor.commit();
											}
										});
									}else{
										// Pending verification values are committed empty before
										// the provisioning call, so they are gone even if that
										// call throws.
										editor.putString("preference_number_verification_code", "");
										editor.putString("preference_number_value", "");
										editor.commit();
										// save user info to shared preferences
										HttpHelper.UserInfo userInfo = HttpHelper.provision(username, numberValue, deviceId);
										editor.putString("preference_key_number", numberValue);
										editor.putString("preference_key_push_server", userInfo.pushServer);
										editor.commit();
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (activityStatus.isActivityRunning()){
													progressDialog.dismiss();
													verifyButton.setVisibility(View.GONE);
													numberText.setVisibility(View.VISIBLE);
													numberText.setText(PhoneNumberUtils.formatNumber(numberValue));
													Toast.makeText(activity, R.string.phonenumber_regst_success, Toast.LENGTH_SHORT).show();
												}
											}
										});
									}
								} else {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (activityStatus.isActivityRunning()){
												progressDialog.dismiss();
												Toast.makeText(activity, R.string.phonenumber_regst_already_used, Toast.LENGTH_SHORT).show();
											}
										}
									});
								}
							} catch (Exception e) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (activityStatus.isActivityRunning()){
											progressDialog.dismiss();
											Toast.makeText(activity, R.string.error_regst_phonenumber, Toast.LENGTH_SHORT).show();
										}
									}
								});
								Log.e("PingChat", Log.getStackTraceString(e));
							}
						}
					});
					checkUsername.start();
					activity.removeDialog(DIALOG_VERIFY_PHONE_NUMBER);
				}
			}
		});
		// Send another clears the pending values and reopens the register dialog to request a new
		// code.
		dialog.setNeutralButton(R.string.txt_send_another, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				editor.putString("preference_number_value", "");
				editor.putString("preference_number_verification_code", "");
				editor.commit();
				registerButton.setVisibility(View.VISIBLE);
				verifyButton.setVisibility(View.GONE);
				activity.removeDialog(DIALOG_VERIFY_PHONE_NUMBER);
				activity.showDialog(DIALOG_REGISTER_PHONE_NUMBER);
            }
        });
		dialog.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.removeDialog(DIALOG_VERIFY_PHONE_NUMBER);
            }
        });
		dialog.setView(profilePrefsView);
		return dialog.create();	
	}
	
	/**
     * Returns the cache file for a captured media, creating it (and a ".nomedia" file
     * in its directory) if needed.
     * 
     * @param appendedName - appended to the file name
     * @return the file, or null if external storage is not mounted
     */
	protected static File getMediaCacheFile(String appendedName) {
		File mediaFileDir, hide;
		File mediaFile = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Files live in the app's folder on external storage; the .nomedia marker created next
			// keeps media scanners from listing them.
			mediaFileDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.rennezo.android.ping/files");
			if (!mediaFileDir.exists()) {
				boolean dirsMade = mediaFileDir.mkdirs();
				if (!dirsMade) {
					Log.e("PingChat", "Failed to create directory!!");
				}
			}
			hide = new File(mediaFileDir, ".nomedia");
			if (!hide.exists()) {
				try {
					hide.createNewFile();
				} catch (IOException e1) {
					Log.e("PingChat", Log.getStackTraceString(e1));
				}
			}

			// For example appendedName _x gives mediaCache_x; an existing file with that name is
			// reused as it is.
			mediaFile = new File(mediaFileDir, "mediaCache" + appendedName);
			if (!mediaFile.exists()){
				try {
					// Creation failures are only logged, so the returned File may not exist on
					// disk.
					mediaFile.createNewFile();
				} catch (IOException e) {
					Log.e("PingChat", Log.getStackTraceString(e));
				}
			}

		}
		return mediaFile;
	}
	
	/**
	 * Launches the picker, recorder or action for a request code, passing the same code to
	 * startActivityForResult so the host's result handler can tell them apart; a code with no
	 * case, such as -1, does nothing.
	 */
	private static void onSelectAttachmentChoice(int requestCode, Activity host)
	{
		switch (requestCode)
		{
		case REQST_CHOOSE_EXISTING_VIDEO:
	        Intent intent = new Intent(Intent.ACTION_PICK);
	        intent.setType("video/*");
			host.startActivityForResult(intent, REQST_CHOOSE_EXISTING_VIDEO);
			break;
			
		case REQST_CHOOSE_EXISTING_PHOTO:
	        intent = new Intent(Intent.ACTION_PICK);
	        intent.setType("image/*");
			host.startActivityForResult(intent, REQST_CHOOSE_EXISTING_PHOTO);
			break;

		case REQST_TAKE_PHOTO:
	        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The current time in milliseconds names the cache file and is stored on the host, so
			// the result handler can find the photo the camera wrote.
			String photoTakenTime = String.valueOf(System.currentTimeMillis()) ;
			if (host instanceof ConvActivity) ((ConvActivity) host).mPhotoTakenTime = photoTakenTime;
			if (host instanceof NewMessageActivity) ((NewMessageActivity) host).photoTakenTime = photoTakenTime;
			File mediaFile = getMediaCacheFile(photoTakenTime);
			if (mediaFile != null) {
				// EXTRA_OUTPUT makes the camera write the full photo into the cache file instead
				// of returning a small preview.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mediaFile));
				host.startActivityForResult(intent, REQST_TAKE_PHOTO);
			} else {
				// Without mounted external storage there is no cache file to write to, so the
				// capture is not started.
				Toast.makeText(host, R.string.ext_storage_unavailable, Toast.LENGTH_LONG).show();
			}
			break;

		case REQST_RECORD_VIDEO:
	        intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			// low video quality
	        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
			host.startActivityForResult(intent, REQST_RECORD_VIDEO);
			break;

		case REQST_RECORD_VOICE_NOTE:
	        intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
	        // The recorder is asked to stop at MEDIA_MAXIUM_SIZE bytes.
	        intent.putExtra("android.provider.MediaStore.extra.MAX_BYTES", MEDIA_MAXIUM_SIZE);
			host.startActivityForResult(intent, REQST_RECORD_VOICE_NOTE);
			break;

		case REQST_EXTERNAL_SOUND_CLIP:
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
			host.startActivityForResult(intent, REQST_EXTERNAL_SOUND_CLIP);
			break;
			
		case REQST_CHOOSE_LOCATION:
	        // Find location on a map (pass query to maps application)
	        Uri.Builder builder = new Uri.Builder();
	        // A bare geo: URI opens a map viewer without any query.
	        builder.scheme("geo");
	        intent = new Intent(Intent.ACTION_VIEW, builder.build());
	        host.startActivityForResult(intent, REQST_CHOOSE_LOCATION);
	        break;
		
		// These two codes require a ConvActivity host, which acts on the media it already has
		// open.
		case REQST_EMAIL_MEDIA:
			((ConvActivity)host).emailMedia();
			break;

		case REQST_SAVE_MEDIA:
			((ConvActivity)host).saveMedia();
			break;

		case REQST_CHOOSE_CONTACT:
			ContactAccessor mContactAccessor;
			// The accessor supplies the contact-picker intent whose result arrives under
			// REQST_CHOOSE_CONTACT.
			mContactAccessor = ContactAccessor.getInstance(host);
			// Get the URI that points to the selected contact
			host.startActivityForResult(mContactAccessor.getContactPickerIntent(), REQST_CHOOSE_CONTACT);
			break;
		}
	}
	
	
	/**
	 * Decodes a photo downsampled to fit a length limit, or returns null when no downsampling is
	 * needed, in which case callers use the original file. The limit is MAX_IMAGE_LENGTH, or 1.2
	 * times mMaxThumbnailLength for thumbnails.
	 */
	protected static Bitmap compressPhoto(File mediaFile, boolean thumb){
		 
		//check the image size first then scale the image (if necessary) to desired size
		BitmapFactory.Options opts = new BitmapFactory.Options(); //First decode with inJustDecodeBounds=true to check dimensions
		opts.inJustDecodeBounds = true;
		// Bounds-only decode: no pixels are loaded, only outWidth and outHeight are filled.
		BitmapFactory.decodeFile(mediaFile.getAbsolutePath(), opts);
		Bitmap photo = null;		
		int height = opts.outHeight;
		int width = opts.outWidth;
		int longer = (width > height ? width : height);
		if(DEBUG_VERBOSE) Log.v("PingChat", "Photo size: " + height + "x" + width);
		
		double lengthlimit = MAX_IMAGE_LENGTH;
		if (thumb){
			lengthlimit = mMaxThumbnailLength * 1.2;
		}
		if(longer > lengthlimit){
			//scale by factor of sample size
			if (mPhotoScaleMethod == PHOTO_SCALE_BY_DIVISION){
		        // Division: a longer side of 2000 with a limit of 700 gives ceil(2.86) = 3.
		        int inSampleSize = (int)Math.ceil((double) longer / lengthlimit);
		        opts.inSampleSize = inSampleSize;				
			}else if (mPhotoScaleMethod == PHOTO_SCALE_BY_LOG){
		        // Power of two: the same 2000 and 700 give log2(2.86) = 1.51, rounded up to 2, so
		        // a sample size of 4.
		        int inSampleSize = (int)Math.pow(2, Math.ceil((Math.log((double) longer / lengthlimit) / Math.log(2))));
		        opts.inSampleSize = inSampleSize;
			}
			
			if(DEBUG_VERBOSE) Log.v("PingChat", "Photo decoded with Sample Size: " + opts.inSampleSize);
			opts.inJustDecodeBounds = false;
			
			photo = BitmapFactory.decodeFile(mediaFile.getAbsolutePath(), opts);
		}
			
		
		return photo;
	}

	
	/**
	 * Produces a downsampled photo encoded as PNG, or the file's original bytes when compressPhoto
	 * found it small enough. A read failure is logged and yields an empty or partial stream, not
	 * null.
	 */
	protected static ByteArrayOutputStream compressPhotoToOutputStream(File mediaFile){
		ByteArrayOutputStream mediaOutputStream = new ByteArrayOutputStream();
		Bitmap photo = compressPhoto(mediaFile, false);
		if (photo == null){
			try{
				final FileInputStream in = new FileInputStream(mediaFile);
				// writeStream closes both streams; closing the in-memory output has no effect, so
				// it stays usable afterwards.
				Common.writeStream(in, mediaOutputStream);	
				in.close();
			}catch(FileNotFoundException e){
				Log.e("PingChat", Log.getStackTraceString(e));
			} catch (IOException e) {
				Log.e("PingChat", Log.getStackTraceString(e));
			}
		} else{
			// PNG is lossless, so the quality argument 100 has no effect; the bitmap is recycled
			// once encoded.
			photo.compress(Bitmap.CompressFormat.PNG, 100, mediaOutputStream);
			photo.recycle();
		}
		return mediaOutputStream;
	}
	
	protected static ByteArrayOutputStream getMediaOutputStream(boolean isPhoto, final File mediaFile, final Context host){		
		// Photos go through compression; other media are copied whole under the size cap, and that
		// path can return null.
		return  !isPhoto ? writeMediaToOutputStream(mediaFile, host) : compressPhotoToOutputStream(mediaFile);
	}
	
	
	
	/**
     * Reads the media file into a stream.
     * @return null if the file is larger than MEDIA_MAXIUM_SIZE
     */
    protected static ByteArrayOutputStream writeMediaToOutputStream(File mediaFile, Context host){
    	
		// Files over the cap are refused with a toast: a 3,145,728-byte file reports 3072 KB and
		// returns null.
		long mediaSize = mediaFile.length();
		ByteArrayOutputStream mediaOutputStream = new ByteArrayOutputStream();
		if (mediaSize > Common.MEDIA_MAXIUM_SIZE) {
			String errorText = host.getResources().getString(R.string.error_media_exceed_size1) + (int) (mediaSize / 1024.0)
			+ host.getResources().getString(R.string.error_media_exceed_size2);
			Toast.makeText(host, errorText, Toast.LENGTH_SHORT).show();
			return null;
		} else {
			try {
				final FileInputStream in = new FileInputStream(mediaFile);
				
				if (mediaSize <= Common.MEDIA_MAXIUM_SIZE) {
					final byte[] ch = new byte[8192];
					int len;
					while ((len = in.read(ch)) != -1) {
						mediaOutputStream.write(ch, 0, len);
					}
					in.close();
				} else {
					return null;
				}
			} catch (FileNotFoundException e) {
				// Open or read failures show a toast and still return the stream, possibly empty.
				Toast.makeText(host, R.string.error_find_media_file, Toast.LENGTH_SHORT).show();
				Log.e("PingChat", Log.getStackTraceString(e));
			} catch (IOException e) {
				Toast.makeText(host, R.string.error_open_media, Toast.LENGTH_SHORT).show();
				Log.e("PingChat", Log.getStackTraceString(e));
			}
		}
		return mediaOutputStream;
	}
	
	/**
	 * Returns false when storage is not writable, a file cannot be opened or created, or the copy fails.
	 */
	protected static boolean saveMediaToExternalStorage(Activity host, File file, int attachment_type){
		// if SD card is mounted, then save the captured photo in the SD card
		String state = Environment.getExternalStorageState();
		File outputfile;
		FileOutputStream out;
		String mimeType;
		// Only a writable mount copies the file; read-only and missing storage show the same toast
		// and return false.
		if (Environment.MEDIA_MOUNTED.equals(state)){
			try {
				FileInputStream in = new FileInputStream(file);
				// type 3 is video, type 2 is photo
				if(attachment_type == DatabaseHelper.MESSAGE_TYPE_VIDEO){
					// Folder and extension follow the message type: videos go to Movies as .3gp,
					// photos to Pictures as .jpg, anything else to Music as .amr, each named as
					// the cache file plus that extension.
					outputfile = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES), file.getName() + ".3gp");	
					mimeType = "video/*";
				}else if (attachment_type == DatabaseHelper.MESSAGE_TYPE_PHOTO){
					outputfile = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES), file.getName() + ".jpg");
					mimeType = "image/*";
				}else{
					outputfile = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC), file.getName() + ".amr");	
					mimeType = "audio/*";
				}
				File parentDirectory = outputfile.getParentFile();
				if (!parentDirectory.exists()) parentDirectory.mkdirs();
				
				if (!outputfile.exists()) outputfile.createNewFile();
				// FileOutputStream truncates an existing file, so saving the same media twice
				// overwrites the first copy.
				out = new FileOutputStream(outputfile);
				if (Common.writeStream(in, out) < 0)
					return false;
				// The scan makes the saved file show up in the device's gallery and music apps.
				new MediaScannerNotifier(host, outputfile.getAbsolutePath(), mimeType);
				return true;
			} catch (FileNotFoundException e) {
				Log.e("PingChat", "could not open media file input/output stream");
				Log.e("PingChat", Log.getStackTraceString(e));
			} catch (IOException e) {
				Log.e("PingChat", "failed to create the file for store");
				Log.e("PingChat", Log.getStackTraceString(e));
			}
		}else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// we can only read the media
			Toast.makeText(host, R.string.error_open_external, Toast.LENGTH_SHORT).show();
			Log.e("PingChat","Error in opening external storage: can only read files, but cannot write.");
		} else {
			// external storage is not available at all
			Toast.makeText(host, R.string.error_open_external, Toast.LENGTH_SHORT).show();
			Log.e("PingChat","Error in opening external storage: other states");
		}
		return false;
	}
	
	/**
	 * Copies in 8 KB chunks and returns the byte count, closing both streams on success; an I/O
	 * failure is logged and returns -1. Once more than BUFFER_SIZE_LIMIT bytes have passed, the
	 * output is flushed after every chunk, that is from the 257th full chunk on.
	 */
	protected static long writeStream(final InputStream in, final OutputStream out) {		
		int len;
		long size = 0;
		final byte[] ch = new byte[8192];
		try {
			while ((len = in.read(ch)) != -1) {
				size += len;
				out.write(ch, 0, len);
				if (size > BUFFER_SIZE_LIMIT){
					out.flush();
				}
			}
			out.flush();
			out.close();
			in.close();
			return size;
		} catch (IOException e) {
			Log.e("PingChat", "failed to write the file");
			Log.e("PingChat", Log.getStackTraceString(e));
		}
		return -1;
	}
	
	protected static File getThumbnailFile(File image){
		// For example /x/p.jpg maps to /x/thumbnail_p.jpg in the same folder.
		return new File(image.getParent(), "thumbnail_" + image.getName());
	}
	
	/*
	 * Check if the media file with this current message state
	 * exists
	 */
	protected static boolean hasMediaFile(int messageState){
		// Used by DeleteConversationTask to choose which message files to remove; only complete,
		// sending and sending-aborted states qualify.
		return (messageState == DatabaseHelper.MESSAGE_STATE_COMPLETE
				|| messageState == DatabaseHelper.MESSAGE_STATE_SENDING
				|| messageState == DatabaseHelper.MESSAGE_STATE_SENDING_ABORTED);
	}
	
	/**
	 * Keeps only digits and drops the zeros before the first nonzero digit: +00 12-034 becomes
	 * 12034, 000 becomes an empty string, and null also gives an empty string.
	 */
	public static String stripSymbolsAndLeadingZeros(String tempTel){
		String tel = "";
		String ch = null;
		boolean checkingLeadingZeros = true;
		if (tempTel != null){
			for (int i=0; i<tempTel.length(); i++)
            {
                ch = tempTel.substring(i,i+1);
                if (Character.isDigit(ch.charAt(0)))
                {
                	if (checkingLeadingZeros){
                		if (!ch.equals("0")){  // if it is not 0
    						tel += ch;
                			checkingLeadingZeros = false;
                		}                		
                	}else{
						tel += ch;
						checkingLeadingZeros = false;
                	}
                }
            }			
		}
		return tel;
	}
	
}
