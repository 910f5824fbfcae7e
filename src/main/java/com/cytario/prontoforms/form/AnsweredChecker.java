/*
 * Checks the "is answered" and "is not answered" form conditions. validate rejects questions whose
 * type is not in a fixed list. check compares the question's answered state with the expected
 * result set at construction.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.FormLoadException;
import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;

import java.util.Arrays;
import java.util.List;

class AnsweredChecker extends OperatorChecker {

    private static final List<QuestionType> VALID_QUESTION_TYPES = Arrays.asList(
            QuestionType.TEXTBOX,
            QuestionType.TEXTAREA,
            QuestionType.DROPDOWN,
            QuestionType.RADIOBUTTON,
            QuestionType.MULTISELECT,
            QuestionType.LOOKUP,
            QuestionType.LOOKUP_MULTISELECT,
            QuestionType.BUTTONGROUP,
            QuestionType.DURATION,
            QuestionType.DATETIME,
            QuestionType.DATE,
            QuestionType.TIME,
            QuestionType.GEOCONTROL,
            QuestionType.AUDIOCONTROL,
            QuestionType.FILEUPLOAD,
            QuestionType.CAMERA,
            QuestionType.SKETCHPAD,
            QuestionType.SIGNATURE,
            QuestionType.BARCODE
    );

    private final boolean mPositiveCheck;

    AnsweredChecker(QuestionWrapper mQuestion, boolean positiveCheck) {
        super(mQuestion);
        this.mPositiveCheck = positiveCheck;
    }

    @Override
    protected String getOperatorString() {
        return mPositiveCheck ? "is answered" : "is not answered";
    }

    @Override
    public void validate() throws FormLoadException {
        super.validate();

        // For example, a question type missing from the list raises a FormLoadException that names
        // the question label and its raw type.
        if (!VALID_QUESTION_TYPES.contains(QuestionType.fromValue(mQuestion.getType()))) {
            throw new FormLoadException(String.format("Unsupported question type for question '%s': %s", mQuestion.getLabel(), mQuestion.getType()));
        }
    }

    @Override
    public boolean check() {
        // The parent's check result is discarded; only the answered state decides the outcome.
        super.check();
        // With positiveCheck false and an unanswered question, false == false, so the result is
        // true.
        return (mPositiveCheck == mQuestion.isAnswered());
    }

    @Override
    protected boolean isDataTypeSupported(QuestionDataType dataType) {
        return true;
    }
}
