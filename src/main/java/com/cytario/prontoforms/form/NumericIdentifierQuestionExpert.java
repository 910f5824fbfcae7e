/*
 * Builds a controlled question's answer by joining parts taken from other questions' answers. Each
 * row choice of the question is a reference: one leading character, a question id, and optionally
 * "::" followed by a format. The constructor resolves each reference, registers the referenced
 * question as a dependency and stores it with its format in row order. On each answer change the
 * parts are rebuilt in that order (digits only, digits cut to a length, or a formatted date), and
 * the joined string replaces the controlled question's answer.
 */
package com.cytario.prontoforms.form;

import android.util.Log;

import com.cytario.forms.Form;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.QuestionNotFoundException;
import com.cytario.prontoforms.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class NumericIdentifierQuestionExpert extends BaseQuestionExpert {

    private static final String TAG = "NumericIdentifierQuestionExpert";

    /**
     * Parses one reference string. The text before the first "::", minus its first character, is
     * the question id, and the text after it is the format. For example, "q5::yyyy" gives id "5"
     * and format "yyyy", while "q5" gives id "5" and no format.
     */
    public static class QuestionReference {

        private final String reference;

        public QuestionReference(String reference) {
            this.reference = reference;
        }

        /**
         * Parses the id as an int, so "q5" gives 5. A non-numeric id such as the one in "qAB" is
         * logged and gives -1, and a null reference also gives -1.
         */
        public int getNumber() {
            if (reference != null) {
                String questionString = getQuestionString();
                try {
                    int number = Integer.parseInt(questionString.substring(1));
                    return number;
                } catch (NumberFormatException e) {
                    Log.w(TAG, e.getMessage(), e);
                    return -1;
                }
            } else {
                return -1;
            }
        }

        public String getID() {
            if (reference != null) {
                return getQuestionString().substring(1);
            } else {
                return null;
            }
        }

        /**
         * Only the first "::" splits the reference, so everything after it, including any further
         * "::", is part of the format.
         */
        public String getFormatString() {
            if (reference != null) {
                int index = reference.indexOf("::");
                if (index != -1) {
                    String formatString = reference.substring(index + "::".length());
                    return formatString;
                }
            }
            return null;
        }

        private String getQuestionString() {
            int index = reference.indexOf("::");
            if (index != -1) {
                return reference.substring(0, index);
            }
            return reference;
        }
    }

    /**
     * Pairs each referenced question with its format, which is null when absent. The pairs keep
     * row-choice order, and that is the order in which the parts are appended.
     */
    private final ArrayList<Tuple<QuestionWrapper, String>> mFormatMap = new ArrayList<>();

    public NumericIdentifierQuestionExpert(
            Form form,
            QuestionWrapper question,
            boolean fireInitialEvent) throws QuestionNotFoundException {

        super(form, question);
        question.setIsControlled(true);

        String[] references = question.getRowChoices();

        for (String ref : references) {
            QuestionReference questionReference = new QuestionReference(ref);
            String questionID = questionReference.getID();
            // Null row choices yield no id and are skipped, so they add no dependency and no part.
            if (questionID != null) {
                QuestionWrapper q = question.findQuestion(questionID);
                addQuestionDependency(q);
                mFormatMap.add(Tuple.create(q, questionReference.getFormatString()));
            }
        }

        // The initial event is fired only after every dependency and format has been recorded,
        // because the event handler reads mFormatMap.
        if (fireInitialEvent) {
            fireInitialEvent(question);
        }
    }

    @Override
    public final void onQuestionEvent(QuestionEvent event) {
        // Only answer changes rebuild the value; other attribute events leave the controlled
        // answer untouched.
        if (!event.isAnswerChanged()) {
            return;
        }

        if (shouldIgnoreAnswerChange(event.getIgnoredContainerId(), event.getQuestion(),
                getQuestion())) {
            return;
        }

        StringBuffer newAnswer = new StringBuffer();

        for (Tuple<QuestionWrapper, String> aMFormatMap : mFormatMap) {

            QuestionWrapper q = aMFormatMap.first;
            String formatString = aMFormatMap.second;
            // An unanswered source contributes nothing, so the remaining parts join up with no gap
            // between them.
            if (q.getAnswer() == null) {
                continue;
            }

            // formatting
            if (formatString == null) {
                newAnswer.append(getDigits(q.getAnswer()));
            } else if (StringUtil.isNumber(formatString)) {
                int n = Integer.parseInt(formatString);
                String numericAnswer = getDigits(q.getAnswer());
                if (numericAnswer.length() < n) {
                    newAnswer.append(numericAnswer);
                } else {
                    newAnswer.append(numericAnswer.substring(0, n));
                }
            } else {
                // Any other format is used as a SimpleDateFormat pattern with the US locale, and
                // only for date-related questions. The source's answer provider is cast to
                // DateTimeAnswerProvider to read its Date. For other question types the part is
                // dropped.
                if (QuestionType.isDateRelated(q.getType())) {
                    Date date = ((DateTimeAnswerProvider) q.getAnswerProvider()).getDate();
                    SimpleDateFormat sdf = new SimpleDateFormat(formatString, Locale.US);
                    newAnswer.append(sdf.format(date));
                }
            }
        }

        // The joined string replaces the answer on every qualifying event. It is empty when no
        // source is answered.
        getQuestion().setAnswer(newAnswer.toString());
    }

    /**
     * Keeps only the characters that Character.isDigit accepts, in their original order: "A-12 b3"
     * gives "123". A null answer gives null.
     */
    private String getDigits(String answer) {
        if (answer == null) {
            return null;
        }

        StringBuffer newAnswer = new StringBuffer();
        for (int i = 0; i < answer.length(); i++) {
            char c = answer.charAt(i);
            if (Character.isDigit(c)) {
                newAnswer.append(answer.charAt(i));
            }
        }
        return newAnswer.toString();
    }
}
