/*
 * Exercises the jobs queued besides a plain sync against the stub server, each test signing in
 * first so the first sync has filled the local lists. Requests go through SyncSteps: reconcile
 * waits for the service's completion broadcast, and run waits until ApplicationManager stops
 * running and hands back the same request with its result. Assertions read both the server's
 * State, which the tests also change directly between syncs, and the app's content provider lists.
 * The forced-actions test depends on call order, because each reconcile carries out and removes
 * one forced action from the seat's list.
 */
package com.cytario.forms.manage;

import static com.cytario.forms.manage.SyncSteps.column;
import static com.cytario.forms.manage.SyncSteps.reconcile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cytario.forms.DataRecordMetadata;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.Host;
import com.cytario.prontoforms.SignIn;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.data.ItemsTable;
import com.cytario.prontoforms.data.v4_0.DataRecordsTable;
import com.cytario.prontoforms.utils.IOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipInputStream;

import stubserver.State;

/** The jobs the app queues besides a plain sync: decline, edit, download, stuck records and logs, forced actions. */
@RunWith(RobolectricTestRunner.class)
public class SyncRequestsTest {

    /**
     * Reads to the end of whatever stream it is given and then closes it; for a ZipInputStream
     * that means only the current entry is returned.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtils.copy(in, out);
        in.close();
        return out.toByteArray();
    }

    /** The object an upload URL names in the server's storage. */
    private static byte[] stored(Object url) {
        // The storage key is the URL with the base URL and the slash after it removed, so base +
        // "/" + key yields key; the cast fails if the additional info is not a String, and a
        // missing key gives null.
        return Host.server().getStoredObjects().get(((String) url).substring(Host.server().getBaseUrl().length() + 1));
    }

    @Test
    public void declinedDispatchLeavesTheInbox() {
        SignIn.as("sam", "Field123");
        // The signed-in account is expected to have at least one dispatch in the inbox; get(0)
        // throws if the first sync left the inbox empty.
        DataRecordMetadata dispatch = SyncSteps.rows(DataRecordsTable.CONTENT_INBOX_URI, DataRecordsTable::parse).get(0);
        ReconcileRequest decline = new ReconcileRequest.Decline();
        decline.addDataRecordMetadata(dispatch);

        // Success alone is not enough: the server must record the client unique id as declined and
        // drop item "5001", and the local inbox row must be gone too.
        assertTrue(reconcile(decline).isSuccessful());
        State state = Host.server().getState();
        assertTrue(state.declined.contains(dispatch.getClientUniqueId()));
        assertFalse(state.items.containsKey("5001"));
        assertTrue(column(DataRecordsTable.CONTENT_INBOX_URI, "_name").isEmpty());
    }

    @Test
    public void editedSentRecordComesBackToTheInbox() {
        SignIn.as("sam", "Field123");

        // The server's sent entry "4001" must be flagged for editing, and the record must be back
        // in the local inbox after the same reconcile.
        assertTrue(reconcile(new ReconcileRequest.EditSentDataRecord("4001")).isSuccessful());
        assertTrue(Host.server().getState().sent.get("4001").editRequested);
        assertTrue(column(DataRecordsTable.CONTENT_INBOX_URI, "_name").contains("Timesheet - Sam Okafor"));
    }

    @Test
    public void sentDocumentIsDownloadedEncrypted() throws Exception {
        SignIn.as("sam", "Field123");
        // The expected bytes and MIME type come straight from the server's first document of sent
        // record "4001".
        State.Document document = Host.server().getState().sent.get("4001").documents.get(0);
        Request download = new Request.Download();
        download.setIdentifier("4001");
        download.setDocumentIdentifier(document.identifier);

        // run returns the request it was given, and the download's result sits in its additional
        // info.
        DownloadResponse response = (DownloadResponse) SyncSteps.run(download).getAdditionalInfo();
        assertEquals(document.mimeType, response.getMimeType());
        // The downloaded file is stored encrypted, so it is read back through EncryptionManager
        // before being compared with the server's plain bytes.
        assertArrayEquals(document.data, read(EncryptionManager.getInstance().createInputStream(response.getFile())));
    }

    @Test
    public void stuckRecordAndLogsGoToCloudStorage() throws Exception {
        SignIn.as("sam", "Field123");
        // Saving one record for upload gives the Email request something to send from
        // getUploads().
        SyncSteps.saveForUpload(SyncSteps.open("fd-timesheet"));
        Request email = new Request.Email(false);
        email.addDataRecordMetadata(ApplicationStore.getInstance().getUploads().get(0));

        // The additional info of an Email request is the URL of the uploaded archive, under the
        // stuck-records path.
        String url = (String) SyncSteps.run(email).getAdditionalInfo();
        assertNull(email.getException());
        assertTrue(url.contains("/stuck_drs/"));
        // Only the first zip entry is read, and it must mention the form iteration id.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(stored(url)));
        zip.getNextEntry();
        assertTrue(new String(read(zip), StandardCharsets.UTF_8).contains("fd-timesheet"));

        // SendLogs runs only after the Email request has finished, because run waits for the
        // manager to be idle first.
        Request logs = SyncSteps.run(new Request.SendLogs(false));
        assertNull(logs.getException());
        assertTrue(((String) logs.getAdditionalInfo()).contains("/logs/"));
        assertTrue(stored(logs.getAdditionalInfo()).length > 0);
    }

    @Test
    public void forcedActionsAreCarriedOutAndCleared() {
        SignIn.as("sam", "Field123");
        // The seat is keyed by user and app id, and its forcedActions list is what the server
        // sends; it is edited here between syncs.
        State.Seat seat = Host.server().getState().seat("sam", Constants.getAppId());
        SyncSteps.saveForUpload(SyncSteps.open("fd-timesheet"));

        // Stranded outbox and send logs each end the sync for the screen's follow-up, one at a time.
        seat.forcedActions.addAll(Arrays.asList("SendStrandedOutboxItems", "SendLogs"));
        // The first sync handles only SendStrandedOutboxItems and stops for the screen's
        // follow-up, so SendLogs remains and the saved record is still in the outbox.
        assertTrue(reconcile(new ReconcileRequest.Reconcile()).isSendOutboxItemsRequired());
        assertEquals(Collections.singletonList("SendLogs"), seat.forcedActions);
        assertEquals(1, ApplicationStore.getInstance().getUploads().size());
        assertTrue(reconcile(new ReconcileRequest.Reconcile()).isSendLogsRequested());
        assertTrue(seat.forcedActions.isEmpty());

        // editItem keeps lastUpdated, so only the ResetForms action makes the next sync fetch the
        // renamed form.
        SyncSteps.editItem("fd-timesheet", "\"name\": \"Timesheet\"", "\"name\": \"Timesheet 2\"");
        seat.forcedActions.add("ResetForms");
        assertTrue(reconcile(new ReconcileRequest.Reconcile()).isSuccessful());
        assertEquals("Timesheet 2", ApplicationStore.getInstance().getFormModel("fd-timesheet").getName());
        assertTrue(seat.forcedActions.isEmpty());

        seat.forcedActions.add("ResetDevice");
        // ResetDevice reports a forced reset, signs the user out and empties the local items list.
        assertTrue(reconcile(new ReconcileRequest.Reconcile()).isForceResetRequired());
        assertTrue(seat.forcedActions.isEmpty());
        assertFalse(UserSettings.getInstance().isAuthenticated());
        assertTrue(column(ItemsTable.CONTENT_ITEMS_URI, "_name").isEmpty());
    }
}
