/*
 * Drives the main preferences screen: the version row, the licences dialog, the rate-the-app path,
 * reset-all, the quality lists, and the web portal link on a tablet-sized screen. The fragment
 * helper finds the preferences fragment by tag, and dialogs are confirmed through Ui. Reset-all
 * should finish the screen with its result code, and the portal link must carry the one-time token
 * the stub server issued.
 */
package com.cytario.prontoforms.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.cytario.prontoforms.Host;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.SignIn;
import com.cytario.prontoforms.Ui;
import com.cytario.prontoforms.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ProntoFormsPreferenceActivityTest {

    @Test
    public void versionLicencesRateAndResetAll() {
        ProntoFormsPreferenceActivity screen = Robolectric.buildActivity(ProntoFormsPreferenceActivity.class).setup().get();
        PreferenceFragment settings = fragment(screen);
        // Only the start of the title is compared, so any text after "Version 8.1.1" is allowed.
        assertTrue(settings.findPreference("version_screen").getTitle().toString().startsWith("Version 8.1.1"));

        Ui.tap(settings, "licenses_dialog");
        assertEquals(screen.getString(R.string.LicensesDialogMessage), Ui.message(Ui.dialog(screen, "LicensesDialog")));

        Ui.tap(settings, "feedback");
        // Confirming the feedback dialog leads to the positive-feedback dialog, whose first choice
        // opens the store page for the app.
        Ui.ok(Ui.dialog(screen, "FeedbackDialog"));
        ListView choices = ((AlertDialog) Ui.dialog(screen, "PositiveFeedbackDialog")).getListView();
        choices.performItemClick(null, 0, 0);
        assertEquals("market://details?id=com.prontoforms.mobileforms", shadowOf(screen).getNextStartedActivity().getDataString());

        Ui.tap(settings, "reset");
        // Confirming reset-all finishes the screen with the reset-all result code for the caller
        // to act on.
        Ui.ok(Ui.dialog(screen, "ResetDialog"));
        assertTrue(screen.isFinishing());
        assertEquals(ProntoFormsPreferenceFragment.RESULT_RESET_ALL_REQUIRED, shadowOf(screen).getResultCode());
    }

    @Test
    public void aQualityPickedInItsListIsThePreferencesValue() {
        ProntoFormsPreferenceActivity screen = Robolectric.buildActivity(ProntoFormsPreferenceActivity.class).setup().get();
        PreferenceFragment settings = fragment(screen);
        for (String key : new String[] {"audio_quality", "photo_quality"}) {
            Ui.tap(settings, key);
            ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
            // The adapter builds a fresh view for row 2, not the one on screen; clicking its
            // clickable row picks the third entry.
            rows.getAdapter().getView(2, null, rows).findViewById(R.id.clickable_row).performClick();
            Host.step();
            ListPreference quality = (ListPreference) settings.findPreference(key);
            // The preference's value must be the third entry value, index 2, of its own list.
            assertEquals(quality.getEntryValues()[2], quality.getValue());
        }
        // For audio, the third entry value is stored in the settings as "High".
        assertEquals("High", UserSettings.getInstance().getAudioSaveQuality());
    }

    /**
     * Runs with the smallest-width 600dp resource qualifier, a tablet-sized configuration.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void webPortalOpensAOneTimeLoginLink() throws Exception {
        SignIn.as("dana", "Admin123");
        // Registers a browser for http VIEW intents so the portal link can be opened.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, web);

        ProntoFormsPreferenceActivity screen = Robolectric.buildActivity(ProntoFormsPreferenceActivity.class).setup().get();
        Ui.tap(fragment(screen), "portalLaunch");
        // The portal opens only after its warning dialog is confirmed, and the link is fetched
        // from the server, hence the wait.
        Ui.ok(Ui.dialog(screen, "WebPortalWarningDialog"));
        Host.until("portal link", () -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The token is read back from the first entry the server holds, and the link must carry it
        // with the target "/" encoded as %2F.
        String token = Host.server().getState().portalTokens.keySet().iterator().next();
        assertEquals(Host.server().getBaseUrl() + "/portal/login?token=" + token + "&target=%2F", open.getDataString());
    }

    private static PreferenceFragment fragment(ProntoFormsPreferenceActivity screen) {
        // The fragment is found by its tag rather than by a container id.
        return (PreferenceFragment) screen.getFragmentManager().findFragmentByTag("ProntoFormsPreferenceFragment");
    }
}
