/*
 * Holds a multiple-choice answer as one flag per choice, in choice order, plus the free text of
 * the last choice when the question has a textbox option. Text answers come in and go out as
 * newline-joined lists: each line is matched to the first unselected equal choice, and unmatched
 * lines become the other text when the textbox option exists or are dropped when it doesn't. The
 * same flags are converted to and from typed JSON answers (integer, decimal, currency or text),
 * and each public change to the selections ends in notifyAnswerChanged.
 */
package com.cytario.prontoforms.form;

import android.text.TextUtils;
import android.util.Log;

import com.cytario.forms.FormLoadException;
import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.datarecords.CurrencyAnswer;
import com.cytario.forms.manage.models.datarecords.QuestionAnswer;
import com.cytario.forms.manage.models.formdefinitions.Option;
import com.cytario.prontoforms.utils.JsonDataUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.NumberUtils;
import com.cytario.prontoforms.utils.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.event.Level;

public class MultipleChoiceAnswerProvider extends ChoiceAnswerProvider {
	/**
	 * Index-parallel to choices; the last slot doubles as the other option when the question has a
	 * textbox option.
	 */
	private boolean[] selections;

	public MultipleChoiceAnswerProvider(QuestionWrapper question) {
		super(question, question.getRowChoices());
		// Sized once from the row choices; each later reset reallocates to the same length.
		selections = new boolean[choices.length];
	}

	/**
	 * Answers come out in choice order, not entry order: with choices [Red, Blue],
	 * setAnswer("Blue\nRed") reads back as "Red\nBlue". Null, not "", when nothing is selected.
	 */
	@Override
	public String getAnswer() {
		if (selections != null) {
			List<String> list = getAnswers();
			if (!list.isEmpty()) {
				return StringUtil.join(list, "\n");
			}
		}
		return null;
	}
	
	@Override
	public void setAnswer(String newAnswer, QuestionEvent.AnswerOrigin answerOrigin) {
		// Selections and other text are rebuilt from scratch, so the new text replaces the old
		// answer instead of merging with it; null or empty text clears everything.
		selections = new boolean[choices.length];
		other = null;
		String[] answers = TextUtils.isEmpty(newAnswer) ? new String[]{} : newAnswer.split("\n");

		for (String answer2 : answers) {
			addAnswer(answer2);
		}
		notifyAnswerChanged();
	}

	@Override
	public boolean isAnswered() {
		if (selections != null) {
			for (boolean selection : selections) {
				if (selection) {
					return true;
				}
			}
		}
		return false;
	}
	
