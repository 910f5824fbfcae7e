/*
 * Covers where the launch screen sends the user. On a first start the device is registered and the
 * screen goes to login. With storage saved at version 4 it goes to the upgrade screen first. That
 * screen starts AppStartService, shows the upgrading label, finishes with RESULT_OK and leaves the
 * version at 5. Login is started only after that result has reached the launch screen.
 */
package com.cytario.prontoforms.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.cytario.prontoforms.AppStartService;
import com.cytario.prontoforms.Host;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void firstStartRegistersTheDeviceAndRoutesToLogin() {
        Host.started();
        // Starting the host registers exactly one device on the stub server.
        assertEquals(1, Host.server().getState().devices.size());

        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void oldStorageIsUpgradedBeforeLogin() {
        Host.started();
        // With storage at version 4 the launch screen chooses upgrade over login, and the upgrade
        // raises the version to 5.
        UserSettings.getInstance().saveStorageVersion(4);

        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent upgrade = shadowOf(launch).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());

        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class, upgrade).setup().get();
        assertEquals(AppStartService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getClassName());
        // The upgrade completes asynchronously, so the test polls until the activity is finishing
        // before checking its label and result.
        Host.until("upgrade", activity::isFinishing);
        assertEquals(activity.getString(R.string.upgrading), ((TextView) activity.findViewById(R.id.message_label)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(5, UserSettings.getInstance().getStorageVersion());

        // Robolectric builds each activity on its own, so the upgrade's result is handed to the
        // launch screen by hand. Only then does login start.
        shadowOf(launch).receiveResult(upgrade, Activity.RESULT_OK, null);
        assertEquals(LoginActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    }
}
