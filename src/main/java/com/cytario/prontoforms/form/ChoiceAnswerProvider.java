/*
 * Base for answer providers whose answer is picked from a fixed list of choice strings, with a
 * parallel array of option definitions and separate "other" text. findInChoices maps an answer to
 * its choice index. For decimal, currency and integer data types it compares normalized forms, so
 * different spellings of the same number can match.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.Option;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.NumberUtils;

public abstract class ChoiceAnswerProvider extends BasicAnswerProvider {
	
	/**
	 * Sentinel returned by findInChoices. Because it is negative, getChoice returns null for it.
	 */
	protected static final int NOT_FOUND = -2;
	
	protected String other;
	protected CharSequence[] choices;
	protected Option[] mAllOptions;
		
	protected ChoiceAnswerProvider(QuestionWrapper question, String[] choices) {
		super(question);
		this.choices = choices;
		// Entry i of mAllOptions lines up with choices[i] only when the option list has the same
		// length and order as the choices.
		this.mAllOptions = new Option[choices.length];
		if (QuestionType.BUTTONGROUP.isType(question.getType())) {
			question.getControlConfiguration().getOptions().toArray(mAllOptions);
		}
		else if (question.getControlConfiguration().getSelectData() != null && question.getControlConfiguration().getSelectData().getValues() != null) {
			question.getControlConfiguration().getSelectData().getValues().toArray(mAllOptions);
		}
	}
	
	@Override
	public void setDefaultAnswer(String defaultAnswer) {
		setAnswer(defaultAnswer);
		setOther("");
	}
	
	protected int findInChoices(String answer) {

		if (QuestionDataType.DECIMAL.isType(question)) {	
			if (choices != null) {
				try {
					// Both sides are formatted with the same decimal-place limits and compared as
					// strings. A choice that fails to parse is skipped, and a failure formatting
					// the answer ends the search with NOT_FOUND.
					String theAnswer = NumberUtils.formatDecimalNumber(answer, question.getMinDecimalPlaces(), question.getMaxDecimalPlaces(), false);
					for (int i = 0; i < choices.length; i++) {
						String theChoice;
						try {
							double value = Double.parseDouble((String)choices[i]);
							theChoice = NumberUtils.formatDecimalNumber(value, question.getMinDecimalPlaces(), question.getMaxDecimalPlaces(), false);
						}
						catch(Exception e) {
							continue;
						}
						if (theChoice.equals(theAnswer))
							return i;
					}
				}
				catch(Exception e) {
				}
			}										
		}
		else if (QuestionDataType.CURRENCY.isType(question)) {
			String formattedAnswer = NumberUtils.formatCurrencyNumber(answer, false);
			for (int i = 0; i < choices.length; i++) {
				if (NumberUtils.formatCurrencyNumber((String)choices[i], false).equals(formattedAnswer))
					return i;
			}
		}
		else if (QuestionDataType.INTEGER.isType(question)) {							
			if (choices != null) {
				try {
					for (int i = 0; i < choices.length; i++) {
						String theChoice;
						try {
							// Only the choices are reformatted here. The answer is compared as
							// given, so it must already be in NumberUtils.toString form to match.
							theChoice = NumberUtils.toString(Long.parseLong((String)choices[i]));
						}
						catch(Exception e) {
							continue;
						}
						if (theChoice.equals(answer))
							return i;
					}
				}
				catch(Exception e) {
				}
			}										
		}
		else {
			// Other types match with equals on the raw choice, so the match is exact and
			// case-sensitive.
			if (choices != null) {
				for (int i = 0; i < choices.length; i++){
					if (choices[i].equals(answer))
						return i;
				}
			}
		}
		return NOT_FOUND;
	}
	

	protected String getChoice(int index) {
		if (choices == null || index < 0 || index >= choices.length || choices[index] == null)
			return null;
		return choices[index].toString();
	}
	

	public abstract boolean isOtherSelected();
	
	public void setOther(String value) {
		// A notification goes out only when the value actually changes, so setting the same text
		// again fires no event.
		if (!LangUtils.equals(other, value)) {
			other = value;
			notifyAnswerChanged();
		}
	}
	
	public boolean contains(String answer) {
		return findInChoices(answer) != NOT_FOUND;
	}
	
	public CharSequence[] getChoices() {
		return choices;
	}
	
	public String getOther() {
		return other;
	}
}
