/*
 * Each resume works out the phone number from the telephony line number or from a number verified
 * earlier, then shows either that number with a checkbox or a register or verify button, and wires
 * every listener. The username comes back from RegisterUsernameActivity, started in choose-only
 * mode, through onActivityResult. The number dialogs are built by Common helpers, which are handed
 * the number widgets. Done passes the checked values to a worker thread that checks availability,
 * provisions, writes the results to the default shared preferences and posts the outcome to the UI
 * thread.
 */
package com.rennezo.android.ping;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

/**
 * First-run setup. The user attaches a phone number, a username or both, then provisions with the
 * server on Done. Through ActivityStatus it exposes itself and whether it is not yet destroyed, so a
 * reply that arrives while the user is away still reaches the screen.
 */
public class SetupActivity extends Activity implements ActivityStatus {
    /**
     * Request code for RegisterUsernameActivity, matched in onActivityResult.
     */
    private static final int REGISTER_USERNAME_RESULT = 1;
    /**
     * Ids for the managed dialogs built in onCreateDialog and opened by the number buttons.
     */
    private static final int REGISTER_NUMBER_DIALOG_ID = 102;
    private static final int VERIFY_NUMBER_DIALOG_ID = 103;
    /**
     * Number offered for setup, recomputed on each resume; public, so it can be read from outside
     * the class.
     */
    public String mNumber = "";
    private CheckBox mNumberCheckBox;
    private Button mNumberRegisterButton;
    private Button mNumberVerifyButton;
    private TextView mNumberTextView;
    private Button mUsernameButton;
    private CheckBox mUsernameCheckBox;
    private TextView mUsernameTextView;
    private Button mDoneButton;
    /**
     * True from onResume until onDestroy, so it stays true while stopped; every background reply
     * checks it before touching the UI.
     */
    private boolean mIsRunning = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);

        setContentView(R.layout.setup_activity);

        mNumberCheckBox = (CheckBox) findViewById(R.id.number_checkbox);
        mNumberTextView = (TextView) findViewById(R.id.number);
        mNumberRegisterButton = (Button) findViewById(R.id.number_register_button);
        mNumberVerifyButton = (Button) findViewById(R.id.number_verify_button);

        mUsernameCheckBox = (CheckBox) findViewById(R.id.username_checkbox);
        mUsernameTextView = (TextView) findViewById(R.id.username);
        mUsernameButton = (Button) findViewById(R.id.username_button);

        mDoneButton = (Button) findViewById(R.id.done_button);
    }

    @Override
    public void onResume() {
        super.onResume();

        mIsRunning = true;

        // Listeners are set on every resume; each set call replaces the previous listener, so they
        // do not pile up.
        mNumberCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Done stays disabled while both boxes are clear; either box being checked enables
                // it.
                if (!mNumberCheckBox.isChecked() && !mUsernameCheckBox.isChecked()) {
                    mDoneButton.setEnabled(false);
                } else {
                    mDoneButton.setEnabled(true);
                }
            }
        });

        mNumberRegisterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(REGISTER_NUMBER_DIALOG_ID);
            }
        });

        mNumberVerifyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(VERIFY_NUMBER_DIALOG_ID);
            }
        });

        mUsernameCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same rule as the number box, so either box can re-enable Done.
                if (!mNumberCheckBox.isChecked() && !mUsernameCheckBox.isChecked()) {
                    mDoneButton.setEnabled(false);
                } else {
                    mDoneButton.setEnabled(true);
                }
            }
        });

        mUsernameButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The no_register extra makes RegisterUsernameActivity only check the name and
                // return it, leaving provisioning to Done here.
                Intent intent = new Intent(SetupActivity.this, RegisterUsernameActivity.class);
                intent.putExtra("no_register", true);
                startActivityForResult(intent, REGISTER_USERNAME_RESULT);
            }
        });

        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The line number reported by telephony is normalized by Common before use, and may come
        // back empty, which the steps below handle.
        mNumber = Common.stripSymbolsAndLeadingZeros(telManager.getLine1Number());

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        String numberValue = preference.getString("preference_number_value", "");
        String numberVerificationCode = preference.getString("preference_number_verification_code", "");
        // The verified flag is stored as an int with 1 meaning verified; any other value or a
        // missing key counts as not verified.
        boolean numberVerified = (preference.getInt("preference_number_verified", 0) == 1);

        // A number verified earlier through the dialogs is used only when telephony gives none, so
        // a detected number takes priority.
        if (mNumber.length() == 0 && numberVerified) {
            mNumber = numberValue;
        }

        Log.i("PingChat", "mNumber: " + mNumber);

        // With no number the number option is disabled and hidden, and a button to supply one is
        // shown instead.
        if (mNumber == null || mNumber.length() == 0) {
            HashMap<String, String> flurryParams = new HashMap<String, String>();
            flurryParams.put("success", "0");
            FlurryAgent.onEvent("DETERMINE_USER_PHONE_NUMBER", flurryParams);

            mNumberCheckBox.setEnabled(false);
            mNumberTextView.setVisibility(TextView.GONE);

            // A saved number or verification code means registration is already under way, so
            // Verify is shown; otherwise Register starts it.
            if (numberValue.length() > 0 || numberVerificationCode.length() > 0) {
                mNumberVerifyButton.setVisibility(Button.VISIBLE);
            } else {
                mNumberRegisterButton.setVisibility(Button.VISIBLE);
            }
        } else {
            HashMap<String, String> flurryParams = new HashMap<String, String>();
            flurryParams.put("success", "1");
            FlurryAgent.onEvent("DETERMINE_USER_PHONE_NUMBER", flurryParams);

            mNumberCheckBox.setEnabled(true);
            // Pre-checked when the number is first shown; a box the user cleared stays clear.
            if (mNumberTextView.getText().length() == 0) mNumberCheckBox.setChecked(true);
            // formatNumber changes only the display; mNumber keeps the unformatted value that Done
            // sends.
            mNumberTextView.setText(PhoneNumberUtils.formatNumber(mNumber));
        }

        mDoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SetupActivity.this);
                final SharedPreferences.Editor prefsEditor = prefs.edit();

                // An unchecked box sends an empty string, which the worker reads as not supplied;
                // e.g. with only the username box checked, number is "" and its check is skipped.
                final String number = mNumberCheckBox.isChecked() ? mNumber : "";
                final String username = mUsernameCheckBox.isChecked() ? mUsernameTextView.getText().toString() : "";

                final ProgressDialog progressDialog = ProgressDialog.show(SetupActivity.this, "", getResources().getString(R.string.regsting));
                final String deviceId = prefs.getString("preference_key_device_id", "");

                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The username is checked first, then the number through the same
                            // availability call; the first taken value stops the flow before
                            // provisioning, and an empty value skips its check.
                            if (username.length() > 0 && !HttpHelper.checkUsername(username)) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (mIsRunning) {
                                            progressDialog.dismiss();
                                            Toast.makeText(SetupActivity.this, R.string.txt_un_taken, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else if (number.length() > 0 && !HttpHelper.checkUsername(number)) {
                                // A number already bound to an account gets its own message,
                                // distinct from a taken username.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (mIsRunning) {
                                            progressDialog.dismiss();
                                            Toast.makeText(SetupActivity.this, R.string.phonenumber_regst_already_used, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                // Provisioning receives empty strings for unselected values; on
                                // success its gid and push server are stored every time.
                                final HttpHelper.UserInfo userInfo = HttpHelper.provision(username, number, deviceId);

                                prefsEditor.putString("preference_key_gid", userInfo.gid);
                                prefsEditor.putString("preference_key_push_server", userInfo.pushServer);

                                // Number and username are written only when supplied, so a value
                                // saved earlier stays if its box was clear.
                                if (number.length() > 0) {
                                    prefsEditor.putString("preference_key_number", number);
                                }

                                if (username.length() > 0) {
                                    prefsEditor.putString("preference_key_username", username);
                                }

                                // The pending state from the number dialogs is reset after
                                // success: value and code emptied and the verified flag set to 0.
                                prefsEditor.putString("preference_number_value", "");
                                prefsEditor.putString("preference_number_verification_code", "");
                                prefsEditor.putInt("preference_number_verified", 0);
                                // commit writes synchronously on this worker thread, before the UI
                                // is told of success.
                                prefsEditor.commit();

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (mIsRunning) {
                                            progressDialog.dismiss();

                                            // RESULT_OK tells the starting activity that setup
                                            // completed; Back gives RESULT_CANCELED instead.
                                            setResult(RESULT_OK);
                                            finish();

                                            Toast.makeText(SetupActivity.this, R.string.txt_setup_completed, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // An exception thrown before commit leaves preferences unchanged and
                            // only closes the dialog with a generic error toast.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (mIsRunning) {
                                        progressDialog.dismiss();
                                        Toast.makeText(SetupActivity.this, R.string.error_regsting, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                            Log.e("PingChat", Log.getStackTraceString(e));
                        }
                    }
                });

                t.start();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mIsRunning = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onBackPressed() {
        // Back marks setup as not completed.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REGISTER_USERNAME_RESULT:
                if (resultCode == RESULT_OK) {
                    // data carries the chosen name under "username", as RegisterUsernameActivity
                    // sets it in choose-only mode; a cancelled result is ignored.
                    String username = data.getExtras().getString("username");

                    if (username != null) {
                        // Once a name is picked the choose button is hidden and the name is shown
                        // with its box checked, which fires the box's listener and enables Done if
                        // the box was clear.
                        mUsernameButton.setVisibility(Button.GONE);

                        mUsernameCheckBox.setEnabled(true);
                        mUsernameCheckBox.setChecked(true);

                        mUsernameTextView.setVisibility(TextView.VISIBLE);
                        mUsernameTextView.setText(username);
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Unknown ids return null.
        AlertDialog dialog = null;

        switch (id) {
            case REGISTER_NUMBER_DIALOG_ID:
                // The helpers are handed the number widgets to update; as managed dialogs, each is
                // created once by showDialog and reused afterwards.
                dialog = Common.getRegisterPhoneNumberDialog(this, mNumberRegisterButton,
                        mNumberVerifyButton, mNumberTextView);
                break;

            case VERIFY_NUMBER_DIALOG_ID:
                dialog = Common.getVerifyPhoneNumberDialog(this, mNumberRegisterButton,
                        mNumberVerifyButton, mNumberTextView, mNumberCheckBox);
                break;
        }

        return dialog;
    }

    // ActivityStatus interface
    public Activity getActivity() {
        return this;
    }

    public boolean isActivityRunning() {
        // Exposes mIsRunning through ActivityStatus, true from onResume until onDestroy.
        return mIsRunning;
    }
}
