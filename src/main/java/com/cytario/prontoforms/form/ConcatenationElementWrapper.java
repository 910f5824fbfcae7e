/*
 * One piece of a concatenated answer: either fixed text, or a question whose answer is used. When
 * that question has no answer yet, the default text is used instead.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.QuestionWrapper;

public class ConcatenationElementWrapper {

	private QuestionWrapper mQuestion;
	private String mDefaultText;

	public ConcatenationElementWrapper(QuestionWrapper question, String text) {
		mQuestion = question;
		mDefaultText = text;
	}
	
	public ConcatenationElementWrapper(String text) {
		mDefaultText = text;
	}
	
	public QuestionWrapper getQuestion() {
		return mQuestion;
	}
	
	public String getText() {
		return mQuestion == null || mQuestion.getAnswer() == null ? mDefaultText : mQuestion.getAnswer();
	}
}
