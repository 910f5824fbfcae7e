/*
 * Counts how many visible dependent questions currently show a validation error in one target
 * exception category, and writes that count into this question as its answer. The constructor
 * checks the recap type and registers as dependencies the questions in the given list that declare
 * an exception with the target id. Error-message change events recount the total, and single
 * dependencies can be added or removed later, each change to the set causing a recount. The answer
 * is written as a decimal string, so "0" when nothing matches.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.Form;
import com.cytario.forms.FormLoadException;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.ValidationException;
import com.cytario.forms.manage.models.formdefinitions.ValidationExceptionCategory;
import com.cytario.prontoforms.ui.form.ValidationExceptionWrapper;
import com.cytario.prontoforms.utils.LangUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class RecapQuestionExpert extends BaseQuestionExpert {

    private static final String TYPE_COUNT = "Count";

    private String mTargetExceptionCategoryId;

    public RecapQuestionExpert(Form form, QuestionWrapper question, List<QuestionWrapper> questionWrappers, boolean showErrors) throws FormLoadException {
        super(form, question);

        String recapType = question.getControlConfiguration().getRecapType();
        // The comparison ignores case, so "count" passes; any other value, including null, fails
        // form loading.
        if (!TYPE_COUNT.equalsIgnoreCase(recapType)) {
            throw new FormLoadException(String.format("Wrong recap type '%s' for recap question '%s'", recapType, question.getLabel()));
        }

        mTargetExceptionCategoryId = question.getControlConfiguration().getTargetExceptionId();
        // Only the exception ids each question declares are compared here; whether it currently
        // shows an error is checked later in calculateRecap.
        for (QuestionWrapper questionWrapper : questionWrappers) {
            for (ValidationException exception : questionWrapper.getQuestion().getExceptions()) {
                if (LangUtils.equals(exception.getExceptionId(), mTargetExceptionCategoryId)) {
                    addQuestionDependency(questionWrapper);
                }
            }
        }

        // Without showErrors the answer is left untouched until the first error-message change
        // event arrives.
        if (showErrors) {
            calculateRecap();
        }
    }

    @Override
    public void onQuestionEvent(QuestionEvent event) {
        // Only changes to error messages can alter the count, so plain answer changes are dropped.
        if (!event.isErrorMessageChanged()) {
            return;
        }

        // Events that shouldIgnoreAnswerChange rejects for this recap question, given the event's
        // ignored container, leave the count as it is.
        if (shouldIgnoreAnswerChange(event.getIgnoredContainerId(), event.getQuestion(), getQuestion())) {
            return;
        }

        calculateRecap();
    }

    /**
     * Example: one hidden dependency with a matching error, one visible with a matching error and
     * one visible with no exception wrapper give the answer "1".
     */
    private void calculateRecap() {
        int count = 0;
        for (QuestionWrapper question : getDependencies()) {
            if (!question.isHidden() && question.getValidationExceptionWrapper() != null && categoryMatches(question.getValidationExceptionWrapper())) {
                count++;
            }
        }
        getQuestion().setAnswer(String.valueOf(count));
    }

    /**
     * Resolves the wrapper's category index through the record's category list and compares that
     * category's identifier with the target id.
     */
    private boolean categoryMatches(ValidationExceptionWrapper validationExceptionWrapper) {
        ValidationExceptionCategory validationExceptionCategory = getQuestion().getDataRecordWrapper()
                .getExceptionCategory(validationExceptionWrapper.getExceptionCategoryIndex());
        return Objects.equals(mTargetExceptionCategoryId, validationExceptionCategory.getIdentifier());
    }

    /**
     * Accepts the question only if it declares the target exception id and precedes this recap
     * question. It returns true only when the dependency set reports the question as newly added,
     * after recounting; an existing or rejected question returns false with no recount.
     */
    public boolean addDependencyQuestion(QuestionWrapper question) {
        for (ValidationException exception : question.getQuestion().getExceptions()) {
            if (Objects.equals(mTargetExceptionCategoryId, exception.getExceptionId())) {
                if (getQuestion().isQuestionPreceding(question, getQuestion())) {
                    if (getDependencies().add(question)) {
                        calculateRecap();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Existing dependencies are matched by path string rather than identity, so another wrapper
     * instance at the same path is removed too. The removal runs once per matching exception the
     * question declares; later passes find nothing and do not recount.
     */
    public void removeDependencyQuestion(QuestionWrapper question) {
        for (ValidationException exception : question.getQuestion().getExceptions()) {
            if (Objects.equals(mTargetExceptionCategoryId, exception.getExceptionId())) {
                Iterator<QuestionWrapper> iterator = getDependencies().iterator();

                boolean removed = false;
                while (iterator.hasNext()) {
                    QuestionWrapper dependency = iterator.next();
                    if (Objects.equals(dependency.getPath().toString(), question.getPath().toString())) {
                        iterator.remove();
                        removed = true;
                    }
                }

                if (removed){
                    calculateRecap();
                }
            }
        }
    }

}
