/*
 * Signs in, queues a timesheet answered "Ann" for upload, and opens its summary from the sent
 * list. The summary page runs in a shadow WebView, whose page-finished event and script callback
 * the test fires by hand. An unknown record id must show formLoadErrorDialog and finish the
 * activity once OK is pressed.
 */
package com.cytario.prontoforms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.cytario.forms.Form;
import com.cytario.forms.manage.SyncSteps;
import com.cytario.prontoforms.Host;
import com.cytario.prontoforms.MainActivity;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.Screens;
import com.cytario.prontoforms.SignIn;
import com.cytario.prontoforms.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FormSummaryActivityTest {

    @Test
    public void summaryPageGetsTheRecordAndOffersPrintOnceDrawnAndAnUnknownRecordShowsAnError() {
        SignIn.as("sam", "Field123");
        Form form = SyncSteps.open("fd-timesheet");
        form.getDataRecordWrapper().getQuestion("q-employee").setAnswer("Ann");
        SyncSteps.saveForUpload(form);
        MainActivity main = Screens.tile(Screens.showHome(), R.id.navigation_sent);
        Screens.tap(Screens.list(main, 4), 1);
        // The summary is built from the intent that tapping the row started.
        FormSummaryActivity summary = Screens.start(FormSummaryActivity.class, Screens.started(main, FormSummaryActivity.class));

        WebView webView = (WebView) summary.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(webView);
        // The page is loaded asynchronously, so the test polls until a URL is recorded.
        Host.until("summary page", () -> page.getLastLoadedUrl() != null);
        assertEquals("file:///android_asset/form_summary/summary.html", page.getLastLoadedUrl());
        // Print stays hidden until the page has drawn the summary.
        assertFalse(Screens.menu(summary).findItem(R.id.action_print).isVisible());
        // The shadow WebView never finishes loading by itself, so the event is fired here, and the
        // activity answers by evaluating a displaySummary script that carries the record.
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        String script = page.getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("displaySummary({formDefinition : JSON.parse(\"") && script.contains("Ann"));
        // Returning from the script's callback marks the summary as drawn, which makes Print
        // visible.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertTrue(Screens.menu(summary).findItem(R.id.action_print).isVisible());
        Screens.pick(Screens.menu(summary), R.id.action_print);

        FormSummaryActivity unknown = Screens.start(FormSummaryActivity.class,
                FormSummaryActivity.newInstance(main, "no-such-record", true));
        Ui.ok(Screens.dialog(unknown, "formLoadErrorDialog"));
        // Confirming the error dialog finishes the activity instead of leaving an empty summary
        // open.
        assertTrue(unknown.isFinishing());
    }
}
