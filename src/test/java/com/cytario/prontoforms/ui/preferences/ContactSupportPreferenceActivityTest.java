package com.cytario.prontoforms.ui.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceFragment;

import com.cytario.prontoforms.Host;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.Ui;
import com.cytario.prontoforms.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ContactSupportPreferenceActivityTest {

    @Test
    public void supportRowsComeFromTheServerAndTheEmailRowWritesToSupport() throws Exception {
        // Starting the app first fetches the support details from the server that the rows below
        // display.
        Host.started();
        // Registers an activity that accepts ACTION_SEND of text/plain, so the email row has an
        // app to send to.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(mail);
        packages.addIntentFilterForActivity(mail, send);

        ContactSupportPreferenceActivity screen = Robolectric.buildActivity(ContactSupportPreferenceActivity.class).setup().get();
        PreferenceFragment support = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.container_fragment);
        assertEquals("https://help.northwind.example", support.findPreference("supportwebaddress").getSummary().toString());
        assertEquals("+1 613 555 0199", support.findPreference("supportphonenumber").getSummary().toString());
        // All three summaries come from the server data loaded when the app started.
        assertEquals("help@northwind.example", support.findPreference("supportemail").getSummary().toString());

        Ui.tap(support, "supportemail");
        Intent email = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The recipient arrives as a one-element EXTRA_EMAIL array holding the support email.
        assertArrayEquals(new String[]{"help@northwind.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
