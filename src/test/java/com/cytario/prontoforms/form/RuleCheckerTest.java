/*
 * Writes trigger conditions as JSON, reads them into a RulesContainer, and evaluates them with
 * RulesContainerChecker against answers set on a form opened from form-engine.json. rule builds
 * one Condition with a literal value, and check joins a list of such strings under And or Or. The
 * form field has to be set before check runs, because check reads the form's data record.
 */
package com.cytario.prontoforms.form;

import static com.cytario.forms.FormFixtures.question;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cytario.forms.Form;
import com.cytario.forms.FormFixtures;
import com.cytario.forms.manage.models.formdefinitions.RulesContainer;
import com.cytario.prontoforms.utils.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of a trigger condition as a definition writes them, checked against a form's answers. */
@RunWith(RobolectricTestRunner.class)
public class RuleCheckerTest {

    /**
     * Each test opens the form and sets its answers before calling check.
     */
    private Form form;

    @Test
    public void operatorsCompareByDataType() throws Exception {
        form = FormFixtures.open("form-engine.json");
        question(form, "q-note").setAnswer("Hello World");
        question(form, "q-count").setAnswer("5");
        question(form, "q-fuel").setAnswer("2.50");
        question(form, "q-done").setAnswer("2020-01-02");
        question(form, "q-stops").setAnswer("Pickup\nFuel");

        // Text rules: Equals ignores case ("hello world" matches "Hello World"), and q-code counts
        // as not answered.
        assertTrue(check("And", rule("q-note", "Equals", "hello world"), rule("q-note", "DoesNotEqual", "Hello"),
                rule("q-note", "Contains", "lo Wo"), rule("q-note", "DoesNotContain", "xyz"),
                rule("q-note", "Answered", null), rule("q-code", "NotAnswered", null)));
        // Both rules are false: q-code has no answer, and Contains is case sensitive, so "world"
        // misses "World".
        assertFalse(check("Or", rule("q-code", "Equals", "ABC"), rule("q-note", "Contains", "world")));

        // Number rules compare by value, so "05" equals 5 and "2.5" equals the answer "2.50".
        // Dates compare as dates. The last rule takes its value from another question, checking
        // that 2.50 < 5.
        assertTrue(check("And", rule("q-count", "GreaterThan", "4"), rule("q-count", "GreaterThanOrEqualTo", "5"),
                rule("q-count", "LessThanOrEqualTo", "5"), rule("q-count", "Equals", "05"),
                rule("q-fuel", "Equals", "2.5"), rule("q-done", "GreaterThan", "2020-01-01"),
                "{\"type\":\"Condition\",\"questionId\":\"q-fuel\",\"operator\":\"LessThan\","
                        + "\"value\":{\"source\":\"Question\",\"questionId\":\"q-count\"}}"));
        // All three rules are false: 5 < 5, 5 > 5, and 2020-01-02 <= 2020-01-01.
        assertFalse(check("Or", rule("q-count", "LessThan", "5"), rule("q-count", "GreaterThan", "5"),
                rule("q-done", "LessThanOrEqualTo", "2020-01-01")));

        // The JSON escape \\n becomes a newline, so "Fuel\nPickup" equals the answer
        // "Pickup\nFuel" even though the order differs, and Contains tests one entry.
        assertTrue(check("And", rule("q-stops", "Contains", "Fuel"), rule("q-stops", "Equals", "Fuel\\nPickup"),
                rule("q-stops", "DoesNotContain", "Drop")));
        // "Fuel\nDrop" is not contained because Drop was never chosen, and "Pickup" alone does not
        // equal an answer that also holds Fuel.
        assertFalse(check("Or", rule("q-stops", "Contains", "Fuel\\nDrop"), rule("q-stops", "Equals", "Pickup")));
    }

    @Test
    public void joinsNestingAndUndecidedRules() throws Exception {
        form = FormFixtures.open("form-engine.json");
        question(form, "q-note").setAnswer("x");
        String yes = rule("q-note", "Answered", null);
        String no = rule("q-note", "NotAnswered", null);
        String incomplete = rule("q-count", "GreaterThan", "3"); // q-count has no answer

        assertFalse(check("And", yes, no));
        assertTrue(check("Or", no, yes));
        // A nested Rules element counts as a single rule that is true when its own And of two true
        // rules holds.
        assertTrue(check("Or", no, "{\"type\":\"Rules\",\"rulesContainer\":{\"join\":\"And\",\"rules\":[" + yes + "," + yes + "]}}"));
        // An undecided rule gives way when another rule settles the result: a true rule under Or,
        // or, on the next line, a false rule under And.
        assertTrue(check("Or", incomplete, yes)); // another rule decides
        assertFalse(check("And", incomplete, no));
        // Under And with a true rule, nothing settles the result, so the checker throws
        // IncompleteQuestionException instead of returning true.
        try {
            check("And", incomplete, yes);
            fail("an undecided rule must not count as true");
        } catch (IncompleteQuestionException expected) {
            // the trigger then goes on to its next condition
        }

        // Once index 0 is selected on q-route, q-driver2 sits on a skipped page, so neither
        // Answered nor NotAnswered holds, even with "Ann" typed in.
        question(form, "q-driver2").setAnswer("Ann");
        ((ExclusiveChoiceAnswerProvider) question(form, "q-route").getAnswerProvider()).setSelectedIndex(0);
        assertFalse(check("Or", rule("q-driver2", "NotAnswered", null), rule("q-driver2", "Answered", null)));
    }

    private boolean check(String join, String... rules) throws Exception {
        // The rule strings are joined in without escaping, so each one must already be valid JSON.
        RulesContainer container = JsonUtils.fromJson("{\"join\":\"" + join + "\",\"rules\":["
                + String.join(",", rules) + "]}", RulesContainer.class);
        return new RulesContainerChecker(container, form.getDataRecordWrapper()).check();
    }

    private static String rule(String questionId, String operator, String value) {
        // A null value leaves out the value key, as the Answered and NotAnswered operators expect.
        return "{\"type\":\"Condition\",\"questionId\":\"" + questionId + "\",\"operator\":\"" + operator + "\""
                + (value == null ? "" : ",\"value\":{\"source\":\"Value\",\"data\":\"" + value + "\"}") + "}";
    }
}
