package com.cytario.prontoforms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.cytario.forms.manage.ReconcileService;
import com.cytario.prontoforms.ui.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Signs in as a user does: the login screen with the email and password typed in and the login
 * button clicked; then the first sync that the login queues runs to its end. For the tests of
 * screens that need a signed-in user.
 */
public final class SignIn {

    private SignIn() {
    }

    public static void as(String user, String password) {
        Host.started();
        AtomicBoolean synced = new AtomicBoolean();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synced.set(true);
            }
        }, new IntentFilter(ReconcileService.ACTION_REQUEST_COMPLETED));
        LoginActivity login = type(user, password);
        Host.until("login", login::isFinishing);
        if (!UserSettings.getInstance().isAuthenticated()) {
            throw new AssertionError("login refused for " + user);
        }
        Host.until("first sync", synced::get);
    }

    /** The login screen with the email and password typed in and the login button clicked. */
    public static LoginActivity type(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.customerEmailTextInput)).setText(user);
        ((EditText) login.findViewById(R.id.customerPasswordTextInput)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }
}
