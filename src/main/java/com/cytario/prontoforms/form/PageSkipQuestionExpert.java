package com.cytario.prontoforms.form;

import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.ui.form.FormPath;

/**
 * Runs the form's skip logic when the answer of the watched question changes
 */
public class PageSkipQuestionExpert extends BaseQuestionExpert {

    /**
     * Watches only its own question, so skip logic re-runs from that question's path.
     */
    public PageSkipQuestionExpert(Form form, QuestionWrapper questionWrapper) {
        super(form, questionWrapper);

        addQuestionDependency(questionWrapper);
    }

    @Override
    public void onQuestionEvent(QuestionEvent event) {

        if (!event.isAnswerChanged()) { // only skip on answer change
            return;
        }

        QuestionWrapper q = event.getQuestion();
        if (shouldIgnoreAnswerChange(event.getIgnoredContainerId(), q, getQuestion())) {
            return;
        }

        FormPath path = q.getPath();
        // The data-record-loading flag is passed through unchanged.
        getForm().processSkipLogic(path, event.isDataRecordLoading());
    }
}
