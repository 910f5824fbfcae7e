/*
 * Holds the summary questions shown under a repeat section and computes their answers from the
 * section's rows. Each question starts with 0 formatted for its data type. setFooterAnswers then
 * recomputes every aggregation question by folding the target question's answers across all rows,
 * and every calculation question through Calculation. Both results are formatted the same way.
 * Lookups by id and label are linear scans, and path and preceding-question checks build on the
 * parent repeat section's.
 */
package com.cytario.forms;

import com.cytario.forms.manage.models.datarecords.CurrencyAnswer;
import com.cytario.forms.manage.models.datarecords.QuestionAnswer;
import com.cytario.forms.manage.models.formdefinitions.ControlConfiguration;
import com.cytario.forms.manage.models.formdefinitions.Footer;
import com.cytario.forms.manage.models.formdefinitions.QuestionItem;
import com.cytario.prontoforms.math.Aggregation;
import com.cytario.prontoforms.math.AggregationFactory;
import com.cytario.prontoforms.math.Calculation;
import com.cytario.prontoforms.ui.form.FormPath;
import com.cytario.prontoforms.utils.DurationUtils;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.NumberUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.slf4j.event.Level;

public class FooterWrapper extends AbstractWrapper<RepeatSectionWrapper> {
    private List<QuestionWrapper> mQuestions = new ArrayList<>();

    public FooterWrapper(RepeatSectionWrapper parent, Footer footer) {
        super(parent);
        for (QuestionItem questionItem : footer.getQuestions()) {
            final QuestionWrapper question = new QuestionWrapper(this, questionItem.getQuestion());
            // Starts each question at zero in its type's format, so an unanswered footer shows a
            // formatted 0 rather than nothing.
            question.setAnswer(formatFooterAnswer(question, 0.0d));
            mQuestions.add(question);
        }
    }

    @Override
    public FormPath getPath() {
        // The footer has no path entries of its own; it is the parent section's path with a footer
        // marker added.
        return mParent.getPath().builder().footer().build();
    }

    @Override
    public boolean isQuestionPreceding(QuestionWrapper target, AbstractWrapper container) {
        // Same ordered search as in sections. When the container is reached or the list ends, the
        // parent repeat section continues the search.
        for (QuestionWrapper question : mQuestions) {
            if (Objects.equals(question.getPath(), container.getPath())) {
                break;
            }
            if (Objects.equals(question.getId(), target.getId())) {
                return true;
            }
        }
        return mParent.isQuestionPreceding(target, this);
    }

    public List<QuestionWrapper> getQuestions() {
        return mQuestions;
    }

    @Override
    public QuestionWrapper getQuestion(String questionId) {
        for (QuestionWrapper question : mQuestions) {
            if (LangUtils.equals(questionId, question.getId())) {
                return question;
            }
        }
        return null;
    }

    @Override
    public QuestionWrapper getQuestionByLabel(String questionLabel) {
        for (QuestionWrapper question : mQuestions) {
            if (LangUtils.equals(questionLabel, question.getLabel())) {
                return question;
            }
        }
        return null;
    }

    public void loadAnswers(com.cytario.forms.manage.models.datarecords.Footer footer) throws FormLoadException {
        for (QuestionAnswer answer : footer.getAnswers()) {
            final QuestionWrapper question = getQuestion(answer.getQuestionId());
            // Each loaded answer notifies the question's listeners straight away. An unknown
            // question id gives null and the call throws NullPointerException.
            question.loadAnswer(answer);
            question.notifyListeners();
        }
    }

    public void clearAnswers() {
        for (QuestionWrapper question : mQuestions) {
            if (!question.isControlled() && !question.isReadonly()) {
                question.resetAnswer();
            }
        }
    }

    public void updateDate(Date now) {
        for (QuestionWrapper question : mQuestions) {
            question.updateDate(now);
        }
    }

