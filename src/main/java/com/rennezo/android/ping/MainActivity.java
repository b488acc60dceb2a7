/*
 * Shows the local list of conversations, one row per conversation with buddy names, time, a
 * preview and an unread count, and opens the conversation, contacts, compose, settings and about
 * screens from it. onCreate stores a device id and SIM country in the default shared preferences,
 * opens the writable database, and starts background threads that nudge the fetch service and
 * compare the app version with the server's minimum. onResume starts the fetch service if its
 * thread is not alive, registers this activity as its update listener, refreshes the buddy cache
 * and conversation cursor, and runs the account setup task while the stored account fields are
 * incomplete. onPause clears mIsRunning, cancels that task and unregisters the listener.
 * Background callbacks touch dialogs or the list only while mIsRunning is true. Sharing uses a
 * dialog that lists the apps that can send plain text plus one Facebook entry, which
 * FacebookManager posts to the user's feed.
 */
package com.rennezo.android.ping;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Implements FetchListener so the fetch service can push message updates into the list through
 * updateUI while this screen is resumed.
 */
public class MainActivity extends ListActivity implements FetchListener
{
	/**
	 * With no stored flag, the welcome dialog appears on the first onResume, which then stores
	 * false; setup sets it back to true when the device has no account.
	 */
	private static final boolean DEFAULT_SHOW_WELCOME = true;
	
	/**
	 * Item ids for the options menu, matched again in onOptionsItemSelected.
	 */
	private static final int MENU_SETTING = 1;
	private static final int MENU_SHARE = 2;
	private static final int MENU_ABOUT = 3;
	/**
	 * Request code for SetupActivity, checked in onActivityResult.
	 */
	public static final int REQST_SETUP_RESULT = 1;
	private SQLiteDatabase mDatabase;
	private DatabaseHelper mDatabaseHelper;
	private Cursor mConvosCursor;
	/**
	 * True only between onResume and onPause; threads and task callbacks read it before showing
	 * dialogs or refreshing the list.
	 */
	private boolean mIsRunning = false;	
	/**
	 * "1" followed by the telephony device id, or by the Android id when there is none; made once
	 * and then read from preferences.
	 */
	private String mDeviceId = "";
	private String mUsername = "";
	private FacebookManager mFacebookManager;	
	private ConversationsAdapter mConversationsAdapter;	
	/**
	 * Set by the version-check thread and read when the user presses Update in the must-update
	 * dialog.
	 */
	private String mMustUpdateUrl;
	/**
	 * Held so onPause can cancel the setup task and dismiss its progress dialog.
	 */
	private AsyncTask<String, Void, HttpHelper.UserInfo> mSetupTask;
	private ProgressDialog mSetupProgressDialog;

