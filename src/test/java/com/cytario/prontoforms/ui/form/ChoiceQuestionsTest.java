/*
 * Drives the choice-style questions on the first page of the fd-devices form through their views
 * and checks the answer stored in the form's data record after each action. Each test taps a view
 * found by QuestionSteps.view, answers the dialog, picker or other app it opens, and reads the
 * stored answer back with QuestionSteps.answer. Steps that store only after a pause are followed
 * by a wait, so the assertion sees the stored value.
 */
package com.cytario.prontoforms.ui.form;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.cytario.prontoforms.FormActivity;
import com.cytario.prontoforms.FormScreen;
import com.cytario.prontoforms.Host;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.Screens;
import com.cytario.prontoforms.Ui;
import com.cytario.prontoforms.WebviewActivity;
import com.cytario.prontoforms.ui.form.views.BaseTextBox;
import com.cytario.prontoforms.utils.DateTimeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

/** Questions on the test form's first page (fd-devices, "Answers"). */
@RunWith(RobolectricTestRunner.class)
public class ChoiceQuestionsTest {

    /**
     * A new form is opened by openForm before every test, so no answer carries over between tests.
     */
    private FormActivity form;

    @Before
    public void openForm() {
        // Puts the fd-devices definition, with its data source and image dependencies, on the
        // server before the form is opened.
        QuestionSteps.serveDevicesForm();
        // Grants the camera, contacts, audio, location and storage permissions and turns on the
        // touchscreen, camera and location features that the questions' requests check.
        QuestionSteps.grant();
        form = FormScreen.open("fd-devices");
    }

    @Test
    public void pickOneFromDropdownOrRadioWithOtherText() {
        QuestionSteps.view(form, "q-size").findViewById(R.id.question_button).performClick();
        RecyclerView rows = (RecyclerView) Screens.dialog(form, "q-size").findViewById(R.id.list);
        // The dialog's list has no real window here, so it is measured and laid out at 480 by 800
        // by hand; otherwise getChildAt would find no rows to click.
        rows.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(800, EXACTLY));
        rows.layout(0, 0, 480, 800);
        // Child 1 is the second option, which stores Large.
        rows.getChildAt(1).performClick();
        Host.step();
        assertEquals("Large", QuestionSteps.answer(form, "q-size"));

