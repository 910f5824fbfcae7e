package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cytario.forms.manage.ReconcileService;
import com.cytario.prontoforms.ui.LoginActivity;

import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Signs in as a user does: the login screen with the email and password typed in and the login
 * button clicked; then the first sync that the login queues runs to its end. Shared by the tests
 * of screens that need a signed-in user.
 */
public final class SignIn {

    private SignIn() {
    }

    public static void as(String user, String password) {
        Host.until("device registration", () -> UserSettings.getInstance().isDeviceRegistered());
        AtomicBoolean synced = new AtomicBoolean();
        IntentFilter filter = new IntentFilter(ReconcileService.ACTION_REQUEST_COMPLETED);
        LocalBroadcastManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context context, Intent intent) {
                        synced.set(true);
                    }
                }, filter);
        LoginActivity login = type(user, password);
        Host.until("login", login::isFinishing);
        if (!UserSettings.getInstance().isAuthenticated()) {
            throw new AssertionError("login refused: " + login.getSupportFragmentManager().getFragments());
        }
        Host.until("first sync", synced::get);
    }

    /** The login screen with the email and password typed and the login button clicked. */
    public static LoginActivity type(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.customerEmailTextInput)).setText(user);
        ((EditText) login.findViewById(R.id.customerPasswordTextInput)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /** The message of the dialog fragment shown under the tag, once it shows. */
    public static String dialog(FragmentActivity activity, String tag) {
        Host.until("dialog " + tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
