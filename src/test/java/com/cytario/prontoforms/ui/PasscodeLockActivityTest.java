/*
 * Walks the passcode feature from the advanced settings. Turning on "passcodeenabled" starts the
 * lock screen in create mode, where the code is entered and then confirmed. A lock screen started
 * without a request key then counts wrong codes. With erase on failure enabled, the fifth wrong
 * code clears the passcode and starts MainActivity. Codes are typed by clicking keypad buttons
 * found by their labels, then sending the keyboard's Done action.
 */
package com.cytario.prontoforms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cytario.prontoforms.MainActivity;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.Ui;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.ui.preferences.AdvancedPreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasscodeLockActivityTest {

    @Test
    public void passcodeIsSetTwiceThenGuardsAndErasesAfterFiveFailures() {
        AdvancedPreferenceActivity settings = Robolectric.buildActivity(AdvancedPreferenceActivity.class).setup().get();
        Ui.tap((PreferenceFragment) settings.getFragmentManager().findFragmentByTag("AdvancedPreferenceFragment"), "passcodeenabled");
        Intent create = shadowOf(settings).getNextStartedActivity();
        // The request is read with -1 as its default, so a missing extra fails the check.
        assertEquals(PasscodeLockActivity.REQUEST_CREATE_PASSCODE, create.getIntExtra(PasscodeLockActivity.REQUEST_KEY, -1));

        PasscodeLockActivity lock = Robolectric.buildActivity(PasscodeLockActivity.class, create).setup().get();
        enter(lock, "1234");
        // After the first entry the label asks for the code again. The second, matching entry
        // saves "1234" and finishes the screen.
        assertEquals(lock.getString(R.string.PasscodeLockActivityReEnterNewCodeMessage),
                ((TextView) lock.findViewById(R.id.passcodeLabel)).getText().toString());
        enter(lock, "1234");
        UserSettings settingsStore = UserSettings.getInstance();
        assertEquals("1234", settingsStore.getPasscode());
        assertTrue(lock.isFinishing());

        // The lock screen (no request: confirm) counts wrong codes; the fifth with erase on resets the app.
        lock = Robolectric.buildActivity(PasscodeLockActivity.class, new Intent(settings, PasscodeLockActivity.class)).setup().get();
        enter(lock, "9999");
        assertEquals(1, settingsStore.getPasscodeAttempts());
        assertEquals(lock.getString(R.string.PasscodeLockActivityFailedMatchMessage, 1),
                ((EditText) lock.findViewById(R.id.passcodeValue)).getError().toString());
        // Erase is turned on after the first failure. The loop's four entries bring the count to
        // five, which clears the passcode.
        settingsStore.setPasscodeEraseOnFail(true);
        for (int i = 0; i < 4; i++) {
            enter(lock, "9999");
        }
        assertNull(settingsStore.getPasscode());
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Taps the keypad keys of the code, then the keyboard's Done. */
    private static void enter(Activity lock, String code) {
        // Each character is a button label on the keypad, so "1234" clicks the buttons "1", "2",
        // "3" and "4" in that order.
        for (char key : code.toCharArray()) {
            find((ViewGroup) lock.findViewById(android.R.id.content), String.valueOf(key)).performClick();
        }
        ((EditText) lock.findViewById(R.id.passcodeValue)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Searches the view tree depth first and returns the first Button whose text equals the label,
     * or null if none matches. A null result would make performClick in enter throw
     * NullPointerException.
     */
    private static Button find(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // contentEquals compares the button's CharSequence text without converting it to a
            // String first.
            if (child instanceof Button && label.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
            Button found = child instanceof ViewGroup ? find((ViewGroup) child, label) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
