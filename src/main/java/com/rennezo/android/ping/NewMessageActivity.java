/*
 * Composes a new message: the user types recipients, or picks them from a filtered suggestion
 * list, and then writes a text or attaches media. Keystrokes in the recipient field set the
 * current token range on EditTextHelper and filter ContactHintAdapter. Picking a suggestion
 * replaces the token and overlays it with a name bubble drawn from a hidden sample TextView. On
 * send, prepareContacts checks the field and fills mBuddies; sendMessage then resolves gids on a
 * worker thread (local database first, then HttpHelper.getGID), stores the message, starts
 * MessageTransportService and opens ConvActivity. Media picks go through onActivityResult and
 * storeCache_confirmAndSend, which leave type, time and path on the activity's own intent, while
 * mIsRunning (set in onResume, cleared in onPause) gates UI work posted from background threads.
 */
package com.rennezo.android.ping;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Registers itself as the service listener in onResume and drops that in onPause; only
 * onMediaPrepared and onMediaExceedSizeLimit act on the callbacks.
 */
public class NewMessageActivity extends ListActivity implements MessageTransportListener{
	/**
	 * Static, so every instance shares it, and each onCreate replaces it with a database from that
	 * instance's mDatabaseHelper; sendMessage opens its own helper on its worker thread instead.
	 */
	static private SQLiteDatabase mDatabase;
	private DatabaseHelper mDatabaseHelper;
	private String mUsername;
	private String mPhonenumber;
	private EditTextHelper mTextFieldHelper;
	private EditText mUsernameField;
	/**
	 * Read only by storeCache_confirmAndSend for the take-photo result, to find the cache file of
	 * the capture; it must hold that value before the result arrives.
	 */
	protected String photoTakenTime = null;
	/**
	 * Holds the [tokenStart, tokenEnd) range of the recipient now being typed, which onTextChanged
	 * sets, and replaces that range when a suggestion is picked.
	 */
	public class EditTextHelper{
		int tokenStart=0;
		int tokenEnd=0;
		EditText usernameField;
		public EditTextHelper(EditText et){
			usernameField=et;			
		}
		
		/**
		 * Replaces the current token with the buddy key plus ", ", so the next keystroke starts a
		 * new token; for example "al" in range 0..2 with key "alice" becomes "alice, ". The range
		 * is copied into locals first because ed.replace fires onTextChanged, which resets
		 * tokenStart and tokenEnd to the range around the new cursor.
		 */
		public void updateToken(Bundle in){
			Editable ed=usernameField.getEditableText();
			int token_start=tokenStart;
			int token_end=tokenEnd;
			String pingId=in.getString("com.rennezo.android.ping.contact.ping_buddykey");
			String displayName=in.getString("com.rennezo.android.ping.contact.displayname");
			ed.replace(token_start, token_end, pingId+", ");
			// The name is laid out in the sample bubble but kept INVISIBLE, so it gets a size
			// without showing; the span later draws the bubble at that size.
			mSampleTextBubble.setText(displayName);
			mSampleTextBubble.setVisibility(View.INVISIBLE);
			// The delay lets a layout pass size the bubble for the new name before UserNameSpan
			// reads its width and height. The span covers only the key, not the ", " separator,
			// and the bubble goes back to GONE afterwards.
			usernameField.postDelayed(new Runnable(){
				@Override
				public void run() {
					UserNameSpan ns=new UserNameSpan(NewMessageActivity.this,displayName,ImageSpan.ALIGN_BASELINE);

					usernameField.getEditableText().setSpan(ns, token_start, token_start+pingId.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSampleTextBubble.setVisibility(View.GONE);
				}
				
			},4);
			
			// Re-sets the text while keeping the cursor and state, then returns focus to the
			// recipient field so typing can go on.
			usernameField.setTextKeepState(ed);
			usernameField.requestFocus();
				
			
		}
		
		/**
		 * The range must lie inside the current text; onTextChanged computes it from the text as
		 * it now stands, just before it calls this.
		 */
		public String getCurrentToken(){
			String targetString = usernameField.getText().toString();
			return targetString.substring(tokenStart, tokenEnd);	
		}
		
		public void setTokenRange(int start,int end){
			tokenStart=start;
			tokenEnd=end;
		}
		
	}

	/**
	 * Image span that shows a name bubble in place of the key text. The display-name constructor
	 * renders the bubble lazily from mSampleTextBubble. The drawable constructor wraps an image
	 * that is already rendered; afterTextChanged uses it to re-create a span with another
	 * alignment.
	 */
	public class UserNameSpan extends ImageSpan{
		Context mContext;
		CharSequence mDisplayName;
		Drawable mDrawable;
		
		UserNameSpan(Drawable b, int verticalAlignment) {
			super(b, verticalAlignment);
			
			mDrawable=b;
		}
		UserNameSpan(Context context,CharSequence displayName,int verticalAlignment){
			// The resource drawable only satisfies the superclass; mDrawable stays null so
			// getDrawable renders the real bubble on its first call.
			super(context,R.drawable.compose_bubble,verticalAlignment);
			mDisplayName=displayName;
			mContext=context;
			mDrawable=null;

		}
		// Renders the sample text bubble into a drawable on first use
		@Override
		public Drawable getDrawable(){
			if (mDrawable==null){
				// The bitmap takes the sample bubble's current size, so the bubble must already be
				// laid out with this name, which is why updateToken posts the span. The render is
				// cached in mDrawable, so later draws and re-aligned copies keep this name even
				// after the bubble shows another.
				Bitmap output = Bitmap.createBitmap(mSampleTextBubble.getWidth(), mSampleTextBubble.getHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(output);
				mSampleTextBubble.draw(canvas);
				mDrawable=Reflect.fromBitmap(mContext,output);
				mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(),mDrawable.getIntrinsicHeight());
			}
			return mDrawable;
		}
	}

