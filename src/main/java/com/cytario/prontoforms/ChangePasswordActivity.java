/*
 * Screen where the user enters the current and a new password and submits them through a
 * background task run by a TaskManager. Two intent factories set the toolbar title, and one adds a
 * notice shown when the password has expired. The toolbar's change item validates that both fields
 * are filled and starts the task unless one is already running. Its callbacks are attached only
 * between onStart and onStop. The result either closes the screen with a toast or shows an error
 * dialog, and a successful forgot-password flow started from here also closes it.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvovex.baretask.ActivityTask;
import com.ixvovex.baretask.TaskManager;
import com.cytario.forms.activitytasks.ChangePasswordTask;
import com.cytario.forms.activitytasks.ServiceResult;
import com.cytario.forms.manage.models.AuthToken;
import com.cytario.prontoforms.ui.PasscodeProtectedActivity;
import com.cytario.prontoforms.utils.ViewUtils;
import com.cytario.prontoforms.widget.PasswordToggleHelper;

public class ChangePasswordActivity extends PasscodeProtectedActivity {

    private static final String ERROR_DIALOG_TAG = "ERROR_DIALOG_TAG";

    /**
     * Request code matched in onActivityResult to recognise the forgot-password result.
     */
    private static final int FORGOT_PASSWORD_REQUEST_CODE = 1;

    /**
     * Extras read in onCreate: the toolbar title and an optional expiry notice.
     */
    public static final String TITLE_KEY = "prontoforms.intent.extra.TITLE";
    public static final String EXPIRED_TEXT_KEY = "prontoforms.intent.extra.EXPIRED_TEXT";

    private TaskManager mTaskManager;
    private EditText mOldPasswordText;
    private EditText mPasswordText;

    private PasswordHelper mPasswordHelper;

    /**
     * onCreateTask reads both fields when the task is created, so it sends what is typed at submit
     * time. A killed task is ignored and the screen stays as it is.
     */
    private TaskManager.TaskCallbacks<Void, ServiceResult<AuthToken>> mChangePasswordTask
            = new TaskManager.TaskCallbacksAdapter<Void, ServiceResult<AuthToken>>() {
        @Override
        public ActivityTask<Void, ServiceResult<AuthToken>> onCreateTask(int id) {
            final String oldPass = mOldPasswordText.getText().toString();
            final String newPass = mPasswordText.getText().toString();
            return new ChangePasswordTask(getApplicationContext(), oldPass, newPass);
        }

        @Override
        public void onTaskFinished(ActivityTask<Void, ServiceResult<AuthToken>> task,
                                   ServiceResult<AuthToken> deviceToken) {
            processDeviceTokenResult(deviceToken);
        }

        @Override
        public void onTaskKilled(ActivityTask<Void, ServiceResult<AuthToken>> task) {
        }
    };

    /**
     * The expiry notice text is formatted with the app name.
     */
    public static Intent makeExpiredIntent(Context context) {
        return makeIntent(context,
                context.getString(R.string.ChangePasswordActivityExpiredTitle),
                context.getString(R.string.ChangePasswordActivityExpiredText,
                context.getString(R.string.app_name)));
    }

    public static Intent makeChangeIntent(Context context) {
        // Passes a null notice, so onCreate leaves the expiry text hidden.
        return makeIntent(context, context.getString(
                R.string.PreferenceActivityChangePasswordScreenTitle), null);
    }

    private static Intent makeIntent(Context context, String title, String expiredText) {
        final Intent intent = new Intent(context, ChangePasswordActivity.class);
        intent.putExtra(TITLE_KEY, title);
        intent.putExtra(EXPIRED_TEXT_KEY, expiredText);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        getSupportActionBar().setTitle(getIntent().getStringExtra(TITLE_KEY));

        mPasswordHelper = new PasswordHelper(this);
        final String passwordConstraints = mPasswordHelper.constructString();
        // The policy text view stays hidden when the helper yields an empty string.
        if (!TextUtils.isEmpty(passwordConstraints)) {
            final TextView constraints = (TextView) findViewById(R.id.password_policy_text);
            constraints.setText(passwordConstraints);
            constraints.setVisibility(View.VISIBLE);
        }

        final String expiredText = getIntent().getStringExtra(EXPIRED_TEXT_KEY);
        if (!TextUtils.isEmpty(expiredText)) {
            final TextView constraints = (TextView) findViewById(R.id.password_expired_text);
            constraints.setText(expiredText);
            constraints.setVisibility(View.VISIBLE);
        }

        mTaskManager = TaskManager.findOrCreate(getSupportFragmentManager());
        mOldPasswordText = (EditText) findViewById(R.id.current_password);
        PasswordToggleHelper.setupWithEditText(findViewById(R.id.show_current_password_button),
                mOldPasswordText);
        mPasswordText = (EditText) findViewById(R.id.new_password);
        PasswordToggleHelper.setupWithEditText(findViewById(R.id.show_password_button),
                mPasswordText);

        findViewById(R.id.lostPasswordTxtView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(ChangePasswordActivity.this,
                        ForgotPasswordActivity.class);
                startActivityForResult(intent, FORGOT_PASSWORD_REQUEST_CODE);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Callbacks are registered in onStart and removed in onStop, so this object, which reads
        // this activity's fields, stays attached only while the activity is started.
        mTaskManager.registerCallbacks(R.id.task_change_password, mChangePasswordTask);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mTaskManager.unregisterCallbacks(R.id.task_change_password);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.change_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.change:
                changePassword();
                return true;
            // The up button, given a close icon in onCreate, behaves like back.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void changePassword() {
        ViewUtils.hideKeyboard(getCurrentFocus());
        // The running check stops repeated taps from starting a second change request while one is
        // in progress.
        if (validate() && !mTaskManager.isTaskRunning(R.id.task_change_password)) {
            mTaskManager.startTask(R.id.task_change_password);
        }
    }

    private boolean validate() {
        final String oldPass = mOldPasswordText.getText().toString();
        final String newPass = mPasswordText.getText().toString();
        // Only emptiness is checked. The old password is checked first, so with both fields empty
        // only its error shows. The new password's error reuses the policy text.
        if (TextUtils.isEmpty(oldPass)) {
            mOldPasswordText.setError(getString(R.string.ChangePasswordActivityPasswordEmpty));
            mOldPasswordText.requestFocus();
            ViewUtils.showKeyboard(mOldPasswordText);
            return false;
        }
        if (TextUtils.isEmpty(newPass)) {
            mPasswordText.setError(mPasswordHelper.constructString());
            mPasswordText.requestFocus();
            ViewUtils.showKeyboard(mPasswordText);
            return false;
        }
        return true;
    }

    private void processDeviceTokenResult(ServiceResult<AuthToken> result) {
        // Success shows a short toast and closes the screen; failure keeps it open and shows the
        // text ErrorPresenter builds from the exception.
        if (result.isSuccessful()) {
            Toast.makeText(this, R.string.MainActivityStatusPasswordChanged, Toast.LENGTH_SHORT)
                    .show();
            finish();
        } else {
            ErrorDialogFragment.newInstance(ErrorPresenter.getError(this, result.getException()))
                    .show(getSupportFragmentManager(), ERROR_DIALOG_TAG);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the forgot-password screen closes this one; other results leave it
        // open.
        if (requestCode == FORGOT_PASSWORD_REQUEST_CODE && resultCode == RESULT_OK) {
            finish();
        }
    }
}
