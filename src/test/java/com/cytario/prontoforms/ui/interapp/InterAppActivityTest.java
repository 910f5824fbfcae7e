/*
 * Follows a link from another app through each screen it passes while a user is signed in: the
 * entry activity, the launch router, home, and then the main screen. Each step builds the next
 * activity from the intent the previous one started. It checks that the link keeps its inter-app
 * flag and its data along the way.
 */
package com.cytario.prontoforms.ui.interapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.cytario.prontoforms.Host;
import com.cytario.prontoforms.MainActivity;
import com.cytario.prontoforms.SignIn;
import com.cytario.prontoforms.ui.HomeActivity;
import com.cytario.prontoforms.ui.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterAppActivityTest {

    @Test
    public void linkFromAnotherAppReachesHomeOfTheSignedInUserAndItsList() {
        // The user must be signed in first, or the router would not send the link on to home.
        SignIn.as("sam", "Field123");
        // The x-success parameter is URL-encoded, so it is one value in the query.
        Uri link = Uri.parse("mobileforms://x-callback-url/list?x-source=Other&x-success=other%3A%2F%2Fdone");

        InterAppActivity entry = Robolectric.buildActivity(InterAppActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        Intent launch = shadowOf(entry).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
        // The entry screen marks the launch intent as inter-app, and that mark has to survive
        // every hop.
        assertTrue(InterAppActivity.isFromInterApp(launch));

        LaunchActivity router = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        Intent home = shadowOf(router).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(InterAppActivity.isFromInterApp(home));
        // Home receives the original link as its data, unchanged.
        assertEquals(link, home.getData());

        HomeActivity screen = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // Home starts the main screen only after some work, so the test waits until a started
        // activity is pending.
        Host.until("main screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(link, main.getData());
    }
}
