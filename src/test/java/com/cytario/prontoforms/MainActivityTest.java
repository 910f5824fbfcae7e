/*
 * Robolectric tests of the forms list screen and of requests from other apps. The forms list
 * narrows by search text and by tag, and a tap starts the form. Inter-app URIs pass through the
 * exported entry, launch and home screens. The tests follow each result back down the Screens
 * stack to the callback URI, which is opened on success or returned on error. A send request
 * uploads the filled form. The push-to-talk menu item follows the team's configured apps: it is
 * hidden with none, launches the one directly, and offers a picker when there are two.
 */
package com.cytario.prontoforms;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.cytario.forms.AccountDetails;
import com.cytario.forms.manage.Request;
import com.cytario.forms.manage.SyncSteps;
import com.cytario.prontoforms.ui.FindFormActivity;
import com.cytario.prontoforms.ui.HomeActivity;
import com.cytario.prontoforms.ui.LaunchActivity;
import com.cytario.prontoforms.ui.interapp.InterAppActivity;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void formsListNarrowsByNameAndTagAndATapStartsTheForm() {
        MainActivity main = Screens.tile(Screens.home(), R.id.navigation_forms);
        // Both forms of the first sync show, in this order.
        assertEquals(asList("Site Inspection", "Timesheet"), Screens.texts(Screens.list(main, 2)));

        Menu menu = Screens.menu(main);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // "sheet" narrows the list to Timesheet; clearing the query brings both rows back.
        search.setQuery("sheet", false);
        assertEquals(singletonList("Timesheet"), Screens.texts(Screens.list(main, 1)));
        search.setQuery("", false);
        Screens.list(main, 2);

        // Finds the "Safety" tag item in the menu or any sub-menu; the list narrows to its form
        // and the label shows the tag.
        Screens.pick(Screens.menu(main), "Safety");
        RecyclerView list = Screens.list(main, 1);
        assertEquals(singletonList("Site Inspection"), Screens.texts(list));
        assertEquals("Safety", ((TextView) main.findViewById(R.id.selected_tag)).getText().toString());
        Screens.tap(list, 0);
        assertEquals(FormActivity.makeFormIterationIntent(main, "fd-inspection", false).toUri(0),
                Screens.started(main, FormActivity.class).toUri(0));
    }

    @Test
    public void interAppOpenFindsTheFormByNameAndAnUnknownListReturnsTheErrorCallback() {
        SignIn.as("sam", "Field123");
        Uri open = Uri.parse("mobileforms://x-callback-url/open?type=forms&formName=Timesheet&x-success=caller%3A%2F%2Fok");
        HomeActivity home = interApp(open);
        ShadowActivity.IntentForResult toMain = Screens.startedForResult(home, MainActivity.class);
        assertEquals(0, toMain.requestCode);
        MainActivity main = Screens.start(MainActivity.class, toMain.intent);
        ShadowActivity.IntentForResult toFind = Screens.startedForResult(main, FindFormActivity.class);
        assertEquals(0, toFind.requestCode);
        // The find screen gets the original URI as data, and so does the form screen, so the
        // callback stays available.
        assertEquals(FindFormActivity.makeIntent(main, "Timesheet", null, "forms").setData(open).toUri(0), toFind.intent.toUri(0));
        FindFormActivity find = Screens.start(FindFormActivity.class, toFind.intent);
        ShadowActivity.IntentForResult toForm = Screens.startedForResult(find, FormActivity.class);
        assertEquals(FormActivity.makeFormIterationIntent(find, "fd-timesheet", false).setData(open).toUri(0), toForm.intent.toUri(0));

        // The form's result carries the callback URI with pfStatus=Saved. Each back() removes the
        // finished top screen and hands its result to the one below, until home opens it.
        Intent success = new Intent().setData(Uri.parse("caller://ok?pfStatus=Saved"));
        shadowOf(find).receiveResult(toForm.intent, Activity.RESULT_OK, success);
        Screens.back(toFind.intent);
        Screens.back(toMain.intent);
        assertEquals(success.getData(), Screens.opened(home, "caller"));

        // Unknown list type "bogus" with an x-error callback instead of a success one.
        HomeActivity again = interApp(Uri.parse("mobileforms://x-callback-url/list?type=bogus&x-error=caller%3A%2F%2Ferr"));
        MainActivity list = Screens.start(MainActivity.class, Screens.startedForResult(again, MainActivity.class).intent);
        Ui.ok(Ui.dialog(list, InterAppErrorDialog.class.getName()));
        assertTrue(list.isFinishing());
        // Error code 2001 with the message percent-encoded, its spaces as %20.
        assertEquals(Uri.parse("caller://err?errorCode=2001&errorMessage=bogus%20list%20not%20found"),
                shadowOf(list).getResultIntent().getData());
    }

    @Test
    public void interAppSendUploadsTheFilledFormAndOpensTheSuccessCallback() {
        SignIn.as("sam", "Field123");
        HomeActivity home = interApp(Uri.parse("mobileforms://x-callback-url/send?type=forms&formID=form-timesheet"
                + "&employee=Lee%20Worker&hours=7.5&x-success=caller%3A%2F%2Fsent"));
        // The start runs inside sync, so the upload has finished before the callback and the
        // server are checked.
        Screens.sync(() -> Screens.start(MainActivity.class, Screens.startedForResult(home, MainActivity.class).intent));
        Uri success = Screens.opened(home, "caller");
        assertEquals("sent", success.getHost());
        // The server's sent items are keyed by the dataRecordID the success callback carries; the
        // record holds the decoded employee name.
        State.SentItem sent = Host.server().getState().sent.get(success.getQueryParameter("dataRecordID"));
        assertTrue(sent.record.toString(), sent.record.toString().contains("Lee Worker"));
    }

    @Test
    public void pushToTalkOpensTheTeamsAppOrOffersAPickerAndIsHiddenWithoutOne() {
        State state = Host.server().getState();
        // Keeps the team's apps to restore later; with an empty list the item is hidden.
        JsonArray apps = state.team.eptt;
        state.team.eptt = new JsonArray();
        HomeActivity home = Screens.home();
        MainActivity main = Screens.tile(home, R.id.navigation_forms);
        assertFalse(Screens.menu(main).findItem(R.id.action_push_to_talk).isVisible());

        // With two apps installed but one configured, the account details after resync list 1 app,
        // and the item launches that app directly.
        install("com.example.talkpro");
        install("com.example.radiolink");
        state.team.eptt = new JsonArray();
        state.team.eptt.add(apps.get(0));
        main = resync(home, 1);
        Menu menu = Screens.menu(main);
        assertTrue(menu.findItem(R.id.action_push_to_talk).isVisible());
        Screens.pick(menu, R.id.action_push_to_talk);
        PackageManager packages = main.getPackageManager();
        assertEquals(packages.getLaunchIntentForPackage("com.example.talkpro").toUri(0),
                Screens.started(main, "talk app", i -> "com.example.talkpro".equals(i.getComponent().getPackageName())).toUri(0));

        // Restoring both apps gives 2 after resync, so the item shows a picker whose second entry
        // is "Radio Link".
        state.team.eptt = apps;
        main = resync(home, 2);
        Screens.pick(Screens.menu(main), R.id.action_push_to_talk);
        ListView picker = ((AlertDialog) Screens.dialogAfter(null)).getListView();
        assertEquals("Radio Link", picker.getAdapter().getItem(1));
        picker.performItemClick(null, 1, 1);
        // Lets the launch the picker's click triggers run before the started intent is read.
        Host.step();
        assertEquals(packages.getLaunchIntentForPackage("com.example.radiolink").toUri(0),
                Screens.started(main, "radio app", i -> "com.example.radiolink".equals(i.getComponent().getPackageName())).toUri(0));
    }

    /** The app opened by another app with the URI: the exported entry, the launch screen, then home. */
    private static HomeActivity interApp(Uri uri) {
        // Builds the exported entry as a VIEW intent would; each later screen starts from the
        // intent its predecessor started.
        Activity entry = Robolectric.buildActivity(InterAppActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        LaunchActivity launch = Screens.start(LaunchActivity.class, Screens.started(entry, LaunchActivity.class));
        return Screens.start(HomeActivity.class, Screens.started(launch, HomeActivity.class));
    }

    /** Account details fetched again (as the account settings screen does), then the forms list opened again. */
    private static MainActivity resync(HomeActivity home, int apps) {
        SyncSteps.run(new Request.AccountDetails());
        // Confirms that the server-side change took effect before the list reopens.
        assertEquals(apps, AccountDetails.getInstance(home).getTeamPttApplications().length);
        return Screens.tile(home, R.id.navigation_forms);
    }

    /** An app with a launcher activity installed on the device. */
    private static void install(String packageName) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        // Without MAIN and LAUNCHER, getLaunchIntentForPackage would not find the app.
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Screens.install(packageName, filter);
    }
}
