/*
 * Keeps a calculated question's answer in step with the questions its calculation elements refer
 * to. The constructor marks the question as controlled and registers each referenced question as a
 * dependency. Each answer change then runs a CalculationTask: asynchronously normally, and
 * synchronously while the form is loading. The result is formatted by data type and set as the
 * answer; on error, the message is flagged on the question and the answer is cleared.
 */
package com.cytario.prontoforms.form;

import android.os.AsyncTask;

import com.cytario.forms.CalculationException;
import com.cytario.forms.Form;
import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.CalculationElement;
import com.cytario.prontoforms.QuestionNotFoundException;
import com.cytario.prontoforms.math.Calculation;
import com.cytario.prontoforms.utils.DurationUtils;
import com.cytario.prontoforms.utils.NumberUtils;
import com.cytario.prontoforms.utils.StringUtil;

import java.util.HashMap;
import java.util.List;

public class CalculationQuestionExpert extends BaseQuestionExpert {

	private static final String QUESTION_ELEMENT_TYPE = "Question"; //$NON-NLS-1$

	
	/**
	 * AsyncTask whose background step evaluates the calculation elements and whose post-execute
	 * step routes the outcome to onResult or onError. executeOnUI runs both steps directly on the
	 * calling thread.
	 */
	private static abstract class CalculationTask extends AsyncTask<Void, Integer, CalculationTask.CalculationResult> {

		static final class CalculationResult {
			double value;
			Exception error;
		}
		
		private final QuestionWrapper mQuestion;
				
		public CalculationTask(QuestionWrapper question) {
			mQuestion = question;
		}
		
		public void executeOnUI() {
			CalculationResult result = doInBackground();
			onPostExecute(result);
		}
		
		@Override
		protected CalculationResult doInBackground(Void... params) {
			CalculationResult result = new CalculationResult();
			try {
				List<CalculationElement> elements = mQuestion.getControlConfiguration().getCalculationElements();
				result.value = Calculation.calculate(elements, mQuestion);
			}
			catch(CalculationException e) {
				result.error = e;
			} catch (QuestionNotFoundException e) {
			}
			return result;
		}

		
		@Override
		protected void onPostExecute(CalculationResult result) {
			if (result.error != null)
				onError(result.error);
			else
				onResult(result.value);
		}
		
		public abstract void onResult(double result);
		public abstract void onError(Exception e);
	};
	
	public CalculationQuestionExpert(Form form, QuestionWrapper question, boolean isDefaultEval) throws QuestionNotFoundException {
		super(form, question);
		
		question.setIsControlled(true);

		addQuestionElementDependencies(question, question.getControlConfiguration().getCalculationElements());

		// Only with default evaluation is an initial event fired here. Otherwise nothing is
		// calculated until a dependency's answer changes.
		if (isDefaultEval) {
			fireInitialEvent(null);
		}
	}
	
	
	private void addQuestionElementDependencies(QuestionWrapper question, List<CalculationElement> elements) throws QuestionNotFoundException {
		
		// dedup the dependents so each one is added only once
		HashMap<QuestionWrapper, Object> dependents = new HashMap<QuestionWrapper, Object>();
		
		for (CalculationElement element : elements) {
			if (StringUtil.equalsIgnoreCase(QUESTION_ELEMENT_TYPE, element.getElementType())) {
	    		QuestionWrapper dependentQuestion = question.findQuestion(element.getQuestionId());
	    		if (!dependents.containsKey(dependentQuestion)) {

	    			dependents.put(dependentQuestion, null);
	    			
	    			// hack to make sure dependent is initialized
	    			dependentQuestion.getAnswer();
	    			addQuestionDependency(dependentQuestion);
	    		}
			}
		}
	}
	
	@Override
	public void onQuestionEvent(QuestionEvent event) {
		if (event.isAnswerChanged() == false)
			return;
		
		if (shouldIgnoreAnswerChange(event.getIgnoredContainerId(), event.getQuestion(), getQuestion()))
			return;
		
		CalculationTask task = new CalculationTask(getQuestion()) {

			@Override
			public void onResult(double result) {
				
				// clear any previous error
				getQuestion().getAnswerProvider().setExpertError(null);

				String formatted = null;
				if (QuestionDataType.CURRENCY.isType(getQuestion()))
					formatted = NumberUtils.formatCurrencyNumber(result, false);
				else if (QuestionDataType.INTEGER.isType(getQuestion()))
					formatted = NumberUtils.formatDecimalNumber(result, 0, 0, false);
				else if (QuestionDataType.DURATION.isType(getQuestion())) {						
					// first, convert the result to milliseconds
					long resultAsMillis = DurationUtils.toMillis((long)result);

					formatted = DurationUtils.convertToString(DurationUtils.getPrecision(getQuestion().getPrecision()), resultAsMillis);
				}
				else {
					formatted = NumberUtils.formatDecimalNumber(result, getQuestion().getMinDecimalPlaces(), getQuestion().getMaxDecimalPlaces(), false);
				}
				getQuestion().setAnswer(formatted);
			}

			@Override
			public void onError(Exception e) {
				// flag the error on the question
				getQuestion().getAnswerProvider().setExpertError(e.getMessage());
				// clear the answer
				getQuestion().setAnswer("");
			}
			
		};
		
		// while the form is loading, calculate synchronously on the calling thread
		if (getForm().isLoading()) 
			task.executeOnUI();
		else
			task.execute();
		
	}
}
