/*
 * Robolectric tests of the inbox screen reached through the home screen's inbox tile, driven by
 * the Screens stack and Host polling against the stub server's shared state. The first test checks
 * the four tab titles and the priority grouping. It then opens the dispatched record, edits and
 * saves it outside the UI, and uses the row action mode to reset, email and decline it. The second
 * test runs a decline after the paused screen has saved its state and waits for the inbox to show
 * its list again. The third resets two selected records in one action.
 */
package com.cytario.prontoforms;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.cytario.forms.Form;
import com.cytario.forms.activitytasks.FormSaveTask;
import com.cytario.forms.manage.ReconcileRequest;
import com.cytario.forms.manage.SyncSteps;
import com.cytario.forms.manage.Request;
import com.cytario.prontoforms.adapters.DataRecordMetadataAdapter;
import com.cytario.prontoforms.content.DataRecordFormLoader;
import com.cytario.prontoforms.ui.InboxPriorityListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InboxListFragmentTest {

    /**
     * Title the first sync gives the dispatched record; a reset brings a row's title back to it.
     */
    private static final String DISPATCH = "Site Inspection - River Pump Station";

    @Test
    public void tabsFollowTheDispatchDetailsAndRecordsAreResetEmailedAndDeclined() {
        // Gives the email action at the end an installed app taking ACTION_SEND, so the chooser's
        // intent can be read back.
        Screens.installAppFor(Intent.ACTION_SEND);
        MainActivity main = Screens.tile(Screens.home(), R.id.navigation_inbox);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
        // The tabs are added after the screen starts, so the test polls for all four rather than
        // reading the count at once.
        Host.until("tabs", () -> tabs.getTabCount() == 4);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        assertEquals(asList(main.getString(R.string.inbox_tab_list), main.getString(R.string.inbox_tab_due_date),
                main.getString(R.string.inbox_tab_priority), main.getString(R.string.inbox_tab_map)), titles);
        // Priority tab: its list reaches 2 rows, the "High" header and the dispatched record under
        // it.
        tabs.getTabAt(2).select();
        InboxPriorityListFragment byPriority = Screens.fragment(main, InboxPriorityListFragment.class);
        assertEquals(asList("High", DISPATCH), Screens.texts(Screens.list(byPriority.getView(), 2)));
        tabs.getTabAt(0).select();

        // The list tab shows the one dispatched record; its id, read from the adapter, builds the
        // intent the tap must start.
        RecyclerView list = Screens.list(Screens.fragment(main, InboxListFragment.class).getView(), 1);
        String id = ((DataRecordMetadataAdapter) list.getAdapter()).getMetadataItem(0).getId();
        Screens.tap(list, 0);
        // Intent has no value equality, so both intents are compared through their URI form.
        assertEquals(FormActivity.makeDataRecordIntent(main, id, false).toUri(0), Screens.started(main, FormActivity.class).toUri(0));

        // Edits the answer and saves it as the form screen would, then polls until the row shows
        // the new title.
        Form changed = new DataRecordFormLoader(main, id).loadInBackground();
        changed.getDataRecordWrapper().getQuestion("q-site").setAnswer("Old Mill");
        new FormSaveTask(main, new Request.Save(changed)).doInBackground();
        Host.until("changed record listed", () -> Screens.texts(Screens.list(main, 1)).equals(singletonList("Site Inspection - Old Mill")));
        // A long press starts the action mode whose menu holds reset, email and decline.
        Screens.press(Screens.list(main, 1), 0);
        Screens.pick(Screens.actionMode(main), R.id.reset);
        Ui.ok(Screens.dialog(main, "revertDialog"));
        Host.until("record reset", () -> Screens.texts(Screens.list(main, 1)).equals(singletonList(DISPATCH)));

        Screens.press(Screens.list(main, 1), 0);
        Screens.pick(Screens.actionMode(main), R.id.email);
        // The chooser wraps the email intent; its text must carry "stuck_drs".
        assertTrue(Screens.chosen(main).getStringExtra(Intent.EXTRA_TEXT).contains("stuck_drs"));

        Screens.press(Screens.list(main, 1), 0);
        Screens.pick(Screens.actionMode(main), R.id.decline);
        // Screens.sync listens for the sync-completed broadcast before the OK tap, so the server
        // holds the decline when the count is read.
        Screens.sync(() -> Ui.ok(Screens.dialog(main, "declineDialog")));
        assertEquals(1, Host.server().getState().declined.size());
        // Waits until the declined record has left the list, which reaches 0 rows.
        Screens.list(main, 0);
    }

    @Test
    public void aDeclineThatEndsAfterTheInboxSavedItsStateShowsTheEmptyList() {
        MainActivity main = Screens.tile(Screens.home(), R.id.navigation_inbox);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
        Host.until("tabs", () -> tabs.getTabCount() == 4);
        // The decline is built from the first row's metadata instead of the action mode, so it can
        // run after the state is saved.
        ReconcileRequest decline = new ReconcileRequest.Decline();
        decline.addDataRecordMetadata(((DataRecordMetadataAdapter) Screens.list(
                Screens.fragment(main, InboxListFragment.class).getView(), 1).getAdapter()).getMetadataItem(0));

        // Paused, the screen saves its state before it stops (as Android does before 9); the decline then empties the inbox.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(main, new Bundle());
        // The decline runs while the screen is paused with its state saved.
        SyncSteps.reconcile(decline);
        InboxFragment inbox = Screens.fragment(main, InboxFragment.class);
        // Passes once the inbox's child manager holds a fragment in the container again.
        Host.until("the list alone", () -> inbox.getChildFragmentManager().findFragmentById(R.id.container_fragment) != null);
    }

    @Test
    public void resetRevertsEverySelectedRecord() {
        // Copies item 5001 as 5002 named "Site Inspection - North Depot", so the first sync lists
        // two records and the list waits for 2 rows.
        Screens.copy("5001", "5002", "Site Inspection - North Depot");
        MainActivity main = Screens.tile(Screens.home(), R.id.navigation_inbox);
        DataRecordMetadataAdapter rows = (DataRecordMetadataAdapter) Screens.list(Screens.fragment(main, InboxListFragment.class).getView(), 2).getAdapter();
        // Each record gets its own answer, "Old Mill 0" and "Old Mill 1", so the listing shows
        // that both changed.
        for (int i = 0; i < 2; i++) {
            Form changed = new DataRecordFormLoader(main, rows.getMetadataItem(i).getId()).loadInBackground();
            changed.getDataRecordWrapper().getQuestion("q-site").setAnswer("Old Mill " + i);
            new FormSaveTask(main, new Request.Save(changed)).doInBackground();
        }
        Host.until("changed records listed", () -> Screens.texts(Screens.list(main, 2)).equals(asList("Site Inspection - Old Mill 0", "Site Inspection - Old Mill 1")));

        // The long press selects row 0 and starts the action mode; the tap on row 1 then adds it,
        // since both rows must come back reset.
        Screens.press(Screens.list(main, 2), 0);
        Screens.tap(Screens.list(main, 2), 1);
        Screens.pick(Screens.actionMode(main), R.id.reset);
        Ui.ok(Screens.dialog(main, "revertDialog"));
        // Both original titles return, North Depot first, then the dispatch.
        Host.until("records reset", () -> Screens.texts(Screens.list(main, 2)).equals(asList("Site Inspection - North Depot", DISPATCH)));
    }
}
