/*
 * Lets the user pick a username, filtering characters as they are typed and checking the remaining
 * rules when the main button is pressed. A worker thread asks HttpHelper whether the name is free;
 * in choose-only mode, set by the no_register extra, the name goes back to the caller in the
 * result intent, otherwise the account is provisioned and the username and push server are stored
 * in the default shared preferences. Each reply is posted to the UI thread, which dismisses the
 * progress dialog and shows a toast or finishes.
 */
package com.rennezo.android.ping;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

public class RegisterUsernameActivity extends Activity {
    /**
     * When true the screen only checks availability and hands the chosen name back; read once in
     * onCreate, false if the extra is absent.
     */
    private boolean mNoRegister = false;
    /**
     * Set in onResume and cleared in onDestroy. Background results touch the UI only while it is
     * true, so a reply that arrives while the user is away still dismisses the dialog and finishes
     * the activity, and one that arrives after destroy touches nothing.
     */
    private boolean mIsRunning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);

        setContentView(R.layout.register_username_activity);

        // hasExtra guards getExtras, and the default false applies if the extra is present but not
        // a boolean.
        if (getIntent().hasExtra("no_register")) {
            mNoRegister = getIntent().getExtras().getBoolean("no_register", false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onResume() {
        super.onResume();

        mIsRunning = true;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The editor is captured by the worker thread below, which commits to it after a
        // successful provision.
        final SharedPreferences.Editor prefsEditor = prefs.edit();

        ((TextView) findViewById(R.id.text1)).setText(this.getResources().getText(R.string.welcome_setup_direction));
        ((TextView) findViewById(R.id.text2)).setText(this.getResources().getText(R.string.welcome_eg));

        final EditText usernameEdit = (EditText) findViewById(R.id.edit_text);
        usernameEdit.setHint(R.string.txt_enter_pingid);
        // Returns the replacement for source[start, end), or null to accept it unchanged. What is
        // left after each change is filtered again, so a paste loses every invalid character and
        // capital. The click handler checks the remaining rules.
        InputFilter inputFilter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Drop the first invalid character, cut input beyond 20 characters, or lowercase the first capital
                for (int i = start; i < end; i++) {
                    // Letters and digits in any script pass, plus '-', '_' and '.'; e.g. pasting
                    // "a b" drops the space and filters "ab" again, which passes.
                    if (!Character.isLetterOrDigit(source.charAt(i)) && !(source.charAt(i) == '-' || source.charAt(i) == '_' || source.charAt(i) == '.')) {
                        // Return modified string
                        return again("" + source.subSequence(start, i) + source.subSequence(i + 1, end), dest, dstart, dend);
                    } else if (dest.length() - (dend - dstart) + (end - start) > 20) {
                        // The new length is what dest keeps outside the replaced range plus the
                        // incoming text; e.g. with 18 characters kept and "abcd" typed at start 0
                        // the total is 22, the excess 2, and subSequence(0, 2) keeps "ab", which
                        // passes the second round.
                        return again("" + source.subSequence(start, end - start - ((dest.length() - (dend - dstart) + (end - start)) - 20)), dest, dstart, dend);
                    } else if (Character.isUpperCase(source.charAt(i))) {
                        // Only the first capital is lowered here and the rest goes through again,
                        // so "ABc" becomes "a" + "b" + "c", that is "abc".
                        return "" + source.subSequence(start, i) + Character.toLowerCase(source.charAt(i)) + again(source.subSequence(i + 1, end), dest, dstart, dend);
                    }
                }
                // Return original
                return null;
            }

            // The changed text, filtered again until nothing in it needs a change
            private CharSequence again(CharSequence changed, Spanned dest, int dstart, int dend) {
                // Recursion ends once a pass finds nothing to change and returns null, and then
                // the changed text is used as it stands.
                CharSequence more = filter(changed, 0, changed.length(), dest, dstart, dend);
                return more != null ? more : changed;
            }
        };
        // setFilters replaces the filter set on a previous resume, so filters do not stack.
        usernameEdit.setFilters(new InputFilter[]{inputFilter});
        usernameEdit.requestFocus();

        Button registerButton = (Button) findViewById(R.id.button1);
        Button cancelButton = (Button) findViewById(R.id.button2);

        // In choose-only mode the button reads as a choice rather than a registration.
        if (mNoRegister) {
            registerButton.setText(R.string.txt_choose);
        }

        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String username = usernameEdit.getText().toString();
                // Device id and number are read on each click and sent only when provisioning; a
                // missing key gives an empty string.
                final String deviceId = prefs.getString("preference_key_device_id", "");
                final String number = prefs.getString("preference_key_number", "");

                // Both bounds are checked again, since the filter only caps length at 20 and
                // allows shorter text.
                if (username.length() < 4 || username.length() > 20) {
                    Toast.makeText(RegisterUsernameActivity.this, R.string.msg_enter_id_char_length, Toast.LENGTH_SHORT).show();
                } else if (!Character.isLetter(username.charAt(0))) {
                    Toast.makeText(RegisterUsernameActivity.this, R.string.msg_enter_id_start_char, Toast.LENGTH_SHORT).show();
                } else {
                    // Tracks whether the previous character was a symbol, so two in a row are
                    // rejected: "a.b_c" passes, "ab._c" stops at '_'. A single trailing symbol, as
                    // in "abcd.", passes this loop.
                    boolean lastCharacterWasSymbol = false;

                    for (int i = 0; i < username.length(); i++) {
                        if (Character.isLetterOrDigit(username.charAt(i))) {
                            lastCharacterWasSymbol = false;
                        } else {
                            if (lastCharacterWasSymbol) {
                                Toast.makeText(RegisterUsernameActivity.this, R.string.msg_enter_id_no_consc_symbol, Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                lastCharacterWasSymbol = true;
                            }
                        }
                    }

                    // The message depends on the mode; whichever reply arrives dismisses this same
                    // dialog.
                    final ProgressDialog progressDialog;
                    if (mNoRegister) {
                        progressDialog = ProgressDialog.show(RegisterUsernameActivity.this, "", RegisterUsernameActivity.this.getResources().getString(R.string.checking));
                    } else {
                        progressDialog = ProgressDialog.show(RegisterUsernameActivity.this, "", RegisterUsernameActivity.this.getResources().getString(R.string.regsting));
                    }

                    // Network calls run off the UI thread; each outcome posts a Runnable through
                    // runOnUiThread, since the dialog and toasts belong to the UI thread.
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            try {
                                // A true result is treated as the name being free; false leads to
                                // the name-taken toast.
                                if (HttpHelper.checkUsername(username)) {
                                    if (mNoRegister) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                if (mIsRunning) {
                                                    progressDialog.dismiss();

                                                    Intent intent = new Intent();
                                                    intent.putExtra("username", username);
                                                    setResult(RESULT_OK, intent);
                                                    // The caller reads the chosen name from the
                                                    // "username" extra of this result.
                                                    finish();
                                                }
                                            }
                                        });
                                    } else {
                                        // Provisioning runs only after the availability check
                                        // passed; if it throws, nothing is written and the catch
                                        // below reports the error.
                                        final HttpHelper.UserInfo userInfo = HttpHelper.provision(username, number, deviceId);

                                        prefsEditor.putString("preference_key_username", username);
                                        prefsEditor.putString("preference_key_push_server", userInfo.pushServer);
                                        // Preferences are committed on this worker thread before
                                        // the UI is told, so the username is saved even if the
                                        // activity is gone by then.
                                        prefsEditor.commit();

                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                if (mIsRunning) {
                                                    progressDialog.dismiss();

                                                    setResult(RESULT_OK);
                                                    finish();

                                                    Toast.makeText(RegisterUsernameActivity.this, R.string.txt_un_regsted, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (mIsRunning) {
                                                progressDialog.dismiss();
                                                Toast.makeText(RegisterUsernameActivity.this, R.string.txt_un_taken, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                // Any failure of the check or provision only dismisses the dialog
                                // with a toast, leaving the screen open to try again.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (mIsRunning) {
                                            progressDialog.dismiss();
                                            Toast.makeText(RegisterUsernameActivity.this, R.string.error_regst_un, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                                Log.e("PingChat", Log.getStackTraceString(e));
                            }
                        }
                    });

                    t.start();
                }
            }
        });

        // Cancel finishes without setting a result, so the caller gets RESULT_CANCELED, the
        // default, and no data.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RegisterUsernameActivity.this.finish();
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
        // Back reports RESULT_CANCELED explicitly before finishing.
        setResult(RESULT_CANCELED);
        finish();
    }
}
