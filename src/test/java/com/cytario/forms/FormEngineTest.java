/*
 * Opens real form definitions through FormFixtures and drives them as the form screen does:
 * setting answers, picking choices, moving pages and rows. Each test then checks what the engine
 * derived: rule effects, calculations, validation errors, page skips and exceptions. Answers that
 * the engine computes are awaited with Host.until instead of being asserted at once. The last test
 * saves a record as upload JSON and rebuilds a Form from it to check that the answers survive.
 */
package com.cytario.forms;

import static com.cytario.forms.FormFixtures.question;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cytario.forms.DataRecordMetadata.DataRecordFormat;
import com.cytario.forms.manage.models.datarecords.DataRecordModel;
import com.cytario.forms.manage.models.datarecords.GeoStampAnswer;
import com.cytario.prontoforms.Host;
import com.cytario.prontoforms.form.DateTimeAnswerProvider;
import com.cytario.prontoforms.form.ExclusiveChoiceAnswerProvider;
import com.cytario.prontoforms.form.GeoAnswerProvider;
import com.cytario.prontoforms.ui.form.FormPath;
import com.cytario.prontoforms.utils.JsonUtils;
import com.prontoforms.mobileforms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/** The forms engine's jobs, on definitions in the server data's format, as the form screen drives them. */
@RunWith(RobolectricTestRunner.class)
public class FormEngineTest {

    @Test
    public void definitionLoadsIntoForm() throws Exception {
        Form form = FormFixtures.open("form-inspection.json");

        assertEquals("Site Inspection", form.getName());
        // The three pages are read by position, so their order in the definition matters.
        assertEquals(Arrays.asList("Site", "Findings", "Evidence"), Arrays.asList(form.getPages().get(0).getName(),
                form.getPages().get(1).getName(), form.getPages().get(2).getName()));
        assertEquals(-1, form.getCurrentPageIndex()); // the index page comes first
        assertEquals("lookup", question(form, "q-site").getType()); // shared select data
        assertTrue(question(form, "q-issue").isHidden());
        assertEquals(Arrays.asList("Pass", "Fail"), Arrays.asList(question(form, "q-status").getRowChoices()));
        // The section is cast to RepeatSectionWrapper to reach its footer, which holds the row
        // aggregate q-total.
        RepeatSectionWrapper items = (RepeatSectionWrapper) form.getDataRecordWrapper().getSection("s-items");
        assertEquals("q-total", items.getFooter().getQuestions().get(0).getId());
    }

    @Test
    public void ruleShowsRequiresSetsAndClears() throws Exception {
        Form inspection = FormFixtures.open("form-inspection.json");
        QuestionWrapper issue = question(inspection, "q-issue");
        ((ExclusiveChoiceAnswerProvider) question(inspection, "q-status").getAnswerProvider()).setSelectedIndex(1);
        assertFalse(issue.isHidden());
        assertTrue(issue.isRequired());
        ((ExclusiveChoiceAnswerProvider) question(inspection, "q-status").getAnswerProvider()).setSelectedIndex(0);
        assertTrue(issue.isHidden()); // the else condition
        assertFalse(issue.isRequired());

        Form route = FormFixtures.open("form-engine.json");
        ExclusiveChoiceAnswerProvider choice = (ExclusiveChoiceAnswerProvider) question(route, "q-route").getAnswerProvider();
        choice.setSelectedIndex(1);
        assertEquals("Long route", question(route, "q-note").getAnswer());
        choice.setSelectedIndex(0);
        // Picking the other choice clears the value that the rule set, leaving an empty answer.
        assertEquals("", question(route, "q-note").getAnswer());
    }

