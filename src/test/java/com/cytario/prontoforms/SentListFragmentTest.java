/*
 * Drives the outbox/sent tile of the home screen through the app's own screens while reading and
 * changing the stub server's state. The first test signs in, queues two timesheets for upload,
 * then checks the tile label and count, opening a record's summary, and uploading or deleting rows
 * from the action mode. The other two tests put sent items into the server state and check the
 * status line, the refresh, viewing a document, asking for an edit and showing an error. Server
 * state is always changed before the screen that loads it is opened.
 */
package com.cytario.prontoforms;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytario.forms.Form;
import com.cytario.forms.manage.ApplicationStore;
import com.cytario.forms.manage.SyncSteps;
import com.cytario.prontoforms.data.EncryptedFileProvider;
import com.cytario.prontoforms.ui.FormSummaryActivity;
import com.cytario.prontoforms.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class SentListFragmentTest {

    @Test
    public void outboxRecordsOpenTheirSummaryAndAreUploadedOrDeletedFromTheActionMode() {
        State state = Host.server().getState();
        // This runs before signing in, so the server already holds a configuration whose fourth
        // tab is Outbox when the app first loads it; that is why the tile label below is the
        // outbox string.
        state.items.get("configuration-northwind").content =
                "{\"tabs\": [\"Forms\", \"Inbox\", \"Drafts\", \"Outbox\"]}".getBytes(StandardCharsets.UTF_8);
        SignIn.as("sam", "Field123");
        // Ann's form is kept so that its record id can be compared with the summary intent further
        // down.
        Form ann = upload("Ann");
        upload("Bob");
        HomeActivity home = Screens.showHome();
        assertEquals(home.getString(R.string.outbox), ((TextView) home.findViewById(R.id.navigation_sent_label)).getText().toString());
        // The count of 2 comes from the two saveForUpload calls made through upload.
        assertEquals("2", ((TextView) home.findViewById(R.id.count_sent)).getText().toString());

        MainActivity main = Screens.tile(home, R.id.navigation_sent);
        assertEquals(main.getString(R.string.outbox), main.getTitle().toString());
        // The number passed follows the rows expected: two queued uploads here, one after Ann is
        // uploaded, and none after Bob is deleted.
        RecyclerView list = Screens.list(main, 2);
        assertEquals(asList("Timesheet - Ann", "Timesheet - Bob"), Screens.texts(list));
        Screens.tap(list, 0);
        // Intent does not override equals, so the two intents are compared through their toUri
        // strings.
        assertEquals(FormSummaryActivity.newInstance(main, ann.getDataRecordMetadata().getId(), true).toUri(0),
                Screens.started(main, FormSummaryActivity.class).toUri(0));

        Screens.press(list, 0);
        // The upload runs inside Screens.sync, so the server has received Ann's record before
        // received is checked.
        Screens.sync(() -> Screens.pick(Screens.actionMode(main), R.id.upload));
        assertTrue(received("Ann"));
        assertEquals(singletonList("Timesheet - Bob"), Screens.texts(Screens.list(main, 1)));

        Screens.press(Screens.list(main, 1), 0);
        Screens.pick(Screens.actionMode(main), R.id.delete);
        // Deleting asks for confirmation in the dialog tagged deleteDialog, and nothing is removed
        // until its OK is pressed.
        Ui.ok(Screens.dialog(main, "deleteDialog"));
        // Waiting for an empty list means the delete has finished before the store is checked.
        Screens.list(main, 0);
        assertTrue(ApplicationStore.getInstance().getUploads().isEmpty());
        // Bob was deleted locally before any upload, so no sent item on the server carries his
        // name.
        assertTrue(!received("Bob"));
    }

    @Test
    public void sentRecordsAreRefreshedDownloadedAndSentBackForEditing() throws IOException {
        // Sent item 4001 is already in the stub state; setting its sentboxState before the screen
        // opens decides the status shown in the first row.
        State.SentItem seeded = Host.server().getState().sent.get("4001");
        seeded.sentboxState = "Processing";
        // Registers an app for ACTION_VIEW, so that opening a document below has somewhere to go
        // and the chosen intent can be read back.
        Screens.installAppFor(Intent.ACTION_VIEW);
        MainActivity main = Screens.tile(Screens.home(), R.id.navigation_sent);
        RecyclerView list = Screens.list(main, 1);
        assertEquals(singletonList("Timesheet - Sam Okafor"), Screens.texts(list));
        // The status line joins the letter R and the identifier, "R4001", with the localized state
        // text.
        assertEquals("R4001 - " + main.getString(R.string.SentItemStatusProcessing), status(list));

        Screens.tap(list, 0);
        // The server switches to Success only after the tap, so the Success status can appear only
        // after the refresh confirmed next.
        seeded.sentboxState = "Success";
        Screens.sync(() -> Ui.ok(Screens.dialog(main, "sentItemRefreshDialog")));
        // The refresh ends asynchronously, so the status is polled until it reads Success instead
        // of being checked once.
        Host.until("refreshed", () -> ("R4001 - " + main.getString(R.string.SentItemStatusSuccess)).equals(status(Screens.list(main, 1))));

        Screens.tap(Screens.list(main, 1), 0);
        ListView items = ((AlertDialog) Screens.dialog(main, "sentItemDialog")).getListView();
        // For a successful item, entry 0 of the dialog is Edit, and entry 1, clicked next, opens
        // the document.
        assertEquals(main.getString(R.string.SentItemDialogEdit), items.getAdapter().getItem(0));
        items.performItemClick(null, 1, 1);
        Intent shown = Screens.chosen(main);
        Uri document = shown.getData();
        assertEquals(EncryptedFileProvider.AUTHORITY, document.getAuthority());
        assertEquals(seeded.documents.get(0).mimeType, shown.getType());
        // As the viewer app reads it (left open: closing a descriptor needs java.io opened to the host).
        InputStream in = main.getContentResolver().openInputStream(document);
        // Reading through the content resolver, as a viewer app would, must give back the seeded
        // bytes exactly.
        assertArrayEquals(seeded.documents.get(0).data, in.readAllBytes());

        Screens.tap(Screens.list(main, 1), 0);
        ListView edit = ((AlertDialog) Screens.dialog(main, "sentItemDialog")).getListView();
        // Clicking Edit runs inside Screens.sync, so the server's editRequested flag is already
        // set when it is asserted.
        Screens.sync(() -> edit.performItemClick(null, 0, 0));
        assertTrue(seeded.editRequested);
    }

    @Test
    public void aFailedRecordWithoutDocumentsShowsItsError() {
        // A sent item in the Error state with null documents, to cover the dialog of a failed
        // record that has nothing to view.
        State.SentItem failed = new State.SentItem();
        failed.identifier = "4002";
        failed.username = "sam";
        failed.name = "Timesheet - Lee";
        failed.state = failed.sentboxState = "Error";
        failed.errorMessage = "The record could not be processed.";
        failed.created = failed.uploaded = failed.lastUpdated = "2024-06-01T10:00:00Z";
        failed.documents = null;
        Host.server().getState().sent.put(failed.identifier, failed);
        MainActivity main = Screens.tile(Screens.home(), R.id.navigation_sent);
        // Two rows are expected, the seeded 4001 and this one, and the new item comes first.
        RecyclerView list = Screens.list(main, 2);
        assertEquals("Timesheet - Lee", Screens.texts(list).get(0));

        Screens.tap(list, 0);
        ListView items = ((AlertDialog) Screens.dialog(main, "sentItemDialog")).getListView();
        // For a failed item, entry 1 of the dialog is View error instead of a document.
        assertEquals(main.getString(R.string.SentItemDialogViewError), items.getAdapter().getItem(1));
        items.performItemClick(null, 1, 1);
        assertEquals(failed.errorMessage, Ui.message(Screens.dialog(main, "errorMessageDialog")));
    }

    /**
     * Opens the fd-timesheet definition, answers q-employee and queues the form for upload; the
     * saved form is returned so that callers can read its record id.
     */
    private static Form upload(String employee) {
        Form form = SyncSteps.open("fd-timesheet");
        form.getDataRecordWrapper().getQuestion("q-employee").setAnswer(employee);
        return SyncSteps.saveForUpload(form);
    }

    /**
     * Looks for the name as a quoted JSON string in each record the server received; the quotes
     * keep "Ann" from matching a longer name such as "Annabel".
     */
    private static boolean received(String employee) {
        for (State.SentItem item : Host.server().getState().sent.values()) {
            if (item.record != null && item.record.toString().contains("\"" + employee + "\"")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads only the first visible row, so it is used only while the item under test sits at
     * position 0.
     */
    private static String status(RecyclerView list) {
        return ((TextView) list.getChildAt(0).findViewById(R.id.reference_number_and_state)).getText().toString();
    }
}
