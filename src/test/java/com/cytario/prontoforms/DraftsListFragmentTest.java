/*
 * Tests the drafts list reached from the home tile: tapping opens a draft, and the action mode's
 * actions delete drafts or send one by email. Drafts are made with Screens.draft, and Screens.list
 * waits for a given number of rows. Email and send-logs upload a file to the server's storage and
 * hand its link to the email app, and stored() reads that object back by the link's path. The last
 * test makes writing a draft's model fail and checks that the attachment backup of the opened
 * draft survives.
 */
package com.cytario.prontoforms;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.Form;
import com.cytario.forms.activitytasks.FormSaveTask;
import com.cytario.forms.manage.ApplicationManager;
import com.cytario.forms.manage.AttachmentStore;
import com.cytario.forms.manage.Request;
import com.cytario.forms.manage.SyncSteps;
import com.cytario.prontoforms.content.DataRecordFormLoader;
import com.cytario.prontoforms.data.v4_0.DataRecordOpenHelper;
import com.cytario.prontoforms.data.v4_0.DataRecordsTable;
import com.cytario.prontoforms.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class DraftsListFragmentTest {

    @Test
    public void draftsOpenOnTapAndAreDeletedFromTheActionMode() {
        SignIn.as("sam", "Field123");
        Form ann = Screens.draft("fd-timesheet", "q-employee", "Ann");
        Screens.draft("fd-timesheet", "q-employee", "Bob");
        HomeActivity home = Screens.showHome();
        // The home tile's counter shows both drafts.
        assertEquals("2", ((TextView) home.findViewById(R.id.count_drafts)).getText().toString());

        MainActivity main = Screens.tile(home, R.id.navigation_drafts);
        RecyclerView list = Screens.list(main, 2);
        assertEquals(asList("Timesheet - Ann", "Timesheet - Bob"), Screens.texts(list));
        Screens.tap(list, 0);
        assertEquals(FormActivity.makeDataRecordIntent(main, ann.getDataRecordMetadata().getId()).toUri(0),
                Screens.started(main, FormActivity.class).toUri(0));

        // A long press starts the action mode, and further taps add rows to the selection.
        Screens.press(list, 0);
        Menu mode = Screens.actionMode(main);
        assertTrue(mode.findItem(R.id.email).isVisible());
        Screens.tap(list, 1);
        // Email is offered only while one draft is selected.
        assertFalse(mode.findItem(R.id.email).isVisible());
        Screens.pick(mode, R.id.delete);
        Ui.ok(Screens.dialog(main, "deleteDialog"));
        // The list is expected to reach zero rows once the delete is confirmed, and the action
        // mode is closed.
        Screens.list(main, 0);
        assertEquals(null, Screens.actionMode(main));
    }

    @Test
    public void emailAndSendLogsHandTheUploadedLinkToTheEmailApp() throws IOException {
        SignIn.as("sam", "Field123");
        // An app that handles ACTION_SEND must be installed, or there is no email app to choose.
        Screens.installAppFor(Intent.ACTION_SEND);
        Screens.draft("fd-timesheet", "q-employee", "Ann");
        MainActivity main = Screens.tile(Screens.showHome(), R.id.navigation_drafts);
        Screens.press(Screens.list(main, 1), 0);
        Screens.pick(Screens.actionMode(main), R.id.email);
        Intent email = Screens.chosen(main);
        assertEquals(main.getString(R.string.support_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The email goes to the support address, and its text is the link to a zip whose
        // data-record.json holds the draft's answer.
        assertTrue(entry(stored(email.getStringExtra(Intent.EXTRA_TEXT)), "data-record.json").contains("Ann"));

        ApplicationManager.getInstance().processRequest(new Request.SendLogs(false));
        // stored fails the test if the logs link names nothing in storage.
        stored(Screens.chosen(main).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aDraftWhoseModelCannotBeWrittenKeepsTheAttachmentBackupOfTheOpenedDraft() throws Exception {
        SignIn.as("sam", "Field123");
        Form form = Screens.draft("fd-inspection", "q-inspector", "Lee");
        SyncSteps.attach(form, "q-signature", "signature-png".getBytes(StandardCharsets.UTF_8));
        // Reopening the draft through its loader is what writes the attachment backup, in a folder
        // named by client unique id, suffix and snapshot version.
        Form opened = new DataRecordFormLoader(RuntimeEnvironment.getApplication(), form.getDataRecordMetadata().getId()).loadInBackground();
        DataRecordMetadata metadata = opened.getDataRecordMetadata();
        File backup = new File(AttachmentStore.getInstance().getAttachmentsDirectory(),
                metadata.getClientUniqueId() + AttachmentStore.BACKUP_FOLDER_SUFFIX + "-" + metadata.getSnapshotVersion());
        assertTrue(backup.exists());

        // The draft's file path is taken by a directory, so writing the model fails.
        File model = new File(DataRecordOpenHelper.getInstance(RuntimeEnvironment.getApplication()).openReadable().getPath()
                + "-files/" + DataRecordsTable.TABLE_NAME, metadata.getId());
        // A directory now sits where the draft's model file was, so FormSaveTask cannot write it,
        // and the backup must still exist afterwards.
        assertTrue(model.delete() && model.mkdir());
        new FormSaveTask(RuntimeEnvironment.getApplication(), new Request.Save(opened)).doInBackground();
        assertTrue(backup.exists());
    }

    /** The object the link names, as the server's storage holds it. */
    private static byte[] stored(String link) {
        // The storage key is the link's path without its leading slash; a missing object fails
        // with the link as the message.
        byte[] data = Host.server().getStoredObjects().get(Uri.parse(link).getPath().substring(1));
        assertNotNull(link, data);
        return data;
    }

    private static String entry(byte[] zip, String name) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Each getNextEntry moves the stream to that entry, so readAllBytes reads only the
            // matching entry; null means no entry had the name.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.getName().equals(name)) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }
}
