/*
 * Shows and edits the user's registration and notification settings, kept in the default
 * SharedPreferences under the keys declared here. onStart reads those preferences into the views
 * each time the screen becomes visible. It wires the sound and vibrate checkboxes to write
 * straight back, and asks CoreService to check the server, whose answer arrives through
 * onCheckServerDone. Registration runs through dialogs built by Common and through
 * RegisterUsernameActivity, while the two unregister dialogs do their network calls on worker
 * threads and post results to the UI thread behind mIsRunning checks. The options menu offers only
 * the unregister actions whose value is stored, and allows one username unregistration per day.
 */
package com.rennezo.android.ping;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

public class PreferencesActivity extends Activity implements CoreServiceListener, ActivityStatus {

    /** Constants */
    static final String KEY_USERNAME = "preference_key_username";
    /**
     * Keys into the default SharedPreferences; they are package-private so other classes in the
     * package can read and write the same entries.
     */
    static final String KEY_DEVICE_ID = "preference_key_device_id";
    static final String KEY_GROUP_ID = "preference_key_group_id";
    static final String KEY_SOUND_NOTIFY = "preference_key_sound_notify";
    static final String KEY_VIBRATE_NOTIFY = "preference_key_vibrate_notify";
    static final String KEY_COUNTRY_CODE = "preference_country_code";
    static final String KEY_NUMBER = "preference_key_number";
    static final String KEY_GID = "preference_key_gid";
    static final String KEY_LAST_TIME_UPDATED = "preference_key_last_time_updated";
    static final String KEY_SHOW_WELCOME = "preference_key_show_welcome";
    static final String KEY_PUSH_SERVER = "preference_key_push_server";
    final static String KEY_NUMBER_VALUE = "preference_number_value";
    final static String KEY_NUMBER_VERIFICATION_CODE = "preference_number_verification_code";
    final static String KEY_NUMBER_VERIFIED = "preference_number_verified";
    final static String KEY_LATEST_TIMESTAMP = "preference_key_latest_timestamp";
    final static String KEY_EXPIRY = "preference_key_expiry";
    final static String KEY_LAST_TIME_UNREGISTERED = "preference_key_last_time_unregistered";
    final static String KEY_PUSH_RETRY_INTERVAL = "preference_key_push_retry_interval";
    final static String KEY_INIT_CHECK_DEVICE = "preference_key_check_device";
    final static String KEY_UNCLEARED_MESSAGES = "preference_key_uncleared_messages";
    final static String KEY_FULL_NAME = "preference_key_full_name";

    /**
     * Item ids for the options menu built in onPrepareOptionsMenu and dispatched in
     * onOptionsItemSelected.
     */
    private static final int MENU_UNREGISTER_PHONE_NUMBER = Menu.FIRST;
    private static final int MENU_UNREGISTER_USERNAME = Menu.FIRST + 1;
    /**
     * Request code for RegisterUsernameActivity, matched in onActivityResult.
     */
    private static final int REGISTER_USERNAME_RESULT = 1;

    Button mNumberRegisterButton, mNumberVerifyButton;
    Button mUsernameButton;
    TextView mNumberTextView, mUsernameTextView;
    CheckBox mSoundCheckbox, mVibrateCheckbox;
    LinearLayout mServerStatusLayout;

