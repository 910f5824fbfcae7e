/*
 * Exercises sign-in against the stub server. The cases are password login, a refused password, the
 * device seat and reactivation rules, the server address dialog, and Google sign-in, including
 * linking an unknown Google account to an existing login. Each test starts from a registered
 * device and drives LoginActivity. It reads dialogs by fragment tag and checks UserSettings
 * against the tokens the server issued. googleSignIn waits for and consumes the next sign-in
 * intent, so a flow calls it once for each sign-in attempt it expects.
 */
package com.cytario.prontoforms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.cytario.forms.manage.ReconcileService;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.Host;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.SignIn;
import com.cytario.prontoforms.Ui;
import com.cytario.prontoforms.UserSettings;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void registered() {
        Host.started();
    }

    @Test
    public void passwordLoginStoresTheTokenAndQueuesTheFirstSync() {
        LoginActivity login = SignIn.type("dana", "Admin123");
        // Login completes asynchronously, so the test waits until the activity is finishing.
        Host.until("login", login::isFinishing);

        UserSettings settings = UserSettings.getInstance();
        // The server keys its tokens by username, "|" and the app id. The token saved locally must
        // be the one issued for this user and app.
        assertEquals(Host.server().getState().tokens.get("dana|" + Constants.getAppId()), settings.getToken());
        assertTrue(settings.isAuthenticated());
        assertFalse(settings.isSAMLAuthenticated());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // A successful login queues ReconcileService as the next started service.
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(ReconcileService.class.getName(), sync.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefused() {
        LoginActivity login = SignIn.type("dana", "Wrong123");

        // Only the end of the message is matched, so any text before the auth-failure string is
        // allowed. The screen stays open and signed out.
        assertTrue(Ui.message(Ui.dialog(login, "ERROR_DIALOG_TAG")).endsWith(login.getString(R.string.ErrorMessageAuthFailure)));
        assertFalse(UserSettings.getInstance().isAuthenticated());
        assertFalse(login.isFinishing());
    }

    @Test
    public void seatsTakenAskBeforeUsingOneOrRefuse() {
        State state = Host.server().getState();
        // The three logins below share this state, and one setting changes between each of them.
        state.team.deviceAllowedCount = 1;

        // A new device while every seat is taken: asks before taking one.
        LoginActivity login = SignIn.type("dana", "Admin123");
        assertEquals(login.getString(R.string.DeviceStateNewDeviceMessage), Ui.message(Ui.dialog(login, "NEW_DEVICE_DIALOG_TAG")));

        // A deactivated device: offers to reactivate, or refuses when the team allows no reactivation.
        state.seat("dana", Constants.getAppId()).state = "Past";
        login = SignIn.type("dana", "Admin123");
        assertEquals(login.getString(R.string.DeviceStateReactivateMessage), Ui.message(Ui.dialog(login, "ALLOW_REACTIVATE_DIALOG_TAG")));
        // Turning reactivation off replaces the reactivate prompt with the state-error dialog, and
        // the user stays signed out.
        state.team.deviceAllowedReactivate = false;
        login = SignIn.type("dana", "Admin123");
        assertEquals(login.getString(R.string.DeviceStateErrorMessage), Ui.message(Ui.dialog(login, "STATE_ERROR_DIALOG_TAG")));
        assertFalse(UserSettings.getInstance().isAuthenticated());
    }

    @Test
    public void serverDialogStoresTheAddressAndAsksForANewRegistration() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A long click on the logo opens the server address dialog.
        login.findViewById(R.id.logo).performLongClick();
        Dialog dialog = Ui.dialog(login, "SERVER_SETTING_DIALOG_TAG");
        ((EditText) dialog.findViewById(R.id.edittext_server)).setText("forms.example.com");
        Ui.ok(dialog);

        assertEquals("https://forms.example.com", PreferenceManager.getDefaultSharedPreferences(login).getString("server", null));
        // Changing the server clears the registration, so the device has to register again.
        assertFalse(UserSettings.getInstance().isDeviceRegistered());
    }

    @Test
    public void googleSignInRegistersFirstThenGetsASocialToken() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // OK on the server dialog (address unchanged) leaves the device to register again.
        login.findViewById(R.id.logo).performLongClick();
        Ui.ok(Ui.dialog(login, "SERVER_SETTING_DIALOG_TAG"));
        assertFalse(UserSettings.getInstance().isDeviceRegistered());

        login.findViewById(R.id.google_button).performClick();
        Intent signIn = googleSignIn(login);
        // The device registers before the Google sign-in intent starts, and that intent carries
        // the server's Google client id.
        assertTrue(UserSettings.getInstance().isDeviceRegistered());
        assertEquals(Host.server().getState().google.clientId, signIn.getStringExtra(GoogleSignInApi.EXTRA_SERVER_CLIENT_ID));

        // Plays the part of Google's result with an email and a server auth code. The username and
        // token checked afterwards show that the server tied this code to the account.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_EMAIL, "dana.reyes@northwind.example")
                .putExtra(GoogleSignInApi.EXTRA_SERVER_AUTH_CODE, "google-code-dana"));
        Host.until("login", login::isFinishing);
        assertEquals("dana", UserSettings.getInstance().getUsername());
        assertEquals(Host.server().getState().tokens.get("dana|" + Constants.getAppId()), UserSettings.getInstance().getToken());
        assertTrue(UserSettings.getInstance().isAuthenticated());
    }

    @Test
    public void unlinkedGoogleAccountAsksForTheLoginThatLinksIt() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Reused for both results below: an email and a code that the server links to no user at
        // first.
        Intent account = new Intent()
                .putExtra(GoogleSignInApi.EXTRA_EMAIL, "someone@example.com")
                .putExtra(GoogleSignInApi.EXTRA_SERVER_AUTH_CODE, "google-code-unknown");
        login.findViewById(R.id.google_button).performClick();
        shadowOf(login).receiveResult(googleSignIn(login), Activity.RESULT_OK, account);

        // An unlinked account opens the "loginDialog" prompt instead of signing in.
        Dialog prompt = Ui.dialog(login, "loginDialog");
        assertFalse(UserSettings.getInstance().isAuthenticated());

        // The login given in the prompt goes with the next sign-in's code and links the account.
        ((EditText) prompt.findViewById(R.id.customerEmailTextInput)).setText("dana");
        ((EditText) prompt.findViewById(R.id.customerPasswordTextInput)).setText("Admin123");
        prompt.findViewById(R.id.login_button).performClick();
        // The prompt's submit starts a new Google sign-in. Returning the same code then completes
        // login, and the server records the code on the user.
        shadowOf(login).receiveResult(googleSignIn(login), Activity.RESULT_OK, account);
        Host.until("login", login::isFinishing);
        assertEquals("dana", UserSettings.getInstance().getUsername());
        assertTrue(Host.server().getState().user("dana").googleCodes.contains("google-code-unknown"));
    }

    @Test
    public void theKeyboardsActionOnThePasswordSendsThePromptsLoginAndClosesIt() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.google_button).performClick();
        shadowOf(login).receiveResult(googleSignIn(login), Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_EMAIL, "someone@example.com")
                .putExtra(GoogleSignInApi.EXTRA_SERVER_AUTH_CODE, "google-code-unknown"));

        Dialog prompt = Ui.dialog(login, "loginDialog");
        ((EditText) prompt.findViewById(R.id.customerEmailTextInput)).setText("dana");
        EditText password = (EditText) prompt.findViewById(R.id.customerPasswordTextInput);
        password.setText("Admin123");
        // The Done action on the password field submits the prompt just as the login button does.
        // Host.step lets the UI process it before the prompt is checked as closed.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.step();
        assertFalse(prompt.isShowing());
        // Called for its assertions: the submit must have started a new Google sign-in intent.
        googleSignIn(login);
    }

    private static Intent googleSignIn(LoginActivity login) {
        // The intent may only start after background work, so the test polls until any activity
        // has been started. It then takes that intent and checks that it is a Google sign-in.
        Host.until("Google sign-in", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent signIn = shadowOf(login).getNextStartedActivity();
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, signIn.getAction());
        return signIn;
    }
}
