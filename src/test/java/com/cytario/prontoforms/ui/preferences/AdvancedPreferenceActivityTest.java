/*
 * Exercises the advanced preferences. The first test turns push off and back on and expects the
 * device to be registered again with the stub server. The second picks the Debug log level, checks
 * that it reaches the settings, the logger and the summary, and then resets forms, which should
 * finish the screen with the reset-forms result code.
 */
package com.cytario.prontoforms.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceFragment;

import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.Host;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.Ui;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.utils.LogUtils;
import com.urbanairship.UAirship;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class AdvancedPreferenceActivityTest {

    @Test
    public void pushOffThenOnRegistersTheDeviceAgain() {
        // Host.started brings the app up so the device is already known to the server; its
        // registration value is kept for comparison.
        Host.started();
        State.Device device = Host.server().getState().devices.get(Constants.getAppId());
        long registered = device.registered;
        AdvancedPreferenceActivity screen = Robolectric.buildActivity(AdvancedPreferenceActivity.class).setup().get();
        PreferenceFragment settings = fragment(screen);

        // The first tap turns push off in the push library itself.
        Ui.tap(settings, "push_enabled");
        assertFalse(UAirship.shared().getPushManager().isPushEnabled());

        Ui.tap(settings, "push_enabled");
        assertTrue(UserSettings.getInstance().isPushEnabled());
        // Turning push back on should register again, so the server's value must grow past the one
        // recorded and the settings must report the device registered.
        Host.until("registration", () -> device.registered > registered && UserSettings.getInstance().isDeviceRegistered());
    }

    @Test
    public void logLevelAndResetForms() {
        AdvancedPreferenceActivity screen = Robolectric.buildActivity(AdvancedPreferenceActivity.class).setup().get();
        PreferenceFragment settings = fragment(screen);

        Ui.tap(settings, "log_level");
        // Item 1 of the log-level choices is Debug.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.step();
        assertEquals("Debug", UserSettings.getInstance().getLogLevel());
        assertEquals("Debug", LogUtils.getRootLevel());
        assertEquals(screen.getString(R.string.PreferenceActivityLogLevelDebugOption), settings.findPreference("log_level").getSummary());

        Ui.tap(settings, "reset_forms");
        Ui.ok(Ui.dialog(screen, "ResetFormsDialog"));
        assertTrue(screen.isFinishing());
        // The reset asks the caller to reset forms through this result code rather than doing the
        // reset on this screen.
        assertEquals(ProntoFormsPreferenceFragment.RESULT_RESET_FORMS_REQUIRED, shadowOf(screen).getResultCode());
    }

    private static PreferenceFragment fragment(AdvancedPreferenceActivity screen) {
        // The fragment is found by its tag rather than by a container id.
        return (PreferenceFragment) screen.getFragmentManager().findFragmentByTag("AdvancedPreferenceFragment");
    }
}
