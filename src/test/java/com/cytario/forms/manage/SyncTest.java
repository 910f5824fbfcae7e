/*
 * Covers device registration and the sync run by ReconcileService against the stub server,
 * including uploads, redownloads, in-memory records and refusals. Each test signs in (which runs a
 * first sync), changes the server's State directly, runs a reconcile or request through SyncSteps,
 * then checks the server state, the outbox and the content provider lists. received() finds what
 * the server got for a record by its client unique id, and it doubles as a polling condition for
 * uploads that do not go through a reconcile.
 */
package com.cytario.forms.manage;

import static com.cytario.forms.manage.SyncSteps.column;
import static com.cytario.forms.manage.SyncSteps.reconcile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.cytario.forms.AccountDetails;
import com.cytario.forms.Form;
import com.cytario.prontoforms.ChangePasswordActivity;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.Host;
import com.cytario.prontoforms.SignIn;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.data.ItemsTable;
import com.cytario.prontoforms.data.SentItemTable;
import com.cytario.prontoforms.data.v4_0.DataRecordsTable;
import com.cytario.prontoforms.ui.FormSendLoaderCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import stubserver.State;

/** Registration and the sync itself (ReconcileService), against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Scans the server's sent items for the matching client id; null means nothing arrived yet,
     * which lets Host.until poll it.
     */
    private static State.SentItem received(String clientUniqueId) {
        for (State.SentItem item : Host.server().getState().sent.values()) {
            if (clientUniqueId.equals(item.clientId)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void registersAndRegistersAgainWhenTheServerLostTheDevice() {
        // The registered flag is set before the support info is stored.
        Host.until("device registration", () -> UserSettings.getInstance().getSupportInfo() != null);
        // Devices are keyed by the app id, and the client type must be the native Android one.
        State state = Host.server().getState();
        assertEquals("NativeAndroid", state.devices.get(Constants.getAppId()).client);
        assertEquals("support-northwind", UserSettings.getInstance().getSupportInfo().getId());
        assertEquals(state.google.clientId, UserSettings.getInstance().getGoogleClientId());

        // Push switched on in the advanced settings registers again.
        state.devices.clear();
        // Both sides have to forget the device: the server's map is cleared and the local flag is
        // reset, otherwise Register would not contact the server.
        ApplicationManager.getInstance().setDeviceRegistered(false);
        SyncSteps.run(new Request.Register());
        assertTrue(state.devices.containsKey(Constants.getAppId()));

        // A sync answered UserDeviceNotFound registers and runs once more.
        SignIn.as("sam", "Field123");
        // With the device gone after sign-in, the sync is refused as UserDeviceNotFound; success
        // plus the device's return show that it registered and ran again.
        state.devices.clear();
        assertTrue(reconcile(new ReconcileRequest.Reconcile()).isSuccessful());
        assertTrue(state.devices.containsKey(Constants.getAppId()));
    }

    @Test
    public void fullSyncFillsTheListsAndUploadsARecordWithItsAttachment() throws Exception {
        SignIn.as("sam", "Field123");
        // Sign-in's first sync fills each list, and the items come back ordered by name.
        assertEquals(Arrays.asList("Site Inspection", "Timesheet"), column(ItemsTable.CONTENT_ITEMS_URI, "_name"));
        assertEquals(Collections.singletonList("Site Inspection - River Pump Station"), column(DataRecordsTable.CONTENT_INBOX_URI, "_name"));
        assertEquals(Collections.singletonList("Timesheet - Sam Okafor"), column(SentItemTable.CONTENT_URI, "name"));
        assertEquals("support-northwind", ApplicationStore.getInstance().readSupportInfo().getId());
        // The sent list becomes the fifth navigation entry, index 4.
        assertEquals("Sent", UserSettings.getInstance().getNavigationItems()[4]);
        assertEquals("user-2", AccountDetails.getInstance(SyncSteps.app()).getUserId());

        Form form = SyncSteps.open("fd-inspection");
        form.getDataRecordWrapper().getQuestion("q-inspector").setAnswer("Lee Inspector");
        byte[] signature = "signature-png".getBytes(StandardCharsets.UTF_8);
        // The signature is written encrypted on the device; the server must still end up with the
        // plain bytes.
        SyncSteps.attach(form, "q-signature", signature);
        SyncSteps.saveForUpload(form);
        // Exactly one record waits in the outbox before the second sync.
        assertEquals(1, ApplicationStore.getInstance().getUploads().size());

        // A second sync: the item list answers 304 and the outbox goes up.
        assertTrue(reconcile(new ReconcileRequest.Reconcile()).isSuccessful());
        assertTrue(ApplicationStore.getInstance().getUploads().isEmpty());
        State.SentItem sent = received(form.getDataRecordMetadata().getClientUniqueId());
        // The server keys uploaded attachments by question id and index, so "attach_q-signature_0"
        // is the first attachment of q-signature.
        assertArrayEquals(signature, sent.attachments.get("attach_q-signature_0").data);
        assertTrue(sent.record.toString().contains("Lee Inspector"));
        // The local sent list must show the identifier the server assigned.
        assertTrue(column(SentItemTable.CONTENT_URI, "identifier").contains(sent.identifier));
    }

    @Test
    public void recordTheServerAlreadyHasCountsAsDelivered() {
        SignIn.as("sam", "Field123");
        Form form = SyncSteps.saveForUpload(SyncSteps.open("fd-timesheet"));
        // The server reports the record's client id as already known, and the test expects the
        // upload to count as delivered and leave the outbox.
        Host.server().getState().declined.add(form.getDataRecordMetadata().getClientUniqueId());

        assertTrue(reconcile(new ReconcileRequest.Reconcile()).isSuccessful());
        assertTrue(ApplicationStore.getInstance().getUploads().isEmpty());
    }

    @Test
    public void recordOfAFormTheServerNoLongerHasLeavesTheOutbox() {
        SignIn.as("sam", "Field123");
        SyncSteps.saveForUpload(SyncSteps.open("fd-timesheet"));
        State state = Host.server().getState();
        // The server's state is locked while the item is removed, as editItem does; the outbox
        // record of the missing form must be dropped rather than kept.
        synchronized (state) {
            state.items.remove("fd-timesheet");
        }

        assertTrue(reconcile(new ReconcileRequest.Reconcile()).isSuccessful());
        assertTrue(ApplicationStore.getInstance().getUploads().isEmpty());
    }

    @Test
    public void redownloadFormsFetchesFormsThatDidNotChangeOnTheList() {
        SignIn.as("sam", "Field123");
        SyncSteps.editItem("fd-timesheet", "\"name\": \"Timesheet\"", "\"name\": \"Timesheet 2\"");

        // editItem keeps lastUpdated, so a plain sync leaves the old name and only RedownloadForms
        // fetches the changed content.
        reconcile(new ReconcileRequest.Reconcile());
        assertEquals("Timesheet", ApplicationStore.getInstance().getFormModel("fd-timesheet").getName());
        assertTrue(reconcile(new ReconcileRequest.RedownloadForms()).isSuccessful());
        assertEquals("Timesheet 2", ApplicationStore.getInstance().getFormModel("fd-timesheet").getName());
    }

    @Test
    public void inMemoryRecordIsSentWithoutTouchingTheOutbox() {
        // The form is changed before sign-in so the first sync already downloads it with record
        // storage disabled, which makes new records in-memory.
        SyncSteps.editItem("fd-timesheet", "\"disableDataRecordStorage\": false", "\"disableDataRecordStorage\": true");
        SignIn.as("sam", "Field123");
        Form form = SyncSteps.visit(SyncSteps.open("fd-timesheet"));
        assertTrue(form.getDataRecordMetadata().isInMemory());
        form.getDataRecordWrapper().getQuestion("q-employee").setAnswer("Sam Okafor");
        form.getDataRecordWrapper().getQuestion("q-hours").setAnswer("8");

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The send callback is driven with a send link for this form, as if its loader had just
        // finished with the form.
        new FormSendLoaderCallback(activity, Uri.parse("pronto://x-callback-url/send?type=forms&formIterationID=fd-timesheet"))
                .onLoadFinished(null, form);
        // The upload does not report back through a reconcile, so the test polls the server until
        // the record arrives.
        Host.until("in-memory upload", () -> received(form.getDataRecordMetadata().getClientUniqueId()) != null);
        assertTrue(received(form.getDataRecordMetadata().getClientUniqueId()).record.toString().contains("Sam Okafor"));
        assertTrue(ApplicationStore.getInstance().getUploads().isEmpty());
    }

    @Test
    public void expiredPasswordStopsTheSyncAndOpensChangePassword() {
        SignIn.as("sam", "Field123");
        Host.server().getState().user("sam").passwordExpired = true;
        // Drains activities started earlier so the next one read is the one this sync causes.
        while (shadowOf(SyncSteps.app()).getNextStartedActivity() != null) {
            // earlier screens
        }

        ReconcileRequest sync = reconcile(new ReconcileRequest.Reconcile());
        // An expired password does not fail the sync; it is reported through isPasswordExpired
        // instead.
        assertTrue(sync.isSuccessful());
        assertTrue(sync.isPasswordExpired());
        // The account details request fails and opens ChangePasswordActivity.
        Request details = SyncSteps.run(new Request.AccountDetails());
        assertFalse(details.isSuccessful());
        assertEquals(ChangePasswordActivity.class.getName(),
                shadowOf(SyncSteps.app()).getNextStartedActivity().getComponent().getClassName());

        // A revoked session: the sync fails as unauthorized.
        Host.server().getState().tokens.clear();
        // With every token gone the sync fails, and its exception carries the server's
        // UnauthorizedAccess type.
        ServerException refused = (ServerException) reconcile(new ReconcileRequest.Reconcile()).getException();
        assertEquals("UnauthorizedAccess", refused.getType());
    }
}
