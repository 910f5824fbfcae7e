/*
 * Drives the login screen through four background tasks: password login, device registration,
 * device-state lookup and upload of a Google server auth code. Their callbacks are attached only
 * between onStart and onStop. Password login reconciles once the returned device state passes
 * isDeviceStateValid. Google sign-on builds a sign-in client, receives the account in
 * onActivityResult, uploads its auth code, stores the returned token and checks device state
 * before reconciling. SSO launches a separate activity and reconciles when it returns OK. Both
 * Google and SSO first register an unregistered device, and mGoogleSignOnRequest decides which of
 * them follows registration.
 */
package com.cytario.prontoforms.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvovex.baretask.ActivityTask;
import com.ixvovex.baretask.TaskManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.cytario.forms.activitytasks.DeviceStateTask;
import com.cytario.forms.activitytasks.LoginTask;
import com.cytario.forms.activitytasks.RegisterDeviceTask;
import com.cytario.forms.activitytasks.ServiceResult;
import com.cytario.forms.manage.ApplicationManager;
import com.cytario.forms.manage.DeviceState;
import com.cytario.forms.manage.ReconcileRequest;
import com.cytario.forms.manage.ServerException;
import com.cytario.forms.manage.models.AuthToken;
import com.cytario.prontoforms.BasicDialog;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.ErrorDialogFragment;
import com.cytario.prontoforms.ErrorPresenter;
import com.cytario.prontoforms.ForgotPasswordActivity;
import com.cytario.prontoforms.KioskManager;
import com.cytario.prontoforms.PromptLoginDialog;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.ReconcileVerifiedDialog;
import com.cytario.prontoforms.SSOActivity;
import com.cytario.prontoforms.ServerPreferencesDialogFragment;
import com.cytario.prontoforms.TextWatcherAdapter;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.utils.DialogUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.ViewUtils;
import com.cytario.prontoforms.widget.PasswordToggleHelper;
import com.urbanairship.UAirship;

import net.hockeyapp.android.CrashManager;

import org.slf4j.event.Level;

/**
 * Activity with a login screen
 */