	public List<String> getAnswers() {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < choices.length; i++) {
			if (selections[i]) {
				result.add(getAnswer(i));
			}
		}
		return result;
	}

    /**
     * First selected in choice order, not in the order answers were added.
     */
    public String getFirstAnswer() {
        for (int i = 0; i < choices.length; i++) {
            if (selections[i]) {
                return getAnswer(i);
            }
        }
        return null;
    }

	public boolean getSelected(int index) {
		return selections[index];
	}
	
	public void setSelected(int index, boolean isSelected) {
		// Deselecting the other choice also drops its text, so reselecting it later starts empty;
		// the check reads the state before the flag changes.
		if (isOtherSelected() && (index == (choices.length - 1)) && !isSelected) {
			setOther(null);
		}
		selections[index] = isSelected;
		notifyAnswerChanged();
	}
	
	@Override
	public boolean isOtherSelected() {
		return question.hasTextboxOption() && getSelected(choices.length - 1);
	}
	
	/**
	 * Values that fail to convert are logged and left out, so the list can be shorter than the
	 * number of selections. For example an integer question with the other choice selected but no
	 * text yields "", whose parse failure is logged at INFO only, while non-empty bad text also
	 * goes to the Android log.
	 */
	@Override
	public QuestionAnswer toJSONAnswer() {

        boolean isCurrency;
		List<Object> answers = new ArrayList<>();

        if(selections!=null){

            boolean isInteger = QuestionDataType.INTEGER.isType(this.question);
            boolean isDecimal = QuestionDataType.DECIMAL.isType(this.question);
            isCurrency = QuestionDataType.CURRENCY.isType(this.question);

            for (int i = 0; i < choices.length; i++) {
                if (selections[i]) {
                    String answerStr = getAnswer(i);
                    try {
                        if (isCurrency) {
                            answers.add(JsonDataUtils.toCurrencyAnswer(answerStr, question.getDefaultCurrency()));
                        } else if (isInteger) {
                            Long answer  = Long.parseLong(answerStr);
                            answers.add(answer);
                        }else if (isDecimal) {
                            Double answer = Double.parseDouble(answerStr);
                            answers.add(answer);
                        } else {
                            answers.add(answerStr);
                        }
                    } catch (NumberFormatException nfe){
                        if (!TextUtils.isEmpty(answerStr)) {
                            Log.e("ProntoForms", "parsing answer to "+question.getDataType(), nfe);
                        }
                        LogUtils.log(MultipleChoiceAnswerProvider.class, Level.INFO, "Failed to convert JSON answer dataType:  "+question.getDataType(), nfe);
                    }catch(Exception e){
                        LogUtils.log(MultipleChoiceAnswerProvider.class, Level.INFO, "Failed to convert JSON answer dataType:  "+question.getDataType(), e);
                        Log.e("ProntoForms", "parsing answer to "+question.getDataType(), e);
                    }
                }
            }
        }

		QuestionAnswer jsonAnswer = createQuestionAnswer();
		jsonAnswer.setAnswers(answers);
		return jsonAnswer;
	}

    @Override
	public void fromJSONAnswer(QuestionAnswer jsonAnswer) throws FormLoadException {
        // Stored selections are replaced, not merged; an element that fails to convert, such as a
        // currency element that isn't a CurrencyAnswer, is logged and skipped, and listeners are
        // notified once at the end.
        readQuestionAnswer(jsonAnswer);
        List<?> answers = jsonAnswer.getAnswers();
		selections = new boolean[choices.length];
        other = null;
        boolean isInteger = QuestionDataType.INTEGER.isType(this.question);
        boolean isDecimal = QuestionDataType.DECIMAL.isType(this.question);
        boolean isCurrency = QuestionDataType.CURRENCY.isType(this.question);

        for(int i=0;i<answers.size();i++){
            try {
                if (isCurrency) {
                    addAnswer(JsonDataUtils.fromCurrencyAnswer(((CurrencyAnswer) answers.get(i)).getValue()));
                } else if (isInteger) {
                    addAnswer(answers.get(i).toString());
                } else if (isDecimal) {
                    // Passing through BigDecimal.valueOf, stripTrailingZeros and toPlainString
                    // turns 2.5 into "2.5" and 100.0 into "100" rather than "1E+2".
                    BigDecimal answerBigDecimal = BigDecimal.valueOf((Double) answers.get(i));
                    addAnswer(answerBigDecimal.stripTrailingZeros().toPlainString());
                } else {
                    addAnswer(answers.get(i).toString());
                }
			}catch(Exception e){
                LogUtils.log(MultipleChoiceAnswerProvider.class, Level.INFO, "Failed to convert JSON answer dataType:  "+question.getDataType(), e);
                Log.e("ProntoForms", "parsing answer to "+question.getDataType(), e);
            }
        }

		notifyAnswerChanged();
	}

	/**
	 * Matching skips already selected choices, so duplicate lines fill successive equal choices
	 * instead of hitting the same one; decimal and currency values are compared after formatting
	 * both sides the same way, so text that formats identically matches.
	 */
	@Override
	protected int findInChoices(String value) {
		if (QuestionDataType.DECIMAL.isType(question)) {
			for (int k = 0; k< choices.length; k++) {
				String answer = NumberUtils.formatDecimalNumber(value, question.getMinDecimalPlaces(), question.getMaxDecimalPlaces(), false);
				try {
					double choice = Double.parseDouble((String)choices[k]);
					String choiceString = NumberUtils.formatDecimalNumber(choice, question.getMinDecimalPlaces(), question.getMaxDecimalPlaces(), false);
					if (!selections[k] && choiceString.equals(answer)) {
						return k;
					}
				} catch (Exception e){
					// choices that are not numbers never match
				}
			}
		} else if (QuestionDataType.CURRENCY.isType(question)) {
			String answer = NumberUtils.formatCurrencyNumber(value, false);
			for (int k = 0; k< choices.length; k++){
				String choiceString = NumberUtils.formatCurrencyNumber((String) choices[k], false);
				if (!selections[k] && choiceString.equals(answer)){
					return k;
				}
			}
		} else {
			for (int k = 0; k < choices.length; k++) {
				if (!selections[k] && choices[k].equals(value))
					return k;
			}
		}
		return NOT_FOUND;
	}

	/**
	 * Uses the base class lookup instead of this class's selection-aware, number-aware matching,
	 * so the result doesn't depend on which choices are already selected.
	 */
	@Override
	public boolean contains(String value) {
		return super.findInChoices(value) != NOT_FOUND;
	}

	/**
	 * The other slot reports its text, or "" when none was entered, instead of the choice label.
	 */
	private String getAnswer(int index) {
		if ((index == (choices.length - 1)) && question.hasTextboxOption()) {
			return other==null ? "" : other; //return "" instead of null for a missing other value
		}
		return getChoice(index);
	}
	
	/**
	 * A value equal to the last choice's label is also stored as other text when the textbox
	 * option exists. Without that option, an unmatched value is ignored.
	 */
	private void addAnswer(String value) {
		int foundIndex = findInChoices(value);
		if (((foundIndex == NOT_FOUND) || (foundIndex == (choices.length - 1))) && question.hasTextboxOption()) {
			other = value;
			selections[choices.length - 1] = true;
		}
		else if (foundIndex != NOT_FOUND) {
			selections[foundIndex] = true;
		}
	}

    /**
     * Relies on mAllOptions lining up index for index with selections.
     */
    public List<Option> getSelectedOptions() {
        List<Option> selectedOptions = new ArrayList<Option>();
        for (int i = 0; i < selections.length; i++) {
            if (getSelected(i)) {
                selectedOptions.add(mAllOptions[i]);
            }
        }
        return selectedOptions;
    }
}