    /**
     * Last result passed to onCheckServerDone; the UI runnable there reads it to pick the status
     * image.
     */
    boolean mServerStatus = false;
    /**
     * Time in milliseconds of the last confirmed username unregistration, loaded in onStart and
     * updated when the user confirms; 0 means none, which lets the first attempt pass the one-day
     * check.
     */
    long lastTimeUnregistered = 0;
    /**
     * True only between onResume and onDestroy. Background threads check it before touching the UI,
     * so a result that arrives while the user is away still closes its dialog or the activity,
     * and one that arrives after destroy touches nothing.
     */
    boolean mIsRunning = false;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Opens the analytics session that onStop ends.
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");

        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);

        setContentView(R.layout.preferences_activity);

        // Views are looked up once here; onStart, the dialogs and the worker threads only change
        // their text and visibility.
        mNumberTextView = (TextView) findViewById(R.id.number);
        mNumberRegisterButton = (Button) findViewById(R.id.number_register_button);
        mNumberVerifyButton = (Button) findViewById(R.id.number_verify_button);

        mUsernameTextView = (TextView) findViewById(R.id.username);
        mUsernameButton = (Button) findViewById(R.id.username_button);
        mSoundCheckbox = (CheckBox) findViewById(R.id.sound_checkbox);
        mVibrateCheckbox = (CheckBox) findViewById(R.id.vibrate_checkbox);
        mServerStatusLayout = (LinearLayout) findViewById(R.id.server_status);

        // to remove grainy colors in background, set dither to true
        LinearLayout preferenceLayout = (LinearLayout) findViewById(R.id.background);
        Drawable d = preferenceLayout.getBackground();
        d.setDither(true);

        // showDialog creates each dialog through onCreateDialog the first time its id is shown and
        // reuses it after that.
        mNumberRegisterButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // register phone number dialog
                showDialog(Common.DIALOG_REGISTER_PHONE_NUMBER);
            }
        });

        mNumberVerifyButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // verify phone number dialog
                showDialog(Common.DIALOG_VERIFY_PHONE_NUMBER);
            }
        });

        mUsernameButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // The result is handled in onActivityResult under REGISTER_USERNAME_RESULT.
                Intent i = new Intent(PreferencesActivity.this, RegisterUsernameActivity.class);
                startActivityForResult(i, REGISTER_USERNAME_RESULT);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, not only on create, so values written while the screen was hidden
        // are shown again.
        final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        // One editor is shared by both checkbox listeners below, and each change is committed at
        // once.
        final SharedPreferences.Editor editor = preference.edit();

        // Loaded for the one-day limit checked in onOptionsItemSelected.
        lastTimeUnregistered = preference.getLong(KEY_LAST_TIME_UNREGISTERED, 0l);

        // A stored registered number is shown formatted. Otherwise the verify button appears if a
        // number or verification code is pending, and the register button appears if neither is.
        // For example, an empty KEY_NUMBER with KEY_NUMBER_VALUE set shows only the verify button.
        String numberString = preference.getString(KEY_NUMBER, "");
        if (numberString.length() > 0) {
            mNumberTextView.setText(PhoneNumberUtils.formatNumber(numberString));
        } else {
            String number = preference.getString(KEY_NUMBER_VALUE, "");
            String verificationCode = preference.getString(KEY_NUMBER_VERIFICATION_CODE, "");

            mNumberTextView.setVisibility(View.GONE);

            if (number.length() > 0 || verificationCode.length() > 0) {
                mNumberVerifyButton.setVisibility(View.VISIBLE);
            } else {
                mNumberRegisterButton.setVisibility(View.VISIBLE);
            }
        }

        // An empty username hides the text and offers the register button instead.
        String usernameString = preference.getString(KEY_USERNAME, "");
        if (usernameString.length() > 0) {
            mUsernameTextView.setText(usernameString);
        } else {
            mUsernameTextView.setVisibility(View.GONE);
            mUsernameButton.setVisibility(View.VISIBLE);
        }

        // The box is set from preferences, defaulting to off, before its listener is set below.
        if (preference.getBoolean(KEY_SOUND_NOTIFY, false)) {
            mSoundCheckbox.setChecked(true);
        } else {
            mSoundCheckbox.setChecked(false);
        }

        // Writes the new state to KEY_SOUND_NOTIFY on every toggle.
        mSoundCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putBoolean(KEY_SOUND_NOTIFY, true);
                } else {
                    editor.putBoolean(KEY_SOUND_NOTIFY, false);
                }
                editor.commit();
            }
        });

        // Same pattern as the sound box, for KEY_VIBRATE_NOTIFY.
        if (preference.getBoolean(KEY_VIBRATE_NOTIFY, false)) {
            mVibrateCheckbox.setChecked(true);
        } else {
            mVibrateCheckbox.setChecked(false);
        }

        mVibrateCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putBoolean(KEY_VIBRATE_NOTIFY, true);
                } else {
                    editor.putBoolean(KEY_VIBRATE_NOTIFY, false);
                }
                editor.commit();
            }
        });

        // A progress bar fills the status area until onCheckServerDone replaces it; removeAllViews
        // first drops whatever an earlier start left there.
        LayoutInflater inflater = getLayoutInflater();
        mServerStatusLayout.removeAllViews();
        inflater.inflate(R.layout.prefwidget_progressbar, mServerStatusLayout);
        // The listener is registered before the service is started, so the check result has a
        // receiver; onStop unregisters it.
        CoreService.setListener(this);

        // ask the core service to check the server
        Intent i = new Intent(this, CoreService.class);
        // The extra key and action value tell CoreService which job to run.
        i.putExtra("com.rennezo.coreservice.load_action", CoreService.ACTION_CHECK_SERVER);
        startService(i);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are captured by the button listeners below, so each dialog keeps the objects from
        // the call that first created it.
        final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = preference.edit();

        AlertDialog dialog = null;

        switch (id) {
            case Common.DIALOG_REGISTER_PHONE_NUMBER:
                // Both phone dialogs come from Common, which is handed the number buttons and text
                // view.
                dialog = Common.getRegisterPhoneNumberDialog(this, mNumberRegisterButton, mNumberVerifyButton, mNumberTextView);
                break;

            case Common.DIALOG_VERIFY_PHONE_NUMBER:
                dialog = Common.getVerifyPhoneNumberDialog(this, mNumberRegisterButton, mNumberVerifyButton, mNumberTextView, null);
                break;

            case Common.DIALOG_UNREGISTER_PHONE_NUMBER: {
                LayoutInflater factory = getLayoutInflater();
                View profilePrefsView = factory.inflate(R.layout.dialog_text, null);
                TextView text = (TextView) profilePrefsView.findViewById(R.id.text);
                text.setText(R.string.unregister_phonenumber_warning);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.txt_important);
                builder.setView(profilePrefsView);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setPositiveButton(R.string.txt_unregister, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Values are read when the user confirms, so they match what is stored
                            // at that moment.
                            final String deviceId = preference.getString(KEY_DEVICE_ID, "");
                            final String gid = preference.getString(KEY_GID, "");
                            final String username = preference.getString(KEY_USERNAME, "");

                            final ProgressDialog progressDialog = ProgressDialog.show(PreferencesActivity.this, "",
                                    getResources().getString(R.string.txt_unregsting_phonenumber));
                            Thread provisionningThread = new Thread(new Runnable() {
                                public void run() {

                                    try {
                                        // With no username, the number is the only registration,
                                        // so the whole user is removed by gid and the activity
                                        // closes on success. With a username, provision is called
                                        // with that username and an empty number, and only the
                                        // stored number is cleared.
                                        if (username.length() == 0) {

                                            if (HttpHelper.removeUser(gid)) {
                                                // The local number and gid are cleared only after
                                                // removeUser reports success.
                                                editor.putString(KEY_NUMBER, "");
                                                editor.putString(KEY_GID, "");
                                                editor.commit();

                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        // Each UI update checks mIsRunning, because this
                                                        // runnable may run after the activity was destroyed.
                                                        if (mIsRunning) {
                                                            Toast.makeText(PreferencesActivity.this, R.string.txt_phonenumber_unregsted, Toast.LENGTH_SHORT).show();
                                                            finish();
                                                        }
                                                    }
                                                });
                                            } else {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        if (mIsRunning) {
                                                            Toast.makeText(PreferencesActivity.this, R.string.error_unregst_phonenumber, Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            }
                                        } else {

                                            // An exception here skips the local clear and lands in
                                            // the catch below.
                                            HttpHelper.provision(username, "", deviceId);

                                            editor.putString(KEY_NUMBER, "");
                                            editor.commit();

                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    if (mIsRunning) {
                                                        // Shows the register button again so a new number
                                                        // can be added without leaving the screen.
                                                        mNumberRegisterButton.setVisibility(View.VISIBLE);
                                                        mNumberTextView.setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                                        }

                                        // Reached after either branch, including a false
                                        // removeUser result, so the progress dialog closes in each
                                        // of those cases.
                                        progressDialog.dismiss();
                                    } catch (Exception e) {
                                        // On failure the progress dialog is dismissed and the
                                        // error shown from the UI thread, but only while
                                        // mIsRunning holds.
                                        runOnUiThread(new Runnable() {

                                            public void run() {
                                                if (mIsRunning) {
                                                    progressDialog.dismiss();
                                                    Toast.makeText(PreferencesActivity.this, R.string.error_unregst_phonenumber, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });

                                        Log.e("PingChat", Log.getStackTraceString(e));
                                    }
                                }
                            });

                            provisionningThread.start();
                        } catch (Exception e) {
                            // Covers failures before the worker runs, such as reading preferences,
                            // showing the progress dialog or starting the thread.
                            Toast.makeText(PreferencesActivity.this, R.string.fail_unregst, Toast.LENGTH_SHORT).show();
                            Log.e("PingChat", Log.getStackTraceString(e));
                        }
                    }
                });
                // Cancel does nothing beyond the dialog closing itself.
                builder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                dialog = builder.create();
                break;
            }
            case Common.DIALOG_UNREGISTER_USERNAME: {
                LayoutInflater factory = getLayoutInflater();
                View profilePrefsView = factory.inflate(R.layout.dialog_text, null);
                TextView text = (TextView) profilePrefsView.findViewById(R.id.text);
                text.setText(R.string.unregister_username_warning);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.txt_important);
                builder.setView(profilePrefsView);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setPositiveButton(R.string.txt_unregister, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // set last time unregistered
                        long currentTime = System.currentTimeMillis();
                        // The time is recorded when the user confirms, before the network call, so
                        // a failed attempt still counts against the one-day limit.
                        lastTimeUnregistered = currentTime;
                        editor.putLong(KEY_LAST_TIME_UNREGISTERED, currentTime);
                        editor.commit();

                        final String deviceId = preference.getString(KEY_DEVICE_ID, "");
                        final String gid = preference.getString(KEY_GID, "");
                        final String number = preference.getString(KEY_NUMBER, "");

                        final ProgressDialog progressDialog = ProgressDialog.show(PreferencesActivity.this, "",
                                getResources().getString(R.string.txt_unregsting_username));
                        Thread provisionningThread = new Thread(new Runnable() {

                            public void run() {

                                try {
                                    // Mirror of the phone case. With no number, the whole user is
                                    // removed by gid and the activity finishes on success. With a
                                    // number, provision is called with that number and an empty
                                    // username, and only the stored username is cleared.
                                    if (number.length() == 0) {
                                        if (HttpHelper.removeUser(gid)) {
                                            editor.putString(KEY_USERNAME, "");
                                            editor.putString(KEY_GID, "");
                                            editor.commit();

                                            runOnUiThread(new Runnable() {

                                                public void run() {
                                                    if (mIsRunning) {
                                                        Toast.makeText(PreferencesActivity.this, R.string.txt_un_unregsted, Toast.LENGTH_SHORT).show();

                                                        finish();
                                                    }
                                                }
                                            });
                                        } else {
                                            runOnUiThread(new Runnable() {

                                                public void run() {
                                                    if (mIsRunning) {
                                                        Toast.makeText(PreferencesActivity.this, R.string.error_unregst_un, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    } else {

                                        HttpHelper.provision("", number, deviceId);

                                        editor.putString(KEY_USERNAME, "");
                                        editor.commit();

                                        runOnUiThread(new Runnable() {

                                            public void run() {
                                                if (mIsRunning) {
                                                    mUsernameButton.setVisibility(View.VISIBLE);
                                                    mUsernameTextView.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                    }

                                    // Closes the progress dialog after either branch, including a
                                    // false removeUser result.
                                    progressDialog.dismiss();
                                } catch (Exception e) {
                                    // Same failure handling as the phone case, with the username
                                    // error text.
                                    runOnUiThread(new Runnable() {

                                        public void run() {
                                            if (mIsRunning) {
                                                progressDialog.dismiss();
                                                Toast.makeText(PreferencesActivity.this, R.string.error_unregst_un, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                    Log.e("PingChat", Log.getStackTraceString(e));
                                }
                            }
                        });
                        provisionningThread.start();
                    }
                });
                // A null listener just closes the dialog.
                builder.setNegativeButton(R.string.txt_cancel, null);

                dialog = builder.create();
                break;
            }
            case Common.DIALOG_CANNOT_UNREGISTER_USERNAME: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The message always quotes 24 hours, the same length as the window checked in
                // onOptionsItemSelected, regardless of when the last unregistration happened.
                final long hoursRemaining = 24L;
                builder.setMessage(getResources().getString(R.string.msg_wait_unregister1) + " " + hoursRemaining + " " + getResources().getString(R.string.msg_wait_unregister2))
                        .setNeutralButton(R.string.txt_ok, null);
                dialog = builder.create();
            }
            // Unknown ids return null.
            default:
                break;
        }

        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful username registration changes the screen; other request codes and
        // results are ignored.
        switch (requestCode) {
            case REGISTER_USERNAME_RESULT: {
                if (resultCode == RESULT_OK) {

                    mUsernameButton.setVisibility(View.GONE);
                    mUsernameTextView.setVisibility(View.VISIBLE);
                    // The username is read from preferences rather than from the result Intent,
                    // which is not used.
                    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
                    mUsernameTextView.setText(preference.getString(KEY_USERNAME, ""));
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The menu is rebuilt from preferences each time it is about to open, so clearing first
        // keeps items from piling up.
        menu.clear();

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        String number = preference.getString(KEY_NUMBER, "");
        // Each unregister item appears only when its value is stored; with neither stored, the
        // menu is empty.
        if (number.length() > 0) {
            menu.add(0, PreferencesActivity.MENU_UNREGISTER_PHONE_NUMBER, Menu.NONE, R.string.txt_unregst_number).setIcon(
                    R.drawable.ic_menu_close_clear_cancel);
        }
        String username = preference.getString(KEY_USERNAME, "");
        if (username.length() > 0) {
            menu.add(0, PreferencesActivity.MENU_UNREGISTER_USERNAME, Menu.NONE + 1, R.string.txt_unregst_pingid).setIcon(
                    R.drawable.ic_menu_close_clear_cancel);
        }

        // Returning true allows the menu to be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case MENU_UNREGISTER_PHONE_NUMBER:
                showDialog(Common.DIALOG_UNREGISTER_PHONE_NUMBER);
                result = true;
                break;

            // 86400000 ms is 24 hours. For example, unregistering at time T and choosing this item
            // at T plus 3600000 gives a difference of 3600000, which is not over the limit, so the
            // wait dialog shows. The test is strict, so exactly 24 hours later is still refused.
            case MENU_UNREGISTER_USERNAME:
                // only one username unregistration per day
                if (System.currentTimeMillis() - lastTimeUnregistered > 86400000L) {
                    showDialog(Common.DIALOG_UNREGISTER_USERNAME);
                } else {
                    showDialog(Common.DIALOG_CANNOT_UNREGISTER_USERNAME);
                }
                result = true;
                break;

            default:
                // Other items fall back to the platform handling.
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared here so worker threads stop updating a screen that is gone.
        mIsRunning = false;
    }

    /**
     * Callback for the server check started in onStart; the view changes are posted with
     * runOnUiThread, so they happen on the UI thread whatever thread calls this.
     */
    public void onCheckServerDone(boolean result) {
        mServerStatus = result;
        final ImageView status = new ImageView(this);

        runOnUiThread(new Runnable() {
            public void run() {
                // Picks the ok or down image and replaces the progress bar placeholder with it.
                if (mServerStatus == true) {
                    status.setBackgroundResource(R.drawable.settings_okblock);
                } else {
                    status.setBackgroundResource(R.drawable.settings_downblock);
                }
                mServerStatusLayout.removeAllViews();
                mServerStatusLayout.addView(status);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // From here, results from background threads may update the screen.
        mIsRunning = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart sets it again with a new server check
        CoreService.unsetListener();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Exposes this activity through the ActivityStatus interface.
     */
    public Activity getActivity() {
        return this;
    }

    /**
     * Reports whether the activity is between onResume and onDestroy.
     */
    public boolean isActivityRunning() {
        return mIsRunning;
    }

}
