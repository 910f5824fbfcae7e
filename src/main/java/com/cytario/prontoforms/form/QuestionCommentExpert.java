/*
 * Decides whether a question's comment is shown. At form load the constructor checks every comment
 * trigger: "Option" triggers need an exclusive-choice question, "Exception" triggers must name one
 * of the question's validation exceptions, and any other type fails loading. On an answer or
 * error-message change, the comment is shown when the question is answered and a trigger matches,
 * meaning its option is selected or the current validation exception is the named one. Otherwise
 * the comment is hidden.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.Form;
import com.cytario.forms.FormLoadException;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.CommentTrigger;
import com.cytario.forms.manage.models.formdefinitions.ValidationException;
import com.cytario.prontoforms.ui.form.ValidationExceptionWrapper;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.QuestionUtils;

import java.util.Collections;
import java.util.List;

/**
 * This class is triggered by the onQuestionEvent and is responsible to show or hide the comment
 * for the associated question.
 */
public class QuestionCommentExpert extends BaseQuestionExpert {

    /**
     * Non-empty after construction. Triggers are evaluated in this order, and the first match
     * makes the comment visible.
     */
    private List<CommentTrigger> mTriggers;

    public QuestionCommentExpert(Form form, QuestionWrapper question, boolean fireInitialEvent)
            throws FormLoadException {
        super(form, question);

        mTriggers = question.getComment().getTriggers();
        if (mTriggers == null || mTriggers.isEmpty()) {
            throw new FormLoadException(String.format("No triggers found for comment in question '%s'",
                    question.getLabel()));
        }
        for (CommentTrigger trigger : mTriggers) {
            if ("Option".equalsIgnoreCase(trigger.getType())) {
                if (!QuestionType.isExclusiveChoice(question.getType())) {
                    throw new FormLoadException(String.format("Option comment trigger not allowed in question '%s'",
                            question.getLabel()));
                }
            } else if ("Exception".equalsIgnoreCase(trigger.getType())) {
                ValidationException exception = findValidationException(trigger.getIdentifier());
                if (exception == null) {
                    throw new FormLoadException(String.format("Exception with id '%s' not found in question '%s'",
                            trigger.getIdentifier(), question.getLabel()));
                }
            } else {
                throw new FormLoadException(String.format("Incorrect comment trigger type in question '%s'",
                        question.getLabel()));
            }
        }

        // Registers the question as its own dependency, so its own changes drive the visibility.
        addQuestionDependency(question);

        // Fired only after all triggers have passed validation, so the first evaluation never
        // meets an invalid trigger.
        if (fireInitialEvent) {
            fireInitialEvent(question);
        }
    }

    @Override
    public void onQuestionEvent(QuestionEvent event) {
        // Error-message changes count as well, because Exception triggers depend on validation
        // state rather than on the answer.
        if (!event.isAnswerChanged() && !event.isErrorMessageChanged()) {
            return;
        }

        if (shouldIgnoreAnswerChange(event.getIgnoredContainerId(), event.getQuestion(), getQuestion())) {
            return;
        }

        QuestionWrapper q = getQuestion();
        // An unanswered question never shows its comment, whatever its triggers say.
        if (!q.isAnswered()) {
            q.setCommentVisible(false);
            return;
        }

        for (CommentTrigger trigger : mTriggers) {
            if ("Option".equalsIgnoreCase(trigger.getType())) {
                if (QuestionUtils.isAnyOptionSelected(q, Collections.singletonList(trigger.getIdentifier()))) {
                    q.setCommentVisible(true);
                    return;
                }
            } else if ("Exception".equalsIgnoreCase(trigger.getType())) {
                // The exception is looked up by id again on each event. It matches through equals
                // against the wrapper's current exception, and a missing wrapper means no match.
                ValidationException exception = findValidationException(trigger.getIdentifier());
                ValidationExceptionWrapper wrapper = q.getValidationExceptionWrapper();
                if (wrapper != null && wrapper.getException().equals(exception)) {
                    q.setCommentVisible(true);
                    return;
                }
            }
        }

        // Reached when no trigger matched. Unknown trigger types cannot reach the loop, because
        // the constructor rejected them.
        q.setCommentVisible(false);
    }

    /**
     * Searches the question's exceptions in order with LangUtils.equals on the identifier and
     * returns the first match, or null when none matches.
     */
    private ValidationException findValidationException(String identifier) {
        QuestionWrapper question = getQuestion();
        for (ValidationException exception : question.getQuestion().getExceptions()) {
            if (LangUtils.equals(exception.getIdentifier(), identifier)) {
                return exception;
            }
        }
        return null;
    }
}
