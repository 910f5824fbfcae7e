/*
 * Keeps a list of attachment questions and, whenever one of their answers changes, sums the sizes
 * their answer providers report and passes the total to the form. Adding or removing a question
 * fires an initial event, so the total is recomputed at once.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;

import java.util.ArrayList;

public class AttachmentQuestionExpert extends FormExpert {

	private final Form mForm;
	
	private final ArrayList<QuestionWrapper> mAttachmentQuestions = new ArrayList<QuestionWrapper>();

	public AttachmentQuestionExpert(Form form) {
		mForm = form;
	}
	
	@Override
	public final void onQuestionEvent(QuestionEvent event) {
		
		if (event.isAnswerChanged() == false)
			return;
		
		int totalFileSize = getTotalFileSize();
		mForm.onTotalFileSizeChanged(totalFileSize);
	}
	
	public void addQuestion(QuestionWrapper question) {
		mAttachmentQuestions.add(question);
		fireInitialEvent(question);
	}
	
	public void removeQuestion(QuestionWrapper question) {
		mAttachmentQuestions.remove(question);
		fireInitialEvent(question);
	}
	
	public int getTotalFileSize() {
		
		int totalFileSize = 0;
		for (QuestionWrapper question: mAttachmentQuestions) {
			// The cast requires every added question to use an AttachmentAnswerProvider.
			AttachmentAnswerProvider ap = (AttachmentAnswerProvider)question.getAnswerProvider();
			totalFileSize += ap.getTotalSize();
		}
		return totalFileSize;
	}
	
}
