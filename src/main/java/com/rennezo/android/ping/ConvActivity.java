/*
 * Shows one conversation, with a single buddy or a group, as a list of message bubbles, and lets
 * the user send text and media and act on each message. onCreate works out the participants from
 * the launching intent, builds the header and the list, and onResume reloads every row from the
 * database through refreshContent and registers for callbacks. The fetch and transport services
 * call back through updateUI and the MessageTransportListener methods, which find the affected
 * Message in one of two lookup tables and refresh the adapter on the UI thread. The activity's own
 * intent extras hold media paths, types and resend data as they pass from a picker result through
 * a confirmation dialog to sendMessage.
 */
package com.rennezo.android.ping;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Both listener interfaces are served here. Their callbacks change Message objects that the
 * adapter also reads, and every adapter refresh they cause is posted with runOnUiThread.
 */
public class ConvActivity extends Activity implements FetchListener, MessageTransportListener
{
	/**
	 * Milliseconds for one full turn of the download spinner, passed to setDuration of its
	 * repeating RotateAnimation.
	 */
	private static final int SPINNER_SPEED = 800;
	/**
	 * Item id of the single options-menu entry, which asks for confirmation before the whole
	 * conversation is deleted.
	 */
	private static final int MENU_CLEAR = Menu.FIRST;
	/**
	 * Cache file name of the photo the camera is writing. storeCache_confirmAndSend passes it to
	 * Common.getMediaCacheFile for REQST_TAKE_PHOTO, so it must be set before that result arrives;
	 * this class only reads it.
	 */
	protected String mPhotoTakenTime = null;
	/**
	 * Own gid from the default shared preferences, sent as the sender of each outgoing message; it
	 * is "" when the preference is missing.
	 */
	private String mGid;
	/**
	 * Alternative header bars for a one-to-one conversation. onLink and onUnlink swap which one
	 * sits in mHeaderView, and both stay null in a group conversation.
	 */
	private LinearLayout mLinkaddrView, mUnlinkaddrView;
	/**
	 * Container added to the list as its header view. It holds the link bar, the unlink bar or the
	 * group contacts bar.
	 */
	private LinearLayout mHeaderView;
	private ListView mMessageListView;
	private DatabaseHelper mDatabaseHelper;
	private ContactAccessor mContactAccessor;
	private SQLiteDatabase mDatabase;
	/**
	 * mIsRunning is true between onResume and onPause, and background callbacks check it before
	 * showing dialogs or storing avatars. mIsGroup is decided once in onCreate from the number of
	 * gids.
	 */
	private boolean mIsRunning = false, mIsGroup = false;
	/**
	 * Sorted gids of the conversation partners. It is empty when only a key is known, and
	 * sendMessage's lookup or onBuddiesUpdate fills or replaces its entries.
	 */
	private TreeSet<String> mBuddies;
	private TextView mTitleBar;
	/**
	 * Key used to find the buddy in the cache when no gid is available yet. It can stay null when
	 * the activity was started with gids only.
	 */
	private String mBuddyKey;
	private MessageAdapter mMessageAdapter;
	private EditText mMessageEditText;
	private Button mSendMessageButton;
	/**
	 * Original media path mapped to the prepared path, for preparations that finish before the
	 * message row exists. sendMessage reads it to store the prepared path and start in SENDING
	 * state.
	 */
	private Hashtable<String, String> mMediaPreparation;
	/**
	 * Own completed messages still waiting for a read receipt, keyed by server time, so that a
	 * receipt in updateUI can set their checked flag.
	 */
	private Hashtable<String, Message> mServerTimeToMessage;
	/**
	 * Messages added in any state other than complete, keyed by their local timestamp. The
	 * transport callbacks and a resend find their Message here.
	 */
	private Hashtable<Long, Message> mTimeStampToMessage;
	/**
	 * Avatar bitmaps by contact URI, filled by the caching task and recycled in onDestroy.
	 */
	private Hashtable<Uri, Bitmap> mAvatarsMap;
	/**
	 * Activity request code mapped to message type. storeCache_confirmAndSend uses it for the
	 * media_type extra and to choose which confirmation dialog to show.
	 */
	private Hashtable<Integer, Integer> mTableRequestToType;
	/**
	 * Backing list of the adapter. The adapter is built on this same list, so code changes it and
	 * then calls notifyDataSetChanged to update the screen.
	 */
	private ArrayList<Message> mMessageList = new ArrayList<Message>();
	private GoogleAdView mGoogleAdView = null;
	/**
	 * Running avatar task, kept so that a new run or onStop can cancel it.
	 */
	private Common.BitmapCachingTask<Uri> mAvatarsCachingTask = null;
	
	// populate the mAvatarsMap with the contact URIs as keys and Bitmap pictures as values
	private void setupAvatarCache() {
		// put all URIs in an ArrayList
		ArrayList<Uri> contactUris = new ArrayList<Uri>();
		// Distinct contact URIs only, so two gids linked to the same contact load one avatar.
		for (String buddyGid : mBuddies) {
			BuddyAttr buddyInfo = Common.allBuddiesCache.getInfoByGid(buddyGid);
			Uri contactUri = buddyInfo.mContactUri;
			if (contactUri != null && !contactUris.contains(contactUri)) contactUris.add(contactUri);
		}
		// refreshContent runs this on every resume of a group, so a previous run still in progress
		// is cancelled before a new one starts.
		if (mAvatarsCachingTask != null && mAvatarsCachingTask.getStatus() == AsyncTask.Status.RUNNING) mAvatarsCachingTask.cancel(true);
		mAvatarsCachingTask = new Common.BitmapCachingTask<Uri>(this) {
			@Override
			public void onCachingDone() {
				// The bar was first drawn with default avatars. Rebuilding it after all bitmaps
				// are cached shows the loaded pictures.
				addViewsForContacts();
			}
			@Override
			public void onBitmapCached(Uri contactUri, Bitmap avatar) {
				// Results that arrive after onPause are dropped instead of being stored.
				if (mIsRunning) mAvatarsMap.put(contactUri, avatar);
			}
		};
		// The array becomes the varargs of execute; it is empty when no buddy has a contact URI.
		mAvatarsCachingTask.execute(contactUris.toArray(new Uri[0]));
	}
	
