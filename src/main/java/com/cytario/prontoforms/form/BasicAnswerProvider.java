/*
 * Stores a question's answer as a plain string and converts it to and from the JSON data record.
 * On save, the string becomes a one-element answer list converted by data type, except email,
 * which is stored as is. Conversion failures are logged, and a number parse failure also flags a
 * datatype error on the question. On load, an empty list clears the answer; otherwise the list is
 * turned back into a string by data type.
 */
package com.cytario.prontoforms.form;

import android.text.TextUtils;
import android.util.Log;

import com.cytario.forms.FormLoadException;
import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.datarecords.CurrencyAnswer;
import com.cytario.forms.manage.models.datarecords.QuestionAnswer;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.utils.JsonDataUtils;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.NumberUtils;
import com.cytario.prontoforms.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.event.Level;

public class BasicAnswerProvider extends AnswerProvider {

	/**
	 * Null and empty strings both count as unanswered in isAnswered.
	 */
	protected String mAnswer;
	
	public BasicAnswerProvider(QuestionWrapper question) {
		super(question);
	}
	
	@Override
	public String getAnswer() {
		return mAnswer;
	}
	
	@Override
	public void setAnswer(String answer, QuestionEvent.AnswerOrigin origin) {
		mAnswer = answer;
		notifyAnswerChanged(origin);
	}
	
	@Override
	public boolean isAnswered() {
		return !LangUtils.isEmpty(mAnswer);
	}
	
	@Override
	public QuestionAnswer toJSONAnswer() {
		List<Object> answers = new ArrayList<>();
		String answer = getAnswer();
		// A null answer gives an empty answers list, while an empty string still goes through
		// conversion.
		if (answer != null) {
			try {
				if (QuestionDataType.EMAIL.isType(question)) {
					answers.add(answer);
				} else {
					answers.add(JsonDataUtils.convertToJSONAnswer(question, answer));
				}				
			}
			catch(NumberFormatException e) {
				// The error is set only for a non-empty answer with no existing error, so an
				// earlier error message is not overwritten.
				if (!TextUtils.isEmpty(answer) && getError() == null) {
					String error = Constants.getString(R.string.QuestionInvalidDatatype);
					setError(error);
					Log.e("ProntoForms", "parsing answer to " + question.getDataType(), e);
					LogUtils.log(BasicAnswerProvider.class, Level.INFO, "parsing answer to " + question.getDataType() + " failed", e);
				}
			}
			catch (Exception e) {
				LogUtils.log(BasicAnswerProvider.class, Level.INFO, "Failed to convert JSON answer dataType:  " + question.getDataType(), e);					
				Log.e("ProntoForms", "Failed to convert answer to JSONAnswer. " + question.getDataType(), e);
			}
		}
		QuestionAnswer record = createQuestionAnswer();
		record.setAnswers(answers);
		return record;
	}
	
	@Override
	public void fromJSONAnswer(QuestionAnswer answer) throws FormLoadException {
		readQuestionAnswer(answer);
		List answers = answer.getAnswers();
		try {
			// Both paths go through setAnswer with the DATA_RECORD origin. If conversion throws,
			// setAnswer is never reached and the previous answer stays in place.
			if (answers.size() == 0)
				setAnswer(null, QuestionEvent.AnswerOrigin.DATA_RECORD);
			else
				setAnswer(convertFromAnswerList(question, answers), QuestionEvent.AnswerOrigin.DATA_RECORD);
		}
		catch (Exception e) {
			LogUtils.log(BasicAnswerProvider.class, Level.INFO, "Failed to convert JSON answer dataType:  " + question.getDataType(), e);				
			Log.e("ProntoForms", "Failed to convert JSONAnswer to answer. " + question.getDataType(), e);
		}
	}
	
	/**
	 * Only the first element is used, except for email. For example, a YESNO list [true] gives
	 * "1", and an email list ["a@x", "b@y"] gives "a@x;b@y".
	 */
	private String convertFromAnswerList(QuestionWrapper question, List<Object> answers) {
		if (QuestionDataType.CURRENCY.isType(question)) {
			CurrencyAnswer currencyAnswer = (CurrencyAnswer)answers.get(0);
			return JsonDataUtils.fromCurrencyAnswer(currencyAnswer.getValue());
		}
		else if (QuestionDataType.INTEGER.isType(question)) {
			return String.valueOf(answers.get(0));
		}
		else if (QuestionDataType.DECIMAL.isType(question)) {
			return NumberUtils.formatDecimalNumber(answers.get(0).toString(), question.getMinDecimalPlaces(), question.getMaxDecimalPlaces(), false);
		}
		else if (QuestionDataType.YESNO.isType(question)) {
			Boolean b = (Boolean)answers.get(0);
			return b ? "1" : "0";
		}
		else if (QuestionDataType.EMAIL.isType(question)) {
			return StringUtil.join(answers, ";", new StringUtil.Converter<Object>(){
				@Override
				public String convert(Object input) {
					return input.toString();
				}});
		}
		else {
			return answers.get(0).toString();
		}
	}
	
}
