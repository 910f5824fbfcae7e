/*
 * Signs in as an administrator, opens the account preferences and checks the name and team shown.
 * It then edits the user email and the team's problem contact through their dialogs, confirming
 * that a bad address is refused and good ones reach the stub server.
 */
package com.cytario.prontoforms.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import com.cytario.prontoforms.Host;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.SignIn;
import com.cytario.prontoforms.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class AccountPreferenceActivityTest {

    @Test
    public void accountIsShownAndEmailsAreChangedOnTheServer() {
        SignIn.as("dana", "Admin123");
        AccountPreferenceActivity screen = Robolectric.buildActivity(AccountPreferenceActivity.class).setup().get();
        PreferenceFragment account = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.container_fragment);
        // The account details arrive after setup, so the test waits for the username summary
        // before reading the rest.
        Host.until("account details", () -> "dana".contentEquals(account.findPreference("accountusername").getSummary()));
        assertEquals("Northwind Field Services", account.findPreference("accountteamname").getSummary().toString());
        // Holds the server state object, whose fields the later waits read as updates arrive.
        State state = Host.server().getState();

        // The user's email: a bad address is refused in the dialog, a good one reaches the server.
        Dialog dialog = edit(account, "useremail");
        ((TextView) dialog.findViewById(R.id.text)).setText("dana.reyes@");
        // Confirming with an address lacking a domain shows the incorrect-email error and leaves
        // the dialog open, with nothing sent.
        Ui.ok(dialog);
        assertEquals(screen.getString(R.string.ForgotPasswordActivityEmailIncorrect),
                ((TextView) dialog.findViewById(R.id.error_text)).getText().toString());
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.text)).setText("dana@northwind.example");
        Ui.ok(dialog);
        // The change is checked on the server's copy of the user first, then on the preference
        // summary.
        Host.until("user update", () -> "dana@northwind.example".equals(state.user("dana").email));
        Host.until("summary", () -> "dana@northwind.example".contentEquals(account.findPreference("useremail").getSummary()));

        // The team's problem contact (administrators only).
        dialog = edit(account, "accountemail");
        ((TextView) dialog.findViewById(R.id.text)).setText("support@northwind.example");
        // This row is the team's contact, so the update lands on the team in the server state, not
        // on the user.
        Ui.ok(dialog);
        Host.until("team update", () -> "support@northwind.example".equals(state.team.problemContactEmail));
    }

    private static Dialog edit(PreferenceFragment account, String key) {
        // Tapping the row opens its dialog; the newest dialog is taken to be that one.
        Ui.tap(account, key);
        return ShadowDialog.getLatestDialog();
    }
}