	/**
	 * The user's own gid from preferences, sent as the sender in the service bundle.
	 */
	private String mGid;
	/**
	 * Normalized recipients checked by prepareContacts; replaced only when a check passes, and
	 * read by sendMessage's worker thread.
	 */
	private TreeSet<String> mBuddies;
	/**
	 * Maps an original media path to the prepared path that the service reports. It is written
	 * from service callbacks and read on sendMessage's thread, and Hashtable's methods are
	 * synchronized.
	 */
	private Hashtable<String, String> mMediaPreparation;
	/**
	 * Request code to media type; filled in onCreate and read by storeCache_confirmAndSend.
	 */
	private Hashtable<Integer, Integer> mTableRequestToType;
	/**
	 * Hidden template view: updateToken puts a display name in it and UserNameSpan draws it into a
	 * bitmap.
	 */
	private TextView mSampleTextBubble;
	private Button sendButton;

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id){
		// Suggestion rows are the Bundles that ContactHintAdapter holds, so the clicked buddy's
		// key and display name go straight to updateToken.
		Bundle in=(Bundle)getListView().getItemAtPosition(position);
		mTextFieldHelper.updateToken(in);
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		// Window features must be requested before setContentView, which comes next.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		
		setContentView(R.layout.newmessage_activity);
		
		mContactAccessor=ContactAccessor.getInstance(this);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Own gid, username and number; prepareContacts compares each token against the username
		// and number to refuse self-messages.
		mGid = preferences.getString("preference_key_gid","");
		mUsername = preferences.getString("preference_key_username","");
		mPhonenumber = preferences.getString("preference_key_number","");
		mDatabaseHelper = new DatabaseHelper(this);
		mDatabase = mDatabaseHelper.getWritableDatabase();
		mMediaPreparation = new Hashtable<String, String>();
		mTableRequestToType = new Hashtable<Integer, Integer>();
		// Maps onActivityResult request codes to the media type stored on the intent.
		// storeCache_confirmAndSend also uses it to pick confirmation dialog 6, 7, 8 or 9 for types
		// 2, 3, 4 and 5.
		mTableRequestToType.put(Common.REQST_CHOOSE_EXISTING_VIDEO, DatabaseHelper.MESSAGE_TYPE_VIDEO);
		mTableRequestToType.put(Common.REQST_RECORD_VIDEO, DatabaseHelper.MESSAGE_TYPE_VIDEO);
		mTableRequestToType.put(Common.REQST_CHOOSE_EXISTING_PHOTO, DatabaseHelper.MESSAGE_TYPE_PHOTO);
		mTableRequestToType.put(Common.REQST_TAKE_PHOTO, DatabaseHelper.MESSAGE_TYPE_PHOTO);
		mTableRequestToType.put(Common.REQST_EXTERNAL_SOUND_CLIP, DatabaseHelper.MESSAGE_TYPE_VOICE);
		mTableRequestToType.put(Common.REQST_RECORD_VOICE_NOTE, DatabaseHelper.MESSAGE_TYPE_VOICE);
		mTableRequestToType.put(Common.REQST_CHOOSE_CONTACT, DatabaseHelper.MESSAGE_TYPE_CONTACT);
		
		mSampleTextBubble=(TextView) findViewById(R.id.sample_textbubble);
		final EditText textbox = (EditText)findViewById(R.id.message_box);
		sendButton = (Button)findViewById(R.id.send_message);
		final ImageButton attachmentButton = (ImageButton)findViewById(R.id.conv_attach_button);
		mUsernameField = (EditText)findViewById(R.id.newmsg_contacts);
		mTextFieldHelper=new EditTextHelper(mUsernameField);
		// Attachments stay off until the recipient field has text; afterTextChanged below turns
		// them on and off.
		attachmentButton.setEnabled(false);
		attachmentButton.setFocusable(false);

		mUsernameField.addTextChangedListener(new TextWatcher(){

			// Send is enabled only when both the recipient field and the message box are
			// non-empty; attachments need only a recipient. The message box's watcher applies the
			// same send rule, so edits in either field keep the button right.
			public void afterTextChanged(Editable arg0) {
				if (mUsernameField.getText().toString().equals("")
						|| textbox.getText().toString().equals("")) {
					sendButton.setEnabled(false);
					sendButton.setFocusable(false);
				} else{
					if (mUsernameField.getText().toString().equals("")){
						sendButton.setEnabled(false);
						sendButton.setFocusable(false);
					}	
					else{
						sendButton.setEnabled(true);
						sendButton.setFocusable(true);
					}
				}
				
				if (mUsernameField.getText().toString().equals("")){
					attachmentButton.setEnabled(false);
					attachmentButton.setFocusable(false);
				}	
				else{
					attachmentButton.setEnabled(true);
					attachmentButton.setFocusable(true);
				}
				
				Editable currentBuffer=mUsernameField.getEditableText();
				int i=0;
				boolean isThereSomethingNotSpan=false;
				// Looks for any character not covered by a name bubble. In "alice, " the ',' at
				// index 5 has no span, so the flag is true; a field that holds only a bubble over
				// "alice" leaves it false.
				for (i=0;i<currentBuffer.length();i++){
					UserNameSpan[] spanedStuff=currentBuffer.getSpans(i, i+1, NewMessageActivity.UserNameSpan.class);
					if (spanedStuff.length==0){
						isThereSomethingNotSpan=true;
						break;
					}
				}
				
				// Re-align the name bubbles depending on whether plain text is present
				UserNameSpan[] spans = currentBuffer.getSpans(0, currentBuffer.length(),NewMessageActivity.UserNameSpan.class);
				// Bubbles use ALIGN_BOTTOM when the field holds only bubbles and ALIGN_BASELINE
				// when plain text is present. Every span is converted together, so checking
				// spans[0] tells the alignment of all of them. A span's alignment can't change, so
				// each one is replaced at the same start and end.
				if(spans.length!=0){
					if (isThereSomethingNotSpan){
						if(spans[0].getVerticalAlignment()==ImageSpan.ALIGN_BOTTOM){
							for (UserNameSpan span: spans) {
							    int start = currentBuffer.getSpanStart(span);
							    int end = currentBuffer.getSpanEnd(span);
							    // getDrawable returns the old span's cached render, so the new
							    // span shows the same name without drawing the sample bubble
							    // again.
							    UserNameSpan newSpan=new UserNameSpan(span.getDrawable(), ImageSpan.ALIGN_BASELINE);
							    currentBuffer.removeSpan(span);
							    currentBuffer.setSpan(newSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
						}
					}else{
						if(spans[0].getVerticalAlignment()==ImageSpan.ALIGN_BASELINE){
							for (UserNameSpan span: spans) {
							    int start = currentBuffer.getSpanStart(span);
							    int end = currentBuffer.getSpanEnd(span);
							    UserNameSpan newSpan=new UserNameSpan(span.getDrawable(), ImageSpan.ALIGN_BOTTOM);
							    currentBuffer.removeSpan(span);
							    currentBuffer.setSpan(newSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
						}						
					}
				}
				
				
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Finds the token around the cursor, which sits at the end of the inserted text. It
			// scans back to just after the previous space or comma and forward to the next one.
			// For example, typing 'l' into "bob, a" gives "bob, al", start 6 and count 1, so the
			// cursor is 7; the backward scan hits ' ' at 4, giving start 5, and the forward scan
			// finds nothing, giving end 7, so the filter gets "al".
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int filterStart=0;
				int filterEnd=s.length();
				int cursor=start+count;
				String wholestr=s.toString();
				int i;
			    for (i=cursor-1;i>=0;i--){
			    	char preDelem=wholestr.charAt(i);
			    	if (preDelem==' ' || preDelem==',' ){
			    		filterStart=i+1;
			    		break;
			    	}
			    }
			    for (i=cursor;i<s.length();i++){
			    	char preDelem=wholestr.charAt(i);
			    	if (preDelem==' ' || preDelem==','){
			    		filterEnd=i;
			    		break;
			    	}
			    }
				mTextFieldHelper.setTokenRange(filterStart, filterEnd);
				// The filter runs asynchronously; publishResults then replaces the rows the
				// suggestion list shows.
				mBuddiesAdapter.getFilter().filter(mTextFieldHelper.getCurrentToken());
			}
			
		});

		// The keyboard's Next action moves from the recipients to the message body.
		mUsernameField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event){
				boolean handled=false;
				switch (actionId){
					case EditorInfo.IME_ACTION_NEXT:{
						textbox.requestFocus();
						handled=true;
						break;
					}
				}		
				return handled;
			}
		});

		// One listener serves both the recipient field and the list. It fades the suggestions in
		// over 300 ms when either view gains focus while the list is hidden, and fades them out
		// only when neither has focus, so moving focus from the field into the list keeps the list
		// visible.
		View.OnFocusChangeListener listViewListener= new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					ListView list = getListView();
					if (hasFocus && list.getVisibility() == View.GONE) {
						AlphaAnimation alphaUp = new AlphaAnimation(0, 1);
						alphaUp.setDuration(300);
						getListView().setAnimation(alphaUp);
						getListView().setVisibility(View.VISIBLE);
					} else if (!list.hasFocus() && !mUsernameField.hasFocus()) {
						AlphaAnimation alphaUp = new AlphaAnimation(1, 0);
						alphaUp.setDuration(300);
						getListView().setAnimation(alphaUp);
						getListView().setVisibility(View.GONE);
					}
				}
			};
			
