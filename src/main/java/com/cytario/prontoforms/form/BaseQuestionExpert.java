/*
 * Base for experts tied to one question of a form, holding both for subclasses. Its static check
 * lets subclasses skip answer changes that fall under an ignored container shared with the
 * question they update.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.ui.form.FormPath;

public abstract class BaseQuestionExpert extends FormExpert {

	private final Form mForm;
	private final QuestionWrapper mQuestion;

	public BaseQuestionExpert(Form form, QuestionWrapper question) {
		mForm = form;
		mQuestion = question;
	}
	
	protected Form getForm() {
		return mForm;
	}
	
	public QuestionWrapper getQuestion() {
		return mQuestion;
	}
	
	/**
	 * Returns true only when all three arguments are non-null and FormPath reports the container
	 * as a common parent of both question paths.
	 */
	static boolean shouldIgnoreAnswerChange(String ignoredContainerId, QuestionWrapper eventQuestion, QuestionWrapper dependentQuestion) {
		if (ignoredContainerId != null && eventQuestion != null && dependentQuestion != null) {
			if (FormPath.isParentCommon(ignoredContainerId, eventQuestion.getPath(), dependentQuestion.getPath()))
				return true;
		}
		return false;
	}
}
