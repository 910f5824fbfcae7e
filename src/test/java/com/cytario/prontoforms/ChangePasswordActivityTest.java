/*
 * Drives ChangePasswordActivity opened for an expired password against the stub server. It checks
 * the expired notice and then tries three submissions through the change menu item: an empty
 * current password is refused on the screen, a wrong one is refused by the server, and the right
 * one changes the server's password, finishes the screen and stores the server's new token
 * locally.
 */
package com.cytario.prontoforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @Test
    public void expiredPasswordIsChangedOnTheServer() {
        SignIn.as("sam", "Field123");
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class,
                ChangePasswordActivity.makeExpiredIntent(RuntimeEnvironment.getApplication())).setup().get();
        TextView expired = activity.findViewById(R.id.password_expired_text);
        assertEquals(View.VISIBLE, expired.getVisibility());
        // The expired text is built from a string resource with the app name filled in.
        assertEquals(activity.getString(R.string.ChangePasswordActivityExpiredText, activity.getString(R.string.app_name)), expired.getText().toString());
        EditText current = activity.findViewById(R.id.current_password);
        EditText password = activity.findViewById(R.id.new_password);
        State.User sam = Host.server().getState().user("sam");

        // No current password: refused on the screen.
        password.setText("Field456");
        shadowOf(activity).clickMenuItem(R.id.change);
        // Nothing reaches the server here; the error is set on the current-password field.
        assertEquals(activity.getString(R.string.ChangePasswordActivityPasswordEmpty), current.getError().toString());

        // A wrong current password: refused by the server.
        current.setText("Nope1234");
        shadowOf(activity).clickMenuItem(R.id.change);
        // The server's refusal shows the error dialog, the stored password is unchanged and the
        // screen stays open.
        Ui.dialog(activity, "ERROR_DIALOG_TAG");
        assertEquals("Field123", sam.password);
        assertFalse(activity.isFinishing());

        current.setText("Field123");
        shadowOf(activity).clickMenuItem(R.id.change);
        Host.until("password change", activity::isFinishing);
        assertEquals("Field456", sam.password);
        // The server keeps tokens keyed by user, a bar and the app id, and the app must hold that
        // same token after the change.
        assertEquals(Host.server().getState().tokens.get("sam|" + Constants.getAppId()), UserSettings.getInstance().getToken());
    }
}
