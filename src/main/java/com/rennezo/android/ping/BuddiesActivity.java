/*
 * Shows the user's buddy list, mixing app contacts and phone contacts from a ContactAccessor, in a
 * ListView with section headers, and lets the user message, link, unlink, delete or add buddies.
 * Contact lists are loaded on worker threads and handed back to the UI thread, where
 * refreshListView builds a fresh BuddyAdapter and, when the first entry is not an app contact,
 * puts one shared placeholder Bundle at the front. Adding a buddy checks the local database, then
 * the server through HttpHelper, writes the result to the database and contact book, and refreshes
 * Common.allBuddiesCache; unlink, delete and link also refresh that cache. A long click records
 * the row position that onCreateContextMenu reads next, and onActivityResult completes a link
 * started from that menu.
 */
package com.rennezo.android.ping;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Rows are Bundles keyed by "com.rennezo.android.ping.contact.*" strings; the placeholder row is
 * told apart by identity with BuddyAdapter.mDummyBuddy, not by its contents.
 */
public class BuddiesActivity extends ListActivity
{	
	private DatabaseHelper mDatabaseHelper = null;
	/**
	 * Opened writable in onCreate and used both on the UI thread and inside the add-buddy worker
	 * thread; it belongs to mDatabaseHelper, which onDestroy closes.
	 */
	private SQLiteDatabase mDatabase = null;
	
	/**
	 * Context menu items are dispatched by their own click listeners, so these ids only label the
	 * items and may repeat.
	 */
	private static final int CONTEXTUAL_MESSAGE = 1;
	private static final int CONTEXTUAL_DELETE = 2;
	
	/**
	 * Ids passed to showDialog and built in onCreateDialog.
	 */
	private static final int DIALOG_CONTACT_ALREADY_LINKED = 1;
	private static final int DIALOG_INTERNET_ERROR = 25;
	private static final int DIALOG_SHOW_CONTACT_INVALID = 28;
	private static final int DIALOG_SHOW_ADD_BUDDY = 29;
	
	/**
	 * Request code for the contact picker started from the "link" menu item and matched in
	 * onActivityResult.
	 */
	private static final int LINK_CONTACT = 8;
	
	/**
	 * Upper bound on the username length, enforced by the input filter in the add-buddy dialog.
	 */
	private static final int CHAR_USERNAME_MAX = 20;
	
	/**
	 * Written by the long-click listener and read by onCreateContextMenu; it stays -1 until the
	 * first long click.
	 */
	private int mCurrentPosition = -1;

	private BuddyAdapter mBuddiesAdapter;
	private ContactAccessor mContactAccessor;
	
	/** Locally track if the activity is in running state or not. */
	private boolean mIsRunning = false;
	/** Set in onDestroy: a dialog shown by a destroyed activity can no longer be dismissed. */
	private boolean mIsDestroyed = false;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The analytics session opened here is closed in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        // set layout and title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features must be requested before setContentView, otherwise the framework rejects
        // the request.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.buddies_activity);
        
        mContactAccessor = ContactAccessor.getInstance(this);
        
        mDatabaseHelper = new DatabaseHelper(this);
        // Both the helper and this database stay open for the activity's whole life.
        mDatabase = mDatabaseHelper.getWritableDatabase();