		mUsernameField.setOnFocusChangeListener(listViewListener);
		
		getListView().setOnFocusChangeListener(listViewListener);

		textbox.addTextChangedListener(new TextWatcher(){

			public void afterTextChanged(Editable arg0) {
				if( textbox.getText().toString().equals("") || mUsernameField.getText().toString().equals("")){
					sendButton.setEnabled(false);
					sendButton.setFocusable(false);
				}else{
					sendButton.setEnabled(true);
					sendButton.setFocusable(true);
				}
				
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {				
			}
			
		});

		textbox.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event)
			{
				
				boolean handled=false;
				switch (actionId) {
					case EditorInfo.IME_ACTION_SEND: {
						// The keyboard's Send action hides the keyboard and then takes the same
						// path as the send button. It does not disable the button first.
						InputMethodManager in = (InputMethodManager) NewMessageActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
						in.hideSoftInputFromWindow(textbox.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						if(prepareContacts(mUsernameField)){
							sendMessage(textbox.getText().toString(), DatabaseHelper.MESSAGE_TYPE_TEXT);
						}
						handled=true;
						break;
					}
				}
				return handled;
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// sendMessage returns without waiting on the network, so the button stays off until
				// the recipients are refused or the send fails.
				sendButton.setEnabled(false);
				// A refused recipient list re-enables the button at once; failures inside
				// sendMessage re-enable it from the worker thread's error handlers.
				if(prepareContacts(mUsernameField)){
					sendMessage(textbox.getText().toString(), DatabaseHelper.MESSAGE_TYPE_TEXT);
				}
				else{
					sendButton.setEnabled(true);
				}
			}
		});

		attachmentButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Recipients are checked before the attachment dialog opens, so mBuddies already
				// holds them before any media is picked.
				if(prepareContacts(mUsernameField)){
					NewMessageActivity.this.showDialog(Common.DIALOG_ATTACHMENT);
				}
			}
		});
		
		mUsernameField.requestFocus();
	}

	/**
	 * Parses the recipient field into mBuddies. It stops at the first duplicate (dialog 14) or at
	 * the user's own username or number (dialog 15), and fails on a field with no name in it.
	 * mBuddies changes only on success.
	 */
	private boolean prepareContacts(TextView usernameField) {
		String targetString = usernameField.getEditableText().toString();
		TreeSet<String> tokens = new TreeSet<String>();
		boolean passed = true;
		// Each comma and each space is a delimiter and empty tokens are skipped, so "bob,, alice"
		// yields "bob" and "alice".
		StringTokenizer st = new StringTokenizer(targetString, ", ");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String countryCode = settings.getString("preference_country_code", "");
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			try {
				// Numeric tokens are normalized to their international digits
				Long.parseLong(token);
				Phonenumber.PhoneNumber pn = phoneUtil.parse(token, countryCode);
				// The international format is stripped to its digits, so a result such as "+44 20
				// 7946 0000" becomes "442079460000".
				token = phoneUtil.format(pn, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
				String normalizedNumber = "";
				for (int i = 0; i < token.length(); i++) {
					char c = token.charAt(i);
					if (Character.isDigit(c))
						normalizedNumber += c;
				}
				token = normalizedNumber;
			} catch (Exception e) {
				// A username: usernames are lower case (RegisterUsernameActivity), so it is matched so.
				token = token.toLowerCase();
			}
				// Duplicates are detected after normalization, so "Bob" and "bob" collide, as do
				// two spellings of the same number.
				if(tokens.contains(token)){
					passed=false;
					showDialog(Common.DIALOG_DUPLICATE_USERNAME);
					break;
				}
				else if(mUsername.equals(token) || mPhonenumber.equals(token)){
					passed=false;
					showDialog(Common.DIALOG_SELF_MESSAGE);
					break;
				}	
				tokens.add(token);
			}
		// A field with only delimiters, or empty, fails without showing a dialog.
		if(tokens.isEmpty())passed=false;
		if(passed)mBuddies = tokens;
		return passed;
	}

	/**
	 * Builds the message on a worker thread with its own DatabaseHelper. Each recipient whose
	 * local buddy row has a non-empty gid resolves directly; the rest go to the server in one
	 * getGID call, and any that stay unmatched raise NotBuddyException. Returned users are saved
	 * and mirrored into the contact book, and then the message row is inserted. Finally the
	 * service is started and the conversation opens, while the UI thread only shows and dismisses
	 * the spinner.
	 */
	protected void sendMessage(final String message, final int message_type) {
		final ProgressDialog spinner = new ProgressDialog(this);
		spinner.setMessage(getResources().getString(R.string.txt_sending_msg));
		final String timeStamp;
		// Media messages reuse the cache time that storeCache_confirmAndSend stored, which is also
		// the timestamp sent with the media-processing request. The message row and the prepared
		// media therefore share one key; text messages take the current time.
		if (message_type != DatabaseHelper.MESSAGE_TYPE_TEXT){
			timeStamp = getIntent().getStringExtra("com.rennezo.android.media_cache_time");
		}
		else{
			timeStamp = String.valueOf(System.currentTimeMillis());
		}
		new Thread(new Runnable() {
			public void run() {
				final DatabaseHelper databaseHelper = new DatabaseHelper(NewMessageActivity.this);
				final SQLiteDatabase database = databaseHelper.getWritableDatabase();
				try {

					TreeSet<String> gids = new TreeSet<String>();
					TreeSet<String> buddyNumberUsernames = new TreeSet<String>();

					Cursor buddyCursor = null;
					Iterator<String> buddyNumerUsernameIterator = mBuddies.iterator();
					
					while (buddyNumerUsernameIterator.hasNext()) {
						String buddyNumberUsername = buddyNumerUsernameIterator.next();
						buddyCursor = DatabaseHelper.queryBuddyWithNumberUsername(database, buddyNumberUsername);
						// A local row with an empty gid counts as unresolved, just as a missing
						// row does.
						if(buddyCursor.moveToFirst()){
							String gid = buddyCursor.getString(buddyCursor.getColumnIndex("gid"));
							if(gid.length() > 0)
								gids.add(gid);
							else
								buddyNumberUsernames.add(buddyNumberUsername);
						}
						else{
								buddyNumberUsernames.add(buddyNumberUsername);
						}
						buddyCursor.close();
					}

					// The spinner appears only after the local lookups, and only while the
					// activity is in the foreground.
					NewMessageActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							if(mIsRunning){
								spinner.show();
							}
						}
					});

					
					if(buddyNumberUsernames.size()>0){

						TreeSet<HttpHelper.UserInfo> returnedUsers = HttpHelper.getGID(buddyNumberUsernames);
						// Starts with every requested name and drops each one that a returned user
						// matches by number or username. Sending to "alice" and "bob" when the
						// server returns only alice leaves "bob", which aborts the send.
						TreeSet<String> missedRequest=new TreeSet<String>(buddyNumberUsernames);

						for(String usernameOrNumber:buddyNumberUsernames){
							for(HttpHelper.UserInfo u:returnedUsers){
								if(usernameOrNumber.equals(u.number) || usernameOrNumber.equals(u.username)){
									gids.add(u.gid);
									missedRequest.remove(usernameOrNumber);
								}
								
							}
						}
						if(missedRequest.size()>0){
							throw new HttpHelper.NotBuddyException();
						}
						
						// Each returned user updates an existing row found by number, otherwise
						// one found by username, or else is inserted as a new buddy.
						for(HttpHelper.UserInfo u: returnedUsers){
							if(u.number.length() > 0 && DatabaseHelper.doesBuddyExistWithNumber(database, u.number))
								DatabaseHelper.updateBuddyWithNumber(database, u.number, u.gid, u.username);
							else if(u.username.length() > 0 && DatabaseHelper.doesBuddyExistWithUsername(database, u.username))
								DatabaseHelper.updateBuddyWithUsername(database, u.username, u.gid, u.number);
							else
								DatabaseHelper.insertBuddy(database, u.gid, u.number, u.username);
							gids.add(u.gid);
						}
					}

					Iterator<String> gidsIterator = gids.iterator();
					while (gidsIterator.hasNext()) {
						String gid = gidsIterator.next();
						Cursor cursor = DatabaseHelper.queryBuddyWithGid(database, gid);
						if(cursor.moveToFirst()){
							String username = cursor.getString(cursor.getColumnIndex("username"));
							String number = cursor.getString(cursor.getColumnIndex("number"));
							// The contact-book address is "username / number" when both are set,
							// or whichever one is non-empty; for example "alice / 4412345".
							String address="";
							if(!TextUtils.isEmpty(username))
								address+=username;
							if(!TextUtils.isEmpty(number)){
								if(!TextUtils.isEmpty(username)){
									address+=" / ";
								}
								address+=number;
							}
							// An address already in the contact book is left alone. Otherwise an
							// entry keyed by the bare username, then one keyed by the bare number,
							// is updated to the combined address; failing both, a new entry is
							// added.
							if (!address.equals("")&&!mContactAccessor.isBuddyExisting(address)){
								if(!TextUtils.isEmpty(username)&&mContactAccessor.isBuddyExisting(username)){
									mContactAccessor.updateBuddyInfo(username, address);
								}
								else if(!TextUtils.isEmpty(number)&&mContactAccessor.isBuddyExisting(number)){
									mContactAccessor.updateBuddyInfo(number, address);
								}
								else{
									mContactAccessor.addToContactBook(address);
								}
							}
						}
						cursor.close();
					}
					
					// Refreshes the shared buddy cache so other lists see buddies added above.
					if(Common.allBuddiesCache!=null)Common.allBuddiesCache.refreshData();
					
					if (message_type == DatabaseHelper.MESSAGE_TYPE_TEXT) {
						DatabaseHelper.insertMessage(database, gids, DatabaseHelper.FROM_TYPE_SELF, "", message_type, message, timeStamp, null, false, DatabaseHelper.MESSAGE_STATE_SENDING);
					}
					else {
						String url = getIntent().getStringExtra("com.rennezo.android.media_file_path");
						int state=DatabaseHelper.MESSAGE_STATE_PROCESSING_MEDIA;
						// If the service has already reported the prepared file for this path, the
						// row stores the prepared path in the sending state. Otherwise it stores
						// the original path in the processing state.
						if (mMediaPreparation.containsKey(url)){
							url = mMediaPreparation.get(url);
							state=DatabaseHelper.MESSAGE_STATE_SENDING;
						}
						DatabaseHelper.insertMessage(database, gids, DatabaseHelper.FROM_TYPE_SELF, "", message_type, url, timeStamp, null, false, state);
					}
					// On success the helper is closed here, before the service starts; each catch
					// block closes it on its own path.
					databaseHelper.close();
					// The timestamp is the key the message row was stored under, and it goes into
					// the service's shared set before the send request is started.
					MessageTransportService.mProcessingQuests.add(timeStamp);
					final Intent service = new Intent(NewMessageActivity.this, MessageTransportService.class);
					Bundle bundle = new Bundle();
					bundle.putString("com.rennezo.medialoader.message_bundle.sender", mGid);
					bundle.putString("com.rennezo.medialoader.message_bundle.buddy_gids", DatabaseHelper.constructBuddiesString(gids));
					bundle.putString("com.rennezo.medialoader.message_bundle.message", message);
					bundle.putInt("com.rennezo.medialoader.message_bundle.message_type", message_type);
					bundle.putString("com.rennezo.medialoader.message_bundle.timestamp", timeStamp);
					service.putExtra("com.rennezo.medialoader.message_bundle", bundle);
					service.putExtra("com.rennezo.meessageservice.load_action", MessageTransportService.ACTION_SEND);
					NewMessageActivity.this.startService(service);

					// Opens the conversation for the resolved gid set and finishes this screen
					// with no transition animation.
					final Intent intent = new Intent(NewMessageActivity.this, ConvActivity.class);
					intent.putExtra("com.rennezo.android.buddy_gids", gids);

					NewMessageActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							if(mIsRunning){
								spinner.dismiss();
								NewMessageActivity.this.startActivity(intent);
								Reflect.overridePendingTransition(NewMessageActivity.this, 0, 0);								
								NewMessageActivity.this.finish();
							}
						}
					});
				} 
				catch (HttpHelper.NotBuddyException nbe) {
					databaseHelper.close();
					Log.e("PingChat",Log.getStackTraceString(nbe));
					NewMessageActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							// Only text sends re-enable the button, since only the send button's
							// click disabled it.
							if(message_type == DatabaseHelper.MESSAGE_TYPE_TEXT)sendButton.setEnabled(true);
							if(mIsRunning){
								showDialog(Common.DIALOG_INVALID_USERNAME);
								if(spinner.isShowing()) spinner.dismiss();
							}
						}
					});
				}
				catch (Exception e) {
					databaseHelper.close();
					Log.e("PingChat",Log.getStackTraceString(e));
					NewMessageActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							if(message_type == DatabaseHelper.MESSAGE_TYPE_TEXT)sendButton.setEnabled(true);
							if(mIsRunning){
								showDialog(Common.DIALOG_MESSAGE_NOT_SENT);
								if(spinner.isShowing()) spinner.dismiss();
							}
						}
					});
				}
			}
		}).start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		int alert_message = 0;
		// For the four alert ids, each case sets the message only while it is still 0, so entry at
		// any of them keeps its own text through the fall-through. For example,
		// DIALOG_SELF_MESSAGE sets msg_dont_send_self, and the two cases below leave it alone.
		switch (id) {
		case Common.DIALOG_ATTACHMENT:
			dialog = Common.getAttachmentDialog(NewMessageActivity.this);
			break;
		case Common.DIALOG_ATTACHMENT_PHOTO:
		case Common.DIALOG_ATTACHMENT_VIDEO:
		case Common.DIALOG_ATTACHMENT_AUDIO:
			dialog = Common.getMediaOptionDialog(NewMessageActivity.this, id);
			break;
		case Common.DIALOG_IF_SEND_PHOTO:
		case Common.DIALOG_IF_SEND_VIDEO:
		case Common.DIALOG_IF_SEND_AUDIO:
		case Common.DIALOG_IF_SEND_CONTACT:
			// Android builds a dialog here only the first time its id is shown and reuses it after
			// that. The confirmation therefore gets the media type on the intent at that first
			// showing, or -1 when none is stored.
			dialog = Common.getConfirmationDialog(NewMessageActivity.this, getIntent().getIntExtra("com.rennezo.android.media_type", -1), id);
			break;		
		case Common.DIALOG_DUPLICATE_USERNAME:
			alert_message = R.string.msg_duplicate_recipient;
		case Common.DIALOG_SELF_MESSAGE:
			if(alert_message==0)alert_message = R.string.msg_dont_send_self;
		case Common.DIALOG_INVALID_USERNAME:
			if(alert_message==0)alert_message = R.string.msg_sendto_invalid_contact;
		case Common.DIALOG_MESSAGE_NOT_SENT:
			if(alert_message==0)alert_message = R.string.msg_not_sent_warning;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The not-sent warning is a plain message; the other three get an alert icon and the
			// send-error title.
			if(id == Common.DIALOG_MESSAGE_NOT_SENT){
				builder.setMessage(alert_message)
					   .setNeutralButton(R.string.txt_ok, null);

			}
			else{
				builder
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.txt_send_error)
				.setMessage(alert_message)
				.setNeutralButton(R.string.txt_ok, null);
			}

			dialog = builder.create();
			break;
		case Common.DIALOG_MEDIA_TOO_LARGE:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.media_too_large)
			.setNeutralButton(R.string.txt_ok, null);
	
			dialog = builder.create();
			break;
		}

		return dialog;

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Each supported request code passes itself on unchanged; cancelled results and other
		// codes are ignored.
		switch (requestCode) {
		case Common.REQST_CHOOSE_EXISTING_VIDEO:
			// Cancelled picks are ignored.
			if (resultCode != RESULT_CANCELED)
				storeCache_confirmAndSend(Common.REQST_CHOOSE_EXISTING_VIDEO, intent);
			break;
		case Common.REQST_CHOOSE_EXISTING_PHOTO:
			if (resultCode != RESULT_CANCELED)
				storeCache_confirmAndSend(Common.REQST_CHOOSE_EXISTING_PHOTO, intent);
			break;
		case Common.REQST_CHOOSE_CONTACT:
			if (resultCode != RESULT_CANCELED)
				storeCache_confirmAndSend(Common.REQST_CHOOSE_CONTACT, intent);
			break;
		case Common.REQST_TAKE_PHOTO:
			if (resultCode != RESULT_CANCELED)
				storeCache_confirmAndSend(Common.REQST_TAKE_PHOTO, intent);
			break;
		case Common.REQST_RECORD_VIDEO:
			if (resultCode != RESULT_CANCELED)
				storeCache_confirmAndSend(Common.REQST_RECORD_VIDEO, intent);
			break;
		case Common.REQST_RECORD_VOICE_NOTE:
			if (resultCode != RESULT_CANCELED)
				storeCache_confirmAndSend(Common.REQST_RECORD_VOICE_NOTE, intent);
			break;
		case Common.REQST_EXTERNAL_SOUND_CLIP:
			if (resultCode != RESULT_CANCELED)
				storeCache_confirmAndSend(Common.REQST_EXTERNAL_SOUND_CLIP, intent);
			break;
		}
	}

	
	/**
	 * Resolves the picked media to a file path and asks the service to prepare it. It then stores
	 * type, time and path on this activity's intent, where sendMessage and the confirmation dialog
	 * read them. Code 4 uses photoTakenTime's cache file, 3 the time; other codes read the DATA column
	 * of the returned uri. If there is no row, it only logs and returns.
	 */
	private void storeCache_confirmAndSend(int reqstCode, Intent intent){
		String media_url=null;
		Uri dataUri=null;
		// One time value serves three uses: the timestamp of the processing request, the cache
		// time on the intent, and later the timestamp of the message row.
		String systemCurrentTime= String.valueOf(System.currentTimeMillis());
		if(reqstCode == Common.REQST_TAKE_PHOTO){
			media_url = Common.getMediaCacheFile(photoTakenTime).getAbsolutePath();			
		}
		else if(reqstCode == Common.REQST_CHOOSE_CONTACT){
			// A picked contact has no file: its uri is read by the service, the time is its path.
			dataUri=intent.getData();
			media_url = systemCurrentTime;
		}
		else{
			dataUri=intent.getData();
			// Queries the returned uri for its DATA column and takes the first row's value as the
			// file path.
			Cursor cursor = getContentResolver().query(dataUri, new String[] {Images.Media.DATA}, null, null, null);
			if(cursor.moveToFirst()){
				media_url = cursor.getString(0);
			}
			else{
				Log.e("PingChat: media not found", intent.toString());
				cursor.close();
				return;
			}
			cursor.close();	
		}
		
		Intent prepareMedia=new Intent(NewMessageActivity.this,MessageTransportService.class);
		prepareMedia.putExtra("com.rennezo.meessageservice.load_action",MessageTransportService.ACTION_PROCESS_MEDIA);
		prepareMedia.putExtra("com.rennezo.medialoader.media_url", media_url);
		prepareMedia.putExtra("com.rennezo.medialoader.media_reqst", reqstCode);
		prepareMedia.putExtra("com.rennezo.medialoader.message_bundle.timestamp", systemCurrentTime);
		prepareMedia.setData(dataUri);
		startService(prepareMedia);

		// These extras live on getIntent(), so they outlast the dialogs in between, and each new
		// pick overwrites them. sendMessage, onCreateDialog and onMediaExceedSizeLimit all read
		// them.
		getIntent().putExtra("com.rennezo.android.media_type", mTableRequestToType.get(reqstCode));
		getIntent().putExtra("com.rennezo.android.media_cache_time", systemCurrentTime);
		getIntent().putExtra("com.rennezo.android.media_file_path", media_url);
		
		// Opens the confirmation that matches the media type of the request code.
		switch (mTableRequestToType.get(reqstCode)){
		case DatabaseHelper.MESSAGE_TYPE_PHOTO:
			NewMessageActivity.this.showDialog(Common.DIALOG_IF_SEND_PHOTO);
			break;
		case DatabaseHelper.MESSAGE_TYPE_VIDEO:
			NewMessageActivity.this.showDialog(Common.DIALOG_IF_SEND_VIDEO);
			break;
		case DatabaseHelper.MESSAGE_TYPE_VOICE:
			NewMessageActivity.this.showDialog(Common.DIALOG_IF_SEND_AUDIO);
			break;
		case DatabaseHelper.MESSAGE_TYPE_CONTACT:
			NewMessageActivity.this.showDialog(Common.DIALOG_IF_SEND_CONTACT);
			break;
		}		
	}
	
	private boolean mIsRunning = false;
	private ContactHintAdapter mBuddiesAdapter;
	private ContactAccessor mContactAccessor;

	@Override
	public void onResume(){
		super.onResume();
		mIsRunning=true;
		MessageTransportService.setListener(this);

		// The first resume fills the suggestions at once from the accessor's cached list. Every
		// resume then reloads the list on a thread and swaps in a new adapter if the activity is
		// still in front; onTextChanged then filters that new adapter.
		if (getListAdapter()==null){
			ArrayList<Bundle> allBuddies = new ArrayList<Bundle>();
			allBuddies.addAll(mContactAccessor.allBuddies);
			mBuddiesAdapter=new ContactHintAdapter(this, R.layout.newmessage_buddy_item, R.id.header_text, allBuddies);
			setupAvatarCache(allBuddies);
			setListAdapter(mBuddiesAdapter);
		}
		new Thread(new Runnable() {
			public void run() {
				final ArrayList<Bundle> allBuddies = new ArrayList<Bundle>();
				allBuddies.addAll(mContactAccessor.refreshBuddiesList());
				NewMessageActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						if(mIsRunning){
							mBuddiesAdapter=new ContactHintAdapter(NewMessageActivity.this, R.layout.newmessage_buddy_item, R.id.header_text, allBuddies);
							setupAvatarCache(allBuddies);
							setListAdapter(mBuddiesAdapter);
						}
					}
				});
			}
		}).start();
		
	}
	
	/**
	 * Collects the distinct non-null contact uris of the given buddies into a local list.
	 */
	private void setupAvatarCache(ArrayList<Bundle> buddies){
		Uri uri;
		ArrayList<Uri> uriList=new ArrayList<Uri>();
		for(Bundle b:buddies){
			uri=b.getParcelable("com.rennezo.android.ping.contact.uri");
			if (uri!=null && !uriList.contains(uri)){
					uriList.add(uri);
			}
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Stops posted UI work and service callbacks from acting while the screen is not in front.
		mIsRunning=false;
		MessageTransportService.unsetListener();
	}
	
	@Override
	public void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this);

	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Closes the helper that onCreate opened for mDatabase.
		mDatabaseHelper.close();
	}



	public void onMessageSent(long timeStamp, String newUrl, String serverTime, boolean isText) {
	}

	public void onMediaPrepared(String oldUrl, String newUrl, long timeStamp){
		// Records the prepared path so that a later sendMessage for the original path stores the
		// prepared one in the sending state.
		mMediaPreparation.put(oldUrl,newUrl);
	}
	
	public void onCheckServerDone(boolean buddiesUpdated) {
		
	}
	
	@Override
	public void onBuddiesUpdate(Hashtable<String,String>tab) {
		
	}
	
	@Override
	public void onTransactionAbort(long timeStamp, int reason) {

		
	}
	@Override
	public void onMediaExceedSizeLimit() {
		// called from the service's worker thread; the confirmation on screen is the one for the
		// media type on the intent (dialogs 6 to 9 for types 2 to 5)
		runOnUiThread(new Runnable() {
			public void run() {
				showDialog(Common.DIALOG_MEDIA_TOO_LARGE);
				dismissDialog(getIntent().getIntExtra("com.rennezo.android.media_type", -1) + 4);
			}
		});
	}
	
	@Override
	public void onDownloadDone(long timeStamp, String localFileUrl) {

		
	}
	/**
	 * mAllItems is a private copy of every buddy and serves as the source for filtering.
	 * mItemsShown is the same list handed to the superclass, so refilling it changes the rows the
	 * ArrayAdapter shows.
	 */
	public static class ContactHintAdapter extends ArrayAdapter<Bundle> implements Filterable{
		ArrayList<Bundle> mAllItems;
		ArrayList<Bundle> mItemsShown;
		LayoutInflater mInflater;
		private int resourceId;
		private Common.BitmapCachingPool<Uri> mAvatarCaching;
		Bitmap defaultAvatar;
		
	    @SuppressWarnings("unchecked")
	    public ContactHintAdapter(Activity context, int resource, int textViewResourceId, ArrayList<Bundle> objects) {
	    	super(context, resource, textViewResourceId, objects);
	    	this.mInflater=context.getLayoutInflater();
	    	this.resourceId = resource;
	    	// The copy is needed because mItemsShown is cleared on every filter; filtering from
	    	// that list alone would lose every buddy outside the last match.
	    	mAllItems = (ArrayList<Bundle>) objects.clone();
	    	mItemsShown = objects;
			this.mAvatarCaching=new Common.BitmapCachingPool<Uri>(context.getApplicationContext(),this);
			this.defaultAvatar=BitmapFactory.decodeResource(getContext().getResources(),R.drawable.phone_contact_avatar);
			// The default avatar gets a corner radius of 8 on high-density screens and 4
			// otherwise.
			final int round=Reflect.isHighDensity(this.getContext())?8:4;
			defaultAvatar=Common.getRoundedCornerBitmap(defaultAvatar, false, round);
	    }
		
		/**
		 * Finds each child view once per inflated row and keeps the lookups in the row's tag for
		 * bindView.
		 */
		public void setTag(View v){
			BuddyListItemCache buddyListItemCacheTag = new BuddyListItemCache();
			buddyListItemCacheTag.topLine = v.findViewById(R.id.top_line);
			buddyListItemCacheTag.headerText = (TextView)v.findViewById(R.id.header_text);
			buddyListItemCacheTag.buddyItem = v.findViewById(R.id.buddy_item);
			buddyListItemCacheTag.idView = (TextView)v.findViewById(R.id.buddy_id);
			buddyListItemCacheTag.nameView = (TextView)v.findViewById(R.id.buddy_name);
			buddyListItemCacheTag.avatarView = (ImageView)v.findViewById(R.id.buddy_avatar);
			v.setTag(buddyListItemCacheTag);	
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Recycled rows already carry their holder, so only freshly inflated rows need setTag.
			if (convertView == null) {
				view = mInflater.inflate(resourceId, null);
				this.setTag(view);
			} else {
				view = convertView;
			}
			bindView(position, view);
			return view;
		}

		public void bindView(int position, View view) {
			BuddyListItemCache buddyListItemCacheTag = (BuddyListItemCache)view.getTag();
			Bundle item=getItem(position);
			
			String buddyKey=item.getString("com.rennezo.android.ping.contact.ping_buddykey");
			String formattedKey=BuddyAttr.formatDisplayname(buddyKey);
			Uri uri=item.getParcelable("com.rennezo.android.ping.contact.uri");
			
			buddyListItemCacheTag.buddyItem.getBackground().setDither(true);
			
			// The first row hides its top divider line, and every other row shows it.
			if (position==0) {
				buddyListItemCacheTag.topLine.setVisibility(View.GONE);
			}
			else {
				buddyListItemCacheTag.topLine.setVisibility(View.VISIBLE);
			}
			String labelOne="";
			String labelTwo="";
			boolean islinked=item.getBoolean("com.rennezo.android.ping.contact.ping_linked");
			// A linked buddy shows its display name above the formatted key; any other buddy shows
			// only the key, and its id line is hidden.
			if (islinked){
				labelOne=item.getString("com.rennezo.android.ping.contact.displayname");
				labelTwo=formattedKey;
			}
			else{
				labelOne=formattedKey;
			}
			buddyListItemCacheTag.nameView.setText(labelOne);
			if (labelTwo.equals("")){
				buddyListItemCacheTag.idView.setVisibility(View.GONE);
			}
			else{
				buddyListItemCacheTag.idView.setText(labelTwo);
				buddyListItemCacheTag.idView.setVisibility(View.VISIBLE);
			}

			Bitmap avatar=null;
			// Takes the avatar from the caching pool by contact uri. Only linked buddies fall back
			// to the default avatar; an unlinked buddy with no cached bitmap shows no image.
			if (uri!=null)avatar=mAvatarCaching.getBitmap(uri);

			if (avatar==null && islinked)avatar=this.defaultAvatar; 
			
			buddyListItemCacheTag.avatarView.setImageBitmap(avatar);
		}
		
		
		
				
		final class BuddyListItemCache {
			public View buddyItem;
			public TextView headerText;
			public View topLine;
			public TextView idView;
			public ImageView avatarView;
			public TextView nameView;
		}

		// One filter for the adapter: it runs the keystrokes' requests in turn and drops stale ones
		private Filter mFilter;

		@Override
		public Filter getFilter() {	
			// Created on first use and reused after that, so every keystroke goes through the same
			// Filter.
			if(mFilter!=null)return mFilter;
			Filter filter=new Filter(){
				
				@Override
				public String convertResultToString(Object raw){
					// Suggestions convert to their number-or-username string.
					Bundle suggestion=(Bundle) raw;
					return suggestion.getString("com.rennezo.android.ping.contact.ping_numberusername");
				}
				
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					//REM: constraint may be null
					ArrayList<Bundle> templist = new ArrayList<Bundle>();
					for (Bundle temp : mAllItems) {
						String displayName = temp.getString("com.rennezo.android.ping.contact.displayname");
                        String pingId = temp.getString("com.rennezo.android.ping.contact.ping_numberusername");
                        // A buddy matches when the constraint is null or empty, or when its ping
                        // id or its display name contains the constraint, ignoring case. For
                        // example, "Al" matches display name "Alice" and ping id "sal".
                        if((constraint==null||constraint.equals("")||pingId.toLowerCase().contains(constraint.toString().toLowerCase()))||displayName.toLowerCase().contains(constraint.toString().toLowerCase())){
                            templist.add(temp);
                        }
                    }
					FilterResults fr=new FilterResults();
					fr.count=templist.size();
					fr.values=templist;
					return fr;
				}
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Results replace the shown rows in place and notify the list; null results
					// only invalidate the list.
					if (results!=null){
						mItemsShown.clear();
						mItemsShown.addAll((ArrayList<Bundle>)results.values);
						notifyDataSetChanged();
					}
					else{
						notifyDataSetInvalidated();
					}
				}
			};

			mFilter=filter;
			return filter;
		}
		

		
	 }


}
