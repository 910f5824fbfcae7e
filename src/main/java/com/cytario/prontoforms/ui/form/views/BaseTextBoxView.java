/*
 * An abstract question view whose subclasses supply a BaseTextBox through setTextBox. It forwards
 * keyboard focus to that box and wires the keyboard's Next action to focus a following question on
 * the page.
 */
package com.cytario.prontoforms.ui.form.views;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.ui.form.FormPath;

public abstract class BaseTextBoxView extends QuestionView {

	private BaseTextBox mTextBox;
	

	public BaseTextBoxView(ViewGroup parent) {
		super(parent);
	}
	
	@Override
	protected void onQuestionChanged(QuestionWrapper question) {
		super.onQuestionChanged(question);
		
		// This check runs after super.onQuestionChanged, so subclasses must call setTextBox before
		// the first question is assigned.
		if (mTextBox == null) {
			throw new IllegalStateException("You must call setTextBox() when creating view!");
		}
	}
	
	public BaseTextBox getTextBox() {
		return mTextBox;
	}

	public void setTextBox(BaseTextBox textBox) {
		mTextBox = textBox;
	}
	
	public void requestKeyboardFocus() {
		mTextBox.requestKeyboardFocus();
	}
	
	public void setNextTextQuestionPath(final FormPath questionPath) {
		boolean hasNextQuestion = questionPath != null;
		
		// A null path shows Done on the keyboard; a non-null path shows Next.
		mTextBox.getEditText().setImeOptions(hasNextQuestion ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
		mTextBox.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only Next is consumed; returning false for Done and other actions lets the
				// editor's default handling run.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					getPageFragment().setItemFocused(questionPath);
					
					return true;
				}
				
				return false;
			}
		});
	}
}