public class LoginActivity extends BrandingActivity implements View.OnClickListener,
        View.OnLongClickListener, TextView.OnEditorActionListener, GoogleApiClient.OnConnectionFailedListener,
        PromptLoginDialog.Listener, ReconcileVerifiedDialog.ReconcileListener,
        ServerPreferencesDialogFragment.OnServerSettingsChangedListener {

    /**
     * Fragment tags for the dialogs shown here, plus the saved-state key under which
     * mGoogleSignOnRequest survives recreation.
     */
    private static final String
            ERROR_DIALOG_TAG = "ERROR_DIALOG_TAG",
            NEW_DEVICE_DIALOG_TAG = "NEW_DEVICE_DIALOG_TAG",
            SERVER_SETTING_DIALOG_TAG = "SERVER_SETTING_DIALOG_TAG",
            STATE_ERROR_DIALOG_TAG = "STATE_ERROR_DIALOG_TAG",
            ALLOW_REACTIVATE_DIALOG_TAG = "ALLOW_REACTIVATE_DIALOG_TAG",
            STATE_GOOGLE_SIGN_ON = "prontoforms.google_sign_on";

    /**
     * Extra scope requested in startGoogleSignOn, on top of the default sign-in and email.
     */
    private static final Scope GOOGLE_API_CLIENT_SCOPE = new Scope("profile");

    /**
     * onActivityResult acts only on these two codes. The Play services error dialog is opened with
     * request code 0, so its result is not acted on.
     */
    private static final int
            REQUEST_GOOGLE_SIGN_IN = 1,
            REQUEST_SSO_TOKEN = 1000;

    private UserSettings mUserSettings;
    private TaskManager mTaskManager;

    private EditText mEmailText;
    private EditText mPasswordText;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set by sendServerAuthCode just before the upload task starts. The task's onCreateTask reads
     * the code, and the account name is passed to PromptLoginDialog when the server reports
     * NoSocialLinkFound.
     */
    private String mServerAuthCode;
    private String mGoogleAccountName;

    // variables used for managing login failures for users linked to Google Accounts
    private String mPromptedUsername;
    /**
     * Filled only by onPromptLogin and cleared when the upload task finishes or is killed, so a
     * plain Google sign-on sends null credentials.
     */
    private String mPromptedPassword;
    /**
     * True when the Google button triggered device registration, so processRegisterResult
     * continues with Google sign-on rather than SSO. It is reset after every registration result.
     */
    private boolean mGoogleSignOnRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        View header = findViewById(R.id.header);
        ColorDrawable headerColor = (ColorDrawable) header.getBackground();
        ColorDrawable rootColor = (ColorDrawable) findViewById(R.id.root).getBackground();
        // Elevation is added only when the header colour differs from the page's, so a header
        // matching the background stays flat. Both backgrounds must be ColorDrawables or the casts
        // fail.
        if (headerColor.getColor() != rootColor.getColor()) {
            ViewCompat.setElevation(header,
                    getResources().getDimension(R.dimen.elevation_app_bar));
        }

        // All four tasks are started, checked and tracked by id through this manager.
        mTaskManager = TaskManager.findOrCreate(getSupportFragmentManager());
        mUserSettings = UserSettings.getInstance();

        findViewById(R.id.logo).setOnLongClickListener(this);

        mEmailText = (EditText) findViewById(R.id.customerEmailTextInput);
        mEmailText.setOnEditorActionListener(this);
        // Each edit is copied to the settings while no user is authenticated. onResume writes the
        // stored name back into the field, which fires this watcher with the same value.
        mEmailText.addTextChangedListener(new TextWatcherAdapter() {
            public void afterTextChanged(Editable s) {
                // only keep the email value if the user is not authenticated.
                if (!mUserSettings.isAuthenticated()) {
                    mUserSettings.setUsername(s.toString());
                }
            }
        });
        mPasswordText = (EditText) findViewById(R.id.customerPasswordTextInput);
        mPasswordText.setOnEditorActionListener(this);

        PasswordToggleHelper.setupWithEditText(findViewById(R.id.show_password_button),
                mPasswordText);

        findViewById(R.id.lostPasswordTxtView).setOnClickListener(this);
        findViewById(R.id.login_button).setOnClickListener(this);

        View googleButton = findViewById(R.id.google_button);
        googleButton.setOnClickListener(this);
        googleButton.setVisibility(getResources().getBoolean(R.bool.google_signin_enabled)
                ? View.VISIBLE : View.GONE);

        View singleSignOnText = findViewById(R.id.single_sign_on_text);
        singleSignOnText.setOnClickListener(this);

        // Restores the pending Google-after-registration choice if the activity was recreated
        // while registration ran.
        mGoogleSignOnRequest = savedInstanceState != null &&
                savedInstanceState.getBoolean(STATE_GOOGLE_SIGN_ON);

        boolean showSSO = Constants.getBoolean(R.bool.saml_login_enabled);

        // if we are authenticated, we are just going to be re-reconciling.  We don't want a user
        // to change their email address until they do a full logout
        if (mUserSettings.isAuthenticated()) {
            mEmailText.setEnabled(false);
            mPasswordText.requestFocus();
        } else {
            // SSO entry points are shown only when SAML login is enabled. For an authenticated
            // user they keep their layout visibility.
            singleSignOnText.setVisibility(showSSO ? View.VISIBLE : View.GONE);
            findViewById(R.id.bottom_buttons).setVisibility(showSSO ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The callbacks touch this activity's fields and views, so they are attached here and
        // detached in onStop. They are keyed by the same ids later passed to startTask.
        mTaskManager.registerCallbacks(R.id.task_login, mLoginTask);
        mTaskManager.registerCallbacks(R.id.task_register, mRegisterTask);
        mTaskManager.registerCallbacks(R.id.task_device_state, mDeviceState);
        mTaskManager.registerCallbacks(R.id.task_send_auth_token, mSendServerAuthCodeTask);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        state.putBoolean(STATE_GOOGLE_SIGN_ON, mGoogleSignOnRequest);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Crash reporting is registered on every resume.
        CrashManager.register(this, getString(R.string.crash_report_key),
                ApplicationManager.getInstance());

        // Refills the email from settings and moves the cursor to its end. For an authenticated
        // user the field is disabled, so this shows the locked name.
        mEmailText.setText(mUserSettings.getUsername());
        mEmailText.setSelection(mEmailText.getText().toString().length());
    }

    @Override
    protected void onStop() {
        super.onStop();
        mTaskManager.unregisterCallbacks(R.id.task_send_auth_token);
        mTaskManager.unregisterCallbacks(R.id.task_device_state);
        mTaskManager.unregisterCallbacks(R.id.task_register);
        mTaskManager.unregisterCallbacks(R.id.task_login);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button:
                startLoginTask();
                break;
            case R.id.google_button:
                // An unregistered device is registered first, and because the flag is set here,
                // processRegisterResult then starts Google sign-on. A registered device needs Play
                // services before the sign-in client is built.
                if (mUserSettings.isDeviceRegistered()) {
                    if (!checkGooglePlayServices()) {
                        return;
                    }

                    startGoogleSignOn(null);
                } else {
                    mGoogleSignOnRequest = true;
                    startRegisterTask();
                }
                break;
            case R.id.single_sign_on_text:
                // This path leaves mGoogleSignOnRequest false, so a successful registration leads
                // to the SSO activity.
                if (mUserSettings.isDeviceRegistered()) {
                    startSSOActivity();
                } else {
                    startRegisterTask();
                }
                break;
            case R.id.lostPasswordTxtView:
                startForgotPasswordActivity();
                break;
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. Otherwise it shows the library's
     * resolution dialog for a resolvable error, or a plain message for an unsupported device, and
     * the caller stops.
     */
    private boolean checkGooglePlayServices() {
        GoogleApiAvailability googleAvailability = GoogleApiAvailability.getInstance();
        int status = googleAvailability.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (googleAvailability.isUserResolvableError(status)) {
                Dialog dialog = googleAvailability.getErrorDialog(this, status, 0);
                dialog.show();
            } else {
                // play services are unsupported on this device and the error can't be resolved
                new AlertDialog.Builder(this)
                    .setTitle(R.string.error_play_services_unsupported_title)
                    .setMessage(R.string.error_play_services_unsupported_message)
                    .setNeutralButton(R.string.OK, null)
                    .show();
            }

            return false;
        }

        return true;
    }

    /**
     * Opens server preferences only when that access is enabled and no user is authenticated. The
     * long press is consumed either way.
     */
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.logo) {
            boolean showPrefs = Constants.getBoolean(R.bool.preferences_access_enabled) &&
                    !mUserSettings.isAuthenticated();

            if (showPrefs) {
                // Create an instance of the server preferences dialog fragment and show it
                ServerPreferencesDialogFragment dialog = ServerPreferencesDialogFragment.newInstance();
                dialog.show(getSupportFragmentManager(), SERVER_SETTING_DIALOG_TAG);
            }
        }

        return true;
    }

    /**
     * Any editor action on the email field moves focus to the password and shows the keyboard, and
     * any action on the password field submits. Other views are not handled.
     */
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch (view.getId()) {
            case R.id.customerEmailTextInput:
                mPasswordText.requestFocus();
                ViewUtils.showKeyboard(mPasswordText);
                return true;
            case R.id.customerPasswordTextInput:
                startLoginTask();
                return true;
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A successful Google sign-in hands its server auth code and email to the upload task, and
        // an unsuccessful one does nothing. SSO reconciles only on RESULT_OK.
        if (requestCode == REQUEST_GOOGLE_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                sendServerAuthCode(acct.getServerAuthCode(), acct.getEmail());
            }
        } else if (requestCode == REQUEST_SSO_TOKEN && resultCode == RESULT_OK) {
            onStartReconcile(true);
        }
    }

    /**
     * Closes the screen with RESULT_OK after any successful login path. On a first login it also
     * marks the user authenticated, enables push notifications and clears the stored application
     * error. It then queues a user-confirmed reconcile request whose user-initiated flag is
     * confirmedDevice.
     */
    @Override
    public void onStartReconcile(boolean confirmedDevice) {
        // sign out of and revoke access for the google api client
        disconnectGoogleClient();

        // if the user is authenticated, we are just going to go back, everything is OK.
        if (mUserSettings.isAuthenticated()) {
            setResult(RESULT_OK);
            finish();
        } else {
            mUserSettings.setAuthenticated(true);
            UAirship.shared().getPushManager().setPushEnabled(true);

            ReconcileRequest reconcile = new ReconcileRequest.Reconcile();
            reconcile.setUserConfirmed(true);
            reconcile.setUserInitiated(confirmedDevice);

            ApplicationManager appManager = ApplicationManager.getInstance();
            appManager.setError(null);
            appManager.processRequest(reconcile);

            setResult(RESULT_OK);
            finish();
        }
    }

    private void startForgotPasswordActivity() {
        Intent intent = new Intent(getBaseContext(), ForgotPasswordActivity.class);
        startActivity(intent);
    }

    private void startSSOActivity() {
        Intent intent = new Intent(getBaseContext(), SSOActivity.class);
        startActivityForResult(intent, REQUEST_SSO_TOKEN);
    }

    /**
     * Ignores repeat taps while a login task runs. The keyboard is hidden from whichever view
     * holds focus before the task starts.
     */
    private void startLoginTask() {
        if (!mTaskManager.isTaskRunning(R.id.task_login)) {
            View view = findViewById(android.R.id.content).findFocus();
            ViewUtils.hideKeyboard(view);

            mTaskManager.startTask(R.id.task_login);
        }
    }

    private void startRegisterTask() {
        if (!mTaskManager.isTaskRunning(R.id.task_register)) {
            View view = findViewById(android.R.id.content).findFocus();
            ViewUtils.hideKeyboard(view);

            mTaskManager.startTask(R.id.task_register);
        }
    }

    /**
     * Started after a Google token has been stored, to check whether this device may be used.
     */
    private void startDeviceStateTask() {
        if (!mTaskManager.isTaskRunning(R.id.task_device_state)) {
            mTaskManager.startTask(R.id.task_device_state);
        }
    }

    /**
     * A successful login still reconciles only if its device state passes isDeviceStateValid,
     * which shows its own dialog otherwise. A failure shows the mapped error.
     */
    private void processLoginResult(ServiceResult<LoginTask.LoginResult> result) {
        if (result.isSuccessful()) {
            if (isDeviceStateValid(result.getResult().getDeviceState())) {
                onStartReconcile(true);
            }
        } else {
            Exception e = result.getException();
            ErrorDialogFragment.newInstance(ErrorPresenter.getError(this, e))
                    .show(getSupportFragmentManager(), ERROR_DIALOG_TAG);
        }
    }

    /**
     * Same handling as processLoginResult, for the state fetched after Google sign-on.
     */
    private void processDeviceStateResult(ServiceResult<DeviceState> result) {
        if (result.isSuccessful()) {
            if (isDeviceStateValid(result.getResult())) {
                onStartReconcile(true);
            }
        } else {
            ErrorDialogFragment.newInstance(ErrorPresenter.getError(this, result.getException()))
                    .show(getSupportFragmentManager(), ERROR_DIALOG_TAG);
        }
    }

    /**
     * After registration the flag chooses Google sign-on or the SSO activity. It is reset whatever
     * the outcome, so a later SSO click is not routed to Google.
     */
    private void processRegisterResult(ServiceResult result) {
        if (result.isSuccessful()) {
            if (mGoogleSignOnRequest) {
                startGoogleSignOn(null);
            } else {
                startSSOActivity();
            }
        } else {
            ErrorDialogFragment.newInstance(ErrorPresenter.getError(this, result.getException()))
                    .show(getSupportFragmentManager(), ERROR_DIALOG_TAG);
        }

        mGoogleSignOnRequest = false;
    }

    /**
     * Returns true only for a non-null state that is neither never-used and disallowed, nor past
     * and disallowed. A null state returns false with no dialog. A never-used disallowed device
     * gets the new-device confirmation. A past disallowed device gets the reactivate confirmation
     * if reactivation is allowed, and an error dialog otherwise. In each false case the caller
     * does not reconcile.
     */
    private boolean isDeviceStateValid(DeviceState deviceState) {
        if (deviceState == null) {
            return false;
        }

        if (deviceState.isNeverUsed() && !deviceState.isDeviceAllowed()) {
            ReconcileVerifiedDialog dialog =
                    ReconcileVerifiedDialog.newInstance(R.string.DeviceStateNewDeviceMessage, true);
            DialogUtils.show(getSupportFragmentManager(), dialog, NEW_DEVICE_DIALOG_TAG);
            return false;
        }

        if (deviceState.isPast() && !deviceState.isDeviceAllowed()) {
            if (deviceState.isDeviceAllowedReactivate()) {
                ReconcileVerifiedDialog dialog =
                        ReconcileVerifiedDialog.newInstance(R.string.DeviceStateReactivateMessage, true);
                DialogUtils.show(getSupportFragmentManager(), dialog, ALLOW_REACTIVATE_DIALOG_TAG);
            } else {
                BasicDialog dialog = BasicDialog.newInstance(R.string.DeviceStateErrorMessage);
                DialogUtils.show(getSupportFragmentManager(), dialog, STATE_ERROR_DIALOG_TAG);
            }

            return false;
        }

        return true;
    }

    /**
     * A null result is ignored. On success the returned username and token replace the stored
     * ones, and device state is checked next. A ServerException of type NoSocialLinkFound opens
     * PromptLoginDialog built with the Google account name. Other errors show the mapped message.
     */
    private void processAuthTokenServiceResult(ServiceResult<AuthToken> result) {
        if (result != null) {
            if (result.isSuccessful()) {
                mEmailText.setText(result.getResult().getUsername());

                mUserSettings.setUsername(result.getResult().getUsername());
                mUserSettings.setToken(result.getResult().getAuthToken());
                mUserSettings.setSAMLAuthenticated(false); // google login is not a SAML login

                startDeviceStateTask();
            } else {
                Exception e = result.getException();

                if (e instanceof ServerException && ((ServerException) e).isType("NoSocialLinkFound")) {
                    DialogUtils.show(getSupportFragmentManager(),
                            PromptLoginDialog.newInstance(mGoogleAccountName), "loginDialog");
                } else {
                    ErrorDialogFragment.newInstance(ErrorPresenter.getError(this, e))
                            .show(getSupportFragmentManager(), ERROR_DIALOG_TAG);
                }
            }
        }
    }

    /**
     * Keeps the typed credentials for the next auth-code upload, then restarts Google sign-on with
     * the given email preselected.
     */
    @Override
    public void onPromptLogin(String email, String username, String password) {
        mPromptedUsername = username;
        mPromptedPassword = password;

        startGoogleSignOn(email);
    }

    /**
     * Called when the auto-managed client cannot connect. The client is signed out if it is
     * connected, and the user is told that sign-in failed.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        LogUtils.log(LoginActivity.class, Level.INFO,
                "Connection to Google API failed: no resolution available.");

        disconnectGoogleClient();

        Toast.makeText(this, R.string.google_sign_in_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * The fields must be set before startTask, because mSendServerAuthCodeTask.onCreateTask builds
     * the task from them.
     */
    public void sendServerAuthCode(String authCode, String accountName) {
        LogUtils.log(LoginActivity.class, Level.INFO, "Auth code received, uploading to server.");
        mServerAuthCode = authCode;
        mGoogleAccountName = accountName;

        mTaskManager.startTask(R.id.task_send_auth_token);
    }

    @Override
    public void onServerSettingsChanged() {
        KioskManager.getInstance(this).updateKioskMode(this);
    }

    /**
     * Builds a fresh auto-managed client whose sign-in asks for email, profile and a server auth
     * code for the stored client id, without forcing a refresh-token code. It then launches the
     * sign-in screen. A non-null email preselects that account.
     */
    private void startGoogleSignOn(String email) {
        String serverClientId = mUserSettings.getGoogleClientId();

        GoogleSignInOptions.Builder googleSignInOptionsBuilder = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(GOOGLE_API_CLIENT_SCOPE)
                .requestServerAuthCode(serverClientId, false);

        if (email != null) {
            googleSignInOptionsBuilder.setAccountName(email);
        }

        GoogleSignInOptions googleSignInOptions = googleSignInOptionsBuilder.build();

        if (mGoogleApiClient != null) {
            // detach the previous client from this activity
            mGoogleApiClient.stopAutoManage(this);
        }

        // Only one auto-managed client may be registered under the default id, which is why the
        // previous one is detached before this one is built.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
                .build();

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, REQUEST_GOOGLE_SIGN_IN);
    }

    /**
     * Signs out and revokes access only when a client exists and is connected; otherwise nothing
     * happens.
     */
    private void disconnectGoogleClient() {
        if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected())) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient);
            Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient);
        }
    }

    /**
     * Builds the device-state task and passes its result on. A killed task is ignored.
     */
    private TaskManager.TaskCallbacks mDeviceState
            = new TaskManager.TaskCallbacksAdapter<Void, ServiceResult<DeviceState>>() {
        @Override
        public ActivityTask<Void, ServiceResult<DeviceState>> onCreateTask(int id) {
            return new DeviceStateTask(getApplicationContext());
        }

        public void onTaskFinished(ActivityTask<Void, ServiceResult<DeviceState>> task,
                                   ServiceResult<DeviceState> result) {
            processDeviceStateResult(result);
        }

        @Override
        public void onTaskKilled(ActivityTask<Void, ServiceResult<DeviceState>> task) {
        }
    };

    private TaskManager.TaskCallbacks<Void, ServiceResult<LoginTask.LoginResult>> mLoginTask
            = new TaskManager.TaskCallbacksAdapter<Void, ServiceResult<LoginTask.LoginResult>>() {
        // The credentials are read when the task is created, so the values in the fields at submit
        // time are sent.
        public ActivityTask<Void, ServiceResult<LoginTask.LoginResult>> onCreateTask(int id) {
            String username = mEmailText.getText().toString();
            String password = mPasswordText.getText().toString();

            return new LoginTask(getApplicationContext(), username, password);
        }

        public void onTaskFinished(ActivityTask<Void, ServiceResult<LoginTask.LoginResult>> task,
                                   ServiceResult<LoginTask.LoginResult> result) {
            processLoginResult(result);
        }

        @Override
        public void onTaskKilled(ActivityTask<Void, ServiceResult<LoginTask.LoginResult>> task) {
        }
    };

    private TaskManager.TaskCallbacks<Void, ServiceResult> mRegisterTask
            = new TaskManager.TaskCallbacksAdapter<Void, ServiceResult>() {
        @Override
        public ActivityTask<Void, ServiceResult> onCreateTask(int id) {
            return new RegisterDeviceTask(getApplicationContext());
        }

        public void onTaskFinished(ActivityTask<Void, ServiceResult> task, ServiceResult result) {
            processRegisterResult(result);
        }

        @Override
        public void onTaskKilled(ActivityTask<Void, ServiceResult> task) {
        }
    };

    private TaskManager.TaskCallbacks<Void, ServiceResult> mSendServerAuthCodeTask
            = new TaskManager.TaskCallbacksAdapter<Void, ServiceResult>() {

        @Override
        public ActivityTask<Void, ServiceResult> onCreateTask(int id) {
            // Sends the stored auth code and, after a PromptLoginDialog, the typed username and
            // password.
            return new ServerAuthCodeAsyncTask(getApplicationContext(),
                    mServerAuthCode, mPromptedUsername, mPromptedPassword);
        }

        @Override
        public void onTaskFinished(ActivityTask<Void, ServiceResult> task, ServiceResult result) {
            processAuthTokenServiceResult(result);

            // Prompted credentials are cleared once the upload ends or is killed, so a later
            // sign-on does not resend them.
            mPromptedUsername = null;
            mPromptedPassword = null;
        }

        @Override
        public void onTaskKilled(ActivityTask<Void, ServiceResult> task) {
            mPromptedUsername = null;
            mPromptedPassword = null;
        }
    };
}