        View route = QuestionSteps.view(form, "q-route");
        RadioGroup group = (RadioGroup) route.findViewById(R.id.question_radiogroup);
        // The second radio button stores South; the third, below, shows the free-text box, which
        // is the second child of the question's content view.
        group.getChildAt(1).performClick();
        assertEquals("South", QuestionSteps.answer(form, "q-route"));
        group.getChildAt(2).performClick();
        BaseTextBox other = (BaseTextBox) ((ViewGroup) route.findViewById(R.id.question_content)).getChildAt(1);
        assertEquals(View.VISIBLE, other.getVisibility());
        other.getEditText().setText("Lakeshore");
        // The text box stores its text only after a pause, so the main looper is idled 300 ms
        // before the answer is read.
        QuestionSteps.wait(300);
        assertEquals("Lakeshore", QuestionSteps.answer(form, "q-route"));
    }

    @Test
    public void dateThenTimeOfATimestamp() {
        QuestionSteps.view(form, "q-when").findViewById(R.id.question_button_date).performClick();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) Screens.dialog(form, "q-when");
        date.getDatePicker().updateDate(2024, Calendar.JUNE, 3);
        Ui.ok(date);
        // Confirming the date leads to a time picker for the same question, so the test waits for
        // the question's dialog to be a TimePickerDialog.
        Host.until("time picker", () -> Screens.dialog(form, "q-when") instanceof android.app.TimePickerDialog);
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) Screens.dialog(form, "q-when");
        time.updateTime(14, 30);
        Ui.ok(time);

        Calendar expected = Calendar.getInstance();
        // The expected value is built in the local calendar and formatted by the app's own
        // DateTimeUtil, so the comparison does not depend on the time zone.
        expected.set(2024, Calendar.JUNE, 3, 14, 30, 0);
        assertEquals(DateTimeUtil.formatDateTimeToLocal(expected.getTime()), QuestionSteps.answer(form, "q-when"));
    }

    @Test
    public void phoneAndEmailFromTheContactsApp() {
        // Registers the test contacts provider under the contacts authority, and an app taking
        // ACTION_PICK on content links of that authority, so the contacts button has an activity
        // to start.
        android.net.Uri contact = ContactsStandIn.install();
        android.content.IntentFilter pick = QuestionSteps.filter(Intent.ACTION_PICK, "content");
        pick.addDataAuthority(ContactsContract.AUTHORITY, null);
        QuestionSteps.install("com.example.contacts/.Pick", pick);

        QuestionSteps.view(form, "q-call").findViewById(R.id.question_contacts).performClick();
        ShadowActivity.IntentForResult request = QuestionSteps.started(form);
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        // The provider's phones path gives one row, which is stored directly as the answer.
        QuestionSteps.answer(form, request, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals("613-555-0100", QuestionSteps.answer(form, "q-call"));

        // Two addresses: the user picks one of them.
        QuestionSteps.view(form, "q-mail").findViewById(R.id.question_contacts).performClick();
        // The emails path gives two rows, so a ContactPickerDialog is shown; item 1 picks the
        // second row.
        QuestionSteps.answer(form, QuestionSteps.started(form), Activity.RESULT_OK, new Intent().setData(contact));
        QuestionSteps.item(Screens.dialog(form, ContactPickerDialog.class.getName()), 1);
        assertEquals("ann.lee@example.com", QuestionSteps.answer(form, "q-mail"));
    }

    @Test
    public void emailDialTextUrlAndHelpIconsActOnTheAnswer() {
        // Registers apps for mailto, tel and sms intents, so each icon has an activity to launch.
        QuestionSteps.install("com.example.mail/.Compose", QuestionSteps.filter(Intent.ACTION_SENDTO, "mailto"));
        QuestionSteps.install("com.example.phone/.Dial", QuestionSteps.filter(Intent.ACTION_DIAL, "tel"));
        QuestionSteps.install("com.example.sms/.Compose", QuestionSteps.filter(Intent.ACTION_SENDTO, "sms"));
        QuestionSteps.type(form, "q-mail", "ann@example.com");
        QuestionSteps.type(form, "q-call", "6135550100");
        QuestionSteps.type(form, "q-web", "https://example.com/site");

        QuestionSteps.view(form, "q-mail").findViewById(R.id.question_launch_email).performClick();
        assertEquals("ann@example.com", Screens.chosen(form).getData().getSchemeSpecificPart());
        QuestionSteps.view(form, "q-call").findViewById(R.id.question_launch_phone).performClick();
        // The phone icon offers a phoneorsms choice: item 0 dials with a tel link and item 1 texts
        // with an sms link, both carrying the typed digits.
        QuestionSteps.item(Screens.dialog(form, "phoneorsms"), 0);
        assertEquals("tel:6135550100", Screens.chosen(form).getData().toString());
        QuestionSteps.view(form, "q-call").findViewById(R.id.question_launch_phone).performClick();
        QuestionSteps.item(Screens.dialog(form, "phoneorsms"), 1);
        assertEquals("sms:6135550100", Screens.chosen(form).getData().toString());
        QuestionSteps.view(form, "q-web").findViewById(R.id.question_launch_url).performClick();
        // Web links open in the app's own WebviewActivity.
        assertEquals("https://example.com/site", Screens.started(form, WebviewActivity.class).getData().toString());
        QuestionSteps.view(form, "q-web").findViewById(R.id.question_help_URL).performClick();
        // The help icon shows its page in a webview dialog.
        assertTrue(Screens.dialog(form, "webview").isShowing());
    }
}
