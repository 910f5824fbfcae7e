/*
 * Turns a form-definition Action into the matching ActionExecutor. The page, section or question
 * the action targets is looked up in the PageContainer when the executor is created, not when it
 * runs. Each paired action type, such as SET_QUESTION_VISIBLE and SET_QUESTION_NOT_VISIBLE, maps
 * to one executor class with a boolean flag. A QuestionNotFoundException from findQuestion
 * propagates to the caller. Unknown action types and unknown value sources throw
 * IllegalArgumentException.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.PageContainer;
import com.cytario.forms.manage.models.formdefinitions.Action;
import com.cytario.prontoforms.QuestionNotFoundException;

public class ActionExecutorFactory {

    public static ActionExecutor createActionExecutor(Action action, PageContainer container) throws QuestionNotFoundException {
        ActionType type = ActionType.fromValue(action.getType());

        switch (type) {
            case SET_PAGE_IGNORED:
                return new PageIgnoredActionExecutor(container.getPage(action.getPageId()), true);
            case SET_PAGE_NOT_IGNORED:
                return new PageIgnoredActionExecutor(container.getPage(action.getPageId()), false);
            case SET_SECTION_IGNORED:
                return new SectionIgnoredActionExecutor(container.getSection(action.getSectionId()), true);
            case SET_SECTION_NOT_IGNORED:
                return new SectionIgnoredActionExecutor(container.getSection(action.getSectionId()), false);
            case SET_QUESTION_VISIBLE:
                return new QuestionVisibilityActionExecutor(container.findQuestion(action.getQuestionId()), true);
            case SET_QUESTION_NOT_VISIBLE:
                return new QuestionVisibilityActionExecutor(container.findQuestion(action.getQuestionId()), false);
            case SET_QUESTION_REQUIRED:
                return new QuestionRequiredActionExecutor(container.findQuestion(action.getQuestionId()), true);
            case SET_QUESTION_NOT_REQUIRED:
                return new QuestionRequiredActionExecutor(container.findQuestion(action.getQuestionId()), false);
            case SET_QUESTION_READ_ONLY:
                return new QuestionReadOnlyActionExecutor(container.findQuestion(action.getQuestionId()), true);
            case SET_QUESTION_NOT_READ_ONLY:
                return new QuestionReadOnlyActionExecutor(container.findQuestion(action.getQuestionId()), false);
            case SET_QUESTION_VALUE: {
                // A value can come from literal data (VALUE) or from another question (QUESTION),
                // which is found by the value's own question id. Any other source is rejected
                // before that second lookup.
                QuestionValueSource source = QuestionValueSource.fromValue(action.getValue().getSource());
                if (source == QuestionValueSource.VALUE) {
                    return new QuestionSetValueActionExecutor(container.findQuestion(action.getQuestionId()), action.getValue().getData());
                }
                if (source != QuestionValueSource.QUESTION) {
                    throw new IllegalArgumentException("Unknown QuestionValue source: " + action.getValue().getSource());
                }
                return new QuestionSetValueActionExecutor(container.findQuestion(action.getQuestionId()), container.findQuestion(action.getValue().getQuestionId()));
            }
            case CLEAR_QUESTION_VALUE:
                return new QuestionClearValueActionExecutor(container.findQuestion(action.getQuestionId()));
            case RESET_QUESTION_VALUE:
                return new QuestionResetValueActionExecutor(container.findQuestion(action.getQuestionId()));
            // This branch is reached for any ActionType constant that has no case above.
            default:
                throw new IllegalArgumentException("Unknown action type: " + type);
        }
    }
}
