/*
 * Checks that the password-recovery screen, reached through the login screen's lost-password link,
 * refuses an empty or incomplete address and sends one recovery mail for a well-formed one.
 * Host.started waits for the app's start-up request to end. The recovery screen is then built from
 * the intent the login screen started, and the stub server's mail list shows which mails were
 * sent.
 */
package com.cytario.prontoforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.cytario.prontoforms.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    @Test
    public void recoveryMailIsSentForAValidEmailOnly() {
        Host.started();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.lostPasswordTxtView).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();
        EditText email = activity.findViewById(R.id.email);
        // The list is fetched once and checked after every send, so it must stay empty for both
        // wrong inputs.
        List<String> mails = Host.server().getState().mails;

        for (String wrong : new String[]{"", "dana.reyes@"}) {
            email.setText(wrong);
            activity.findViewById(R.id.send_button).performClick();
            // Host.step runs any started services and idles the main looper before the error and
            // the mail list are checked.
            Host.step();
            assertEquals(activity.getString(R.string.ForgotPasswordActivityEmailIncorrect), email.getError().toString());
            assertTrue(mails.isEmpty());
            assertFalse(activity.isFinishing());
        }

        email.setText("dana.reyes@northwind.example");
        activity.findViewById(R.id.send_button).performClick();
        // A valid address finishes the screen, and the one stored mail begins with the address and
        // a colon.
        Host.until("recovery request", activity::isFinishing);
        assertEquals(1, mails.size());
        assertTrue(mails.get(0).startsWith("dana.reyes@northwind.example:"));
    }
}
