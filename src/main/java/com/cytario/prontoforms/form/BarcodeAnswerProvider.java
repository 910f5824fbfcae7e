/*
 * Holds a question's barcode answer as a BarcodeAnswer record with type and value, and notifies
 * listeners after each change. Answers move to and from the JSON data record as a list holding
 * zero or one BarcodeAnswer.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.FormLoadException;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.datarecords.BarcodeAnswer;
import com.cytario.forms.manage.models.datarecords.QuestionAnswer;
import com.cytario.prontoforms.utils.BarcodeUtil;

import java.util.ArrayList;
import java.util.List;

public class BarcodeAnswerProvider extends AnswerProvider {

	private BarcodeAnswer mAnswer;

	public BarcodeAnswerProvider(QuestionWrapper question) {
		super(question);
	}
	
	public BarcodeAnswer getBarcodeAnswer() {
		return mAnswer;
	}
	
	/**
	 * A null value clears the whole record, type included. Otherwise the existing record is
	 * reused, and the type is converted to server format before it is stored.
	 */
	public void setBarcodeAnswer(String barcodeType, String barcodeValue) {
		// set all members at once so listeners are notified only once
		if (barcodeValue == null)
			mAnswer = null;
		else {
			if (mAnswer == null)
				mAnswer = new BarcodeAnswer();
			mAnswer.setBarcodeType(BarcodeUtil.convertToServerFormat(barcodeType));
			mAnswer.setBarcodeValue(barcodeValue);
		}
		notifyAnswerChanged();
	}
	
	@Override
	public String getAnswer() {
		return mAnswer == null ? null : mAnswer.getBarcodeValue();
	}

	@Override
	public void setAnswer(String answer, QuestionEvent.AnswerOrigin origin) {
		setData(answer);
	}
	
	@Override
	public boolean isAnswered() {
		return mAnswer != null;
	}
	
	@Override
	public QuestionAnswer toJSONAnswer() {
		List<Object> answers = new ArrayList<>();
		if (mAnswer != null)
			answers.add(mAnswer);
		QuestionAnswer record = createQuestionAnswer();
		record.setAnswers(answers);
		return record;
		
	}
	
	@Override
	public void fromJSONAnswer(QuestionAnswer answer) throws FormLoadException {
		readQuestionAnswer(answer);
		List<?> answers = answer.getAnswers();
		// An empty list leaves the current answer as it is and sends no notification. Only the
		// first element is read.
		if (answers.size() > 0) {
			mAnswer = (BarcodeAnswer)answers.get(0);
			notifyAnswerChanged();
		}
	}
	
	public String getData() {
		return mAnswer == null ? null : mAnswer.getBarcodeValue();
	}
	
	public void setData(String barcodeValue) {
		if (barcodeValue == null)
			mAnswer = null;
		else {
			if (mAnswer == null)
				mAnswer = new BarcodeAnswer();
			mAnswer.setBarcodeValue(barcodeValue);
		}
		notifyAnswerChanged();
	}
}
