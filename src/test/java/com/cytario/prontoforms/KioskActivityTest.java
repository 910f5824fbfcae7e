/*
 * Tests the kiosk entry activity together with the kiosk setting. With kiosk off, the entry hands
 * over to the launch screen, finishes and disables its own component. Once a device owner permits
 * lock task for the app, tapping the advanced preference turns kiosk on, enters lock task and
 * enables the entry. Starting the entry again then leaves it enabled.
 */
package com.cytario.prontoforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceFragment;

import com.cytario.prontoforms.ui.LaunchActivity;
import com.cytario.prontoforms.ui.preferences.AdvancedPreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KioskActivityTest {

    @Test
    public void kioskEntryForwardsToLaunchAndFollowsTheKioskSetting() {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager packages = app.getPackageManager();
        ComponentName kiosk = new ComponentName(app, KioskActivity.class);

        // Kiosk off: the entry hands over to the launch screen and turns itself off.
        KioskActivity entry = Robolectric.buildActivity(KioskActivity.class).setup().get();
        assertEquals(LaunchActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertTrue(entry.isFinishing());
        // The entry disables its own component when kiosk is off.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(kiosk));

        // Lock task permitted (the device owner allows the app): the advanced setting turns kiosk on.
        DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Only a component name: the shadow records it as device owner, and that device owner may
        // then list the lock task packages.
        ComponentName owner = new ComponentName("org.example.mdm", "org.example.mdm.Admin");
        shadowOf(policy).setDeviceOwner(owner);
        // Permits lock task for this app, which the kiosk preference needs before it can turn on.
        policy.setLockTaskPackages(owner, new String[]{app.getPackageName()});
        AdvancedPreferenceActivity screen = Robolectric.buildActivity(AdvancedPreferenceActivity.class).setup().get();
        // Taps the "kioskEnabled" preference of the fragment the advanced screen adds under its
        // tag.
        Ui.tap((PreferenceFragment) screen.getFragmentManager().findFragmentByTag("AdvancedPreferenceFragment"), "kioskEnabled");
        assertTrue(UserSettings.getInstance().isKioskEnabled());
        assertTrue(shadowOf(screen).isLockTask());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(kiosk));

        // With kiosk on, starting the entry again must not disable its component.
        Robolectric.buildActivity(KioskActivity.class).setup();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(kiosk));
    }
}
