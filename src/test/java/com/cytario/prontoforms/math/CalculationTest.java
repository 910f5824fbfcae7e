/*
 * Builds calculation elements from short tokens, reads them as JSON into CalculationElement
 * objects, and evaluates them with Calculation.calculate. Results are asserted, and refused
 * expressions must throw CalculationException with an exact message. Question tokens are resolved
 * against a form opened from form-engine.json, passing the owning question; constant-only
 * expressions pass null.
 */
package com.cytario.prontoforms.math;

import static com.cytario.forms.FormFixtures.question;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cytario.forms.CalculationException;
import com.cytario.forms.Form;
import com.cytario.forms.FormFixtures;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.CalculationElement;
import com.cytario.prontoforms.form.ExclusiveChoiceAnswerProvider;
import com.cytario.prontoforms.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Postfix calculation elements as a definition lists them: constants, operations and question values. */
@RunWith(RobolectricTestRunner.class)
public class CalculationTest {

    @Test
    public void operatorsTakeTheirOperandsInOrder() throws Exception {
        // Postfix order: the first value pushed is the left operand, so 8 2 - is 8 - 2 = 6 and 8 2
        // / is 4.
        assertEquals(6, calc(null, "8", "2", "-"), 0);
        assertEquals(4, calc(null, "8", "2", "/"), 0);
        assertEquals(4, calc(null, "8", "2", "\\"), 0);
        assertEquals(20, calc(null, "2", "3", "+", "4", "*"), 0);
        assertEquals(8, calc(null, "2", "3", "^"), 0);
        assertEquals(2, calc(null, "100", "`"), 1e-12); // log: base 10
        assertEquals(1, calc(null, String.valueOf(Math.E), "~"), 1e-12); // ln
    }

    @Test
    public void questionValuesAndRefusedExpressions() throws Exception {
        Form form = FormFixtures.open("form-engine.json");
        QuestionWrapper costs = question(form, "q-costs");
        question(form, "q-count").setAnswer("3");
        question(form, "q-toll").setAnswer("4.50");
        // The remaining answers give -3 for -q-count, 3 + 4.50 = 7.5, 1.5 * 3 = 4.5 for the empty
        // q-fuel, and 3 + 0 while q-driver2 is empty.
        assertEquals(-3, calc(costs, "-q-count"), 0); // unary minus on a question
        assertEquals(7.5, calc(costs, "q-count", "q-toll", "+"), 0); // a money answer counts by its value
        assertEquals(4.5, calc(costs, "q-fuel=1.5", "3", "*"), 0); // an empty question takes its empty value
        assertEquals(3, calc(costs, "q-count", "q-driver2", "+"), 0);

        question(form, "q-driver2").setAnswer("Ann");
        // A text answer that is not a number is refused, and the message names the answer.
        refused(costs, "Invalid value: Ann", "q-count", "q-driver2", "+");
        ((ExclusiveChoiceAnswerProvider) question(form, "q-route").getAnswerProvider()).setSelectedIndex(0);
        assertEquals(3, calc(costs, "q-count", "q-driver2", "+"), 0); // a skipped page's question counts 0

        refused(null, "Division by zero", "1", "0", "/");
        // The message ends with a space and is asserted exactly: "1 +" lacks an operand, and "1 2"
        // leaves two values.
        refused(null, "Invalid expression ", "1", "+");
        refused(null, "Invalid expression ", "1", "2");
    }

    /** Tokens: a number is a constant, "q-x" a question ("-q-x" negated, "q-x=v" with an empty value), else an operation. */
    private static double calc(QuestionWrapper question, String... tokens) throws Exception {
        StringBuilder json = new StringBuilder("[");
        for (String token : tokens) {
            // A comma comes before every element except the first, when the buffer still holds
            // only "[".
            json.append(json.length() > 1 ? "," : "");
            if (token.matches("-?q-.*")) {
                // The leading minus is removed first, so parts[0] is the question id and parts[1],
                // if present, is its empty value.
                String[] parts = token.replaceFirst("^-", "").split("=");
                json.append("{\"elementType\":\"Question\",\"questionId\":\"").append(parts[0]).append('"')
                        .append(parts.length > 1 ? ",\"emptyQuestionValue\":\"" + parts[1] + '"' : "")
                        .append(token.startsWith("-") ? ",\"unaryMinus\":true}" : "}");
            } else if (token.matches("[0-9.]+")) {
                json.append("{\"elementType\":\"Constant\",\"constant\":\"").append(token).append("\"}");
            } else {
                // A backslash operator has to be doubled to stay a valid JSON string.
                json.append("{\"elementType\":\"Operation\",\"operation\":\"").append(token.replace("\\", "\\\\")).append("\"}");
            }
        }
        List<CalculationElement> elements = JsonUtils.fromJson(json.append(']').toString(),
                new TypeToken<List<CalculationElement>>() { }.getType());
        return Calculation.calculate(elements, question);
    }

    /**
     * fail throws AssertionError, which is not a CalculationException, so an expression that
     * calculates still fails the test.
     */
    private static void refused(QuestionWrapper question, String message, String... tokens) throws Exception {
        try {
            calc(question, tokens);
            fail("calculated " + String.join(" ", tokens));
        } catch (CalculationException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
