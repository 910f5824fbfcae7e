package com.cytario.prontoforms.form;

import android.text.TextUtils;

import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.Option;

/**
 * Single choice. selectedIndex is NOT_SET (-1) for no answer and NOT_FOUND for an invalid
 * selection; both count as unanswered.
 */
public class ExclusiveChoiceAnswerProvider extends ChoiceAnswerProvider {

    protected static final int NOT_SET = -1;

    protected int selectedIndex = NOT_SET;

    public ExclusiveChoiceAnswerProvider(QuestionWrapper question, String[] allChoices) {
        super(question, allChoices);
    }

    /**
     * Returns the selected choice if an editable choice has been selected use
     * the text entered for a specific choice.
     */
    @Override
    public String getAnswer() {
        if (isAnswered()) {
            if (isOtherSelected()) {
                // Selecting the text option with no text yields "", not null, so it still reads as
                // answered.
                return other == null ? "" : other;
            } else {
                return getSelectedChoice();
            }
        } else {
            return null;
        }
    }

    @Override
    public void setAnswer(String answer, QuestionEvent.AnswerOrigin dummy) {
        if (answer == null) {
            if (selectedIndex != NOT_SET) {
                selectedIndex = NOT_SET;
                notifyAnswerChanged();
            }
        } else {
            int i = findInChoices(answer);
            if(i == NOT_FOUND && question.hasTextboxOption()){
                i = choices.length - 1;
            }
            if (i == choices.length - 1 && question.hasTextboxOption()) {
                // For the text option, a change of text alone also notifies.
                if (selectedIndex != i || !TextUtils.equals(other, answer)) {
                    selectedIndex = i;
                    other = answer;
                    notifyAnswerChanged();
                }
            } else {
                // Without a text option, an unmatched answer stores NOT_FOUND, which reads as
                // unanswered.
                if (selectedIndex != i) {
                    selectedIndex = i;
                    notifyAnswerChanged();
                }
            }
        }
    }

    @Override
    public boolean isAnswered() {
        return selectedIndex != NOT_SET && selectedIndex != NOT_FOUND;
    }

    public boolean isEmpty() {
        return choices == null || choices.length == 0;
    }

    @Override
    public boolean isOtherSelected() {
        return question.hasTextboxOption() && (selectedIndex == choices.length - 1);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        // An out-of-range index stores NOT_FOUND, clears the text and always notifies, even when
        // NOT_FOUND was already set.
        if (index < 0 || index > choices.length - 1) {
            selectedIndex = NOT_FOUND;
            other = null;
            notifyAnswerChanged();
        } else {
            if (index != selectedIndex) {
                selectedIndex = index;
                // The text is cleared, so selecting the text option by index leaves its answer as
                // "".
                other = null;
                notifyAnswerChanged();
            }
        }
    }

    public String getSelectedChoice() {
        return getChoice(selectedIndex);
    }

    public Option getSelectedOption() {
        // Covers both NOT_SET and NOT_FOUND.
        if (selectedIndex < 0 || selectedIndex >= mAllOptions.length) {
            return null;
        }
        return mAllOptions[selectedIndex];
    }
}