	// rebuilds the avatar bar of a group conversation; UI ops must be run on the UI thread
	public void addViewsForContacts() {
		LinearLayout groupBuddiesBar = (LinearLayout) mHeaderView.findViewById(R.id.contacts_container);
		// The bar is rebuilt from scratch each call. refreshContent calls this once with an empty
		// avatar map and again, through onCachingDone, once the avatars are loaded.
		groupBuddiesBar.removeAllViews();
		Bitmap defaultAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.phone_contact_avatar);
		// add group avatars
		for (final String buddyGid : mBuddies) {
			View contactView = getLayoutInflater().inflate(R.layout.conv_contact_item, null);
			ImageView avatarView = (ImageView) contactView.findViewById(R.id.contact_avatar);
			BuddyAttr buddyInfo = Common.allBuddiesCache.getInfoByGid(buddyGid);
			// assign Bitmap to each image view
			Bitmap avatar = null;
			// An avatar comes from the cache by contact URI, or is the default picture for a
			// linked buddy. An unlinked buddy with nothing cached gets a null bitmap, so its image
			// view stays empty.
			if (buddyInfo.mContactUri != null) avatar = mAvatarsMap.get(buddyInfo.mContactUri);
			if (avatar == null && buddyInfo.mIsLinked) {
				avatar = defaultAvatar;
			}
			avatarView.setImageBitmap(avatar);
			// set on click listener to each avatar view
			contactView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Tapping an avatar opens a separate one-to-one conversation, passing a
					// one-element gid set under the extra that onCreate reads.
					Intent intent = new Intent(v.getContext(), ConvActivity.class);
					TreeSet<String> temp = new TreeSet<String>();
					temp.add(buddyGid);
					intent.putExtra("com.rennezo.android.buddy_gids", temp);
					startActivity(intent);
				}
			});
			((TextView) contactView.findViewById(R.id.contact_name)).setText(Common.allBuddiesCache.getInfoByGid(buddyGid).mDisplayName);
			groupBuddiesBar.addView(contactView);
		}
	}
	
	/**
	 * In-memory form of one list row, built by addMessageToScreen. For media, the message field
	 * holds a file path or URL that is replaced as the item moves through preparation, upload and
	 * download. checked records a read receipt, and displayTime is fixed when the row is appended.
	 */
	private class Message {
		int senderType;	// 0 represents self, 1 represents others
		int messageType;
		String senderGids;
		String message;
		long messageTime;
		boolean checked;
		int messageState;
		boolean displayTime;
		
		public Message(int senderType, int messageType, String senderGids, long messageTime, String message, boolean checked, int mediaState, boolean displayTime) {
			this.senderType = senderType;
			this.messageType = messageType;
			this.senderGids = senderGids;
			this.messageTime = messageTime;
			this.message = message;
			this.checked = checked;
			this.messageState = mediaState;
			this.displayTime = displayTime;
		}
				
		/**
		 * Same local calendar day gives only the 12-hour time, for example "03:07 PM". Any other
		 * day adds the abbreviated month and day in front, as in "MMM d hh:mm a".
		 */
		private String getFormattedTime() {
			Date date = new Date(messageTime);
			Date currentDate = new Date();
			SimpleDateFormat formatter;
			if (date.getDate() == currentDate.getDate() && date.getMonth() == currentDate.getMonth() && date.getYear() == currentDate.getYear()) {
				formatter = new SimpleDateFormat("hh:mm a");
			} else {
				formatter = new SimpleDateFormat("MMM d hh:mm a");
			}
			return formatter.format(date);
		}
	}
	
	@Override
	public void updateUI(final LinkedList<FetchService.MessageUpdate> messageUpdates) {
		// The fetch service hands over a batch. It is applied on the UI thread because the adapter
		// reads mMessageList there.
		runOnUiThread(new Runnable() {
			public void run() {
				for (int i = 0; i < messageUpdates.size(); i++) {
					FetchService.MessageUpdate messageUpdate = messageUpdates.get(i);
					// type 20 is a read receipt for a message already on screen
					if (messageUpdate.messageType == DatabaseHelper.MESSAGE_TYPE_RECEIPT) {
						// A receipt whose server time is not in the table changes nothing, as with
						// a message of another conversation or one already marked checked.
						Message receiptSource = mServerTimeToMessage.get(messageUpdate.server_time);
						if (receiptSource != null) receiptSource.checked = true;
					} else {
						// Incoming messages are appended as FROM_TYPE_BUDDY and unchecked. The
						// sender's gids are kept so that a group row can show the sender's name.
						addMessageToScreen(messageUpdate.message, messageUpdate.messageType, DatabaseHelper.FROM_TYPE_BUDDY, messageUpdate.buddyGids, Long.valueOf(messageUpdate.timestamp), messageUpdate.server_time, false, messageUpdate.mediaState);
					}
				}
				// One adapter refresh per batch, skipped for an empty batch.
				if (messageUpdates.size() > 0) mMessageAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// start Flurry session
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		// Window features must be requested before setContentView; Android throws if a feature is
		// requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// progress window feature
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.conv_activity);
		// The buddies cache is static and shared. The first creation builds it on this thread.
		// Later ones reuse it and refresh it on a worker thread, then reload the list only if this
		// activity is still in the foreground.
		if (Common.allBuddiesCache == null) {
			Common.allBuddiesCache = new Common.BuddiesCache(this);
		} else {
			// refresh the buddies cache off the UI thread
			new Thread(new Runnable() {
				public void run() {
					Common.allBuddiesCache.refreshData();
					runOnUiThread(new Runnable() {
						public void run() {
							if (mIsRunning) refreshContent();
						}
					});

				}
			}).start();
		}
		mContactAccessor = ContactAccessor.getInstance(this);
		mBuddies = new TreeSet<String>();
		mMediaPreparation = new Hashtable<String, String>();
		mServerTimeToMessage = new Hashtable<String, Message>();
		mTimeStampToMessage = new Hashtable<Long, Message>();
		// maps activity request codes to media types
		mTableRequestToType = new Hashtable<Integer, Integer>();
		mTableRequestToType.put(Common.REQST_CHOOSE_EXISTING_VIDEO, DatabaseHelper.MESSAGE_TYPE_VIDEO);
		mTableRequestToType.put(Common.REQST_RECORD_VIDEO, DatabaseHelper.MESSAGE_TYPE_VIDEO);
		mTableRequestToType.put(Common.REQST_CHOOSE_EXISTING_PHOTO, DatabaseHelper.MESSAGE_TYPE_PHOTO);
		mTableRequestToType.put(Common.REQST_TAKE_PHOTO, DatabaseHelper.MESSAGE_TYPE_PHOTO);
		mTableRequestToType.put(Common.REQST_EXTERNAL_SOUND_CLIP, DatabaseHelper.MESSAGE_TYPE_VOICE);
		mTableRequestToType.put(Common.REQST_RECORD_VOICE_NOTE, DatabaseHelper.MESSAGE_TYPE_VOICE);
		mTableRequestToType.put(Common.REQST_CHOOSE_CONTACT, DatabaseHelper.MESSAGE_TYPE_CONTACT);
		mTableRequestToType.put(Common.REQST_CHOOSE_LOCATION, DatabaseHelper.MESSAGE_TYPE_MAP);
		mAvatarsMap = new Hashtable<Uri, Bitmap>();
		mDatabaseHelper = new DatabaseHelper(this);
		// The writable database stays open for the activity's life; onDestroy closes the helper.
		mDatabase = mDatabaseHelper.getWritableDatabase();
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// For a SENDTO intent, the key is the URI path without its leading slash, cut at the first
		// space, "(" or "/". A path "/5551234 (home)" gives the key "5551234".
		if (Intent.ACTION_SENDTO.equals(intent.getAction()) && intent.getData() != null) {
			Uri data = getIntent().getData();
			String path = data.getPath();
			String text = path.substring(1, path.length());
			StringTokenizer st = new StringTokenizer(text, " (/");
			text = st.nextToken();
			mBuddyKey = text;
		} else {
			// Otherwise the extras carry either a gid set, whose first gid supplies the key when
			// the cache knows it, or a buddy key directly.
			if (extras.containsKey("com.rennezo.android.buddy_gids")) {
				mBuddies = (TreeSet<String>) extras.getSerializable("com.rennezo.android.buddy_gids");
				if (Common.allBuddiesCache.getInfoByGid(mBuddies.first()) != null) {
					mBuddyKey = Common.allBuddiesCache.getInfoByGid(mBuddies.first()).mKey;
				}
			} else if (extras.containsKey("com.rennezo.android.buddy_key")) {
				mBuddyKey = extras.getString("com.rennezo.android.buddy_key");
			}
		}
		// With only a key, the gid comes from the cache when the cached buddy has one. If not,
		// mBuddies stays empty and sendMessage looks the gid up before the first send.
		if (mBuddies.isEmpty()) {
			BuddyAttr buddy = Common.allBuddiesCache.getInfoByKey(mBuddyKey);
			if (buddy != null && buddy.mGid != null) mBuddies.add(buddy.mGid);
		}
		// A conversation is a group when it has more than one gid. Nothing recomputes this later.
		mIsGroup = mBuddies.size() > 1;
		mGid = PreferenceManager.getDefaultSharedPreferences(this).getString(
            "preference_key_gid", "");
		// The static thumbnail size is chosen once per process from screen density and kept for
		// later activities.
		if (Common.mMaxThumbnailLength == 0) {
			if (Reflect.isHighDensity(this)) {
				Common.mMaxThumbnailLength = Common.MAX_THUMBNAIL_LENGTH_HIGH_DENSITY;
			} else {
				Common.mMaxThumbnailLength = Common.MAX_THUMBNAIL_LENGTH_LOW_DENSITY;
			}
		}
		mTitleBar = (TextView) findViewById(R.id.buddy);
		// Title choice: a group label for groups; for key-only conversations the cached display
		// name, or else the key; for one gid its cached display name, or else the key, or else the
		// raw gid.
		if (mIsGroup) {
			mTitleBar.setText(R.string.txt_group_msg);
		} else if (mBuddies.isEmpty()) {
			BuddyAttr buddy = Common.allBuddiesCache.getInfoByKey(mBuddyKey);
			if (buddy != null && buddy.mDisplayName != null) {
				mTitleBar.setText(BuddyAttr.formatDisplayname(buddy.mDisplayName));
			} else {
				mTitleBar.setText(BuddyAttr.formatDisplayname(mBuddyKey));
			}
		} else {
			BuddyAttr buddy = Common.allBuddiesCache.getInfoByGid(mBuddies.first());
			if (buddy == null) {
				Log.e("PingChat",
					"could not find a buddy's info according to the gid: "
						+ mBuddies.first());
				mTitleBar
					.setText(mBuddyKey == null ? mBuddies.first() : BuddyAttr.formatDisplayname(mBuddyKey));
			} else {
				mTitleBar.setText(BuddyAttr.formatDisplayname(buddy.mDisplayName));
			}
		}
		// initialize attachment button listener
		(findViewById(R.id.conv_attach_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(Common.DIALOG_ATTACHMENT);
			}
		});
		mMessageEditText = (EditText) findViewById(R.id.message_box);
		// The send button is enabled and focusable only while the box has text. mSendMessageButton
		// is assigned further down in onCreate, and this watcher runs only on later edits.
		mMessageEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable s) {
				if (mMessageEditText.getText().toString().equals("")) {
					mSendMessageButton.setEnabled(false);
					mSendMessageButton.setFocusable(false);
				} else {
					mSendMessageButton.setEnabled(true);
					mSendMessageButton.setFocusable(true);
				}

			}
		});
		// The keyboard's send action does what the send button does and also hides the soft
		// keyboard. The text is read before the box is cleared, and sendMessage may put it back
		// while a gid lookup runs.
		mMessageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					String message = mMessageEditText.getText().toString();
					mSendMessageButton.setFocusable(false);
					mMessageEditText.setText("");
					mMessageEditText.requestFocus();
					sendMessage(message, DatabaseHelper.MESSAGE_TYPE_TEXT);
					InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mMessageEditText.getApplicationWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
					handled = true;
				}
				return handled;
			}
		});
		mSendMessageButton = (Button) findViewById(R.id.send_message);
		mSendMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The text is captured first, then the box is cleared and refocused, then the
				// message is sent.
				String message = mMessageEditText.getText().toString();
				mSendMessageButton.setFocusable(false);
				mMessageEditText.setText("");
				mMessageEditText.requestFocus();
				sendMessage(message, DatabaseHelper.MESSAGE_TYPE_TEXT);
			}
		});
		mHeaderView = new LinearLayout(this);
		// initialize the header view
		if (!mIsGroup) {
			mUnlinkaddrView = (LinearLayout) getLayoutInflater().inflate(R.layout.conv_unlinkitem, null);
			(mUnlinkaddrView.findViewById(R.id.unlink)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Errors from the contact accessor are only logged, and the header still
					// switches to the link bar.
					try {
						mContactAccessor.unlinkContact(Common.allBuddiesCache.getInfoByKey(mBuddyKey).mNumberUsername);
					} catch (Exception e) {
						Log.e("PingChat", Log.getStackTraceString(e));
					}
					onUnlink();
				}
			});
			(mUnlinkaddrView.findViewById(R.id.contact_info)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent seeContact = mContactAccessor.getContactViewIntent(Common.allBuddiesCache.getInfoByKey(mBuddyKey).mContactUri);
					startActivity(seeContact);
				}
			});
			mLinkaddrView = (LinearLayout) getLayoutInflater().inflate(R.layout.conv_addrlinkitem, null);
			(mLinkaddrView.findViewById(R.id.link_addrbook)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Linking: without a cache entry an error dialog is shown. A buddy missing
					// from the address book is added first. If that alone links it, onLink
					// finishes without the picker; otherwise the cache is refreshed in the
					// background and the contact picker opens, with its result handled in
					// onActivityResult.
					if (Common.allBuddiesCache.getInfoByKey(mBuddyKey) == null) {
						showDialog(Common.DIALOG_INVALID_CONTACT_FOR_LINK);
					} else {
						String buddyNumberUsername = Common.allBuddiesCache.getInfoByKey(mBuddyKey).mNumberUsername;
						if (!mContactAccessor.isBuddyExisting(buddyNumberUsername)) {
							mContactAccessor.addToContactBook(buddyNumberUsername);
							if (mContactAccessor.isBuddyLinked(buddyNumberUsername)) {
								onLink(mContactAccessor.getContactName(buddyNumberUsername));
								return;
							} else {
								new Thread(new Runnable() {
									public void run() {
										Common.allBuddiesCache.refreshData();
									}
								}).start();
							}
						}
						Intent pickContact = mContactAccessor.getContactPickerIntent();
						startActivityForResult(pickContact, Common.REQST_LINK_CONTACT_RESULT);
					}
				}
			});
			// The initial header follows the cached linked flag; a buddy unknown to the cache gets
			// the link bar.
			if (Common.allBuddiesCache.getInfoByKey(mBuddyKey) != null && Common.allBuddiesCache.getInfoByKey(mBuddyKey).mIsLinked) {
				mHeaderView.addView(mUnlinkaddrView);
			} else {
				mHeaderView.addView(mLinkaddrView);
			}
		} else {
			// initialize the "to:" bar for group messages
			LinearLayout groupBuddiesBarScrollView = (LinearLayout) getLayoutInflater().inflate(R.layout.conv_group_contacts, null);
			mHeaderView.addView(groupBuddiesBarScrollView);
		}
		mMessageListView = (ListView) findViewById(R.id.message_list);
		// In normal transcript mode, the list scrolls to the newest row on data changes only when
		// the last row is already visible.
		mMessageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		mMessageListView.setSelector(android.R.color.transparent);
		mMessageListView.setItemsCanFocus(true);
		mMessageListView.setVerticalFadingEdgeEnabled(false);
		// The header is added before setAdapter, as older ListView versions require.
		mMessageListView.addHeaderView(mHeaderView);
		mMessageListView.setHeaderDividersEnabled(false);
		mMessageAdapter = new MessageAdapter(this, R.layout.conv_message_container);
		mMessageListView.setAdapter(mMessageAdapter);
		// hide the ad while the soft keyboard is shown and bring it back when it goes away
		final ViewTreeObserver softKeyboardObserver = mMessageListView.getViewTreeObserver();
		softKeyboardObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			boolean showingAd = false;
			TranslateAnimation exitAnimationAd = null, exitAnimationFooter = null, enterAnimationAd = null, enterAnimationFooter = null;
			View adView = null;
			View footer = null;
			int animationTime = 300;
			
			public void onGlobalLayout() {

				// The animations are built once, on the first layout pass, because the footer's
				// slide distance is the ad container's measured height in absolute pixels.
				if (exitAnimationAd == null) {
					adView = findViewById(R.id.adcontainer);
					footer = findViewById(R.id.conv_footer);
					// The ad exits from its own place down by its full height and enters from
					// there back up, with both moves relative to its own size.
					exitAnimationAd = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
						0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
						0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
					// The footer exit starts one ad height above its new place and moves down.
					// After the ad is gone the footer is laid out lower, so it appears to slide
					// down from where it was. The enter animation does the reverse.
					exitAnimationFooter = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
						0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE,
						(adView.getHeight() * -1), Animation.RELATIVE_TO_SELF, 0.0f);
					enterAnimationAd = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
						0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
						1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					enterAnimationFooter = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
						0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE,
						adView.getHeight(), Animation.RELATIVE_TO_SELF, 0.0f);
					exitAnimationAd.setInterpolator(new LinearInterpolator());
					exitAnimationFooter.setInterpolator(new LinearInterpolator());
					enterAnimationAd.setInterpolator(new LinearInterpolator());
					enterAnimationFooter.setInterpolator(new LinearInterpolator());
					exitAnimationAd.setDuration(animationTime);
					exitAnimationFooter.setDuration(animationTime);
					enterAnimationAd.setDuration(animationTime);
					enterAnimationFooter.setDuration(animationTime);
				}

				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int screenHeight = metrics.heightPixels;
				int activityHeight = findViewById(R.id.conv_activity).getHeight();
				// a noticeably shorter activity than the screen means the soft keyboard is up
				boolean keyboardVisible = screenHeight - activityHeight > 50 ? true : false;
				// showingAd starts false, so the first layout without a keyboard shows the ad with
				// its enter animation. After that, only a change between keyboard and no keyboard
				// triggers anything.
				if (adView != null) {
					if (keyboardVisible && showingAd) {
						adView.setVisibility(View.GONE);
						adView.startAnimation(exitAnimationAd);
						footer.startAnimation(exitAnimationFooter);
						showingAd = false;
					} else if (!keyboardVisible && !showingAd) {
						adView.setVisibility(View.VISIBLE);
						adView.startAnimation(enterAnimationAd);
						footer.startAnimation(enterAnimationFooter);
						showingAd = true;
					}
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rows are reloaded on every resume because messages can arrive while the screen is
		// paused. mIsRunning is set first so that the avatar callbacks started by refreshContent
		// are not dropped.
		mIsRunning = true;
		refreshContent();
		// The transport service gets a single static listener. The fetch service is told which
		// gids this screen shows, so their updates come to updateUI.
		MessageTransportService.setListener(this);
		FetchService.setUpdateListenerForBuddies(this, mBuddies);
		// load the ad if necessary
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Ads are shown only once the current time passes the expiry stored in preferences; the
		// default applies when none is stored.
		long expiry = prefs.getLong("preference_key_expiry", 1924905600000L);
		Log.w("PingChat", "expiry = " + expiry + " | current = " + System.currentTimeMillis());
		if (System.currentTimeMillis() > expiry) {
			mGoogleAdView = (GoogleAdView) findViewById(R.id.adview);
			mGoogleAdView.setVisibility(View.VISIBLE);
			AdSenseSpec adSenseSpec = new AdSenseSpec("ca-mb-app-pub-YOUR_PUBLISHER_ID")
				.setCompanyName("Example Corp")
				.setAppName("PingChat!")
				.setKeywords("wireless,mobile,phone+accessories")
				.setChannel("YOUR_ADSENSE_CHANNEL_ID")
				.setAdType(AdSenseSpec.AdType.TEXT_IMAGE)
				.setExpandDirection(AdSenseSpec.ExpandDirection.TOP)
				.setAdTestEnabled(false);
			mGoogleAdView.showAds(adSenseSpec);
		}
	}

	private void refreshContent() {
		// Key-only conversations have no stored rows to load.
		if (!mBuddies.isEmpty()) {
			boolean unread = false;
			Cursor convCursor = DatabaseHelper.queryMessages(mDatabase, mBuddies);
			// The list is rebuilt from scratch. The two lookup tables are not cleared, so each
			// re-added row replaces the entry under its own key.
			mMessageList.clear();
			while (convCursor.moveToNext()) {
				int fromType = convCursor.getInt(convCursor.getColumnIndex("from_type"));
				int messageType = convCursor.getInt(convCursor.getColumnIndex("type"));
				String message = convCursor.getString(convCursor.getColumnIndex("message"));
				String sender = convCursor.getString(convCursor.getColumnIndex("from_value"));
				// The timestamp column is stored as text and parsed to the long that keys
				// mTimeStampToMessage.
				long messageTime = Long.valueOf(convCursor.getString(convCursor.getColumnIndex("timestamp")));
				String server_time = convCursor.getString(convCursor.getColumnIndex("server_time"));
				boolean checked = convCursor.getInt(convCursor.getColumnIndex("checked")) == 1 ? true : false;
				int mediaState = convCursor.getInt(convCursor.getColumnIndex("message_state"));
				addMessageToScreen(message, messageType, fromType, sender, messageTime, server_time, checked, mediaState);
				// Any unread row marks the whole conversation read in the database and updates the
				// notification, once after the loop.
				unread |= convCursor.getInt(convCursor.getColumnIndex("unread")) == 1 ? true : false;
			}
			convCursor.close();
			mMessageAdapter.notifyDataSetChanged();
			if (unread) {
				DatabaseHelper.updateMarkMessagesRead(mDatabase, mBuddies);
				FetchService.updateNotification(this, mDatabase);
			}
		}
		// For groups, the avatar map is emptied, the bar is drawn with defaults at once, and a new
		// caching task fills it in.
		if (mIsGroup) {
			mAvatarsMap.clear();
			addViewsForContacts();
			setupAvatarCache();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mIsRunning = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// The avatar task is cancelled and fetch updates stop when the screen is hidden. The
		// transport listener stays set until onDestroy.
		if (mAvatarsCachingTask != null && mAvatarsCachingTask.getStatus() == AsyncTask.Status.RUNNING) mAvatarsCachingTask.cancel(true);
		FetchService.unsetUpdateListener(this);
		// stop Flurry session
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Avatar bitmaps are recycled here, so nothing may draw them after this point.
		for (Bitmap image : mAvatarsMap.values()) image.recycle();
		mAvatarsMap.clear();
		MessageTransportService.unsetListener();
		mDatabaseHelper.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// One Clear item, in order 1, with the system delete icon.
		menu.add(0, MENU_CLEAR, 1, R.string.txt_clear).setIcon(
			android.R.drawable.ic_menu_delete);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case MENU_CLEAR:
			showDialog(Common.DIALOG_IF_CLEAR_MESSAGE);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	/**
	 * The sender type is 0 for self, 1 for others.
	 */
	private void addMessageToScreen(String message, int messageType, int senderType, String senderGids, long messageTime, String server_time, boolean checked, int messageState) {
		// The first row always shows its time. A later row shows it only when at least five
		// minutes passed since the row appended before it. For example, 4 min 59 s after the
		// previous row hides the time, and exactly 300000 ms shows it, since the test is strictly
		// less than.
		boolean displayTime = true;
		// only show the time when more than five minutes passed since the previous message
		if (mMessageList.size() > 0) displayTime = (messageTime - mMessageList.get(mMessageList.size() - 1).messageTime) < (60 * 5 * 1000) ? false : true;
		Message newMessage = new Message(senderType, messageType, senderGids, messageTime, message, checked, messageState, displayTime);
		mMessageList.add(newMessage);
		// Only own, complete, unreceipted messages that already have a server time are waiting for
		// a receipt.
		if (!checked && server_time != null && messageState == DatabaseHelper.MESSAGE_STATE_COMPLETE && senderType == DatabaseHelper.FROM_TYPE_SELF) mServerTimeToMessage.put(server_time, newMessage);
		// Every unfinished state goes in, including media not yet fetched, so send, download and
		// preparation callbacks can find the row by its timestamp. Two rows with the same
		// millisecond share a key, and the later one wins.
		if (messageState != DatabaseHelper.MESSAGE_STATE_COMPLETE) {
			mTimeStampToMessage.put(messageTime, newMessage);
		}
	}

	private void onLink(String buddyDisplayName) {
		// The cache is refreshed in the background while the header switches at once to the unlink
		// bar and the title to the contact's name.
		new Thread(new Runnable() {
			public void run() {
				Common.allBuddiesCache.refreshData();
			}
		}).start();
		mTitleBar.setText(buddyDisplayName);
		mHeaderView.removeAllViews();
		mHeaderView.addView(mUnlinkaddrView);
	}

	private void onUnlink() {
		// After unlinking, the title shows the raw key rather than a formatted display name.
		new Thread(new Runnable() {
			public void run() {
				Common.allBuddiesCache.refreshData();
			}
		}).start();
		mTitleBar.setText(mBuddyKey);
		mHeaderView.removeAllViews();
		mHeaderView.addView(mLinkaddrView);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// A false result or an exception from linkContact shows the already-linked dialog. A
		// cancelled picker does nothing.
		case Common.REQST_LINK_CONTACT_RESULT:
			if (resultCode == RESULT_OK) {
				boolean link_result = false;
				String buddyNumberUsername = Common.allBuddiesCache.getInfoByKey(mBuddyKey).mNumberUsername;
				try {
					link_result = mContactAccessor.linkContact(data, buddyNumberUsername);
				} catch (Exception e) {
					Log.e("PingChat", Log.getStackTraceString(e));
				}
				if (!link_result) {
					showDialog(Common.DIALOG_ALREADY_LINKED);
				} else {
					onLink(mContactAccessor.getContactName(buddyNumberUsername));
				}
			}
			break;
		case Common.REQST_CHOOSE_EXISTING_VIDEO:
		case Common.REQST_CHOOSE_EXISTING_PHOTO:
		case Common.REQST_CHOOSE_CONTACT:
		case Common.REQST_TAKE_PHOTO:
		case Common.REQST_RECORD_VIDEO:
		case Common.REQST_RECORD_VOICE_NOTE:
		case Common.REQST_EXTERNAL_SOUND_CLIP:
			// Any result other than RESULT_CANCELED starts media preparation and the confirmation
			// step.
			if (resultCode != RESULT_CANCELED) {
				storeCache_confirmAndSend(requestCode, data);
			}
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		DialogInterface.OnClickListener confirmDialogListener;

		switch (id) {
		case Common.DIALOG_ATTACHMENT:
			dialog = Common.getAttachmentDialog(this);
			break;
		case Common.DIALOG_ATTACHMENT_PHOTO:
		case Common.DIALOG_ATTACHMENT_VIDEO:
		case Common.DIALOG_ATTACHMENT_AUDIO:
			dialog = Common.getMediaOptionDialog(this, id);
			break;
		case Common.DIALOG_IF_SEND_PHOTO:
		case Common.DIALOG_IF_SEND_VIDEO:
		case Common.DIALOG_IF_SEND_AUDIO:
		case Common.DIALOG_IF_SEND_CONTACT:
		case Common.DIALOG_IF_SEND_MAP:
			// The confirmation dialogs get the media type that storeCache_confirmAndSend stored in
			// the intent extras.
			int reqstCode = getIntent().getIntExtra("com.rennezo.android.media_type", -1);
			dialog = Common.getConfirmationDialog(this, reqstCode, id);
			break;
		case Common.DIALOG_RESENT_MESSAGE:
			// The resend confirmation gets -1 as its type; sendMessage treats -1 together with the
			// resend flag as a resend.
			dialog = Common.getConfirmationDialog(this, -1, id);
			break;
		case Common.DIALOG_MESSAGE_NOT_DOWNLOADED:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.msg_not_downloaded_warning).setNeutralButton(
				R.string.txt_ok, null);
			dialog = builder.create();
			break;
		case Common.DIALOG_ABORT_OLD_MEDIA:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.txt_error).setIcon(
				android.R.drawable.ic_dialog_alert).setMessage(
				R.string.old_media_downloaded_warning);
			dialog = builder.create();
			break;
		case Common.DIALOG_INVALID_CONTACT_FOR_LINK:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.invalid_contact_link).setNeutralButton(
				R.string.txt_ok, null);
			dialog = builder.create();
			break;
		case Common.DIALOG_ALREADY_LINKED:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.txt_error).setIcon(
				android.R.drawable.ic_dialog_info).setMessage(
				R.string.contact_already_linked);
			dialog = builder.create();
			break;
		case Common.DIALOG_IF_CLEAR_MESSAGE:
			String question = getResources().getString(R.string.confirm_clear_conversation);
			builder = new AlertDialog.Builder(this);
			// One listener serves both buttons, and only the positive button deletes.
			confirmDialogListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						deleteConversation();
					}
				}
			};
			builder.setMessage(question).setNegativeButton(R.string.txt_cancel,
				confirmDialogListener).setPositiveButton(R.string.txt_confirm,
				confirmDialogListener);
			dialog = builder.create();
			break;
		case Common.DIALOG_MESSAGE_NOT_SENT:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.msg_not_sent_warning).setNeutralButton(
				R.string.txt_ok, null);
			dialog = builder.create();
			break;
		case Common.DIALOG_INVALID_CONTACT:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.invalid_contacts_send).setNeutralButton(
				R.string.txt_ok, null);
			dialog = builder.create();
			break;
		case Common.DIALOG_MEDIA_TOO_LARGE:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.media_too_large).setNeutralButton(
				R.string.txt_ok, null);
			dialog = builder.create();
			break;
		case Common.DIALOG_SAVE_SEND_PHOTO:
		case Common.DIALOG_SAVE_SEND_VIDEO:
		case Common.DIALOG_SAVE_SEND_AUDIO:
			dialog = Common.getMediaOptionDialog(this, id);
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	protected void saveMedia() {
		// Path and type come from extras set just before by saveMediaMessage or the save bar's
		// click handler.
		String mediaPath = getIntent().getStringExtra("com.rennezo.android.save_send_media_path");
		int mediaType = getIntent().getIntExtra("com.rennezo.android.save_send_media_type", -1);
		File mediaFile = new File(mediaPath);
		boolean save = Common.saveMediaToExternalStorage(this, mediaFile, mediaType);
		if (save) {
			Toast.makeText(getApplicationContext(), R.string.txt_media_saved, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), R.string.fail_save_media, Toast.LENGTH_SHORT).show();
		}
	}

	private void deleteConversation() {
		if (!mBuddies.isEmpty()) {
			// The task deletes in the background with this activity's database and a progress
			// dialog. The on-screen list is cleared at once without waiting for it.
			Common.DeleteConversationTask task = new Common.DeleteConversationTask() {
				@Override
				public void setContent() {
					mDatabase = ConvActivity.this.mDatabase;
					mProgressDialog = new ProgressDialog(ConvActivity.this);
					mProgressDialog.setMessage(ConvActivity.this.getResources().getString(R.string.txt_deleting_conversation));
				}
			};
			task.execute(DatabaseHelper.constructBuddiesString(mBuddies));
			mMessageList.clear();
			mMessageAdapter.notifyDataSetChanged();
		}
	}
	
	private void deleteMessage(String timeStamp, Message message) {
		// The row is removed from the list and the database by its timestamp string. Media files
		// are deleted only when the state says a local file exists, and photos also lose their
		// cached thumbnail.
		mMessageList.remove(message);
		DatabaseHelper.deleteMessage(mDatabase, timeStamp);
		if (message.messageType != DatabaseHelper.MESSAGE_TYPE_TEXT && Common.hasMediaFile(message.messageState)) {
			new File(message.message).delete();
			// if it's an image, also delete the thumbnail cache
			if (message.messageType == DatabaseHelper.MESSAGE_TYPE_PHOTO) Common.getThumbnailFile(new File(message.message)).delete();
		}
		mMessageAdapter.notifyDataSetChanged();
	}

	private void saveMediaMessage(Message message) {
		File mediaFile = new File(message.message);
		// The extras carry type and path to saveMedia, which reads them rather than taking
		// parameters.
		getIntent().putExtra("com.rennezo.android.save_send_media_type", message.messageType);
		getIntent().putExtra("com.rennezo.android.save_send_media_path", mediaFile.getAbsolutePath());
		saveMedia();
	}
	
	private void emailMediaMessage(Message message) {
		File mediaFile = new File(message.message);
		// Same hand-off through extras as saveMediaMessage, this time to emailMedia.
		getIntent().putExtra("com.rennezo.android.save_send_media_type", message.messageType);
		getIntent().putExtra("com.rennezo.android.save_send_media_path", mediaFile.getAbsolutePath());
		emailMedia();
	}

	protected void emailMedia() {
		String mediaPath = getIntent().getStringExtra("com.rennezo.android.save_send_media_path");
		int mediaType = getIntent().getIntExtra("com.rennezo.android.save_send_media_type", -1);
		// The media is copied to a fixed file name per type in the media cache, replaced on each
		// share, and that copy is attached. Types other than photo, video and voice get no MIME
		// type.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		File attachmentFile;
		if (mediaType == DatabaseHelper.MESSAGE_TYPE_PHOTO) {
			emailIntent.setType("image/*");
			attachmentFile = Common.getMediaCacheFile("Email.jpg");
		} else if (mediaType == DatabaseHelper.MESSAGE_TYPE_VIDEO) {
			emailIntent.setType("video/*");
			attachmentFile = Common.getMediaCacheFile("Email.3gp");
		} else if (mediaType == DatabaseHelper.MESSAGE_TYPE_VOICE) {
			emailIntent.setType("audio/*");
			attachmentFile = Common.getMediaCacheFile("Email.mp3");			
		} else {
			attachmentFile = Common.getMediaCacheFile("Email");
		}
		// A null cache file leads to a toast about external storage and nothing is shared.
		if (attachmentFile == null) {
			Toast.makeText(getApplicationContext(), R.string.ext_storage_unavailable, Toast.LENGTH_LONG).show();
		} else {
			try {
				FileInputStream inputStream = new FileInputStream(new File(mediaPath));
				FileOutputStream outputStream = new FileOutputStream(attachmentFile);
				Common.writeStream(inputStream, outputStream);
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(attachmentFile));
				Intent chooser = Intent.createChooser(emailIntent, getResources().getString(R.string.txt_share_media));
				startActivity(chooser);
			} catch (FileNotFoundException e) {
				Log.e("PingChat", Log.getStackTraceString(e));
			}
		}
	}
	
	private void saveViewContact(final Message message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.confirm_save_view_contact).setNegativeButton(R.string.txt_cancel,
				null).setPositiveButton(R.string.txt_confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// After confirmation, the contact file is parsed into fields, inserted as
						// a new contact, and that contact's view screen is opened.
						File file = new File(message.message);
						Hashtable<String,Object> contactInfo = Common.XMLConverter.parseContactXML(file);
						Uri contactUri = mContactAccessor.insertContact(contactInfo);
						Intent intent = mContactAccessor.getContactViewIntent(contactUri);
						startActivity(intent);
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void viewMediaMessage(Message message) {
		File file;
		file = new File(message.message);
		Intent intent;
		switch (message.messageType) {
		case DatabaseHelper.MESSAGE_TYPE_PHOTO:
			// Each media type is opened with ACTION_VIEW and a wildcard MIME type on the local
			// file. Contacts go through a confirm step, and maps only get a toast.
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "image/*");
			startActivity(intent);
			break;
		case DatabaseHelper.MESSAGE_TYPE_VIDEO:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "video/*");
			startActivity(intent);
			break;
		case DatabaseHelper.MESSAGE_TYPE_VOICE:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "audio/*");
			startActivity(intent);
			break;
		case DatabaseHelper.MESSAGE_TYPE_CONTACT:
			saveViewContact(message);
			break;
		case DatabaseHelper.MESSAGE_TYPE_MAP:
			Toast.makeText(getApplicationContext(), R.string.map_not_supported, Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	private void downloadMediaMessage(Message message) {
		// URLs containing that host are refused with a dialog instead of being downloaded.
		if (message.message.contains("yfrog.com")) {
			showDialog(Common.DIALOG_ABORT_OLD_MEDIA);
		} else {
			// The state is set to DOWNLOADING in memory and in the database before the service
			// starts, so the spinner shows at once. The result returns through onDownloadDone or
			// onTransactionAbort under the same timestamp.
			message.messageState = DatabaseHelper.MESSAGE_STATE_MEDIA_DOWNLOADING;
			DatabaseHelper.setMessageState(mDatabase, String.valueOf(message.messageTime), DatabaseHelper.MESSAGE_STATE_MEDIA_DOWNLOADING, null);
			Intent downloadServie = new Intent(this, MessageTransportService.class);
			downloadServie.putExtra("com.rennezo.meessageservice.load_action", MessageTransportService.ACTION_DOWNLOAD);
			downloadServie.putExtra("com.rennezo.medialoader.media_url", message.message);
			downloadServie.putExtra("com.rennezo.medialoader.message_bundle.timestamp", String.valueOf(message.messageTime));
			downloadServie.putExtra("com.rennezo.medialoader.message_bundle.message_type", message.messageType);
			// The URL is added to the service's processing set before startService.
			MessageTransportService.mProcessingQuests.add(message.message);
			startService(downloadServie);
			mMessageAdapter.notifyDataSetChanged();
		}
	}

	private void resendMessage(Message message) {
		// Everything the resend needs goes into the extras, because the confirmation dialog calls
		// back into sendMessage with type -1 and sendMessage restores the real content and type
		// from here.
		getIntent().putExtra("com.rennezo.android.resend", true);
		getIntent().putExtra("com.rennezo.android.resend_message_time", String.valueOf(message.messageTime));
		getIntent().putExtra("com.rennezo.android.media_type", message.messageType);
		getIntent().putExtra("com.rennezo.android.resend_message", message.message);
		showDialog(Common.DIALOG_RESENT_MESSAGE);
	}

	/**
	 * Renders mMessageList. Each row inflates one layout holding both an own-side and a
	 * friend-side bubble, and getView shows one of them and fills it.
	 */
	private class MessageAdapter extends ArrayAdapter<Message> {
		LayoutInflater mInflater = getLayoutInflater();
		Common.BitmapCachingPool<String> mBitmapCaching;

		public MessageAdapter(Context context, int resourceId) {
			super(context, resourceId, mMessageList);
			// Thumbnails are cached by media path and decoded from that path's thumbnail file with
			// rounded corners.
			mBitmapCaching = new Common.BitmapCachingPool<String>(context, this) {
				@Override
				public Bitmap decodeToBitmap(String key) {
					return Common.getRoundedCornerBitmap(
						BitmapFactory.decodeFile(Common.getThumbnailFile(new File(key)).getAbsolutePath()),
						true);
				}
			};
			mBitmapCaching.mUseCustomDecoding = true;
		}

		/**
		 * Holds a row's views, kept in the view's tag so recycled rows skip the lookups.
		 */
		class ViewHolder {
			TextView timestamp;
			BubbleHolder self = new BubbleHolder();
			BubbleHolder friend = new BubbleHolder();
		}

		/**
		 * Views of one side's bubble. Both sides use the same ids, so each is looked up inside its
		 * own container.
		 */
		class BubbleHolder {
			LinearLayout container;
			TextView sender;
			LinearLayout bubble;
			ProgressBar progress;
			ImageView checkMark;
			ImageView checkMarkMiddle;
			TextView text;
			LinearLayout mediaContainer;
			LinearLayout saveMediaContainer;
			ImageView mediaImage;
			View mediaBorder;
			ImageView mediaDownloadingSpinner;
			TextView saveMediaText;
			LinearLayout mediaCheckImage;
			ImageView errorMark;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder viewHolder;
			// A new row inflates the layout and looks up all its views once; a recycled row reuses
			// its tagged holder.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.conv_message_container, null);
				viewHolder = new ViewHolder();
				viewHolder.timestamp = (TextView) view.findViewById(R.id.timestamp);
				viewHolder.self.container = (LinearLayout) view.findViewById(R.id.bubble_me);
				viewHolder.self.sender = (TextView) viewHolder.self.container.findViewById(R.id.time);
				viewHolder.self.bubble = (LinearLayout) viewHolder.self.container.findViewById(R.id.message_bubble);
				viewHolder.self.progress = (ProgressBar) viewHolder.self.container.findViewById(R.id.progress_small);
				viewHolder.self.checkMark = (ImageView) viewHolder.self.container.findViewById(R.id.check_mark);
				viewHolder.self.checkMarkMiddle = (ImageView) viewHolder.self.container.findViewById(R.id.check_mark_middle);
				viewHolder.self.text = (TextView) viewHolder.self.container.findViewById(R.id.message_text);
				viewHolder.self.mediaContainer = (LinearLayout) viewHolder.self.container.findViewById(R.id.media_container);
				viewHolder.self.mediaImage = (ImageView) viewHolder.self.container.findViewById(R.id.media_image);
				viewHolder.self.mediaBorder = viewHolder.self.container.findViewById(R.id.media_border);
				viewHolder.self.mediaCheckImage = (LinearLayout) viewHolder.self.container.findViewById(R.id.media_check_image);
				viewHolder.self.mediaDownloadingSpinner = (ImageView) viewHolder.self.container.findViewById(R.id.downloading_spinner);
				viewHolder.self.saveMediaContainer = (LinearLayout) viewHolder.self.container.findViewById(R.id.save_media_container);
				viewHolder.self.saveMediaText = (TextView) viewHolder.self.container.findViewById(R.id.save_media_text);
				viewHolder.self.errorMark = (ImageView) viewHolder.self.container.findViewById(R.id.error_mark);
				viewHolder.friend.container = (LinearLayout) view.findViewById(R.id.bubble_friend);
				viewHolder.friend.sender = (TextView) viewHolder.friend.container.findViewById(R.id.time);
				viewHolder.friend.bubble = (LinearLayout) viewHolder.friend.container.findViewById(R.id.message_bubble);
				viewHolder.friend.progress = (ProgressBar) viewHolder.friend.container.findViewById(R.id.progress_small);
				viewHolder.friend.checkMark = (ImageView) viewHolder.friend.container.findViewById(R.id.check_mark);
				viewHolder.friend.checkMarkMiddle = (ImageView) viewHolder.friend.container.findViewById(R.id.check_mark_middle);
				viewHolder.friend.text = (TextView) viewHolder.friend.container.findViewById(R.id.message_text);
				viewHolder.friend.mediaContainer = (LinearLayout) viewHolder.friend.container.findViewById(R.id.media_container);
				viewHolder.friend.mediaImage = (ImageView) viewHolder.friend.container.findViewById(R.id.media_image);
				viewHolder.friend.mediaBorder = viewHolder.friend.container.findViewById(R.id.media_border);
				viewHolder.friend.mediaCheckImage = (LinearLayout) viewHolder.friend.container.findViewById(R.id.media_check_image);
				viewHolder.friend.mediaDownloadingSpinner = (ImageView) viewHolder.friend.container.findViewById(R.id.downloading_spinner);
				viewHolder.friend.saveMediaContainer = (LinearLayout) viewHolder.friend.container.findViewById(R.id.save_media_container);
				viewHolder.friend.saveMediaText = (TextView) viewHolder.friend.container.findViewById(R.id.save_media_text);
				viewHolder.friend.errorMark = (ImageView) viewHolder.friend.container.findViewById(R.id.error_mark);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			final Message message = mMessageList.get(position);
			// set time
			if (message.displayTime) {
				viewHolder.timestamp.setVisibility(View.VISIBLE);
				viewHolder.timestamp.setText(message.getFormattedTime());
			} else {
				viewHolder.timestamp.setVisibility(View.GONE);
			}
			BubbleHolder currentBubble;
			BubbleHolder notCurrentBubble;
			// Own messages use the self bubble and incoming ones the friend bubble; the other
			// bubble is hidden.
			if (message.senderType == DatabaseHelper.FROM_TYPE_SELF) {
				// this is my message, so show it on the right side of the message
				// bubble
				currentBubble = viewHolder.self;
				notCurrentBubble = viewHolder.friend;
			} else {
				currentBubble = viewHolder.friend;
				notCurrentBubble = viewHolder.self;
			}
			currentBubble.container.setVisibility(View.VISIBLE);
			notCurrentBubble.container.setVisibility(View.GONE);
			// set on click & long click listeners
			currentBubble.bubble.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!v.isInTouchMode())	{
						getDialogForMessage(message).show();
					}
				}
			});
			currentBubble.bubble.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					getDialogForMessage(message).show();
					return true;
				}
			});
			// Text rows show the text view. Other rows show the media container, filled by
			// setMediaMessageToView.
			if (message.messageType == DatabaseHelper.MESSAGE_TYPE_TEXT) {
				currentBubble.text.setVisibility(View.VISIBLE);
				currentBubble.mediaContainer.setVisibility(View.GONE);
				currentBubble.text.setText(message.message);
			} else {
				currentBubble.text.setVisibility(View.GONE);
				currentBubble.mediaContainer.setVisibility(View.VISIBLE);
				setMediaMessageToView(message, currentBubble);
			}
			// set check mark or processing spinner
			if (message.senderType == DatabaseHelper.FROM_TYPE_SELF) {
				// Read check marks appear only in one-to-one conversations: the middle variant for
				// text and the other for media.
				if (!mIsGroup && message.checked) {
					if (message.messageType == DatabaseHelper.MESSAGE_TYPE_TEXT) {
						currentBubble.checkMark.setVisibility(View.GONE);
						currentBubble.checkMarkMiddle.setVisibility(View.VISIBLE);
					} else {
						currentBubble.checkMark.setVisibility(View.VISIBLE);
						currentBubble.checkMarkMiddle.setVisibility(View.GONE);
					}
				} else {
					currentBubble.checkMark.setVisibility(View.GONE);
					currentBubble.checkMarkMiddle.setVisibility(View.GONE);
				}
				// The progress indicator covers both processing and sending. An aborted send
				// instead shows an error mark that starts a resend when tapped.
				if (message.messageState == DatabaseHelper.MESSAGE_STATE_PROCESSING_MEDIA || message.messageState == DatabaseHelper.MESSAGE_STATE_SENDING) {
					currentBubble.progress.setVisibility(View.VISIBLE);
					currentBubble.errorMark.setVisibility(View.GONE);
				} else {
					currentBubble.progress.setVisibility(View.GONE);
					if (message.messageState == DatabaseHelper.MESSAGE_STATE_SENDING_ABORTED) {
						currentBubble.errorMark.setVisibility(View.VISIBLE);
						currentBubble.errorMark.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								resendMessage(message);
							}
						});
					} else {
						currentBubble.errorMark.setVisibility(View.GONE);
					}
				}
				// setMediaMessageToView leaves the save bar untouched for PROCESSING_MEDIA, so a
				// recycled row could still show it; this hides it in that state and during
				// downloads.
				if (message.messageState == DatabaseHelper.MESSAGE_STATE_PROCESSING_MEDIA || message.messageState == DatabaseHelper.MESSAGE_STATE_MEDIA_DOWNLOADING) currentBubble.saveMediaContainer.setVisibility(View.GONE);
			}
			if (mIsGroup) {
				// In groups, incoming rows name their sender from the buddies cache and own rows
				// hide the name.
				if (message.senderType == DatabaseHelper.FROM_TYPE_BUDDY) {
					String senderinfo = BuddyAttr.formatDisplayname(Common.allBuddiesCache.getInfoByGid(message.senderGids).mDisplayName);
					currentBubble.sender.setText(senderinfo);
					currentBubble.sender.setVisibility(View.VISIBLE);
				} else {
					currentBubble.sender.setVisibility(View.GONE);
				}
			}
			return view;
		}

		private AlertDialog getDialogForMessage(final Message message) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ConvActivity.this);
			final ArrayList<String> dialogOptions = new ArrayList<String>();
			final Hashtable<String, Intent> linkOptions = new Hashtable<String, Intent>();
			final Resources resources = getResources();
			final String reSendMessage = resources.getString(R.string.txt_resend_msg),
				downloadMedia = resources.getString(R.string.txt_download_media),
				viewMedia = resources.getString(R.string.txt_view_media),
				saveMedia = resources.getString(R.string.txt_save_media),
				shareMedia = resources.getString(R.string.txt_share_media),
				deleteMessage = resources.getString(R.string.txt_delete_msg);
			// Options depend on state: resend for aborted sends, download for media not fetched,
			// view for media with a local file, and save and share for photo, video and voice.
			// Delete is always offered.
			if (message.messageState == DatabaseHelper.MESSAGE_STATE_SENDING_ABORTED) dialogOptions.add(reSendMessage);
			if (message.messageType != DatabaseHelper.MESSAGE_TYPE_TEXT) {
				if (message.messageState == DatabaseHelper.MESSAGE_STATE_MEDIA_NOT_FETCHED) dialogOptions.add(downloadMedia);
				if (message.messageState == DatabaseHelper.MESSAGE_STATE_COMPLETE || message.messageState == DatabaseHelper.MESSAGE_STATE_SENDING || message.messageState == DatabaseHelper.MESSAGE_STATE_SENDING_ABORTED) {
					dialogOptions.add(viewMedia);
					if (message.messageType == DatabaseHelper.MESSAGE_TYPE_VIDEO || message.messageType == DatabaseHelper.MESSAGE_TYPE_VOICE || message.messageType == DatabaseHelper.MESSAGE_TYPE_PHOTO) {
						dialogOptions.add(saveMedia);
						dialogOptions.add(shareMedia);
					}
				}
			}
			dialogOptions.add(deleteMessage);
			// Each link PingLinkify finds in a text becomes an option labelled with a verb and the
			// matched text, mapped to the link's intent. Identical labels share one entry.
			if (message.messageType == DatabaseHelper.MESSAGE_TYPE_TEXT) {
				// retrieve links & phone numbers if the message is text
				ArrayList<PingLinkify.LinkSpecs> links = PingLinkify.retrieveLinks(new SpannableString(message.message), ConvActivity.this);
				for (PingLinkify.LinkSpecs link : links) {
					String option = "";
					if (link.pattern == PingLinkify.EMAIL_ADDRESSES) {
						option = resources.getString(R.string.txt_email) + ": ";
					} else if (link.pattern == PingLinkify.MAP_ADDRESSES) {
						option = resources.getString(R.string.txt_view) + ": ";
					} else if (link.pattern == PingLinkify.PHONE_NUMBERS) {
						option = resources.getString(R.string.txt_call) + ": ";
					} else if (link.pattern == PingLinkify.WEB_URLS) {
						option = resources.getString(R.string.txt_view) + ": ";
					}
					option += message.message.substring(link.start, link.end);
					dialogOptions.add(option);
					linkOptions.put(option, link.intent);
				}
			}
			// The list always contains at least the delete option, so the array has exactly the
			// list's size.
			final String[] optionsArray = dialogOptions.toArray(new String[1]);
			builder.setIcon(R.drawable.ic_dialog_menu_generic).setTitle(R.string.txt_select_action);
			builder.setItems(optionsArray, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Options are matched by their localized label text, so each label maps to one
					// action.
					String option = optionsArray[which];
					if (option.equals(downloadMedia)) {
						downloadMediaMessage(message);
					} else if (option.equals(viewMedia)) {
						viewMediaMessage(message);
					} else if (option.equals(saveMedia)) {
						saveMediaMessage(message);
					} else if (option.equals(shareMedia)) {
						emailMediaMessage(message);
					} else if (option.equals(reSendMessage)) {
						resendMessage(message);
					} else if (option.equals(deleteMessage)) {
						deleteMessage(String.valueOf(message.messageTime), message);
					} else if (linkOptions.containsKey(option)) {
						// When no app handles a link's intent, a toast and a log entry replace the
						// crash.
						try {
							startActivity(linkOptions.get(option));
						} catch (ActivityNotFoundException e) {
							Toast.makeText(ConvActivity.this, resources.getString(R.string.no_app_for_intent)+option, Toast.LENGTH_SHORT).show();
							Log.e("PingChat", "no activity is found for viewing link/intent: " + linkOptions.get(option));
							Log.e("PingChat", Log.getStackTraceString(e));
						}
					}
				}
			});
			return builder.create();
		}

		private void setMediaMessageToView(final Message message, BubbleHolder bubbleHolder) {
			// Rows are recycled, so the border, a running spinner animation and its tag are reset
			// before the new state is drawn.
			bubbleHolder.mediaBorder.setVisibility(View.GONE);
			if (bubbleHolder.mediaDownloadingSpinner != null) {
				if (bubbleHolder.mediaDownloadingSpinner.getTag() != null) {
					((RotateAnimation) bubbleHolder.mediaDownloadingSpinner.getTag()).reset();
					bubbleHolder.mediaDownloadingSpinner.setTag(null);
				}
				bubbleHolder.mediaDownloadingSpinner.setBackgroundDrawable(null);
				bubbleHolder.mediaDownloadingSpinner.setVisibility(View.GONE);
			}
			// These three states mean a local file exists. The save bar opens a type-specific
			// save-or-send dialog after storing path and type in the extras.
			if (message.messageState == DatabaseHelper.MESSAGE_STATE_COMPLETE || message.messageState == DatabaseHelper.MESSAGE_STATE_SENDING || message.messageState == DatabaseHelper.MESSAGE_STATE_SENDING_ABORTED) {
				// set on click listener for "save media" bar
				bubbleHolder.saveMediaContainer.setVisibility(View.VISIBLE);
				bubbleHolder.saveMediaContainer.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						File mediaFile = new File(message.message);
						getIntent().putExtra("com.rennezo.android.save_send_media_type", message.messageType);
						getIntent().putExtra("com.rennezo.android.save_send_media_path", mediaFile.getAbsolutePath());
						if (message.messageType == DatabaseHelper.MESSAGE_TYPE_PHOTO) {
							showDialog(Common.DIALOG_SAVE_SEND_PHOTO);
						} else if (message.messageType == DatabaseHelper.MESSAGE_TYPE_VIDEO) {
							showDialog(Common.DIALOG_SAVE_SEND_VIDEO);
						} else if (message.messageType == DatabaseHelper.MESSAGE_TYPE_VOICE) {
							showDialog(Common.DIALOG_SAVE_SEND_AUDIO);
						} else if (message.messageType == DatabaseHelper.MESSAGE_TYPE_CONTACT) {
							Toast.makeText(ConvActivity.this, R.string.contact_not_supported, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ConvActivity.this, R.string.map_not_supported, Toast.LENGTH_SHORT).show();
						}
					}
				});
			} else if (message.messageState == DatabaseHelper.MESSAGE_STATE_MEDIA_NOT_FETCHED) {
				bubbleHolder.saveMediaContainer.setVisibility(View.GONE);
				bubbleHolder.mediaCheckImage.setBackgroundResource(R.drawable.media_badge_download);
				bubbleHolder.mediaImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						downloadMediaMessage(message);
					}
				});
			} else if (message.messageState == DatabaseHelper.MESSAGE_STATE_MEDIA_DOWNLOADING) {
				// While downloading, the image is not clickable and a spinner turns forever around
				// its centre, one turn per SPINNER_SPEED ms. The animation is kept in the view's
				// tag so the next bind can reset it.
				bubbleHolder.saveMediaContainer.setVisibility(View.GONE);
				bubbleHolder.mediaImage.setClickable(false);
				bubbleHolder.mediaCheckImage.setBackgroundResource(R.drawable.media_badge_downloading_bg);
				bubbleHolder.mediaDownloadingSpinner.setBackgroundResource(R.drawable.media_badge_downloading_arrow);
				bubbleHolder.mediaDownloadingSpinner.setVisibility(View.VISIBLE);
				RotateAnimation myRotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, new Float(0.5).floatValue(),
					Animation.RELATIVE_TO_SELF, new Float(0.5).floatValue());
				myRotate.setRepeatCount(-1);
				myRotate.setInterpolator(new LinearInterpolator());
				myRotate.setDuration(SPINNER_SPEED);
				bubbleHolder.mediaDownloadingSpinner.startAnimation(myRotate);
				bubbleHolder.mediaDownloadingSpinner.setTag(myRotate);
			}
			switch (message.messageType) {
			case DatabaseHelper.MESSAGE_TYPE_PHOTO:
				bubbleHolder.mediaImage.setImageResource(R.drawable.media_photo);
				if (message.messageState == DatabaseHelper.MESSAGE_STATE_COMPLETE || message.messageState == DatabaseHelper.MESSAGE_STATE_SENDING || message.messageState == DatabaseHelper.MESSAGE_STATE_SENDING_ABORTED) {
					final File file = new File(message.message);
					// The size is rounded to whole kilobytes: 1536 bytes gives 1.5 and shows "2
					// KB". A missing file has length 0 and shows "0 KB".
					int size = (int) Math.round(file.length() / 1024.0);
					bubbleHolder.saveMediaText.setText(String.valueOf(size) + " KB");
					Bitmap bm;
					// Without a cached thumbnail, the placeholder icon stays and no border, zoom
					// badge or tap handler is set.
					bm = mBitmapCaching.getBitmap(message.message);
					if (bm != null) {
						bubbleHolder.mediaImage.setImageBitmap(bm);
						// The border is 3 pixels larger than the bitmap in each dimension, so a
						// 120 by 90 thumbnail gets a 123 by 93 border.
						bubbleHolder.mediaBorder.setLayoutParams(new RelativeLayout.LayoutParams(
							bm.getWidth() + 3, bm.getHeight() + 3));
						bubbleHolder.mediaBorder.setVisibility(View.VISIBLE);
						bubbleHolder.mediaImage.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								final Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(file), "image/*");
								startActivity(intent);
							}
						});
						if (message.senderType == DatabaseHelper.FROM_TYPE_SELF) {
							bubbleHolder.mediaCheckImage.setBackgroundResource(R.drawable.media_badge_zoom);
							bubbleHolder.mediaBorder.setBackgroundResource(R.drawable.media_border_green);
						} else {
							bubbleHolder.mediaCheckImage.setBackgroundResource(R.drawable.media_badge_zoom_left);
							bubbleHolder.mediaBorder.setBackgroundResource(R.drawable.media_border_blue);
						}
					}
				}
				break;
			case DatabaseHelper.MESSAGE_TYPE_VIDEO:
				bubbleHolder.mediaImage.setImageResource(R.drawable.media_video);
				if (message.messageState == DatabaseHelper.MESSAGE_STATE_COMPLETE || message.messageState == DatabaseHelper.MESSAGE_STATE_SENDING || message.messageState == DatabaseHelper.MESSAGE_STATE_SENDING_ABORTED) {
					final File file = new File(message.message);
					int size = (int) Math.round(file.length() / 1024.0);
					bubbleHolder.saveMediaText.setText(String.valueOf(size) + " KB");
					bubbleHolder.mediaImage.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), "video/*");
							startActivity(intent);
						}
					});
					if (message.senderType == DatabaseHelper.FROM_TYPE_SELF) {
						bubbleHolder.mediaCheckImage.setBackgroundResource(R.drawable.media_badge_play);
					} else {
						bubbleHolder.mediaCheckImage.setBackgroundResource(R.drawable.media_badge_play_left);
					}
				}
				break;
			case DatabaseHelper.MESSAGE_TYPE_VOICE:
				bubbleHolder.mediaImage.setImageResource(R.drawable.media_voice);
				if (message.messageState == DatabaseHelper.MESSAGE_STATE_COMPLETE || message.messageState == DatabaseHelper.MESSAGE_STATE_SENDING || message.messageState == DatabaseHelper.MESSAGE_STATE_SENDING_ABORTED) {
					final File file = new File(message.message);
					int size = (int) Math.round(file.length() / 1024.0);
					bubbleHolder.saveMediaText.setText(String.valueOf(size) + " KB");
					bubbleHolder.mediaImage.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), "audio/*");
							startActivity(intent);
						}
					});
					if (message.senderType == DatabaseHelper.FROM_TYPE_SELF) {
						bubbleHolder.mediaCheckImage.setBackgroundResource(R.drawable.media_badge_play);
					} else {
						bubbleHolder.mediaCheckImage.setBackgroundResource(R.drawable.media_badge_play_left);
					}
				}
				break;
			case DatabaseHelper.MESSAGE_TYPE_CONTACT:
				// Contact and map rows hide the save bar and only show a toast when tapped.
				bubbleHolder.saveMediaContainer.setVisibility(View.GONE);
				bubbleHolder.mediaImage.setImageResource(R.drawable.media_contact);
				bubbleHolder.mediaImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Toast.makeText(ConvActivity.this, R.string.contact_not_supported, Toast.LENGTH_SHORT).show();						
					}
				});
				break;
			case DatabaseHelper.MESSAGE_TYPE_MAP:
				bubbleHolder.saveMediaContainer.setVisibility(View.GONE);
				bubbleHolder.mediaImage.setImageResource(R.drawable.media_map);
				if (message.senderType == DatabaseHelper.FROM_TYPE_SELF) {
					bubbleHolder.mediaCheckImage.setBackgroundResource(R.drawable.media_badge_go);
				} else {
					bubbleHolder.mediaCheckImage.setBackgroundResource(R.drawable.media_badge_go_left);
				}
				bubbleHolder.mediaImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Toast.makeText(ConvActivity.this, R.string.map_not_supported, Toast.LENGTH_SHORT).show();						
					}
				});
				break;
			default:
				break;
			}
		}
	}

	private void storeCache_confirmAndSend(int reqstCode, Intent intent) {
		Uri mediaUri;
		String mediaFilePath;
		String systemCurrentTime = String.valueOf(System.currentTimeMillis());
		// A camera photo is already in the cache under mPhotoTakenTime. A contact has no file, so
		// the current time string stands in its path slot next to the contact URI.
		if (reqstCode == Common.REQST_TAKE_PHOTO) {
			mediaUri = null;
			mediaFilePath = Common.getMediaCacheFile(mPhotoTakenTime).getAbsolutePath();
		} else if (reqstCode == Common.REQST_CHOOSE_CONTACT) {
			mediaUri = intent.getData();
			mediaFilePath = systemCurrentTime;
		} else {
			mediaUri = intent.getData();
			// Other picks resolve the content URI to a file path through the MediaStore DATA
			// column. An empty result is logged and the flow stops without any dialog.
			Cursor mediaCursor = getContentResolver().query(mediaUri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if ( !mediaCursor.moveToFirst()) {
				mediaCursor.close();
				Log.e("PingChat", "unable to find media just taken: " + intent.toString());
				return;
			}
			mediaFilePath = mediaCursor.getString(0);
			mediaCursor.close();
		}
		// start media preparation service
		Intent prepareMedia = new Intent(this, MessageTransportService.class);
		prepareMedia.putExtra("com.rennezo.meessageservice.load_action", MessageTransportService.ACTION_PROCESS_MEDIA);
		prepareMedia.putExtra("com.rennezo.medialoader.media_url", mediaFilePath);
		prepareMedia.putExtra("com.rennezo.medialoader.media_reqst", reqstCode);
		prepareMedia.putExtra("com.rennezo.medialoader.message_bundle.timestamp", systemCurrentTime);
		prepareMedia.setData(mediaUri);
		startService(prepareMedia);
		// Type, timestamp and path are left in the extras for the confirmation dialog and for
		// sendMessage.
		getIntent().putExtra("com.rennezo.android.media_type", mTableRequestToType.get(reqstCode));
		getIntent().putExtra("com.rennezo.android.media_cache_time", systemCurrentTime);
		getIntent().putExtra("com.rennezo.android.media_file_path", mediaFilePath);
		// confirm with user before sending media
		switch (mTableRequestToType.get(reqstCode)) {
		case DatabaseHelper.MESSAGE_TYPE_PHOTO:
			showDialog(Common.DIALOG_IF_SEND_PHOTO);
			break;
		case DatabaseHelper.MESSAGE_TYPE_VIDEO:
			showDialog(Common.DIALOG_IF_SEND_VIDEO);
			break;
		case DatabaseHelper.MESSAGE_TYPE_VOICE:
			showDialog(Common.DIALOG_IF_SEND_AUDIO);
			break;
		case DatabaseHelper.MESSAGE_TYPE_CONTACT:
			showDialog(Common.DIALOG_IF_SEND_CONTACT);
			break;
		case DatabaseHelper.MESSAGE_TYPE_MAP:
			showDialog(Common.DIALOG_IF_SEND_MAP);
			break;
		default:
			break;
		}
	}

	protected void sendMessage(String message, int messageType) {
		// Without a gid, a worker thread asks the server for the key's gid. The buddy is updated
		// by number or by username, or inserted, and the cache is refreshed. Then sendMessage runs
		// again on the UI thread, now taking the other branch.
		if (mBuddies.isEmpty()) {
			final String messageFinal = message;
			final int messageTypeFinal = messageType;
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.txt_sending_msg));
			progressDialog.show();
			new Thread(new Runnable() {
				public void run() {
					// grab gid from server
					final TreeSet<String> keySet = new TreeSet<String>();
					keySet.add(mBuddyKey);
					try {
						final TreeSet<HttpHelper.UserInfo> returnedUsers = HttpHelper.getGID(keySet);
						if (returnedUsers.size() == 0) {
							runOnUiThread(new Runnable() {
								public void run() {
									if (mIsRunning) {
										progressDialog.dismiss();
										showDialog(Common.DIALOG_INVALID_CONTACT);
									}
								}
							});
						} else {
							final HttpHelper.UserInfo returnedUser = returnedUsers.first();
							if (returnedUser.number.length() > 0 && DatabaseHelper.doesBuddyExistWithNumber(mDatabase, returnedUser.number)) {
								DatabaseHelper.updateBuddyWithNumber(mDatabase, returnedUser.number, returnedUser.gid, returnedUser.username);
							} else if (returnedUser.username.length() > 0 && DatabaseHelper.doesBuddyExistWithUsername(mDatabase, returnedUser.username)) {
								DatabaseHelper.updateBuddyWithUsername(mDatabase, returnedUser.username, returnedUser.gid, returnedUser.number);
							} else {
								DatabaseHelper.insertBuddy(mDatabase, returnedUser.gid, returnedUser.number, returnedUser.username);
							}
							Common.allBuddiesCache.refreshData();
							runOnUiThread(new Runnable() {
								public void run() {
									// The gid is kept even when the screen has paused; only the
									// retry of the send waits for mIsRunning.
									mBuddies.add(returnedUser.gid);
									if (mIsRunning) {
										progressDialog.dismiss();
										// The text put back below is sent now, so the box is cleared again.
										if (messageTypeFinal == DatabaseHelper.MESSAGE_TYPE_TEXT) mMessageEditText.setText("");
										sendMessage(messageFinal, messageTypeFinal);
									}
								}
							});
						}
					} catch (Exception e) {
						Log.e("PingChat", Log.getStackTraceString(e));
						runOnUiThread(new Runnable() {
							public void run() {
								if (mIsRunning) {
									progressDialog.dismiss();
									showDialog(Common.DIALOG_MESSAGE_NOT_SENT);
								}
							}
						});
					}
				}
			}).start();
			// The text goes back into the box during the lookup, so it is not lost if the lookup
			// fails.
			if (messageType == DatabaseHelper.MESSAGE_TYPE_TEXT) mMessageEditText.setText(message);
		} else {
			// The timestamp identifies the message in the database and transport service. Text
			// uses now. Media reuses the preparation timestamp. A resend reuses the original
			// message's time, so the existing row is updated instead of duplicated. Only the resend
			// confirmation (dialog 18) sends type -1, so a resend it cancelled is not read here.
			boolean resend = messageType == -1 && getIntent().getBooleanExtra("com.rennezo.android.resend", false);
			String messageTimeStamp = String.valueOf(System.currentTimeMillis());
			if (messageType != DatabaseHelper.MESSAGE_TYPE_TEXT) messageTimeStamp = getIntent().getStringExtra("com.rennezo.android.media_cache_time");
			if (resend) messageTimeStamp = getIntent().getStringExtra("com.rennezo.android.resend_message_time");
			if (resend) {
				getIntent().putExtra("com.rennezo.android.resend", false);
				message = getIntent().getStringExtra("com.rennezo.android.resend_message");
				messageType = getIntent().getIntExtra("com.rennezo.android.media_type", -1);
				// The original row is in mTimeStampToMessage because an aborted send was never
				// complete. It moves back to SENDING in memory and in the database.
				Message messageObject = mTimeStampToMessage.get(Long.valueOf(messageTimeStamp));
				messageObject.messageState = DatabaseHelper.MESSAGE_STATE_SENDING;
				DatabaseHelper.setMessageState(mDatabase, messageTimeStamp, DatabaseHelper.MESSAGE_STATE_SENDING, null);
			} else {
				if (messageType == DatabaseHelper.MESSAGE_TYPE_TEXT) {
					// A new text row is stored and shown as SENDING, with "" as sender and no
					// server time yet.
					DatabaseHelper.insertMessage(mDatabase, mBuddies, DatabaseHelper.FROM_TYPE_SELF, "", messageType, message, messageTimeStamp, null, false, DatabaseHelper.MESSAGE_STATE_SENDING);
					addMessageToScreen(message, messageType, DatabaseHelper.FROM_TYPE_SELF, "", Long.valueOf(messageTimeStamp), null, false, DatabaseHelper.MESSAGE_STATE_SENDING);
				} else {
					String mediaFilePath = getIntent().getStringExtra("com.rennezo.android.media_file_path");
					int messageState = DatabaseHelper.MESSAGE_STATE_PROCESSING_MEDIA;
					String mediaMessage = mediaFilePath;
					// If preparation already finished, the prepared path is stored and the row
					// starts in SENDING. Otherwise the original path is stored with
					// PROCESSING_MEDIA, and onMediaPrepared moves it on.
					if (mMediaPreparation.containsKey(mediaFilePath)) {
						messageState = DatabaseHelper.MESSAGE_STATE_SENDING;
						mediaMessage = mMediaPreparation.get(mediaFilePath);
					}
					DatabaseHelper
							.insertMessage(mDatabase, mBuddies, DatabaseHelper.FROM_TYPE_SELF, "", messageType, mediaMessage, messageTimeStamp, null, false, messageState);
					addMessageToScreen(mediaMessage, messageType, DatabaseHelper.FROM_TYPE_SELF, "", Long.valueOf(messageTimeStamp), null, false, messageState);
				}
			}
			mMessageAdapter.notifyDataSetChanged();
			// The timestamp is added to the service's processing set before the send request
			// starts.
			MessageTransportService.mProcessingQuests.add(messageTimeStamp);
			Intent sendMessageServiceIntent = new Intent(this, MessageTransportService.class);
			// The bundle carries sender gid, participants, content, type and the timestamp that
			// later callbacks use to find this row.
			Bundle messageBundle = new Bundle();
			messageBundle.putString("com.rennezo.medialoader.message_bundle.sender", mGid);
			messageBundle.putString("com.rennezo.medialoader.message_bundle.buddy_gids", DatabaseHelper.constructBuddiesString(mBuddies));
			messageBundle.putString("com.rennezo.medialoader.message_bundle.message", message);
			messageBundle.putInt("com.rennezo.medialoader.message_bundle.message_type", messageType);
			messageBundle.putString("com.rennezo.medialoader.message_bundle.timestamp", messageTimeStamp);
			sendMessageServiceIntent.putExtra("com.rennezo.medialoader.message_bundle", messageBundle);
			sendMessageServiceIntent.putExtra("com.rennezo.meessageservice.load_action", MessageTransportService.ACTION_SEND);
			startService(sendMessageServiceIntent);
		}
	}

	@Override
	public void onDownloadDone(long messageTimeStamp, String localFileUrl) {
		// Fields are changed on the calling thread; only the adapter refresh is posted to the UI
		// thread.
		Message message = mTimeStampToMessage.get(messageTimeStamp);
		// The download may belong to another conversation than the one now listening.
		if (message == null) return;
		message.message = localFileUrl;
		message.messageState = DatabaseHelper.MESSAGE_STATE_COMPLETE;
		runOnUiThread(new Runnable() {
			public void run() {
				mMessageAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onMessageSent(long messageTimeStamp, String newUrl, String serverTime, boolean isText) {
		// The "refresh data" value skips the update entirely. Otherwise the row becomes complete
		// and is registered under its server time so a later receipt finds it, and media rows take
		// the uploaded URL.
		if (newUrl == null || !newUrl.equals("refresh data")) {
			Message message = mTimeStampToMessage.get(messageTimeStamp);
			if (message != null) {
				message.messageState = DatabaseHelper.MESSAGE_STATE_COMPLETE;
				mServerTimeToMessage.put(serverTime, message);
				if (!isText) message.message = newUrl;
				runOnUiThread(new Runnable() {
					public void run() {
						mMessageAdapter.notifyDataSetChanged();
					}
				});
			}
		}
	}

	@Override
	public void onTransactionAbort(long messageTimeStamp, final int abortId) {
		// A failed send, either for lack of connection or because the contact is invalid, becomes
		// aborted, which offers resend. A failed download goes back to not fetched, which offers
		// download again. Unknown abort ids only refresh the list.
		Message message = mTimeStampToMessage.get(messageTimeStamp);
		if (message != null) {
			if (abortId == MessageTransportService.ABORT_SENDING_NO_CONNECTION) {
				message.messageState = DatabaseHelper.MESSAGE_STATE_SENDING_ABORTED;
			} else if (abortId == MessageTransportService.ABORT_DOWNLOADING) {
				message.messageState = DatabaseHelper.MESSAGE_STATE_MEDIA_NOT_FETCHED;
			} else if (abortId == MessageTransportService.ABORT_INVALID_CONTACT) {
				message.messageState = DatabaseHelper.MESSAGE_STATE_SENDING_ABORTED;
			}
			runOnUiThread(new Runnable() {
				public void run() {
					if (abortId == MessageTransportService.ABORT_SENDING_NO_CONNECTION) {
						showDialog(Common.DIALOG_MESSAGE_NOT_SENT);
					} else if (abortId == MessageTransportService.ABORT_DOWNLOADING) {
						showDialog(Common.DIALOG_MESSAGE_NOT_DOWNLOADED);
					} else if (abortId == MessageTransportService.ABORT_INVALID_CONTACT) {
						showDialog(Common.DIALOG_INVALID_CONTACT);
					}
					mMessageAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onMediaPrepared(String oldUrl, String newUrl, long messageTimeStamp) {
		// If the row already exists because the user confirmed first, it takes the prepared path
		// and moves to SENDING. Otherwise the result waits in mMediaPreparation for sendMessage.
		if (mTimeStampToMessage.containsKey(messageTimeStamp)) {
			Message message = mTimeStampToMessage.get(messageTimeStamp);
			message.message = newUrl;
			message.messageState = DatabaseHelper.MESSAGE_STATE_SENDING;
			runOnUiThread(new Runnable() {
				public void run() {
					mMessageAdapter.notifyDataSetChanged();
				}
			});
		} else {
			mMediaPreparation.put(oldUrl, newUrl);
		}
	}

	@Override
	public void onMediaExceedSizeLimit() {
		// The confirmation on screen is the one for the media type storeCache_confirmAndSend put in
		// the intent extras (dialogs 6 to 10 for types 2 to 6). The service calls from its worker
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				showDialog(Common.DIALOG_MEDIA_TOO_LARGE);
				dismissDialog(getIntent().getIntExtra("com.rennezo.android.media_type", -1) + 4);
			}
		});
	}

	@Override
	public void onBuddiesUpdate(final Hashtable<String, String> buddyChanges) {
		runOnUiThread(new Runnable() {
			public void run() {
				boolean changed = false;
				for (Map.Entry<String, String> entry : buddyChanges.entrySet()) {
					if (mBuddies.contains(entry.getKey())) {
						mBuddies.remove(entry.getKey());
						mBuddies.add(entry.getValue());
						changed = true;
					}
				}
				if (changed) refreshContent();
			}
		});
	}
}
