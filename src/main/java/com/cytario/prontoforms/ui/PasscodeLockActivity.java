/*
 * Shows a passcode keypad screen in one of three modes, chosen by the REQUEST_KEY extra:
 * confirming the stored passcode to unlock, creating a passcode, or removing it. Entries are
 * submitted through the editor's Enter/Done action, while onClick appends a pressed button's text.
 * handleInput branches on the mode and reads and writes the passcode, failed-attempt count and
 * active timestamp in the shared UserSettings. Each successful path ends in exitPasscodeLock,
 * which zeroes the attempt count, refreshes the timestamp and finishes.
 */
package com.cytario.prontoforms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cytario.forms.manage.ApplicationManager;
import com.cytario.forms.manage.Request;
import com.cytario.prontoforms.MainActivity;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.utils.ViewUtils;

public class PasscodeLockActivity extends BrandingActivity implements View.OnClickListener {

    /**
     * This is the number of failed confirmations at which the app data is reset, but only when
     * erase-on-fail is enabled.
     */
    public static final int MAX_ATTEMPTS = 5;
    public static final String REQUEST_KEY = "requestKey";

    public static final int REQUEST_CONFIRM_PASSCODE = 0;
    public static final int REQUEST_CREATE_PASSCODE = 1;
    public static final int REQUEST_REMOVE_PASSCODE = 2;

    /**
     * Holds the first entry of a new passcode until the user types it again to confirm it.
     */
    private String newPasscode;
    /**
     * This local copy of the stored passcode is set to null in create mode once the old one is
     * verified, which switches the screen to new-passcode entry.
     */
    private String passcode;
    private EditText editText;
    private UserSettings userSettings;
    private int request;
    private TextView textView;

