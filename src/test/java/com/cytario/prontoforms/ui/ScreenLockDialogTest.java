/*
 * Checks the team's screen lock requirement. When the team requires one and the keyguard is not
 * secure, the settings screen shows "ScreenLockDialog". Its exit button finishes the screen with
 * RESULT_EXIT. Once the keyguard reports itself secure, a new settings screen shows no dialog.
 */
package com.cytario.prontoforms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.cytario.prontoforms.Host;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.SignIn;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.ui.preferences.ProntoFormsPreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenLockDialogTest {

    @Test
    public void teamRequiringAScreenLockBlocksAnUnlockedDevice() {
        // Set before signing in, so that the requirement comes down with sign-in and shows in
        // UserSettings.
        Host.server().getState().team.requireMobilePasscodeLock = true;
        SignIn.as("sam", "Field123");
        assertTrue(UserSettings.getInstance().isRequireScreenLock());

        ProntoFormsPreferenceActivity screen = Robolectric.buildActivity(ProntoFormsPreferenceActivity.class).setup().get();
        // The dialog is added after setup, so the test polls for its tag.
        Host.until("screen lock dialog", () -> screen.getSupportFragmentManager().findFragmentByTag("ScreenLockDialog") != null);
        Fragment dialog = screen.getSupportFragmentManager().findFragmentByTag("ScreenLockDialog");
        dialog.getView().findViewById(R.id.exit).performClick();
        assertTrue(screen.isFinishing());
        // Exit finishes the screen with the custom RESULT_EXIT code rather than a standard result.
        assertEquals(ScreenLockProtectedActivity.RESULT_EXIT, shadowOf(screen).getResultCode());

        // A device with a secure lock screen is let through.
        shadowOf((KeyguardManager) screen.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        ProntoFormsPreferenceActivity secured = Robolectric.buildActivity(ProntoFormsPreferenceActivity.class).setup().get();
        // One Host.step gives the secured screen the same chance to add the dialog before
        // asserting that it is absent.
        Host.step();
        assertNull(secured.getSupportFragmentManager().findFragmentByTag("ScreenLockDialog"));
    }
}
