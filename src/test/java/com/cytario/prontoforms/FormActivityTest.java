/*
 * Drives the form screen end to end under Robolectric against the stub server: opening forms from
 * lists, moving between pages with required answers, sending, saving, discarding, the summary, the
 * idle timeout and GPS stamping. Each test signs in with SignIn and drives views through the
 * Screens and FormScreen helpers. It then waits with Host.until, which runs started services and
 * the main looper until a condition holds or 30 seconds pass. Results are read from the form
 * model, ApplicationStore, the drafts content provider and the stub server's state.
 */
package com.cytario.prontoforms;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.WindowManager;
import android.webkit.WebView;

import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.Form;
import com.cytario.forms.manage.ApplicationStore;
import com.cytario.forms.manage.SyncSteps;
import com.cytario.prontoforms.content.DataRecordFormLoader;
import com.cytario.prontoforms.data.v4_0.DataRecordsTable;
import com.cytario.prontoforms.form.GeoAnswerProvider;
import com.cytario.prontoforms.ui.FormSummaryActivity;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FormActivityTest {

    /**
     * The Robolectric application is the context the intent factories and shadows need.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void aFormOfTheFormsListOpensOnItsIndexAndAPageFromTheDrawer() {
        FormActivity form = timesheetFromTheFormsList();

        assertEquals("Timesheet", form.getTitle().toString());
        // When opened from the list, the form first shows its drawer index with no page chosen, so
        // the current page index is -1.
        assertTrue(((DrawerLayout) form.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertEquals(1, ((ViewPager) form.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(-1, form.getForm().getCurrentPageIndex());
        // FormScreen.page taps drawer child 2 + index, skipping the name and divider rows, so
        // index 0 shows the first page and its q-employee view.
        FormScreen.page(form, 0);
        assertEquals(0, form.getForm().getCurrentPageIndex());
        assertTrue(FormScreen.question(form, "q-employee") != null);
    }

    @Test
    public void draftsAndInboxRecordsOpenWithTheirAnswersAndAnUnknownRecordShowsAnError() {
        SignIn.as("sam", "Field123");
        // The stored draft has q-employee answered Ann, and that answer must come back when its
        // row is opened.
        Screens.draft("fd-timesheet", "q-employee", "Ann");
        MainActivity drafts = Screens.start(MainActivity.class, MainActivity.makeIntent(app(), R.id.navigation_drafts));
        Screens.tap(Screens.list(drafts, 1), 0);
        FormActivity draft = FormScreen.start(Screens.started(drafts, FormActivity.class));
        assertEquals("Ann", draft.getForm().getDataRecordWrapper().getQuestion("q-employee").getAnswer());

        MainActivity inbox = Screens.start(MainActivity.class, MainActivity.makeIntent(app(), R.id.navigation_inbox));
        // The inbox rows sit inside InboxListFragment, so the list is looked up in that fragment's
        // view; the first row is a record prefilled with q-site.
        Screens.tap(Screens.list(Screens.fragment(inbox, InboxListFragment.class).getView(), 1), 0);
        FormActivity dispatch = FormScreen.start(Screens.started(inbox, FormActivity.class));
        assertEquals("River Pump Station", dispatch.getForm().getDataRecordWrapper().getQuestion("q-site").getAnswer());

        // An id with no stored record makes the screen show formLoadErrorDialog, and confirming it
        // finishes the activity.
        FormActivity unknown = Screens.start(FormActivity.class, FormActivity.makeDataRecordIntent(app(), "no-such-record"));
        Ui.ok(Screens.dialog(unknown, "formLoadErrorDialog"));
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void aForwardMoveIsRefusedWhileARequiredAnswerIsEmptyAndBackIsAllowed() {
        FormActivity form = FormScreen.open("fd-inspection");
        Form f = form.getForm();
        // Page 0 of fd-inspection has required questions, so both the next arrow and a drawer jump
        // to page 2 leave the index at 0 and flag page 0 with an error.
        FormScreen.tap(form, R.id.next);
        assertEquals(0, f.getCurrentPageIndex());
        FormScreen.page(form, 2);
        assertEquals(0, f.getCurrentPageIndex());
        assertTrue(f.getPages().get(0).hasError());

        // Answers are id and answer pairs set straight on the data record, as the question views
        // would set them.
        FormScreen.answer(f, "q-site", "River Pump Station", "q-inspector", "Sam", "q-date", "2024-06-03", "q-status", "Pass");
        FormScreen.tap(form, R.id.next);
        assertEquals(1, f.getCurrentPageIndex());
        FormScreen.tap(form, R.id.previous);
        assertEquals(0, f.getCurrentPageIndex());
        // Once page 0 is complete, the drawer may jump ahead to page 2, and previous steps back
        // one page.
        FormScreen.page(form, 2);
        assertEquals(2, f.getCurrentPageIndex());
        FormScreen.tap(form, R.id.previous);
        assertEquals(1, f.getCurrentPageIndex());
    }

    @Test
    public void sendValidatesAsksOnceConfirmsAndTheSyncDeliversTheRecord() {
        FormActivity form = FormScreen.open("fd-timesheet");
        // An empty q-employee makes this send fail validation: no prompt was accepted, so the
        // first-submit flag is still true and the form is not disabled.
        FormScreen.tap(form, R.id.send_button);
        assertTrue(UserSettings.getInstance().isFirstFormSubmit());
        assertFalse(form.getForm().isDisabled());

        FormScreen.answer(form.getForm(), "q-employee", "Ann", "q-hours", "8");
        FormScreen.tap(form, R.id.send_button);
        // With answers filled in, the send shows a prompt and then formSendDialog; confirming both
        // puts the record in the outbox and finishes the screen.
        Ui.ok(Screens.dialog(form, "formSendPromptDialog"));
        Ui.ok(Screens.dialog(form, "formSendDialog"));
        Host.until("saved for upload", form::isFinishing);
        List<DataRecordMetadata> outbox = ApplicationStore.getInstance().getUploads();
        assertEquals(1, outbox.size());
        assertEquals(form.getDataRecordId(), outbox.get(0).getId());

        // Delivery is done by the sync service that Host.step runs: the outbox empties and the
        // stub server's sent items include a record holding "Ann".
        Host.until("received", () -> ApplicationStore.getInstance().getUploads().isEmpty() && Host.server().getState().sent
                .values().stream().anyMatch(item -> String.valueOf(item.record).contains("\"Ann\"")));
        MainActivity sent = Screens.start(MainActivity.class, MainActivity.makeIntent(app(), R.id.navigation_sent));
        assertTrue(Screens.texts(Screens.list(sent, 2)).contains("Timesheet - Ann"));
    }

    @Test
    public void leavingSavesADraftOrDiscardsTheOpenRecord() {
        FormActivity form = FormScreen.open("fd-timesheet");
        FormScreen.answer(form.getForm(), "q-employee", "Ann");
        // Back with an answer given shows formExitWarningDialog, and its positive button saves a
        // draft named from the form and the answer.
        form.onBackPressed();
        Ui.ok(Screens.dialog(form, "formExitWarningDialog"));
        Host.until("saved", form::isFinishing);
        assertEquals(singletonList("Timesheet - Ann"), drafts());

        FormActivity second = FormScreen.start(FormActivity.makeFormIterationIntent(app(), "fd-timesheet", false));
        // Turning to page 0 stores this untouched form as the open record, so the warning's
        // negative button has something to discard.
        FormScreen.page(second, 0);
        Host.until("open record", () -> ApplicationStore.getInstance().getOpenForm() != null);
        second.onBackPressed();
        Ui.press(Screens.dialog(second, "formExitWarningDialog"), DialogInterface.BUTTON_NEGATIVE);
        Host.until("discarded", () -> second.isFinishing() && ApplicationStore.getInstance().getOpenForm() == null);

        // A third form, opened without signing in again, is discarded through the action menu and
        // formDiscardDialog; afterwards the drafts still hold only the first record.
        FormActivity third = FormScreen.openNew("fd-timesheet");
        Screens.pick(Screens.menu(third), R.id.action_discard);
        Ui.ok(Screens.dialog(third, "formDiscardDialog"));
        Host.until("discarded", () -> third.isFinishing() && ApplicationStore.getInstance().getOpenForm() == null);
        assertEquals(singletonList("Timesheet - Ann"), drafts());
    }

    @Test
    public void theDrawersSummaryRowOpensTheSummaryOfTheSavedRecord() {
        FormActivity form = FormScreen.open("fd-timesheet");
        FormScreen.answer(form.getForm(), "q-employee", "Ann");
        RecyclerView drawer = FormScreen.drawer(form);
        // The drawer's last row is the summary row, and it starts FormSummaryActivity with the
        // record's id as an extra.
        drawer.getChildAt(drawer.getChildCount() - 1).performClick();
        Intent intent = Screens.started(form, FormSummaryActivity.class);
        assertEquals(form.getDataRecordId(), intent.getStringExtra("prontoforms.intent.extra.DATA_RECORD_ID"));

        FormSummaryActivity summary = Screens.start(FormSummaryActivity.class, intent);
        WebView web = (WebView) summary.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(web);
        // The shadowed WebView never finishes loading by itself, so the test waits for a loaded
        // URL and calls onPageFinished, after which the evaluated script holds the answer.
        Host.until("summary page", () -> page.getLastLoadedUrl() != null);
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        assertTrue(page.getLastEvaluatedJavascript().contains("Ann"));
        assertFalse(form.isFinishing());
    }

    @Test
    public void aPageChangeAndLeavingTheScreenSaveTheOpenRecord() {
        FormActivity form = FormScreen.open("fd-timesheet");
        // FormScreen.open turns to page 0, and that page change stores the record as
        // ApplicationStore's open form.
        Host.until("saved on page change", () -> ApplicationStore.getInstance().getOpenForm() != null);
        assertEquals(form.getDataRecordId(), ApplicationStore.getInstance().getOpenForm().getId());

        FormScreen.answer(form.getForm(), "q-employee", "Ann");
        // Going home stops the activity, which saves the answer; the record is reloaded from
        // storage with DataRecordFormLoader to check it.
        Screens.showHome();
        Host.until("saved on stop", () -> "Ann".equals(new DataRecordFormLoader(app(), form.getDataRecordId())
                .loadInBackground().getDataRecordWrapper().getQuestion("q-employee").getAnswer()));
    }

    @Test
    public void anInMemoryFormIsSecuredAndClosedAfterItsIdleTimeout() {
        // The stub server's item and the local item are both switched to in-memory storage with an
        // idle timeout of 1 before the form opens.
        Host.server().getState().items.get("fd-timesheet").disableDataRecordStorage = true;
        SyncSteps.editItem("fd-timesheet", "\"disableDataRecordStorage\": false",
                "\"disableDataRecordStorage\": true, \"disableDataRecordStorageIdleTimeout\": 1");
        FormActivity form = timesheetFromTheFormsList();
        // An in-memory form sets FLAG_SECURE on its window and gets the timeout as an intent
        // extra; after going home, the timeout finishes the screen.
        assertTrue((form.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(1, form.getIntent().getIntExtra(AbstractFormActivity.EXTRA_IN_MEMORY_FORM_TIMEOUT, 0));

        Screens.showHome();
        Host.until("idle timeout", form::isFinishing);
    }

    @Test
    public void aGpsFormStampsItsGeoQuestionOnAPageChange() {
        // The permission is granted before the form opens, and the simulated GPS fix is then
        // picked up by the q-location answer provider.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FormActivity form = FormScreen.open("fd-inspection");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.42);
        here.setLongitude(-75.69);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        GeoAnswerProvider stamp = (GeoAnswerProvider) form.getForm().getDataRecordWrapper().getQuestion("q-location").getAnswerProvider();
        Host.until("stamped", () -> stamp.getLocation() != null);
        assertEquals(45.42, stamp.getLocation().getLatitude(), 1e-6);
    }

    /** Signs in and taps the Timesheet row of the forms list; the form screen it starts. */
    private static FormActivity timesheetFromTheFormsList() {
        SignIn.as("sam", "Field123");
        MainActivity main = Screens.start(MainActivity.class, MainActivity.makeIntent(app(), R.id.navigation_forms));
        Screens.tap(Screens.list(main, 2), 1);
        // FormScreen.start waits for the form to load and lays out the screen before returning it.
        return FormScreen.start(Screens.started(main, FormActivity.class));
    }

    /**
     * Reads the drafts table through its content URI and returns each record's name in row order.
     */
    private static List<String> drafts() {
        List<String> names = new ArrayList<>();
        for (DataRecordMetadata record : SyncSteps.rows(DataRecordsTable.CONTENT_DRAFTS_URI, DataRecordsTable::parse)) {
            names.add(record.getName());
        }
        return names;
    }
}