        //enable add contact button
        ImageButton addBuddyButton = (ImageButton)findViewById(R.id.addcontact_button);
        // showDialog hands the add-buddy dialog to onCreateDialog the first time, and later calls
        // reuse that same dialog.
        addBuddyButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				showDialog(DIALOG_SHOW_ADD_BUDDY);
			}
        });
        
        ListView listView = getListView();
        // ListView calls this listener before it builds a context menu, so the position saved here
        // is the one onCreateContextMenu sees.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Saved for every row, the placeholder row included, before the placeholder check
				// below.
				mCurrentPosition = position;
				Bundle bundleitem = (Bundle)getListView().getItemAtPosition(position);
				//don't show context menu on dummy item
				if( BuddyAdapter.mDummyBuddy == bundleitem )
					return true;
				// Returning false leaves the long click unhandled, so the list goes on to show the
				// context menu for this row.
				return false;
			}       	
        });
        
        // The activity itself builds the menu, in onCreateContextMenu.
        listView.setOnCreateContextMenuListener(this);
        // Keeps clicks and focus on whole rows rather than on views inside them.
        listView.setItemsCanFocus(false);
        // Rows draw their own top line, so the list's divider is turned off.
        listView.setDivider(null);
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		mIsRunning = true;
		
		// The shared buddies cache is created lazily here and kept in Common, so it outlives this
		// activity instance.
		if( null == Common.allBuddiesCache )
		{
			Common.allBuddiesCache = new Common.BuddiesCache(this);
		}
		
        //only generate new list if there is none
        if( null == getListAdapter() )
        {
	    	// First showing: the list from getFullContactList is loaded synchronously on the UI
	    	// thread so rows appear at once, and the refresh below then replaces it.
	    	ArrayList<Bundle> buddies = mContactAccessor.getFullContactList();
	    	
	    	refreshListView( buddies );
        }
        
        // Runs on every resume, including the first, so the list is reloaded each time the
        // activity returns to the foreground.
        refreshForDataSetChange();
	}
	
	/**
	 * Replaces the adapter rather than updating it, so each refresh builds a new BuddyAdapter with
	 * its own avatar cache. The list passed in is changed in place when the placeholder is
	 * inserted.
	 */
	private void refreshListView( ArrayList<Bundle> buddies )
	{
    	// The placeholder goes in when the list is empty or its first entry is not an app contact,
    	// so the adapter never receives an empty list. For example, a list of only phone contacts
    	// becomes placeholder, contact, contact.
    	int size = buddies.size();
    	
    	//keep dummy buddy at the front prior to refresh the list
		if( size == 0 || (size != 0 && !buddies.get(0).getBoolean("com.rennezo.android.ping.contact.is_ping_contact")) )
    	{
    		buddies.add(0, BuddyAdapter.mDummyBuddy);
    	}
		
		// R.id.header_text is passed only to satisfy the ArrayAdapter constructor; rows are bound
		// by the overridden getView.
		mBuddiesAdapter =  new BuddyAdapter(this, R.layout.buddies_buddy_item, R.id.header_text, buddies);
		setListAdapter(mBuddiesAdapter);
	}
	
	/**
	 * Each call starts its own thread, so several refreshes can be in flight and the last one
	 * posted decides what is shown.
	 */
	private void refreshForDataSetChange()
	{
		//DB operations happen in another worker thread
		new Thread(new Runnable(){public void run() {
		   	// The reload runs off the UI thread; only the resulting list is handed to the UI
		   	// thread.
		   	final ArrayList<Bundle> buddies = mContactAccessor.refreshFullContactList();
		   	
		   	//refresh UI in UI thread
		   	runOnUiThread(new Runnable(){public void run()
	    	{
		   		//don't update UI if the activity is no longer running
		   		if( mIsRunning ){refreshListView( buddies );}
	    	}});
		}}).start();
	}
	
	/**
	 * Clearing mIsRunning here means a refresh that finishes after the pause is dropped; onResume
	 * starts a new one.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Posted list refreshes check this flag, so they stop once the activity is paused.
		mIsRunning = false;
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Ends the analytics session begun in onCreate.
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.e("PingChat", "onDestroy");
		// Checked by the add-buddy worker's posted callbacks before they touch dialogs.
		mIsDestroyed = true;
		mDatabaseHelper.close();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// The placeholder row is disabled through isEnabled, and this check guards against a click
		// reaching it anyway.
		Bundle bundleitem = (Bundle)getListView().getItemAtPosition(position);

		//don't do anything if user click dummy item
		if( BuddyAdapter.mDummyBuddy == bundleitem )
			return;

		boolean ispingitem = bundleitem.getBoolean("com.rennezo.android.ping.contact.is_ping_contact");
		if( !ispingitem )
		{
			//send a text message to the phone contact
        	String addr = bundleitem.getString("com.rennezo.android.ping.contact.phone_number");
            
            // Builds an "smsto:" URI with the phone number as its opaque part, for example
            // "smsto:5551234", and ACTION_SENDTO hands it to a messaging app.
            Uri uri = new Uri.Builder().scheme("smsto").opaquePart(addr).build();
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            startActivity(intent);
        }
		else
		{
			messageBuddy(bundleitem);
		}
	}
	
	/**
	 * Opens the conversation for this buddy, passing its buddy key as the
	 * "com.rennezo.android.buddy_key" extra.
	 */
	private void messageBuddy(Bundle bundleitem){
		String buddyKey = bundleitem.getString("com.rennezo.android.ping.contact.ping_buddykey");
		
		//message contact
		Intent intent = new Intent(BuddiesActivity.this,ConvActivity.class);
		intent.putExtra("com.rennezo.android.buddy_key", buddyKey);
		BuddiesActivity.this.startActivity(intent);
		// Finishing here removes the buddy list from the back stack, so leaving the conversation
		// does not return to it.
		BuddiesActivity.this.finish();
	}
	
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
		// The row is taken from mCurrentPosition rather than from menuInfo, so this relies on the
		// long-click listener having run first.
		final Bundle bundleitem = (Bundle)getListView().getItemAtPosition(mCurrentPosition);
		final boolean ispingcontact = bundleitem.getBoolean("com.rennezo.android.ping.contact.is_ping_contact");
		final Uri contactUri = bundleitem.getParcelable("com.rennezo.android.ping.contact.uri");
    	
    	menu.setHeaderTitle(R.string.txt_select_action);
    	
		if( !ispingcontact )
		{
    		// Phone contacts get only a details item, which opens the contact through the
    		// accessor's view intent.
    		MenuItem infoItem = menu.add(0,CONTEXTUAL_MESSAGE,0,R.string.txt_contact_info);
    		infoItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
    		{
				//launch details panel
				public boolean onMenuItemClick(MenuItem item)
				{
	            	startActivity(mContactAccessor.getContactViewIntent(contactUri));
					
					return true;
				}
    		});
		}
		else
		{
			// numberUsername is the key for unlink, link and delete; linked tells which of the
			// link items below is offered.
			final String numberUsername = bundleitem.getString("com.rennezo.android.ping.contact.ping_numberusername");
			final boolean islinked = bundleitem.getBoolean("com.rennezo.android.ping.contact.ping_linked");
			
			//add "message contact" menu item for all ping contacts
    		MenuItem messageItem = menu.add(0,CONTEXTUAL_MESSAGE,0,R.string.txt_message_contact);
    		// Every app contact gets a "message" item.
    		messageItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
    		{
				public boolean onMenuItemClick(MenuItem item)
				{
					messageBuddy(bundleitem);
					
					return true;
				}
    		});
    		
			if( islinked )
			{
				//add "contact info" menu item for linked ping contact
	    		MenuItem infoItem = menu.add(0,CONTEXTUAL_MESSAGE,0,R.string.txt_contact_info);
	    		infoItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
	    		{
					//launch details panel
					public boolean onMenuItemClick(MenuItem item)
					{
		            	startActivity(mContactAccessor.getContactViewIntent(contactUri));
						
						return true;
					}
	    		});

				// Unlinking changes the contact book, so the shared cache and the list are both
				// reloaded afterwards.
				MenuItem unlinkItem = menu.add(0,CONTEXTUAL_MESSAGE,0,R.string.txt_unlink);
				unlinkItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					public boolean onMenuItemClick(MenuItem item)
					{
			        	try
			        	{
				        	mContactAccessor.unlinkContact(numberUsername);
				        	// The cache refresh and the list refresh each run on their own thread,
				        	// with no ordering between them.
				        	new Thread(new Runnable(){public void run() {Common.allBuddiesCache.refreshData();}}).start();
				        	refreshForDataSetChange();
			        	}
			        	catch( Exception e )
			        	{
			        		Log.e("PingChat",Log.getStackTraceString(e));
			        	}
						
						return true;
					}
				});
			}
			else
			{
				//add "link contact" menu item for ping contact only if it isn't linked
	    		MenuItem linkItem = menu.add(0,CONTEXTUAL_MESSAGE,0,R.string.link_to_addr);
	    		linkItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
	    		{
					public boolean onMenuItemClick(MenuItem item)
					{
						// The picker's result comes back in onActivityResult under LINK_CONTACT.
						startActivityForResult(mContactAccessor.getContactPickerIntent(), LINK_CONTACT);
	
						// The username to link is kept as an extra on this activity's own intent,
						// since onActivityResult receives only the picker's data; it is written
						// right after the picker starts and read when the result comes back.
						BuddiesActivity.this.getIntent().putExtra("com.rennezo.android.link_buddy_username", numberUsername);
						
						return true;
					}
	    		});
			}

			//add "delete contact" menu item for all ping users
			MenuItem deleteItem = menu.add(0,CONTEXTUAL_DELETE,0,R.string.txt_delete_contact);
			// Every app contact gets a "delete" item, which asks for confirmation in
			// deleteContact.
			deleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
	    	{
				public boolean onMenuItemClick(MenuItem item)
				{
					deleteContact(numberUsername);
					
					return true;
				}
			});
		}
	}
	
    /**
     * The returned dialog is kept by the activity and reused on later showDialog calls with the
     * same id; an unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        AlertDialog dialog = null;

    	switch(id)
    	{
    	case DIALOG_SHOW_ADD_BUDDY:
    		
    		final View addBuddyView = getLayoutInflater().inflate(R.layout.buddies_new_buddy, null);  
    		// Sanitises typed or pasted usernames: only letters, digits, '-', '_' and '.' pass,
    		// upper case becomes lower case, and the total stays within CHAR_USERNAME_MAX.
    		InputFilter usernameFilter = new InputFilter()
    		{
    			// Only the first problem found triggers a rewrite; the rewritten text is then
    			// passed through filter again, so later problems are fixed in the next pass.
    			public CharSequence filter(CharSequence source, int start, int end, Spanned dest,int dstart, int dend)   
    			{   
    				// Checks run in order: disallowed character, then length, then upper case. The
    				// first hit returns a replacement, filtered again until nothing in it needs a
    				// change, and returning null keeps the input unchanged.
    				for (int i = start; i < end; i++)
    				{   
    					//non-alphabetic and non-digit characters other than '-','_','.'
    			        if (!Character.isLetterOrDigit(source.charAt(i)) 
    			        		&& '-' != source.charAt(i) && '_' != source.charAt(i) && '.' != source.charAt(i))
    			        {   
    			            // Drops the bad character and filters the rest. Example: typing "a b"
    			            // fails at i = 1, becomes "ab", and the second pass returns null, so
    			            // "ab" is inserted.
    			            return again("" +   
    			                    source.subSequence(start, i) + source.subSequence(i + 1, end), dest, dstart, dend);   
    			        }   
    			        else if (dest.length() - (dend - dstart) + (end - start) > CHAR_USERNAME_MAX)
    			        {   
    			        	// How far the result would overflow. Example: 18 characters in the
    			        	// field, nothing selected, pasting "abcde" gives 18 + 5 - 20 = 3, so 2
    			        	// characters are kept.
    			        	int truncate = dest.length() - (dend - dstart) + (end - start) - CHAR_USERNAME_MAX;
    				        // Cuts the source at end - start - truncate; with start = 0, as in the
    				        // example above, that keeps "ab", which then passes the length check.
    				        return again("" +   
    				                source.subSequence(start, end - start - truncate), dest, dstart, dend);  
    			        }
    			        else if( Character.isUpperCase(source.charAt(i)) )
    			        {
    			        	// The prefix already passed every check, so only the lowered character
    			        	// and the filtered remainder are new. Example: "aBc" becomes "a" + "b"
    			        	// + "c" = "abc".
    			        	return "" +
    			        			source.subSequence(start, i) + Character.toLowerCase(source.charAt(i)) + again(source.subSequence(i + 1, end), dest, dstart, dend);  
    			        }
    			    }
    				
    			    // Null tells the framework to keep the source unchanged.
    			    return null;   
    			}

    			// Runs filter over a whole rewritten string. A null result means nothing more to
    			// change, so the string itself is returned.
    			private CharSequence again(CharSequence changed, Spanned dest, int dstart, int dend)
    			{
    				CharSequence more = filter(changed, 0, changed.length(), dest, dstart, dend);
    				return more != null ? more : changed;
    			}
    		};
    		
    		final EditText buddyUsernameEdit = (EditText)addBuddyView.findViewById(R.id.buddy_username);
    		// This filter list replaces any filters the layout may have set on the field.
    		buddyUsernameEdit.setFilters(new InputFilter[]{usernameFilter});
    		
    		AlertDialog.Builder addbuddy = new AlertDialog.Builder(this);
    		addbuddy.setTitle(R.string.txt_new_contact);
    		addbuddy.setView(addBuddyView);
    		addbuddy.setIcon(android.R.drawable.ic_dialog_info);
     		// Checks run on the UI thread; the database and server work runs in addBuddyThread.
     		addbuddy.setPositiveButton(R.string.txt_add, new DialogInterface.OnClickListener() {              	
                public void onClick(DialogInterface dialog, int whichButton) { 
                	//Handle duplicate and self username
                	String myUsername = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("preference_key_username", ""); 
            		// The prefix is built from the same preference the app stores the user's own
            		// username under.
            		final String buddyUsername = buddyUsernameEdit.getText().toString();
            		// The field is cleared because the dialog is created once and shown again for
            		// the next buddy.
            		buddyUsernameEdit.setText("");			//reset buddyUsernameEdit for next new buddy input
                	
                	//don't allow existing contact to be added again
                	if( mContactAccessor.isBuddyExisting(buddyUsername) )
                	{
						// A username that already exists, or the user's own name, stops here
						// before any network work.
						Toast.makeText(getApplicationContext(), R.string.contact_already_exists, Toast.LENGTH_SHORT).show();
						return;
                	}
                	else if( buddyUsername.equals(myUsername) )
                	{
                		Toast.makeText(getApplicationContext(), R.string.error_add_self, Toast.LENGTH_SHORT).show();
                		return;
                	}

                	// The progress dialog is dismissed only from posted UI-thread callbacks, and
                	// only while the activity is not destroyed.
                	final ProgressDialog progressDialog = new ProgressDialog(BuddiesActivity.this);
                	progressDialog.setMessage(getResources().getString(R.string.checking_server));
                	progressDialog.show();
                	
                	//ask server for buddy info
	        		Thread addBuddyThread = new Thread(new Runnable(){public void run()
	            	{
                		//first query local DB
	        			Cursor cursor = DatabaseHelper.queryBuddyWithNumberUsername(mDatabase,buddyUsername);
                		// The server is asked only when the local database has no row for this
                		// name; a local hit skips straight to the re-sync below.
                		if( !cursor.moveToFirst() )
	        			{
		                	//query server to get the Ping buddy info
		        			TreeSet<String> usernames = new TreeSet<String>();usernames.add(buddyUsername);
		                	try
		                	{
		                		//get GID from the server
			        			TreeSet<HttpHelper.UserInfo> contactList = HttpHelper.getGID( usernames );
			        				
			        			// An empty result means the server knows no such user, so the
			        			// invalid-contact dialog is shown and the thread ends.
			        			if( 0 == contactList.size() )
			    	        	{
			        				runOnUiThread(new Runnable(){public void run()
			        		    	{
			        					//across activity destroy, need to check whether activity is destroyed or not, to avoid WindowLeak
			    	        			if( !mIsDestroyed )
			    	        			{
			    	        				progressDialog.dismiss();
			    	        				showDialog(DIALOG_SHOW_CONTACT_INVALID);			        				
			    	        			}
			        		    	}});

			    	        		cursor.close();
			    	        		return;				        				
			    	        	}
			        			
		                		// Only the first entry of the set is used. The row is updated by
		                		// number when the number is non-empty and already stored, else by
		                		// username under the same rule, and inserted otherwise, so an
		                		// existing buddy is not stored twice.
		                		HttpHelper.UserInfo userInfo = contactList.first();

		                		//update, instead of insert
		                		if( userInfo.number.length()>0 && DatabaseHelper.doesBuddyExistWithNumber(mDatabase,userInfo.number) )
		                		{
		                			DatabaseHelper.updateBuddyWithNumber(mDatabase,userInfo.number, userInfo.gid, userInfo.username );
		                		}
		                		else if( userInfo.username.length() > 0 && DatabaseHelper.doesBuddyExistWithUsername(mDatabase,userInfo.username) )
		                		{
		                			DatabaseHelper.updateBuddyWithUsername(mDatabase,userInfo.username,userInfo.gid, userInfo.number );
		                		}
			                	else
			                	{
				                	DatabaseHelper.insertBuddy(mDatabase,userInfo.gid, userInfo.number, userInfo.username);
			                	}

		                	}
		                	catch( Exception e )
		                	{
		                		// A failure in the server call or in the database write is
		                		// reported as the no-internet dialog, and the thread ends before
		                		// anything is added to the contact book.
		                		Log.e("PingChat",Log.getStackTraceString(e));
		                		
		                		//error msg refers to activity class, needs to be raised and handled by main thread
		                		runOnUiThread(new Runnable(){public void run()
		                    	{
	    	        				//across activity destroy, need to check whether activity is destroyed or not, to avoid WindowLeak
		                			if( !mIsDestroyed )
	    	        				{
		                				progressDialog.dismiss();
		                				showDialog(DIALOG_INTERNET_ERROR);
		                				
	    	        				}
		                    	}});
		                		
		                		cursor.close();
		                		return;
		                	}
	        			}
                		// Each early return above closes this cursor itself; this close covers the
                		// paths that fall through.
                		cursor.close();
                		
	                	//re-sync with local first
		    			try
		    			{
		    				// Reads back the row just found or written. If none exists,
		    				// moveToFirst fails, getString throws, and the catch below only logs
		    				// it.
		    				cursor = DatabaseHelper.queryBuddyWithNumberUsername(mDatabase,buddyUsername);
		            		cursor.moveToFirst();
		            		
		    				String number = null;
		    				String username = null;
		    				String numberusername;
		    				username = cursor.getString(cursor.getColumnIndex("username"));
		    				number = cursor.getString(cursor.getColumnIndex("number"));
		    				
		    				cursor.close();
		    				
		    				//combine username and number when both are known
		    				if( !TextUtils.isEmpty(username) && !TextUtils.isEmpty(number) )
		    				{
		    					// Example: username "alice" and number "5551234" give "alice /
		    					// 5551234"; with no number it is "alice"; with no username it is
		    					// the number, which may be empty or null.
		    					numberusername = username + " / " + number;
		    				}
		    				else if( !TextUtils.isEmpty(username) )
		    				{
		    					numberusername = username;
		    				}
		    				else
		    				{
		    					numberusername = number;
		    				}
		    				
		    				//an entry under the combined key is the same contact
		    				if( mContactAccessor.isBuddyExisting(numberusername) )
		    				{
		    					// A contact already stored under the combined key gets only a
		    					// toast; nothing is added.
		    					runOnUiThread(new Runnable(){public void run()
		    					{
		    						Toast.makeText(getApplicationContext(), R.string.contact_already_exists, Toast.LENGTH_SHORT).show();
		    					}});
		    				}
		    				else
		    				//save new buddy into address book
					        mContactAccessor.addToContactBook( numberusername );
		    			}
		    			catch( Exception e )
		    			{
		    				// Failures here are only logged; the progress dialog is still
		    				// dismissed and the list still refreshed below.
		    				Log.e("PingChat",Log.getStackTraceString(e));
		    			}
		    			
                    	//refresh UI in UI thread
                    	runOnUiThread(new Runnable(){public void run()
                    	{
	        				//across activity destroy, need to check whether activity is destroyed or not, to avoid WindowLeak
                    		if( !mIsDestroyed )
                    		{
	                    		// refreshForDataSetChange starts another worker thread from the UI
	                    		// thread.
	                    		progressDialog.dismiss();
	                    		refreshForDataSetChange();
                    		}
                    	}});
                	
		        		// The cache refresh runs on this worker thread after the UI refresh has
		        		// been posted, not before it.
		        		Common.allBuddiesCache.refreshData();
	            	}});
	        		addBuddyThread.start();
                }
			});
     		// Cancel does nothing, and the text typed so far stays in the field for the next
     		// showing.
     		addbuddy.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton) { 
                }
            });
     		dialog = addbuddy.create();
     		break;
    		
    	// The error dialogs have only a title, icon and message; the user dismisses them with the
    	// back key.
    	case DIALOG_INTERNET_ERROR:
    		AlertDialog.Builder ad = new AlertDialog.Builder(this);
    		ad.setTitle(R.string.txt_error);
    		ad.setIcon(android.R.drawable.ic_dialog_info);
     		ad.setMessage(R.string.no_internet_connection);
     		dialog = ad.create();
     		break;
    		
    	case DIALOG_CONTACT_ALREADY_LINKED:
    		AlertDialog.Builder cl = new AlertDialog.Builder(this);
     		cl.setTitle(R.string.txt_error);
     		cl.setIcon(android.R.drawable.ic_dialog_info);
     		cl.setMessage(R.string.contact_already_linked);
     		dialog = cl.create();
     		break;
     	
    	case DIALOG_SHOW_CONTACT_INVALID:
    		AlertDialog.Builder ci = new AlertDialog.Builder(this);
     		ci.setTitle(R.string.txt_error);
     		ci.setIcon(android.R.drawable.ic_dialog_info);
     		ci.setMessage(R.string.invalid_contact_add);
     		dialog = ci.create();
     		break;
     		
    	}
    	
    	return dialog;
    }
    
    /**
     * Resolves the passed value to a cache entry, confirms it with the user, then deletes the
     * contact and its messages. Every failure path shows a toast, logs and refreshes the list.
     */
    private void deleteContact(final String passedInfo)
    {
    	// An empty value can't be looked up, so the list is reloaded in case it was out of date.
    	if( TextUtils.isEmpty(passedInfo) )
    	{
    		Toast.makeText(getApplicationContext(), R.string.error_delete_buddy, Toast.LENGTH_SHORT).show();
    		Log.e("PingChat","empty buddy numberUsername for delete in BuddiesActivity");
    		refreshForDataSetChange();
    		return;
    	}
    	
    	// Lookup order: cache by number/username, then cache by key, then the database by
    	// number/username followed by the cache by that row's gid.
    	BuddyAttr buddyInfo = Common.allBuddiesCache.getInfoByNumberUsername(passedInfo);

    	if( null == buddyInfo )
		{
    		buddyInfo = Common.allBuddiesCache.getInfoByKey(passedInfo);
    		
    		if( null == buddyInfo )
			{
    			//execute DB query
    	    	Cursor cursor = DatabaseHelper.queryBuddyWithNumberUsername(mDatabase,passedInfo);
	    		if( cursor.moveToFirst() )
				{
	    			// The database only supplies the gid; the entry itself still has to come from
	    			// the cache.
	    			buddyInfo = Common.allBuddiesCache.getInfoByGid(cursor.getString(cursor.getColumnIndex("gid")));
				}
				cursor.close();
			}
		}

    	//must make certain it's a valid buddy in current cache
    	if( null == buddyInfo || !mContactAccessor.isBuddyExisting(buddyInfo.mNumberUsername) )
    	{
    		// Also reached when the cache knows the buddy but the contact book no longer does.
    		Toast.makeText(getApplicationContext(), R.string.error_delete_buddy, Toast.LENGTH_SHORT).show();
    		Log.e("PingChat","invalid buddy numberUsername for delete in BuddiesActivity: " + passedInfo);
    		refreshForDataSetChange();
    		return;
    	}
    	
    	// The values are copied into finals so the confirm listener uses the entry found now, not
    	// a later lookup.
    	final String deleteNumberUsername = buddyInfo.mNumberUsername;
    	final String deleteGid = buddyInfo.mGid;
    	
    	// get some confirmation from user
    	AlertDialog.Builder confirm_delete = new AlertDialog.Builder(this);
    	confirm_delete.setTitle(R.string.txt_confirm_delete);
    	
    	// The message shows the value passed in, which may differ from the resolved
    	// mNumberUsername.
    	String msg = getResources().getString(R.string.confirm_delete_buddy_part1) + " "
    					+ passedInfo + getResources().getString(R.string.confirm_delete_buddy_part2);
    	confirm_delete.setMessage(msg);
    	
    	confirm_delete.setPositiveButton(R.string.txt_delete, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			// Runs on the UI thread after the user confirms; cancel leaves everything
    			// unchanged.
    			mContactAccessor.deleteBuddy(deleteNumberUsername);
    			
            	//remove messages from local DB
    			if( deleteGid != null )
    			{
    				// The message delete takes a set of gids, so the single gid is wrapped in a
    				// one-element TreeSet.
    				TreeSet<String> gid = new TreeSet<String>();
    				gid.add(deleteGid);
    				DatabaseHelper.deleteMessagesForConversation(mDatabase,gid);
    			}
            	
            	// As with unlink, the cache refresh and the list refresh run on separate threads.
            	new Thread(new Runnable(){public void run() {Common.allBuddiesCache.refreshData();}}).start();

    			refreshForDataSetChange();
    		}
    	});
    	
    	confirm_delete.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) { }
    	});
    	
    	confirm_delete.setIcon(android.R.drawable.ic_dialog_alert);
    	confirm_delete.create().show();
    }

    /**
     * Only LINK_CONTACT is handled, and only with RESULT_OK; a cancelled pick changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	switch ( requestCode ) {
    	case LINK_CONTACT:
    		if( Activity.RESULT_OK == resultCode )
    		{
    			// The username stored on this activity's intent when the picker was started.
    			String username = getIntent().getStringExtra("com.rennezo.android.link_buddy_username");
    			// A false return is treated as the contact already being linked.
    			if( mContactAccessor.linkContact(data,username) )
    			{
		        	//must reload local cache
		        	new Thread(new Runnable(){public void run() {Common.allBuddiesCache.refreshData();}}).start();
		        	refreshForDataSetChange();
    			}
    			else
    			{
    				showDialog(DIALOG_CONTACT_ALREADY_LINKED);
    			}
    		}
    	}
    }
	
	/**
	 * Binds the buddy Bundles to rows, turning one row into the placeholder message and adding a
	 * header above the first row of each group.
	 */
	protected static class BuddyAdapter extends ArrayAdapter<Bundle>
	{
	    /**
	     * One Bundle shared by every adapter and compared by identity. It is marked as an app
	     * contact with a non-empty display name, so bindSectionHeader treats it as the first app
	     * row and can read its first letter.
	     */
	    public static Bundle mDummyBuddy = new Bundle();
	    /**
	     * Static, so it is captured from the first regular row ever inflated and shared by every
	     * adapter after that.
	     */
	    private static ViewGroup.LayoutParams mParams = null;
	    
		/**
		 * Each adapter has its own avatar pool, and refreshListView builds a new adapter on every
		 * refresh.
		 */
		private Common.BitmapCachingPool<Uri> mAvatarCaching = null;
		private ContactAccessor mContactAccessor;
		private Context mContext;
	    private int mResourceId;
	    private LayoutInflater mInflater;
	    private Bitmap defaultAvatar;
	    
	    public BuddyAdapter(Activity host, int resource, int textViewResourceId, List<Bundle> objects)
	    {
	    	super(host, resource, textViewResourceId, objects);
	    	mContactAccessor = ContactAccessor.getInstance(host);
	    	mInflater = host.getLayoutInflater();
	    	mResourceId = resource;
	        mContext = host.getApplicationContext();
	        // The pool is handed this adapter as well as the application context.
	        mAvatarCaching = new Common.BitmapCachingPool<Uri>(mContext,this);
	    
	        // Written again each time an adapter is built; the values do not change.
	        mDummyBuddy.putBoolean("com.rennezo.android.ping.contact.is_ping_contact", true);
	        mDummyBuddy.putString("com.rennezo.android.ping.contact.displayname", "dummy");
	        
	        // Decoded and rounded once per adapter and shared by every row that shows the default
	        // avatar.
	        defaultAvatar = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.phone_contact_avatar);
	        // getRoundedCornerBitmap gets 8 on high-density screens and 4 otherwise.
	        if( Reflect.isHighDensity(getContext()) )
	        {
	        	defaultAvatar = Common.getRoundedCornerBitmap(defaultAvatar, false, 8);
	        }
	        else
	        {
				defaultAvatar = Common.getRoundedCornerBitmap(defaultAvatar, false, 4);
	        }
	    }

	    /**
	     * Called once per inflated row, before it is first bound, to store a holder of its child
	     * views as the row's tag.
	     */
	    public void setTag( View passedview )
	    {
	    	final BuddiesActivity.BuddyAdapter.BuddyListItemCache cache =
			    	new BuddiesActivity.BuddyAdapter.BuddyListItemCache();
			cache.topLine = passedview.findViewById(R.id.top_line);
			cache.header  = passedview.findViewById(R.id.header);
			cache.headerText = (TextView) passedview.findViewById(R.id.header_text);
			cache.buddyItem = passedview.findViewById(R.id.buddy_item);
			cache.idView = (TextView) passedview.findViewById(R.id.buddy_id);
			cache.nameView = (TextView) passedview.findViewById(R.id.buddy_name);
		    cache.avatarView = (ImageView) passedview.findViewById(R.id.buddy_avatar);
			cache.pingMarkView = passedview.findViewById(R.id.buddy_pingmark);
			
		    // Turns on dithering for the row background; this assumes buddy_item has a background.
		    cache.buddyItem.getBackground().setDither(true);
		    
		    passedview.setTag(cache);
		    
		    // Because this runs before the first binding, the params are saved before
		    // bindViewForDummyBuddy can replace them.
		    if( null == mParams )
		    {
		    	// These are the layout params of the first regular row ever inflated. They are
		    	// kept statically so that bindView can restore a row that bindViewForDummyBuddy had
		    	// changed.
		    	mParams = cache.buddyItem.getLayoutParams();
		    }
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	        // Rows are reused by the ListView, so a recycled view may still carry the
	        // placeholder's layout, which bindView undoes.
	        if (convertView == null) {
	            convertView = mInflater.inflate(mResourceId, null);
	            setTag(convertView);
	        }
	        
	        // The placeholder is found by identity; a different Bundle with the same contents
	        // binds as an ordinary row.
	        if( getItem(position) == mDummyBuddy )
        	{
	        	bindViewForDummyBuddy( position, convertView );
        	}
	        else
	        {
	        	bindView( position, convertView );
	        }
	        
	        //first element always top
	        if(0 == position)
	        {
	        	// Every row except the first shows a top line in place of the list divider, which
	        	// is turned off.
	        	convertView.findViewById(R.id.top_line).setVisibility(View.GONE);
	        }
	        else
	        {
	        	convertView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
	        }

	        bindSectionHeader(position, convertView);
	        
	        return convertView;
	    }

	    /**
	     * Makes the placeholder row unclickable.
	     */
	    @Override
	    public boolean isEnabled( int position )
	    {
	    	return mDummyBuddy != getItem(position);
	    }

	    /**
	     * Only position 0 is checked because refreshListView only ever puts the placeholder at
	     * index 0. getItem(0) always exists, since that method inserts the placeholder into an
	     * empty list.
	     */
	    @Override
	    public boolean areAllItemsEnabled()
	    {
	    	return mDummyBuddy != getItem(0);
	    }
	    
	    /**
	     * Turns the row into a full-width, multi-line message and hides the id, avatar and app
	     * mark.
	     */
	    public void bindViewForDummyBuddy( int position, View view )
	    {
	    	final BuddiesActivity.BuddyAdapter.BuddyListItemCache cache =
	    			(BuddiesActivity.BuddyAdapter.BuddyListItemCache) view.getTag();

	    	// full width, height wrapping the content
			ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// bindView recognises a recycled placeholder row by this WRAP_CONTENT height, so
			// regular rows must not use that height.
			cache.buddyItem.setLayoutParams(params);
			cache.nameView.setText(R.string.msg_nofrd_add_frd);
			cache.nameView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			cache.nameView.setSingleLine(false);
			cache.idView.setVisibility(View.GONE);
		    cache.avatarView.setVisibility(View.GONE);
			cache.pingMarkView.setVisibility(View.GONE);
			
			// Focus and click are also turned off on the row itself; bindView does not turn them
			// back on.
			view.setFocusable(false);
			view.setFocusableInTouchMode(false);
			view.setClickable(false);
	    }
	    
	    /**
	     * Fills a regular row: the name, an optional id line, the app mark and the avatar. Every
	     * visibility it uses is set in each branch, so a recycled row keeps nothing from its
	     * earlier binding.
	     */
	    public void bindView( int position, View view ) {
	    	
	    	final BuddiesActivity.BuddyAdapter.BuddyListItemCache cache =
	    			(BuddiesActivity.BuddyAdapter.BuddyListItemCache) view.getTag();
			
	    	Bundle bundleitem = getItem(position);
	    	// Read for every row; only app contacts use it.
	    	String buddyKey = bundleitem.getString("com.rennezo.android.ping.contact.ping_buddykey");
			String name = "";
			String id = "";
			boolean ispingcontact = false;
			boolean islinked = false;
			
	    	//restore the regular layout of a view recycled from the dummy item
	    	if( cache.buddyItem.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT )
	    	{
				cache.nameView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			    cache.nameView.setSingleLine(true);
				cache.buddyItem.setLayoutParams(mParams);
			    cache.avatarView.setVisibility(View.VISIBLE);
	    	}
	    	
			// The name and id depend on the contact kind: linked app contact, unlinked app
			// contact, or phone contact.
			ispingcontact = bundleitem.getBoolean("com.rennezo.android.ping.contact.is_ping_contact");
			if( ispingcontact )
			{
				// A linked app contact shows its contact-book name with the buddy key as the id
				// line.
				islinked = bundleitem.getBoolean("com.rennezo.android.ping.contact.ping_linked");
				if( islinked )
				{
					name = bundleitem.getString("com.rennezo.android.ping.contact.displayname");
					id = buddyKey;//show "pingnum" of user as "id"
				}
				else	//non-linked ping accounts
				{
					//format if it's a pingnum, otherwise raw display as username
					try
					{
						// A buddy key that parses as a long is shown as a formatted phone number.
						// Anything else, including a value with '+' or too long for a long, is
						// shown raw.
						Long.parseLong(buddyKey);
						
						// Only a number that parses is formatted; an unlinked contact keeps id
						// empty, so its id line is hidden below.
						name = PhoneNumberUtils.formatNumber(buddyKey);
					}
					catch( Exception e )
					{
						//not a pingnum
						name = buddyKey;
					}
				}
			}
			else
			{
				// A phone contact shows its name and an id line made from the phone type label and
				// the formatted number.
				name = bundleitem.getString("com.rennezo.android.ping.contact.displayname");
				id = bundleitem.getString("com.rennezo.android.ping.contact.phone_number");
				//format local number
				int numberType = bundleitem.getInt("com.rennezo.android.ping.contact.phone_type");
				String numberLabel = bundleitem.getString("com.rennezo.android.ping.contact.phone_label");
			    CharSequence phoneType = mContactAccessor.getPhoneLabel(numberType,numberLabel);
			    
			    // Example: label "Mobile" and number "5551234" give "Mobile: " followed by
			    // whatever formatNumber returns for "5551234".
			    id = phoneType.toString() + ": " + PhoneNumberUtils.formatNumber(id);
			}
			
			Uri uri = bundleitem.getParcelable("com.rennezo.android.ping.contact.uri"); 
			cache.nameView.setText(name);

			// An empty id hides the line, so the name is shown alone.
			if( id.equals("") )
            {
				cache.idView.setVisibility(View.GONE);
            }
			else
			{
				cache.idView.setText(id);
				cache.idView.setVisibility(View.VISIBLE);
			}
			
			if( ispingcontact )
			{
				cache.pingMarkView.setVisibility(View.VISIBLE);
			}
			else
			{
				cache.pingMarkView.setVisibility(View.GONE);
			}
			
			Bitmap avatar = null;
			// Without a contact URI the pool is not asked, and the row falls back below.
			if( uri != null )
			{
				avatar = mAvatarCaching.getBitmap(uri);
			}
			// When the pool has no bitmap: unlinked app contacts show no image, and every other
			// row uses defaultAvatar.
			if( avatar == null )
			{
	        	//unlinked ping contacts get no avatar, others the default one
				if( ispingcontact && !islinked )
				{
					avatar = null;
				}
				else
				{
					avatar = defaultAvatar;
				}
			}
		    // A null bitmap clears any image left on a recycled row.
		    cache.avatarView.setImageBitmap(avatar);
		}
		
	    /**
	     * Decides whether the row shows a header. All app contacts, the placeholder included,
	     * share one header with the app name, shown only at position 0. Phone contacts get a
	     * header with their upper-cased first letter at position 0, after an app contact, or when
	     * that letter differs from the previous row's.
	     */
	    private void bindSectionHeader( int position, View view )
	    {
	    	final Bundle thisitem = getItem(position);
	    	boolean islastitemping = false;
	    	// Worked out for every row, so every row needs a non-empty display name or charAt(0)
	    	// throws.
	    	char alphabet = Character.toUpperCase(thisitem.getString("com.rennezo.android.ping.contact.displayname").charAt(0));
	    	String alphabetstr = "";
	    	
	    	boolean addsep = false;
	    	
    		// App rows set a header only at position 0; later app rows keep their header hidden.
    		if( thisitem.getBoolean("com.rennezo.android.ping.contact.is_ping_contact") )
    		{
    			if( 0 == position )
    			{
    				addsep = true;
    			}
    			
    			alphabetstr = mContext.getResources().getString(R.string.app_name);
    		}
    		else
    		{
    			if( position == 0 )
    			{
    				addsep = true;
    			}
    			else
    			{
	    			// The previous row decides the header; if it is the placeholder it counts as
	    			// an app contact.
	    			Bundle lastbuddy = getItem(position - 1);
	    			islastitemping = lastbuddy.getBoolean("com.rennezo.android.ping.contact.is_ping_contact");
	    			//showing separator between this non-ping-contact and the last ping contact
	    			if( islastitemping )
	    			{
	    				addsep = true;
	    			}
	    			else
	    			{
	    				//show separator when the first letter differs from the last non-ping-contact
	    				char lastalphabet = Character.toUpperCase(
	        					lastbuddy.getString("com.rennezo.android.ping.contact.displayname").charAt(0));
	    				
	    				// Example: previous "anna", current "Bob" gives 'A' against 'B', so header
	    				// "B"; previous "bert", current "Bob" gives no header.
	    				if( lastalphabet != alphabet )
	    				{
	    					addsep = true;
	    				}
	    			}
    			}
    			
    			// The header text is set for every phone row but shown only when addsep is true.
    			alphabetstr = String.valueOf(alphabet);
    		}
    		
    		BuddyListItemCache cache = (BuddyListItemCache) view.getTag();
    		
	    	// The header is hidden explicitly when not needed, because a recycled row may have
	    	// shown one.
	    	if ( addsep )
	    	{
	    		cache.header.setVisibility(View.VISIBLE);
	    		cache.headerText.setText(alphabetstr);
	    	} else
	    	{
	    		cache.header.setVisibility(View.GONE);
	    	}
	    }
	    
		/**
		 * Holder stored as each row's tag by setTag so binding avoids repeated lookups; getView
		 * still finds top_line through findViewById.
		 */
		final class BuddyListItemCache {
			public View topLine;
			public View header;
			public TextView headerText;
			
			public View buddyItem;
		    public TextView idView;
			public TextView nameView;
            public ImageView avatarView;
            public View pingMarkView;
		}
	}
}
