package com.cytario.prontoforms.form;

import com.cytario.forms.FormLoadException;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.datarecords.ExtraData;
import com.cytario.forms.manage.models.datarecords.QuestionAnswer;
import com.cytario.prontoforms.utils.LangUtils;

/**
 * Sub-classes of this handle the (stringified) answers and notify the question's listeners when the answer has changed.
 */
public abstract class AnswerProvider {

    protected QuestionWrapper question;

    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String ZERO = "0";
    public static final String ONE = "1";

    /**
     * There are two independent error slots. getError prefers expertError, and hasError is true if
     * either slot is set.
     */
    private String validationError;
    private String expertError;
    private String mDeniedPermission;

    protected AnswerProvider(QuestionWrapper question) {
        this.question = question;
    }

    /**
     * Returns the "user-friendly" stringified representation of the answer.
     */
    public abstract String getAnswer();

    /**
     * Sets the answer.
     *
     * @param answer Accepts the stringified representation of the answer, @see {@link #getAnswer()}
     */
    public void setAnswer(String answer) {
        // A null origin means the change has no specific origin.
        setAnswer(answer, null);
    }

    public abstract void setAnswer(String answer, QuestionEvent.AnswerOrigin origin);

    /**
     * Returns true if an answer has been given. @see {@link #getAnswer()}
     *
     * @return true if an answer has been given
     */
    public abstract boolean isAnswered();

    /**
     * Converts the answer into a JSONAnswer.
     * Subclasses must call {@link #createQuestionAnswer()} and include its result into the {@link com.cytario.forms.manage.models.datarecords.QuestionAnswer} object to include
     * meta-data related to {@link AnswerProvider}.
     *
     * @return The converted answer.
     */
    public abstract QuestionAnswer toJSONAnswer();

    /**
     * Converts the JSONAnswer into a question provider answer. Sub-classes must
     * call {@link #readQuestionAnswer(com.cytario.forms.manage.models.datarecords.QuestionAnswer)} to
     * read all data related to {@link AnswerProvider}.
     *
     * @param jsonAnswer The JSON answer.
     */
    public abstract void fromJSONAnswer(QuestionAnswer jsonAnswer) throws FormLoadException;

    /**
     * Converts additional {@link AnswerProvider} parameters into the {@link QuestionAnswer}.
     * This method always has to be called by the subclass that is overriding {@link #toJSONAnswer()}.
     *
     * @return The converted answer.
     */
    final QuestionAnswer createQuestionAnswer() {
        // Captures the question flags and comment. While in error, it also stores the raw answer
        // in ExtraData so an invalid entry survives save and reload; readQuestionAnswer restores
        // it through setAnswer.
        QuestionAnswer result = new QuestionAnswer();
        result.setReadOnly(question.isReadonly());
        result.setRequired(question.isRequired());
        result.setHidden(question.isHidden());
        result.setQuestionId(question.getId());
        result.setQuestionDataType(question.getDataType());
        result.setComment(question.getCommentAnswer());

        ExtraData extraData = new ExtraData();
        if (hasError()) {
            extraData.setErrorAnswer(getAnswer());
        }
        extraData.setCommentVisible(question.isCommentVisible());
        result.setExtraData(extraData);
        return result;
    }

    /**
     * Reads the additional {@link AnswerProvider} parameters from the {@link QuestionAnswer}.
     * This method always has to be called by the subclass that is overriding {@link #fromJSONAnswer(com.cytario.forms.manage.models.datarecords.QuestionAnswer)}.
     */
    final void readQuestionAnswer(QuestionAnswer jsonAnswer) {
        // Null flags leave the question's current values untouched. The comment, by contrast, is
        // always overwritten, even with null.
        if (jsonAnswer.getReadOnly() != null) {
            question.setReadOnly(jsonAnswer.getReadOnly());
        }
        if (jsonAnswer.getRequired() != null) {
            question.setRequired(jsonAnswer.getRequired());
        }
        if (jsonAnswer.getHidden() != null) {
            question.setHidden(jsonAnswer.getHidden());
        }
        // Only the validation error is restored here. The expert error is not read back.
        if (jsonAnswer.getError()) {
            setError(jsonAnswer.getErrorMessage());
        }
        question.setCommentAnswer(jsonAnswer.getComment());

        ExtraData extraData = jsonAnswer.getExtraData();
        if (extraData != null) {
            if (extraData.getErrorAnswer() != null) {
                // The restored error answer goes through the subclass's own setAnswer parsing.
                setAnswer(extraData.getErrorAnswer());
            }
            question.setCommentVisible(extraData.isCommentVisible());
        }
    }

    /**
     * Overridable default answering.
     */
    public void setDefaultAnswer(String answer) {
        setAnswer(answer);
    }

    /**
     * Returns true if an error occurred.
     *
     * @return true if an error occurred
     */
    public boolean hasError() {
        return (validationError != null || expertError != null);
    }

    public String getError() {
        if (expertError != null) {
            return expertError;
        }
        return validationError;
    }

    /**
     * Listeners are notified only when the value actually changes, compared with LangUtils.equals.
     * Passing null clears the error.
     */
    public void setError(String validationError) {
        if (!LangUtils.equals(validationError, this.validationError)) {
            this.validationError = validationError;
            question.notifyError();
        }
    }

    public void setExpertError(String expertError) {
        if (!LangUtils.equals(expertError, this.expertError)) {
            this.expertError = expertError;
            question.notifyError();
        }
    }

    /**
     * A permission change notifies listeners with onChange=false, so they can tell it apart from
     * an answer change.
     */
    public void setDeniedPermission(String deniedPermission) {
        if (!LangUtils.equals(deniedPermission, this.mDeniedPermission)) {
            this.mDeniedPermission = deniedPermission;
            notifyQuestion(false, null);
        }
    }

    public String getDeniedPermission() {
        return this.mDeniedPermission;
    }

    protected void notifyAnswerChanged() {
        notifyQuestion(true, null);
    }

    protected void notifyAnswerChanged(QuestionEvent.AnswerOrigin origin) {
        notifyQuestion(true, origin);
    }

    /**
     * With no question attached, notification is a no-op.
     */
    private void notifyQuestion(boolean onChange, QuestionEvent.AnswerOrigin origin) {
        if (question != null) {
            question.notifyListeners(onChange, origin);
        }
    }
}