    @Test
    public void calculationConcatenationAndFooterAggregationCompute() throws Exception {
        Form timesheet = FormFixtures.open("form-timesheet.json");
        question(timesheet, "q-hours").setAnswer("7.5");
        // The pay is computed by a calculation and awaited. The summary below is asserted directly
        // after its two inputs are set.
        Host.until("pay", () -> "187.5".equals(question(timesheet, "q-pay").getAnswer()));
        question(timesheet, "q-employee").setAnswer("Sam");
        question(timesheet, "q-job").setAnswer("J-0042");
        assertEquals("Sam on job J-0042", question(timesheet, "q-summary").getAnswer());

        Form route = FormFixtures.open("form-engine.json");
        question(route, "q-fuel").setAnswer("40.25");
        question(route, "q-toll").setAnswer("4.50");
        // 44.75 is 40.25 + 4.50, the two answers above.
        Host.until("currency calculation", () -> "44.75".equals(question(route, "q-costs").getAnswer()));

        Form inspection = FormFixtures.open("form-inspection.json");
        String[][] rows = {{"3", "2.50"}, {"2", "1.25"}};
        for (int i = 0; i < rows.length; i++) {
            // Each row is made current by its FormPath before its questions are answered, and the
            // row's own q-qty and q-price are found through it.
            RowWrapper row = inspection.setCurrentRow(new FormPath.Builder().page("p-items").section("s-items").row(i).build());
            row.findQuestion("q-qty").setAnswer(rows[i][0]);
            row.findQuestion("q-price").setAnswer(rows[i][1]);
        }
        // The expected 10 matches 3 × 2.50 + 2 × 1.25 = 7.5 + 2.5 over the two rows.
        Host.until("footer sum", () -> "10".equals(question(inspection, "q-total").getAnswer()));
    }

    @Test
    public void durationAndNumberGenerationCompute() throws Exception {
        Form form = FormFixtures.open("form-engine.json");
        question(form, "q-done").setAnswer("2024-01-10");
        question(form, "q-due").setAnswer("2024-01-12");
        question(form, "q-count").setAnswer("345");
        // Two days apart, 2024-01-10 to 2024-01-12, gives 48.
        Host.until("duration", () -> "48".equals(question(form, "q-gap").getAnswer()));
        assertEquals("24011034", question(form, "q-ref").getAnswer());
    }

    @Test
    public void datePickedInTheAfternoonCountsFromMidnight() throws Exception {
        Form form = FormFixtures.open("form-engine.json");
        Calendar afternoon = Calendar.getInstance();
        afternoon.set(2024, Calendar.JANUARY, 10, 15, 30, 45);
        ((DateTimeAnswerProvider) question(form, "q-done").getAnswerProvider()).setDate(afternoon.getTime());
        question(form, "q-due").setAnswer("2024-01-12");
        Host.until("duration", () -> "48".equals(question(form, "q-gap").getAnswer()));
    }

    @Test
    public void validationRefusesEmptyRequiredAndOutOfRange() throws Exception {
        Form form = FormFixtures.open("form-timesheet.json");
        // Leaves the index page (-1) for the first page before validating.
        form.setCurrentPageIndex(0);
        question(form, "q-hours").setAnswer("8");
        // Fails because q-employee is empty; its error is the required message.
        assertFalse(form.validate());
        assertEquals(string(R.string.QuestionRequiredMessage), question(form, "q-employee").getAnswerProvider().getError());

        question(form, "q-employee").setAnswer("Sam");
        question(form, "q-hours").setAnswer("25");
        assertFalse(form.validate());
        // 25 exceeds a maximum formatted as 24.0. The next step shows that 24 itself is accepted,
        // so the bound is inclusive.
        assertEquals(String.format(string(R.string.QuestionInvalidMaxRangeMessage), 24.0),
                question(form, "q-hours").getAnswerProvider().getError());

        question(form, "q-hours").setAnswer("24");
        assertTrue(form.validate());
    }

    @Test
    public void pageSkipIgnoresSkippedPage() throws Exception {
        Form form = FormFixtures.open("form-engine.json");
        question(form, "q-driver2").setAnswer("Ann");
        ExclusiveChoiceAnswerProvider route = (ExclusiveChoiceAnswerProvider) question(form, "q-route").getAnswerProvider();

        route.setSelectedIndex(0); // Short jumps to the finish page
        // Choosing Short marks p-long ignored, drops it from getPages and clears the "Ann"
        // answered on it. Choosing Long restores all three pages.
        assertTrue(form.getDataRecordWrapper().getPage("p-long").isIgnored());
        assertEquals("Finish", form.getPages().get(1).getName());
        assertEquals(2, form.getPages().size());
        assertNull(question(form, "q-driver2").getAnswer());

        route.setSelectedIndex(1);
        assertEquals(3, form.getPages().size());
        assertFalse(form.getDataRecordWrapper().getPage("p-long").isIgnored());
    }

