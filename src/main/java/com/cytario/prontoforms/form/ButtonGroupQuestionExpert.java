/*
 * Links a button-group question to the question right after it, which serves as its comment field
 * when that question is collapsible. When the group's answer changes, the comment question is
 * expanded only if the selected option allows comments, and it is cleared whenever it collapses.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.CollapsibleQuestionWrapper;
import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.ButtonGroupOption;

public class ButtonGroupQuestionExpert extends BaseQuestionExpert {

	private CollapsibleQuestionWrapper mCommentQuestion;
	
	public ButtonGroupQuestionExpert(Form form, QuestionWrapper question) {
		super(form, question);

		addQuestionDependency(question);
		
		// If the next question is not collapsible, mCommentQuestion stays null and answer events
		// change nothing.
		QuestionWrapper commentQuestion = question.getNextQuestion(question);
		if (commentQuestion instanceof CollapsibleQuestionWrapper) {
			mCommentQuestion = (CollapsibleQuestionWrapper)commentQuestion;
		}
		fireInitialEvent(question);
	}
	
	@Override
	public void onQuestionEvent(QuestionEvent event) {

		if (event.isAnswerChanged() == false)
			return;

		if (mCommentQuestion != null) {
			if (shouldIgnoreAnswerChange(event.getIgnoredContainerId(), event.getQuestion(), mCommentQuestion))
				return;

			ExclusiveChoiceAnswerProvider ap = (ExclusiveChoiceAnswerProvider)getQuestion().getAnswerProvider();
			ButtonGroupOption option = null;
			if (ap.isAnswered()) {
				// The selected index is looked up in the control configuration's option list, so
				// the provider's indices must follow that list's order.
				option = getQuestion().getControlConfiguration().getOptions().get(ap.getSelectedIndex());
			}
			// With no selection, or with an option whose isAllowComments is false, the comment is
			// collapsed.
			boolean isCollapsed = option == null || !option.isAllowComments();
			mCommentQuestion.setCollapsed(isCollapsed);
			// clear the comment
			if (isCollapsed)
				mCommentQuestion.setAnswer("");
		}
	}
	
}