    public static void show(Activity activity, int requestKey) {
        Intent i = new Intent(activity.getBaseContext(), PasscodeLockActivity.class);
        i.putExtra(REQUEST_KEY, requestKey);
        activity.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A missing extra means confirm mode.
        request = getIntent().getIntExtra(REQUEST_KEY, REQUEST_CONFIRM_PASSCODE);
        ActionBar actionBar = getSupportActionBar();
        // Up is shown only in create and remove modes; confirm mode is left only by a correct
        // passcode or by moving the task to the back.
        actionBar.setDisplayHomeAsUpEnabled(request != REQUEST_CONFIRM_PASSCODE);

        userSettings = UserSettings.getInstance();
        passcode = userSettings.getPasscode();

        textView = (TextView) findViewById(R.id.passcodeLabel);

        if (request == REQUEST_CREATE_PASSCODE && passcode == null) {
            textView.setText(R.string.PasscodeLockActivityEnterNewCodeMessage);
        }

        editText = (EditText) findViewById(R.id.passcodeValue);
        editText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editText.setSelection(editText.getText().length());
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                ViewUtils.showKeyboard(editText);
                // Both the Enter key and the IME Done action submit. Returning true in every case
                // means the editor never handles the action itself.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        actionId == EditorInfo.IME_ACTION_DONE) {
                    handleInput(v.getText().toString());
                }
                return true;
            }
        });
    }

    @Override
    protected void onPause() {
        if (request != REQUEST_CONFIRM_PASSCODE && userSettings.getPasscode() != null) {
            userSettings.updateActiveTimestamp();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the app became locked while a create or remove screen was open, a confirm screen is
        // started on top of it.
        if (request != REQUEST_CONFIRM_PASSCODE && userSettings.getPasscode() !=
                null && userSettings.isLocked()) {
            PasscodeLockActivity.show(this, REQUEST_CONFIRM_PASSCODE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back in confirm mode moves the task to the background instead of finishing, so the
            // lock stays in place. In the other modes it exits the same way as success, without
            // changing the stored passcode.
            if (request == REQUEST_CONFIRM_PASSCODE) {
                exitApp();
            } else {
                exitPasscodeLock();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void handleInput(String input) {
        editText.setText(null);
        if (TextUtils.isEmpty(input) || input.length() == 0) {
            editText.setError(getString(R.string.PasscodeLockActivityInvalidConfirmMessage));
            return;
        }
        switch (request) {
            case REQUEST_CONFIRM_PASSCODE:
                if (checkPasscode(input)) {
                    exitPasscodeLock();
                } else {
                    // The attempt count persists in settings. For example, with erase-on-fail on
                    // and 4 stored failures, this wrong entry makes 5 and calls resetDevice;
                    // otherwise the error shows the count and the count is saved.
                    int attemptsMade = userSettings.getPasscodeAttempts() + 1;
                    if (userSettings.isPasscodeEraseOnFail() &&
                            attemptsMade >= MAX_ATTEMPTS) {
                        resetDevice();
                    } else {
                        editText.setError(getString(R.string.PasscodeLockActivityFailedMatchMessage, attemptsMade));
                        userSettings.setPasscodeAttempts(attemptsMade);
                    }
                }
                break;
            case REQUEST_REMOVE_PASSCODE:
                if (checkPasscode(input)) {
                    userSettings.setPasscode(null);
                    exitPasscodeLock();
                } else {
                    editText.setError(getString(R.string.PasscodeLockActivityInvalidConfirmMessage));
                }
                break;
            case REQUEST_CREATE_PASSCODE:
                if (passcode == null) {
                    // Because && binds tighter than ||, this reads newPasscode != null ||
                    // (non-empty && length >= 4). The 4-character minimum therefore applies only
                    // to the first entry; the confirming entry just has to match it.
                    if (newPasscode != null
                            || !TextUtils.isEmpty(input)
                            && input.length() >= 4) {
                        if (newPasscode == null) {
                            newPasscode = input;
                            textView.setText(R.string.PasscodeLockActivityReEnterNewCodeMessage);
                        } else if (newPasscode.equals(input)) {
                            userSettings.setPasscode(input);
                            exitPasscodeLock();
                        } else {
                            // A mismatch keeps the first entry, so the next input is compared
                            // against it again.
                            editText.setError(getString(R.string.PasscodeLockActivityInvalidMatchMessage));
                        }
                    } else {
                        editText.setError(getString(R.string.PasscodeLockActivityInvalidCodeMessage));
                    }
                } else {
                    // With a passcode already set, create mode first verifies the current one.
                    // Clearing the local copy then moves to new-passcode entry; the stored value
                    // changes only once the new passcode is confirmed.
                    if (checkPasscode(input)) {
                        passcode = null;
                        textView.setText(R.string.PasscodeLockActivityEnterNewCodeMessage);
                    } else {
                        editText.setError(getString(R.string.PasscodeLockActivityInvalidConfirmMessage));
                    }
                }
                break;
        }
    }

    /**
     * When no passcode is stored, any non-empty input passes, so confirm and remove succeed at
     * once.
     */
    private boolean checkPasscode(String input) {
        return passcode == null || (input != null && input.equals(passcode));
    }

    /**
     * Queues a Reset request and resets the user settings. It then starts MainActivity with
     * CLEAR_TOP, which removes activities above it if it is already in the task.
     */
    private void resetDevice() {
        ApplicationManager.getInstance().processRequest(new Request.Reset());
        ViewUtils.hideKeyboard(editText);
        userSettings.reset(getApplicationContext());
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void exitPasscodeLock() {
        ViewUtils.hideKeyboard(editText);
        userSettings.setPasscodeAttempts(0);
        userSettings.updateActiveTimestamp();
        finish();
    }

    private void exitApp() {
        ViewUtils.hideKeyboard(editText);
        moveTaskToBack(true);
    }

    @Override
    public void onClick(View v) {
        Button b = (Button) v;
        String input = editText.getText().toString() + b.getText();
        editText.setText(input);
        editText.setSelection(input.length());
    }
}
