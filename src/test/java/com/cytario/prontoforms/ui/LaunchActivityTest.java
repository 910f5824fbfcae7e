package com.cytario.prontoforms.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cytario.prontoforms.Host;
import com.cytario.prontoforms.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void firstStartRegistersTheDeviceAndRoutesToLogin() {
        Host.until("device registration", () -> UserSettings.getInstance().isDeviceRegistered());
        assertEquals(1, Host.server().getState().devices.size());

        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
