/*
 * Checks that managed app restrictions are copied into the user settings when a screen, here the
 * login screen, starts. Kiosk, photo compression, the send reminder, log level and copy permission
 * follow the managed values. A second start with an out-of-range number and a wrongly typed value
 * leaves the earlier values in place.
 */
package com.cytario.prontoforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.cytario.prontoforms.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RestrictionSettingsTest {

    @Test
    public void managedSettingsAreCopiedWhenAScreenStarts() {
        Bundle managed = new Bundle();
        managed.putBoolean("forceKioskMode", true);
        managed.putInt("photoCompression", 40);
        managed.putBoolean("confirmSend", false);
        managed.putString("logLevel", "Debug");
        managed.putBoolean("canCopy", false);
        restrict(managed);
        // Starting a screen is what copies the restrictions; setting them alone does not.
        Robolectric.buildActivity(LoginActivity.class).setup();

        UserSettings settings = UserSettings.getInstance();
        assertTrue(settings.isKioskEnabled());
        assertEquals(40, settings.getPhotoCompression());
        assertFalse(settings.isFormSendReminderEnabled());
        assertEquals("Debug", settings.getLogLevel());
        assertFalse(RestrictionSettings.getInstance(RuntimeEnvironment.getApplication()).canCopy());

        // Out of range or of the wrong type: the earlier values stay.
        managed.putInt("photoCompression", 150);
        managed.putString("confirmSend", "yes");
        restrict(managed);
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(40, settings.getPhotoCompression());
        assertFalse(settings.isFormSendReminderEnabled());
    }

    private static void restrict(Bundle managed) {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the restrictions through the Robolectric shadow of the restrictions manager, as a
        // device policy would.
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(managed);
    }
}
