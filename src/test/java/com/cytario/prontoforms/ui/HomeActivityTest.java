/*
 * Exercises the home screen through three cases. The first covers tile order, labels and counts
 * and which list a tile opens. The second is an on-demand sync that brings a new dispatch and
 * later meets an expired password. The third is the prompt for a form that was left open. Each
 * test changes the stub server's State or local storage first, then drives the screen through the
 * Screens, Host and Ui helpers.
 */
package com.cytario.prontoforms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytario.forms.Form;
import com.cytario.forms.activitytasks.FormSaveTask;
import com.cytario.forms.manage.ApplicationManager;
import com.cytario.forms.manage.Request;
import com.cytario.forms.manage.SyncSteps;
import com.cytario.prontoforms.ChangePasswordActivity;
import com.cytario.prontoforms.FormActivity;
import com.cytario.prontoforms.Host;
import com.cytario.prontoforms.MainActivity;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.Screens;
import com.cytario.prontoforms.SignIn;
import com.cytario.prontoforms.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void tilesFollowTheTeamsTabsWithCountsAndOpenTheChosenList() {
        HomeActivity home = Screens.home();
        ViewGroup grid = (ViewGroup) home.findViewById(R.id.container_navigation);
        // The expected order of the tiles in the navigation container. The loop checks that the
        // child at each index has that id and is visible.
        int[] tiles = {R.id.navigation_forms, R.id.navigation_inbox, R.id.navigation_drafts, R.id.navigation_sent};
        for (int i = 0; i < tiles.length; i++) {
            assertEquals(tiles[i], grid.getChildAt(i).getId());
            assertEquals(View.VISIBLE, grid.getChildAt(i).getVisibility());
        }
        // The data-source tile is hidden, while the sent tile shows the "sent" string as its
        // label.
        assertEquals(View.GONE, home.findViewById(R.id.navigation_data_source).getVisibility());
        assertEquals(home.getString(R.string.sent), text(home, R.id.navigation_sent_label));
        assertEquals("1", text(home, R.id.count_inbox));
        // The drafts count reads as empty text rather than a number, while the inbox shows "1".
        assertEquals("", text(home, R.id.count_drafts));
        assertEquals(View.VISIBLE, home.findViewById(R.id.team_logo).getVisibility());

        home.findViewById(R.id.navigation_inbox).performClick();
        ShadowActivity.IntentForResult started = Screens.startedForResult(home, MainActivity.class);
        // A tile starts MainActivity for a result with request code 2. Intents are compared
        // through toUri(0) because Intent does not define value equality.
        assertEquals(2, started.requestCode);
        assertEquals(MainActivity.makeIntent(home, R.id.navigation_inbox).toUri(0), started.intent.toUri(0));
    }

    @Test
    public void syncOnDemandBringsNewItemsAndAnExpiredPasswordAsksForANewOne() {
        HomeActivity home = Screens.home();
        // Adds a second dispatch on the server, so the next sync should raise the inbox count from
        // 1 to 2.
        Screens.copy("5001", "5002", "Site Inspection - North Depot");
        Screens.sync(() -> Screens.pick(Screens.menu(home), R.id.action_reconcile));
        // The count changes only once the sync has finished in the background, so it is polled
        // until it reads "2".
        Host.until("new dispatch counted", () -> "2".equals(text(home, R.id.count_inbox)));

        State state = Host.server().getState();
        // Sets the expired flag on exactly one user and clears it on all others, while holding the
        // state object's monitor.
        synchronized (state) {
            for (State.User user : state.users) {
                user.passwordExpired = "sam".equals(user.username);
            }
        }
        Screens.sync(() -> Screens.pick(Screens.menu(home), R.id.action_reconcile));
        // With the password expired, the next sync must start ChangePasswordActivity with the
        // intent built by makeExpiredIntent.
        assertEquals(ChangePasswordActivity.makeExpiredIntent(home).toUri(0),
                Screens.started(home, ChangePasswordActivity.class).toUri(0));
    }

    @Test
    public void aFormLeftOpenIsRecoveredOrDiscarded() {
        SignIn.as("sam", "Field123");
        Form form = SyncSteps.open("fd-inspection");
        // Calling doInBackground directly saves the form's summary at once. The form is then
        // recorded as open before the home screen is shown.
        new FormSaveTask(RuntimeEnvironment.getApplication(), new Request.SaveSummary(form)).doInBackground();
        String id = form.getDataRecordMetadata().getId();

        HomeActivity home = Screens.showHome();
        Dialog dialog = Screens.dialogAfter(null);
        // Showing home with a form still open brings up a dialog carrying the open-form message.
        assertEquals(home.getString(R.string.OpenFormDialogMessage), Ui.message(dialog));
        Ui.ok(dialog);
        // OK on the prompt opens FormActivity with the intent for the saved record's id.
        assertEquals(FormActivity.makeDataRecordIntent(home, id).toUri(0), Screens.started(home, FormActivity.class).toUri(0));

        Screens.showHome();
        // The form is still recorded as open, so a second visit to home prompts again. The
        // negative button chooses to discard it this time.
        Ui.press(Screens.dialogAfter(dialog), DialogInterface.BUTTON_NEGATIVE);
        // The discard completes asynchronously, so the test polls until getOpenForm returns null.
        Host.until("open form discarded", () -> ApplicationManager.getInstance().getOpenForm() == null);
        assertNull(ApplicationManager.getInstance().getOpenForm());
    }

    /**
     * Reads the text of the view with this id as a String. A view with that id that is not a
     * TextView would throw ClassCastException.
     */
    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