    public boolean hasAnsweredQuestion() {
        for (QuestionWrapper question : mQuestions) {
            if (question.isAnswered()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static, so callers recompute after row changes without holding the footer. A section with no
     * footer is left as it is, and footer questions that are neither aggregations nor calculations
     * keep their answers.
     */
    public static void setFooterAnswers(RepeatSectionWrapper section) {
        FooterWrapper footerWrapper = section.getFooter();
        if (null != footerWrapper) {
            for (QuestionWrapper questionWrapper : footerWrapper.getQuestions()) {
                String controlType = questionWrapper.getControlConfiguration().getType();

                if (QuestionType.AGGREGATION.isType(controlType)) {
                    setAggregationAnswer(questionWrapper, section.getRows());
                } else if (QuestionType.CALCULATION.isType(controlType)) {
                    setCalculationAnswer(questionWrapper);
                }
            }
        }
    }

    private static void setAggregationAnswer(QuestionWrapper question, List<RowWrapper> rows) {
        ControlConfiguration configuration = question.getControlConfiguration();
        String aggregationType = configuration.getAggregationType();
        String targetId = configuration.getTargetQuestionId();
        Aggregation aggregation = AggregationFactory.create(aggregationType);
        // An unknown aggregation type logs a warning and leaves the question's previous answer in
        // place.
        if (aggregation == null) {
            LogUtils.log(FooterWrapper.class, Level.WARN, String.format("Invalid aggregation type: %s", aggregationType));
            return;
        }
        for (RowWrapper row : rows) {
            try {
                // Any exception for a row, such as a missing target question or an unparsable
                // value, is logged, and only that row is skipped. The other rows still feed the
                // aggregation.
                QuestionAnswer answer = row.getQuestion(targetId).toJSONAnswer();
                for (Object target : answer.getAnswers()) {
                    // Currency answers give their numeric value, and duration answers are Longs
                    // converted to seconds. Anything else is parsed from its text, e.g. "3.5"
                    // becomes 3.5.
                    if (target instanceof CurrencyAnswer) {
                        aggregation.aggregate(((CurrencyAnswer) target).getValue());
                    } else if (QuestionDataType.DURATION.isType(answer.getQuestionDataType())) {
                        aggregation.aggregate(DurationUtils.toSeconds((Long) target));
                    } else {
                        aggregation.aggregate(Double.parseDouble(target.toString()));
                    }
                }
            } catch (Exception e) {
                LogUtils.log(FooterWrapper.class, Level.ERROR, "Unable to read an answer", e);
            }
        }

        double result = aggregation.getFinalValue();

        // A NaN final value is written as 0.
        question.setAnswer(formatFooterAnswer(question, Double.isNaN(result) ? 0 : result));
    }

    private static void setCalculationAnswer(QuestionWrapper question) {
        // If the calculation throws, the error is logged and the answer becomes 0.
        double result = 0;
        try {
            ControlConfiguration configuration = question.getControlConfiguration();
            result = Calculation.calculate(configuration.getCalculationElements(), question);
        } catch (Exception e) {
            LogUtils.log(FooterWrapper.class, Level.ERROR, "Unable to calculate answer", e);
        }
        question.setAnswer(formatFooterAnswer(question, result));
    }

    /**
     * Integer questions get no decimals, and decimal questions use their configured minimum and
     * maximum places. Durations treat the number as seconds, convert it to milliseconds and print
     * it at the question's precision. Other types fall back to String.valueOf, e.g. 0.0 gives
     * "0.0".
     */
    private static String formatFooterAnswer(QuestionWrapper question, double number) {
        if (QuestionDataType.INTEGER.isType(question)) {
            return NumberUtils.formatDecimalNumber(number, 0, 0, false);
        } else if (QuestionDataType.DECIMAL.isType(question)) {
            return NumberUtils.formatDecimalNumber(number, question.getMinDecimalPlaces(), question.getMaxDecimalPlaces(), false);
        } else if (QuestionDataType.CURRENCY.isType(question)) {
            return NumberUtils.formatCurrencyNumber(number, false);
        } else if (QuestionDataType.DURATION.isType(question)) {
            long millis = DurationUtils.toMillis((long) number);
            return DurationUtils.convertToString(DurationUtils.getPrecision(question.getPrecision()), millis);
        }
        return String.valueOf(number);
    }
}