	@Override
	public void updateUI(LinkedList<FetchService.MessageUpdate> messageUpdates)
	{
		// The fetch service may call this from its own thread, so the cursor is only touched on
		// the UI thread.
		runOnUiThread(new Runnable()
		{			
			@Override
			public void run()
			{
				// Null until refreshUi has run once, so updates that arrive before that are
				// dropped; the next refreshUi queries fresh rows anyway.
				if (mConvosCursor != null)
				{
					mConvosCursor.requery();
					onContentChanged();	
				}
			}
		});
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
		// Window features must be requested before setContentView, so these two calls come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
		
        setContentView(R.layout.main_activity);
		
		mFacebookManager = new FacebookManager(this);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// One editor serves both first-launch writes below; each block commits its own change.
		SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
		
		mDatabaseHelper = new DatabaseHelper(this);
		mDatabase = mDatabaseHelper.getWritableDatabase();
		
		ImageButton contactsButton = (ImageButton) findViewById(R.id.contacts_button);
		contactsButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{				
				startActivity(new Intent(MainActivity.this, BuddiesActivity.class));
			}
		});
		
		ImageButton composeButton = (ImageButton) findViewById(R.id.compose_button);
		composeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{				
				startActivity(new Intent(MainActivity.this, NewMessageActivity.class));
				
			}
		});
		
		mUsername = sharedPref.getString("preference_key_username", "");
		mDeviceId = sharedPref.getString("preference_key_device_id", "");
		String countryCode = sharedPref.getString("preference_country_code", "");
		
		// Empty only when nothing has been stored yet, so the id is built once and the same id is
		// sent to the server on every later launch.
		if (mDeviceId.length()==0)
		{
			TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// A phone without telephony has no device id; its Android id keeps its account its own.
			mDeviceId = "1" + (telManager.getDeviceId() != null ? telManager.getDeviceId() : Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
					
			sharedPrefEditor.putString("preference_key_device_id", mDeviceId);
			sharedPrefEditor.commit();  
		}
		
		// The SIM country is read only when no country code is stored yet, and the result is saved
		// for later launches, in upper case as libphonenumber takes region codes.
		if (countryCode.length()==0)
		{
			TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// An empty ISO (no SIM) is stored as empty, so this branch runs again on the next
			// launch; "us" becomes "US".
			countryCode = telManager.getSimCountryIso().toUpperCase(Locale.US);
			
			Log.d("PingChat", "Sim country ISO: " + countryCode);
			
			sharedPrefEditor.putString("preference_country_code", countryCode);
			sharedPrefEditor.commit();
		}		
		
		// Only when the fetcher thread is alive. One fetch runs here, off the UI thread, and a
		// fetcher flagged as sleeping is interrupted only when getUpdates returns true.
		if (FetchService.FETCHER!=null && FetchService.FETCHER.isAlive())
		{
			new Thread(new Runnable()
			{				
				@Override
				public void run()
				{
					if (FetchService.getUpdates(MainActivity.this) && FetchService.IS_SLEEPING)
					{
						Log.i("PingChat", "Fetch succeeded and fetcher sleeping: interrupting fetcher");
						FetchService.FETCHER.interrupt();
					}					
				}
			}).start();
		}
		
		// The static length is set once per process: 150 on high-density screens and 100
		// otherwise.
		if(Common.mMaxThumbnailLength == 0)
		{
			if(Reflect.isHighDensity(this))
				Common.mMaxThumbnailLength = 150d;
			else
				Common.mMaxThumbnailLength = 100d;
		}
	
		
		// Runs off the UI thread because it makes a network call. Any failure, including a missing
		// field, is only logged, and no dialog appears.
		new Thread(new Runnable()
		{			
			@Override
			public void run()
			{
				try {
					JSONObject versionObject = HttpHelper.getVersion();					
					
					if (versionObject.isNull("min_version") || versionObject.isNull("update_url"))throw new Exception("missing params");
					
					// With min_version 12 and an installed versionCode of 10, the dialog is
					// queued; with versionCode 12 nothing happens.
					int minVersion = versionObject.getInt("min_version");
					
					// This is stored before DIALOG_MUST_UPDATE can be shown, because that dialog's
					// Update button reads it.
					mMustUpdateUrl = versionObject.getString("update_url");					
					int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
					
					if (minVersion > versionCode)
					{						
						runOnUiThread(new Runnable()
						{							
							@Override
							public void run()
							{								
								// When the check returns while the screen is paused, the dialog is
								// skipped, and it is not retried until the next onCreate.
								if (mIsRunning)showDialog(Common.DIALOG_MUST_UPDATE);								
							}
						});
					}
				}
				catch (Exception e)
				{ 
					Log.e("PingChat", Log.getStackTraceString(e));
				}
			}
		}).start();
		

	}
	
	/**
	 * Called from onResume on every resume until the stored account is complete. It asks the
	 * server for the account tied to the stored device id, then either saves it or opens
	 * SetupActivity.
	 */
	private void setupForFirstTime()
	{
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);	
		SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
		
		AsyncTask<String, Void, HttpHelper.UserInfo> task = new AsyncTask<String, Void, HttpHelper.UserInfo>()
		{
			ProgressDialog progressDialog;
			Exception exception = null;

			@Override
			protected void onPreExecute()
			{
				// Assigned to the activity field as well so onPause can dismiss it if the screen
				// leaves mid-request.
				mSetupProgressDialog = progressDialog = ProgressDialog.show(MainActivity.this, "", getResources().getString(R.string.checking_ping_info));
			}

			@Override
			protected HttpHelper.UserInfo doInBackground(String... deviceId)
			{
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

				// One available mobile network is enough to mark the user as not Wi-Fi-only.
				NetworkInfo[] ni = cm.getAllNetworkInfo();

				boolean wifiUser = true;

				for (int i = 0; i < ni.length; i++)
				{
					NetworkInfo info = ni[i];

					// If no mobile network is available, the user is treated as Wi-Fi only, and
					// Wi-Fi is set never to sleep.
					if (info.getType() == ConnectivityManager.TYPE_MOBILE && info.isAvailable())
					{
						wifiUser = false;
					}
				}

				if(wifiUser)	
				{
					Log.i("PingChat", "Updating wifi sleep policy");
					Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
							Settings.System.WIFI_SLEEP_POLICY_NEVER);	
				}
				// Stays null when the request throws; the exception is kept so onPostExecute can
				// tell a failure from an empty answer.
				HttpHelper.UserInfo userInfo = null;
				
				try
				{					
					// The single argument is the stored device id passed to execute below.
					userInfo = HttpHelper.getMyInfo(deviceId[0]);					
				}
				catch (Exception e)
				{
					exception = e;
					Log.e("PingChat", Log.getStackTraceString(e));
				}
				
				return userInfo;
			}

			@Override
			protected void onPostExecute(HttpHelper.UserInfo userInfo)
			{				
				// The dialogs are touched only while the activity is resumed. The setup error dialog
				// cannot be cancelled, and its OK button finishes the activity.
				if (mIsRunning)
				{	
					progressDialog.dismiss();
					if(exception != null)
						showDialog(Common.DIALOG_SETUP_NO_CONNECTION);
				}
				
				// These writes are not gated by mIsRunning. A task cancelled in onPause does not
				// reach onPostExecute at all.
				if (exception==null)
				{
					// Sound and vibration notifications are turned on as defaults each time the
					// account check succeeds.
					sharedPrefEditor.putBoolean("preference_key_sound_notify", true);
					sharedPrefEditor.putBoolean("preference_key_vibrate_notify", true);
					sharedPrefEditor.commit();
									
					// An empty gid means the device has no account yet. The welcome flag is set so
					// the next onResume shows DIALOG_ABOUT_WELCOME.
					if (userInfo == null || userInfo.gid.length()==0)
					{
						startActivityForResult(new Intent(MainActivity.this, SetupActivity.class), REQST_SETUP_RESULT);
						sharedPrefEditor.putBoolean("preference_key_show_welcome", true);
						sharedPrefEditor.commit();	
					}
					else
					{					
						// These are the same keys onResume checks, so once gid, push server and
						// either number or username are non-empty, setup stops running.
						sharedPrefEditor.putString("preference_key_gid", userInfo.gid);
						sharedPrefEditor.putString("preference_key_number", userInfo.number);
						sharedPrefEditor.putString("preference_key_username", userInfo.username);
						sharedPrefEditor.putString("preference_key_push_server", userInfo.pushServer);
					}					
					sharedPrefEditor.commit();	
				}
			}
		};		
		mSetupTask = task;
		// Reads back the id that onCreate has already stored.
		task.execute(new String[] { sharedPref.getString("preference_key_device_id", "") });
		
		
		}

	@Override
	public void onResume()
	{
		super.onResume();

		mIsRunning = true;
		// When the thread is missing, the service is started and the retry interval is reset to
		// 2000. The logged interval is the value from before the reset.
		if (FetchService.FETCHER!=null && FetchService.FETCHER.isAlive())
		{
			int interval = PreferenceManager.getDefaultSharedPreferences(this).getInt("preference_key_push_retry_interval", 2000);
			Log.i("PingChat", "FetchService running | interval = " +interval+ " | isSleeping = "+FetchService.IS_SLEEPING );
		}
		else
		{
			SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(this);
			int interval = prefs.getInt("preference_key_push_retry_interval", 2000);
			Log.e("PingChat", "FetchService not running -> FetchService intent | interval = " +interval );
			
			Intent svc = new Intent(this, FetchService.class);
			startService(svc);
			
			SharedPreferences.Editor editor=prefs.edit();
			editor.putInt("preference_key_push_retry_interval", 2000);
			editor.commit();
		}


		// The buddy cache is static. The first resume builds it. Later resumes reload it on a
		// background thread and then refresh the list on the UI thread if the screen is still up.
		if (Common.allBuddiesCache == null)
			Common.allBuddiesCache = new Common.BuddiesCache(this);
		else
		{
			new Thread(new Runnable()
			{

				@Override
				public void run()
				{
					Common.allBuddiesCache.refreshData();
					runOnUiThread(new Runnable()
					{					
						@Override
						public void run()
						{
							if(mIsRunning)
							{
								refreshUi();
							}
						}
					});

				}
			}).start();

		}
		
		// On the first resume this builds the cursor and adapter. After that, the cache-refresh
		// thread above calls refreshUi.
		if (mConvosCursor == null)
		{			
			refreshUi();
		}

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);	
		SharedPreferences.Editor editor = sharedPref.edit();	
		
		String gid = sharedPref.getString("preference_key_gid", "");
		String number = sharedPref.getString("preference_key_number", "");
		String username = sharedPref.getString("preference_key_username", "");
		String pushserver = sharedPref.getString("preference_key_push_server","");
		boolean showWelcome = sharedPref.getBoolean("preference_key_show_welcome", DEFAULT_SHOW_WELCOME);
		
		// Setup runs if gid is empty, if push server is empty, or if number and username are both
		// empty. A gid, an empty number, a username "bob" and a push server together skip it.
		if (gid.length()==0 || ((number.length()==0 && username.length()==0) || pushserver.length()==0)) 
		{			
			setupForFirstTime();
		}		
		
		if (showWelcome)
		{
			showDialog(Common.DIALOG_ABOUT_WELCOME);
			editor.putBoolean("preference_key_show_welcome",false);	
			editor.commit();	
		}		
		
		// Lets long presses on list rows reach onCreateContextMenu.
		getListView().setOnCreateContextMenuListener(this);
		
		// Paired with unsetUpdateListener in onPause, so updates reach only a visible activity.
		FetchService.setUpdateListener(MainActivity.this);
		
		// Asks CoreService for its clean-on-start action on every resume.
		Intent checkAndClear = new Intent(this, CoreService.class);
		checkAndClear.putExtra("com.rennezo.coreservice.load_action", CoreService.ACTION_CLEAN_ON_START);
		startService(checkAndClear);
	}

	/**
	 * The first call queries the conversations and attaches a new adapter. Later calls requery the
	 * same cursor and notify the adapter, so list position and adapter are kept.
	 */
	private void refreshUi()
	{
		if (mConvosCursor == null)
		{
			mConvosCursor = DatabaseHelper.queryConversations(mDatabase);
			// A managed cursor follows the activity lifecycle, so it is not closed by hand here.
			startManagingCursor(mConvosCursor);
			
			cacheAvatarBitmaps();
			mConversationsAdapter = new ConversationsAdapter(
					this, 
					R.layout.main_conv_item, 
					mConvosCursor);
	
			setListAdapter(mConversationsAdapter);
		}
		else
		{			
			mConvosCursor.requery();
			cacheAvatarBitmaps();
			mConversationsAdapter.notifyDataSetChanged();
		}
	}
	
	/***
	 * Collects the contact URIs of single-buddy conversations
	 */	
	private void cacheAvatarBitmaps() 
	{		
		// Walks every row. Each buddies value is split on ", ", so "g1" gives one gid and "g1, g2"
		// gives two and is skipped. A known single buddy with a contact URI adds that URI once.
		ArrayList<Uri> contactUris = new ArrayList<Uri>();
		
		// Position -1 makes the first moveToNext land on row 0.
		mConvosCursor.moveToPosition(-1);
		while (mConvosCursor.moveToNext()) 
		{
			String[] buddiesArray = mConvosCursor.getString(
					mConvosCursor.getColumnIndex("buddies")).split(", ");
			
			if (buddiesArray.length == 1)
			{
				String gid = buddiesArray[0];
				BuddyAttr buddyInfo =  Common.allBuddiesCache.getInfoByGid(gid);
				if (buddyInfo != null) {
					Uri contactUri = buddyInfo.mContactUri;
					if (contactUri != null 
							&& !contactUris.contains(contactUri)) {
						contactUris.add(contactUri);		
					}
				}
			}
		}
		// Puts the cursor back before the first row, where the query left it.
		mConvosCursor.moveToPosition(-1);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		mIsRunning = false;
		// A running account check stops with the screen, dialog and all; onResume starts a new one.
		if (mSetupTask != null) mSetupTask.cancel(true);
		if (mSetupProgressDialog != null) mSetupProgressDialog.dismiss();
		// Stops fetch updates from requerying the cursor while the screen is not visible.
		FetchService.unsetUpdateListener(MainActivity.this);
	}
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Ends the analytics session started in onCreate.
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Closes the database that mDatabase came from, so the cursor and delete task must not use
		// it after this.
		mDatabaseHelper.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) 
		{
		case REQST_SETUP_RESULT:
			// Leaving setup without completing it closes this screen.
			if (resultCode == RESULT_CANCELED)
				finish();
			break;
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{		
		// Point the cursor at the long-pressed row
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
			mConvosCursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		
		// Read at the cursor's current row. When menuInfo is not list info, that is whatever row
		// the cursor was left on.
		final String buddies = mConvosCursor.getString(mConvosCursor.getColumnIndex("buddies"));
		
		menu.setHeaderTitle(R.string.txt_select_action);
		
		// The id 1 is local to this menu; the click listener below handles the item directly.
		MenuItem deleteConversation = menu.add(0, 1, 0, R.string.txt_delete_conversation);
        
		deleteConversation.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				// The buddies are passed through the intent because the confirm dialog is created
				// once and reused. Its listener must read the current row when clicked, not the row
				// captured at creation.
				getIntent().putExtra("com.rennezo.android.ping.delete_conversation", buddies);
				showDialog(Common.DIALOG_IF_CLEAR_MESSAGE);
				
				return true;				
			}			
		});
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		TextView buddyNameView = (TextView) v.findViewById(R.id.buddy);
		// The tag is the gid set stored in bindView, so it matches the row as last bound.
		TreeSet<String> buddyGids = (TreeSet<String>) buddyNameView.getTag();
		
		Intent intent = new Intent(this, ConvActivity.class);
		intent.putExtra("com.rennezo.android.buddy_gids", buddyGids);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		
		// The order values 0, 1 and 2 put Share first, then Settings, then About.
		menu.add(0, MENU_SHARE, 0, R.string.txt_share).setIcon(R.drawable.ic_menu_share);
		menu.add(0, MENU_SETTING, 1, R.string.txt_settings).setIcon(R.drawable.ic_menu_preferences);
		menu.add(0, MENU_ABOUT, 2, R.string.txt_about).setIcon(R.drawable.ic_menu_info_details);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
		{
		case MENU_SETTING:
			startActivity(new Intent(this, PreferencesActivity.class));
			return true;
		case MENU_SHARE:
			// The username may have been set since onCreate (setup, settings), so the text is rebuilt.
			mUsername = PreferenceManager.getDefaultSharedPreferences(this).getString("preference_key_username", "");
			// Dropping the cached dialog makes onCreateDialog build it again with the refreshed
			// username.
			removeDialog(Common.DIALOG_SHARE_PINGCHAT);
			showDialog(Common.DIALOG_SHARE_PINGCHAT);			
			return true;
		case MENU_ABOUT:
			startActivity(new Intent(this, AboutInfoActivity.class));
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Android calls this once per id and reuses the dialog afterward until removeDialog, so only
	 * the share dialog is rebuilt here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		switch (id)
		{
		case Common.DIALOG_IF_CLEAR_MESSAGE:
			String question = getResources().getString(R.string.confirm_clear_conversation);
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			
			DialogInterface.OnClickListener confirmDialogListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						// The task gets the shared adapter, cursor and database plus its own
						// progress dialog through setContent, then runs with the buddies string of
						// the chosen row.
						Common.DeleteConversationTask task = new Common.DeleteConversationTask()
						{							
							@Override
							public void setContent()
							{
								mAdapter = mConversationsAdapter;
								mCursor = mConvosCursor;
								mDatabase = MainActivity.this.mDatabase;
								mProgressDialog = new ProgressDialog(MainActivity.this);
								mProgressDialog.setMessage(getResources().getString(R.string.txt_deleting_conversation));
							}
						};
						task.execute(getIntent().getStringExtra("com.rennezo.android.ping.delete_conversation"));
						// Removed once used so a later confirmation cannot act on an old row.
						getIntent().removeExtra("com.rennezo.android.ping.delete_conversation");
						break;
					default:
						break;
					}
				}
			};
			dialog.setMessage(question)
				.setNegativeButton(R.string.txt_cancel, confirmDialogListener)
				.setPositiveButton(R.string.txt_confirm, confirmDialogListener);
			return dialog.create();			
		case Common.DIALOG_SETUP_NO_CONNECTION:
			AlertDialog.Builder setupErrorDialog = new AlertDialog.Builder(MainActivity.this);			
			// Not cancellable, so the only way out is OK, which finishes the activity.
			setupErrorDialog.setCancelable(false);
			setupErrorDialog.setTitle(R.string.txt_setup_error);
			setupErrorDialog.setIcon(android.R.drawable.ic_dialog_alert);
			setupErrorDialog.setMessage(R.string.error_setup_pingchat);			
			setupErrorDialog.setPositiveButton(R.string.txt_ok, 
					new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{	
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						finish();
						break;
					}
				}
			});
			return setupErrorDialog.create();	
			
			
		case Common.DIALOG_SHARE_PINGCHAT:
			final Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			
			share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.ping_me_on_pingchat));
			
			// Built each time Share is picked (MENU_SHARE removes the old dialog), with mUsername as
			// it is then.
			String shareText = getResources().getString(R.string.share_pingchat1) + mUsername+ getResources().getString(R.string.share_pingchat2);
			share.putExtra(Intent.EXTRA_TEXT, shareText);
			
			final PackageManager packageManager = getPackageManager();
			// Lists every activity that accepts a plain-text ACTION_SEND.
			List<ResolveInfo> shareActivities = packageManager.queryIntentActivities(share, 0);
			
			// Removes an installed app labelled "Facebook" so only the custom entry below shows.
			// The loop stops right after the removal, since the for-each cannot go on over a list
			// it has just changed.
			for (ResolveInfo info : shareActivities)
			{
				if (info.loadLabel(packageManager).toString().equals("Facebook"))
				{
					shareActivities.remove(info);
					break;
				}
			}
			
			// A placeholder with no activity info. It is recognised by its toString and by
			// identity, and the click handler never passes it to setClassName.
			final ResolveInfo facebook = new ResolveInfo()
			{
				public String toString() {
					return "Facebook";
				}
			};
			
			shareActivities.add(facebook);
			final ResolveInfo[] activities = shareActivities.toArray(new ResolveInfo[0]);			
			
			// Sorts entries by label, using the literal "Facebook" for the placeholder, so
			// "Email", "Facebook" and "Messaging" appear in that order.
			Arrays.sort(activities, new Comparator<ResolveInfo>()
			{
				@Override
				public int compare(ResolveInfo object1, ResolveInfo object2)
				{
					if (object1==facebook) return "Facebook".compareTo(object2.loadLabel(packageManager).toString());
					else if (object2==facebook) return object1.loadLabel(packageManager).toString().compareTo("Facebook");
					else return object1.loadLabel(packageManager).toString().compareTo(object2.loadLabel(packageManager).toString());					
				}				
			});
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.txt_share_pingchat)
	        .setIcon(R.drawable.ic_dialog_menu_generic)
	        .setAdapter(new ShareItemAdapter(this, R.layout.share_item, R.id.app_label, activities), 
	        		new DialogInterface.OnClickListener()
	        {				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The adapter shows the same sorted array, so which indexes the entry that was
					// tapped.
					ResolveInfo info = activities[which];
					
					if (info.toString().equals("Facebook"))
					{
						mFacebookManager.prePublish();						
					}
					else
					{
						// Targets the chosen activity directly, so no system chooser appears.
						share.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		                startActivity(share);
					}
				}
	        });
	        return builder.create();
	        
		case Common.DIALOG_MUST_UPDATE:
			return new AlertDialog.Builder(MainActivity.this)
	        .setTitle(R.string.txt_update_required)
	        .setCancelable(false)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setMessage(R.string.msg_require_update)
	        .setPositiveButton(R.string.txt_update, new DialogInterface.OnClickListener()
	        {				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{					
					// Reads the URL stored by the version thread before this dialog was shown.
					startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(mMustUpdateUrl)));					
				}
			}).setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			}).create();
		case Common.DIALOG_ABOUT_WELCOME:
			AlertDialog.Builder welcomeDialog = new AlertDialog.Builder(this);
			
			View welcomeView = getLayoutInflater().inflate(R.layout.about_welcome_view, null);
			// Clears the inflated view's background so only the dialog's own frame shows behind
			// it.
			welcomeView.setBackgroundDrawable(null);		
			welcomeDialog.setView(welcomeView);
			
			// A null listener means OK only dismisses the dialog.
			welcomeDialog.setPositiveButton(R.string.txt_ok, null);
			
			return welcomeDialog.create();
			
		}
		
		
		// Any other id gives no dialog.
		return null;
	}
	
	/**
	 * Static, so it keeps only the application context. It builds the default avatar once per
	 * adapter.
	 */
	private static class ConversationsAdapter extends ResourceCursorAdapter
	{
		private Context mContext;
		private Common.BitmapCachingPool<Uri> mAvatarCaching;
		private Bitmap defaultAvatar;
		
		public ConversationsAdapter(Context context, int layout, Cursor c)
		{
			// Passing true makes the adapter requery when the cursor's content changes.
			super(context, layout, c, true);
			mContext = context.getApplicationContext();
			defaultAvatar = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.phone_contact_avatar);
			mAvatarCaching = new Common.BitmapCachingPool<Uri>(mContext, this);			
			// Corner radius is 8 on high-density screens and 4 otherwise.
			if(Reflect.isHighDensity(mContext))
				defaultAvatar = Common.getRoundedCornerBitmap(defaultAvatar, false, 8);
			else
				defaultAvatar = Common.getRoundedCornerBitmap(defaultAvatar, false, 4);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			view.findViewById(R.id.background).getBackground().setDither(true);
			
			// Row views are reused, so both branches set visibility; only the first row hides its
			// top line.
			if (cursor.getPosition() == 0)
				view.findViewById(R.id.top_line).setVisibility(View.GONE);
			else
				view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			
			TextView buddyView = (TextView) view.findViewById(R.id.buddy);
			TextView timestampView = (TextView) view.findViewById(R.id.timestamp);
			TextView previewView = (TextView) view.findViewById(R.id.preview);
			ImageView avatarView = (ImageView) view.findViewById(R.id.avatar);
			TextView newMessageIndicator = (TextView) view.findViewById(R.id.new_message_indicator);			
			
			String buddies = cursor.getString(cursor.getColumnIndex("buddies"));			
			String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
			String lastMessage = cursor.getString(cursor.getColumnIndex("last_message"));
			int numUnread = cursor.getInt(cursor.getColumnIndex("num_unread"));
			int messageType = cursor.getInt(cursor.getColumnIndex("type"));
			int fromType = cursor.getInt(cursor.getColumnIndex("from_type"));
			
			String buddyNames = "";			
			// The buddies column holds gids joined by ", ". The gid set becomes the row's tag, and
			// the BuddyAttr set orders and deduplicates the names by BuddyAttr's own comparison.
			String[] buddiesArray = buddies.split(", ");
			TreeSet<String> buddyGids = new TreeSet<String>();
			TreeSet<BuddyAttr> buddiesInfo = new TreeSet<BuddyAttr>();
			for (String gid : buddiesArray)buddyGids.add(gid);			
			
			for (int i = 0; i < buddiesArray.length; i++)
			{
				BuddyAttr buddy = Common.allBuddiesCache.getInfoByGid(buddiesArray[i]);
				if (buddy == null)
					buddy = new BuddyAttr("", "", "", buddiesArray[i], false, null);

				buddiesInfo.add(buddy);
			}
			
			// i only marks whether a separator is needed, so two buddies give "Ann, Bob".
			int i = 0;
			for (BuddyAttr buddy : buddiesInfo)
			{
				buddyNames += (i == 0 ? "" : ", ") + buddy.formattedToString();
				i = 1;
			}
			
			// The column holds epoch milliseconds as text; text that is not a number throws
			// NumberFormatException here.
			long timestampLong = Long.valueOf(timestamp);
			Date date = new Date(timestampLong);
			Date currentDate = new Date();
			SimpleDateFormat formatter;
			
			// Same day, month and year in the local time zone gives a 12-hour time with an AM/PM
			// marker; any other day gives the abbreviated month and day number.
			if (date.getDate() == currentDate.getDate() 
					&& date.getMonth() == currentDate.getMonth() 
					&& date.getYear() == currentDate.getYear()) 
			{
				formatter = new SimpleDateFormat("hh:mm a");
			}
			else
			{
				formatter = new SimpleDateFormat("MMM d");
			}

			// A single buddy shows its cached contact photo if there is one, otherwise the default
			// avatar if the buddy is linked, and otherwise no image over the contact icon.
			if (buddiesInfo.size() == 1) 
			{
				avatarView.setBackgroundResource(R.drawable.contact_icon);
				Bitmap avatar = null;
				BuddyAttr buddy = buddiesInfo.first();
				Uri contactUri = buddy.mContactUri;
				
				if (contactUri != null)
				{					
					avatar = mAvatarCaching.getBitmap(contactUri);
				}
				if (avatar == null && buddy.mIsLinked)
				{
					avatar = defaultAvatar;
				}
				avatarView.setImageBitmap(avatar);
			} 
			else 
			{
				avatarView.setBackgroundResource(R.drawable.contact_group_icon);
				avatarView.setImageBitmap(null);
			}
			
			// Message types 2-6 are media; from type 0 means sent by this device
			int lastMediaMessage = 0;
			switch(messageType)
			{
				case DatabaseHelper.MESSAGE_TYPE_PHOTO:
					if(fromType == DatabaseHelper.FROM_TYPE_SELF)
						lastMediaMessage = R.string.one_photo_sent;
					else
						lastMediaMessage = R.string.one_photo_received;
				break;
				case DatabaseHelper.MESSAGE_TYPE_VIDEO:
					if(fromType == DatabaseHelper.FROM_TYPE_SELF)
						lastMediaMessage = R.string.one_video_sent;
					else
						lastMediaMessage = R.string.one_video_received;
				break;
				case DatabaseHelper.MESSAGE_TYPE_VOICE:
					if(fromType == DatabaseHelper.FROM_TYPE_SELF)
						lastMediaMessage = R.string.one_audio_sent;
					else
						lastMediaMessage = R.string.one_audio_received;
				break;	
				case DatabaseHelper.MESSAGE_TYPE_CONTACT:
					if(fromType == DatabaseHelper.FROM_TYPE_SELF)
						lastMediaMessage = R.string.one_contact_sent;
					else
						lastMediaMessage = R.string.one_contact_received;
				break;	
				case DatabaseHelper.MESSAGE_TYPE_MAP:
					if(fromType == DatabaseHelper.FROM_TYPE_SELF)
						lastMediaMessage = R.string.one_map_sent;
					else
						lastMediaMessage = R.string.one_map_received;
				break;	
			}
			// Zero means the type matched none of the media cases, so the stored last message text
			// is kept as the preview.
			if(lastMediaMessage != 0)
				lastMessage = mContext.getResources().getString(lastMediaMessage);
			
			buddyView.setText(buddyNames);
			buddyView.setTag(buddyGids);
			
			timestampView.setText(formatter.format(date));
			previewView.setText(lastMessage);
			
			
			// A count of 3 shows "3". Zero hides the badge, and both branches set it because views
			// are reused.
			if (numUnread > 0) 
			{
				newMessageIndicator.setText(numUnread + "");
				newMessageIndicator.setVisibility(View.VISIBLE);
			}
			else 
			{
				newMessageIndicator.setVisibility(View.GONE);
			}			
		}
		
		
	}
	
	/**
	 * Inner class so it can read mUsername and use runOnUiThread. prePublish authorises if needed,
	 * the confirm dialog calls publish, and publish posts and then logs out.
	 */
	private class FacebookManager
	{		
		private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
		/**
		 * Asks for the permission that posting to the user's feed needs.
		 */
		private final String[] PERMISSIONS = { "publish_stream" };
		
		protected Facebook mFacebook;
		private AlertDialog publishDialog;
		private AlertDialog shareDoneDialog;
		protected Context mContext;
		protected AsyncFacebookRunner mAsyncRunner;
		
		FacebookManager(Context context)
		{
			mContext = context;
			mFacebook = new Facebook();
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);
			
			// The confirm and done dialogs are built once here with the activity context and then
			// shown again on each share.
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(R.string.confirm_share_facebook)
				.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener()
				{					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						logout();
					}
				})
				.setPositiveButton(R.string.txt_confirm, new DialogInterface.OnClickListener()
				{					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						publish();
					}
				});
			
			publishDialog = builder.create();
			
			builder = new AlertDialog.Builder(mContext);
			builder.setMessage(R.string.sharing_done_facebook).setNeutralButton(R.string.txt_ok, null);
			
			shareDoneDialog = builder.create();
		}
		
		public void prePublish()
		{
			// With a valid session the confirm dialog opens at once; otherwise it opens only after
			// authorisation completes, and a cancelled login does nothing.
			if (mFacebook.isSessionValid())
			{
				publishDialog.show();
			}
			else
			{
				mFacebook.authorize(mContext, APP_ID, PERMISSIONS, new Facebook.DialogListener()
				{					
					@Override
					public void onCancel()
					{						
					}
					
					@Override
					public void onComplete(Bundle values)
					{					
						publishDialog.show();
					}
					
					@Override
					public void onError(DialogError e)
					{
						handleException(e);
						
					}
					
					@Override
					public void onFacebookError(FacebookError e)
					{
						handleException(e);						
					}
				});
			}			
		}
		
		private void publish()
		{
			Bundle parameters = new Bundle();
			// Same text as the share dialog, using mUsername as it is when the post is made.
			parameters.putString("message",  mContext.getResources().getString(R.string.share_pingchat1)+
					mUsername+mContext.getResources().getString(R.string.share_pingchat2));
			
			mAsyncRunner.request("me/feed", parameters, "POST", new BaseRequestListener()
			{
				@Override
				public void onComplete(String response)
				{
					// The runner calls its listeners off the UI thread, so the done dialog is
					// posted back to it.
					runOnUiThread(new Runnable()
					{						
						@Override
						public void run()
						{
							shareDoneDialog.show();
						}
					});
					
					
					// Logging out after each post means the next share goes through authorisation
					// again.
					logout();
				}
			});
		}
		
		private void logout()
		{
			mAsyncRunner.logout(mContext, new BaseRequestListener()
			{				
				@Override
				public void onComplete(String response)
				{
				}				
			});
		}		
		
		/**
		 * Logs the failure and shows a generic "could not connect" alert with an OK button.
		 */
		private void handleException(Throwable e)
		{
			Log.e("Facebook", e.getMessage());
			e.printStackTrace();			
			
			new AlertDialog.Builder(mContext)				
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.txt_error)
				.setMessage(R.string.fail_connect_facebook)
				.setNeutralButton(R.string.txt_ok, null)
				.create().show();
		}
		
		/**
		 * Sends all four failure callbacks to handleException, so subclasses only supply
		 * onComplete.
		 */
		public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener 
		{
		    @Override
		    public void onFacebookError(FacebookError e){
		    	handleException(e);
		    }
		    @Override
		    public void onFileNotFoundException(FileNotFoundException e){
		    	handleException(e);
		    }
		    @Override
		    public void onIOException(IOException e){
		    	handleException(e);
		    }
		    @Override
		    public void onMalformedURLException(MalformedURLException e){
		    	handleException(e);
		    }
		 }
		
	}
	
	/**
	 * The base adapter fills app_label from each item's toString; getView then sets the real icon
	 * and label.
	 */
	private class ShareItemAdapter extends ArrayAdapter<ResolveInfo>
	{
		private PackageManager mPackageManager;
		
		public ShareItemAdapter(Context context, int resource, int textViewResourceId, ResolveInfo[] objects)
		{
			super(context, resource, textViewResourceId, objects);
			mPackageManager = context.getPackageManager();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent);
			
			ResolveInfo info = getItem(position);
		
			// Matches the placeholder by toString; every other entry loads its icon and label from
			// the package manager.
			if (info.toString().equals("Facebook"))
			{
				((ImageView)view.findViewById(R.id.app_icon)).setImageResource(R.drawable.ic_facebook);	
				((TextView)view.findViewById(R.id.app_label)).setText("Facebook");	
			}
			else
			{
				((ImageView)view.findViewById(R.id.app_icon)).setImageDrawable(info.loadIcon(mPackageManager));
				((TextView)view.findViewById(R.id.app_label)).setText(info.loadLabel(mPackageManager));				
			}
			
			return view;
		}
	}
}
