/*
 * Checks each answer check by data type and setting through assertError. The helper sets an
 * answer, validates the question, and compares both the outcome and the error text. A null
 * expected error means the answer must pass.
 */
package com.cytario.forms;

import static com.cytario.forms.FormFixtures.question;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cytario.prontoforms.utils.DateTimeUtil;
import com.prontoforms.mobileforms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The checks an answer goes through before the form accepts it, by data type and setting. */
@RunWith(RobolectricTestRunner.class)
public class QuestionValidationTest {

    /**
     * Assigned by each test before assertError reads it.
     */
    private Form form;

    @Test
    public void numbersAreCheckedForFormRangeAndDecimals() throws Exception {
        form = FormFixtures.open("form-engine.json");
        assertError("q-count", "12a", string(R.string.QuestionInvalidIntegerAnswer));
        // Digits only, like a valid answer, but 21 digits exceeds the range of a long, so it gets
        // the larger-integer message instead of the plain one.
        assertError("q-count", "123456789012345678901", string(R.string.QuestionInvalidIntegerLargerAnswer));
        assertError("q-count", "0", String.format(string(R.string.QuestionInvalidMinRangeMessage), 1.0));
        assertError("q-count", "101", String.format(string(R.string.QuestionInvalidMaxRangeMessage), 100.0));
        // 100 passes while 101 fails, so the maximum is inclusive. 0 fails against the minimum of
        // 1.
        assertError("q-count", "100", null);

        assertError("q-fuel", "1.2.3", string(R.string.QuestionInvalidDecimalAnswer));
        // 1.5 has one decimal where two are required; 1.50 passes with the same value.
        assertError("q-fuel", "1.5", String.format(string(R.string.QuestionInvalidMinDecimalMessage), 2));
        assertError("q-fuel", "1.50", null);
    }

    @Test
    public void textAndDatesAreCheckedAgainstTheirSettings() throws Exception {
        form = FormFixtures.open("form-engine.json");
        assertError("q-code", "AB1", "Three capitals");
        assertError("q-code", "ABC", null);
        assertError("q-sign", "ann", "");

        // Today counts as neither past nor future: q-done accepts only yesterday and earlier, and
        // q-due only tomorrow and later.
        assertError("q-done", day(0), string(R.string.QuestionInvalidInPast));
        assertError("q-done", day(-1), null);
        assertError("q-due", day(0), string(R.string.QuestionInvalidInFuture));
        assertError("q-due", day(1), null);
    }

    private void assertError(String id, String answer, String error) {
        QuestionWrapper question = question(form, id);
        question.setAnswer(answer);
        // validate must return true exactly when no error is expected.
        assertEquals(id + " = " + answer, error == null, question.validate());
        assertEquals(id + " = " + answer, error, question.getAnswerProvider().getError());
    }

    private static String day(int offset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, offset);
        // Locale.US keeps the formatted date independent of the default locale.
        return new SimpleDateFormat(DateTimeUtil.DATE_FORMAT, Locale.US).format(day.getTime());
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