    @Test
    public void failedGeoStampCopiedByItsTextStaysFailed() throws Exception {
        // A null location stands for a stamp without a fix.
        QuestionWrapper stamp = question(FormFixtures.open("form-inspection.json"), "q-location");
        ((GeoAnswerProvider) stamp.getAnswerProvider()).setLocation(null, null); // no fix
        // A second, fresh form, so the copy carries only the text answer.
        QuestionWrapper copy = question(FormFixtures.open("form-inspection.json"), "q-location");
        copy.setAnswer(stamp.getAnswer()); // as a set-value rule copies an answer
        assertFalse(((GeoStampAnswer) copy.toJSONAnswer().getAnswers().get(0)).isSuccess());
    }

    @Test
    public void validationExceptionIsFlagged() throws Exception {
        Form form = FormFixtures.open("form-engine.json");
        QuestionWrapper count = question(form, "q-count");
        // 60 attaches the exception "Many stops", and its id ex-many is written into the answer
        // metadata. Setting 12 removes the exception again.
        count.setAnswer("60");
        assertEquals("Many stops", count.getValidationExceptionWrapper().getException().getExceptionText());
        assertEquals("ex-many", count.toJSONAnswer().getAnswersMetadata().get(0).getException().getQuestionExceptionId());

        count.setAnswer("12");
        assertNull(count.getValidationExceptionWrapper());
    }

    @Test
    public void recordSavedAsJsonLoadsBackWithSameAnswers() throws Exception {
        Form form = FormFixtures.open("form-inspection.json");
        form.setCurrentPageIndex(0);
        // Insertion order matters: q-status is set to Fail before q-issue, so q-issue is already
        // shown when it is answered.
        Map<String, String> answers = new LinkedHashMap<>();
        answers.put("q-inspector", "Sam Field");
        answers.put("q-email", "sam@example.com");
        answers.put("q-date", "2024-03-05");
        answers.put("q-weather", "Rain");
        answers.put("q-status", "Fail");
        answers.put("q-issue", "Loose railing");
        answers.put("q-ppe", "1");
        for (Map.Entry<String, String> answer : answers.entrySet()) {
            question(form, answer.getKey()).setAnswer(answer.getValue());
        }
        form.setCurrentPageIndex(1); // the findings page, where rows are added
        RowWrapper row = form.setCurrentRow(new FormPath.Builder().page("p-items").section("s-items").row(0).build());
        row.findQuestion("q-item").setAnswer("Ladder");
        row.findQuestion("q-qty").setAnswer("4");

        // Serialized as for upload and parsed back into a DataRecordModel. A new Form is then
        // built from a fresh definition wrapper plus the loaded record.
        DataRecord sent = form.createDataRecord(DataRecordFormat.UPLOAD);
        String json = sent.toUploadString();
        DataRecord loaded = new DataRecord(sent.getMetadata(), JsonUtils.fromJson(json, DataRecordModel.class));
        Form again = new Form(RuntimeEnvironment.getApplication(),
                new DataRecordWrapper(FormFixtures.model("form-inspection.json")), loaded);

        for (Map.Entry<String, String> answer : answers.entrySet()) {
            // The question id is the assertion message, so a failure names the answer that did not
            // survive.
            assertEquals(answer.getKey(), answer.getValue(), question(again, answer.getKey()).getAnswer());
        }
        // q-issue is visible again because the reloaded status is Fail.
        assertFalse(question(again, "q-issue").isHidden());
        RowWrapper rowAgain = ((RepeatSectionWrapper) again.getDataRecordWrapper().getSection("s-items")).getRows().get(0);
        assertEquals("Ladder", rowAgain.findQuestion("q-item").getAnswer());
        assertEquals("4", rowAgain.findQuestion("q-qty").getAnswer());
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
