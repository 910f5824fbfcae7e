/*
 * Keeps the credit card question's transaction in step with the form questions that supply the
 * payment details. The constructor reads question IDs from the control configuration, resolves
 * them, and registers each found question as a dependency. The amount question is always looked
 * up; the others are looked up only when an ID is configured. On each answer-change event that is
 * not ignored, the source question's answer is copied into the matching field of the transaction
 * held by the question's provider, which must therefore be a CreditCardAnswerProvider.
 */
package com.cytario.prontoforms.form;

import com.cytario.forms.CreditCardTransaction;
import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.ControlConfiguration;
import com.cytario.prontoforms.QuestionNotFoundException;

public class CreditCardQuestionExpert extends BaseQuestionExpert {

    /**
     * Each field holds the question whose answer feeds one transaction field; optional ones stay
     * null when no ID is configured.
     */
    private final QuestionWrapper mAmountQuestion;
    private final QuestionWrapper mFirstNameQuestion;
    private final QuestionWrapper mLastNameQuestion;
    private final QuestionWrapper mCompanyQuestion;
    private final QuestionWrapper mEmailQuestion;
    private final QuestionWrapper mPhoneQuestion;
    private final QuestionWrapper mAddressQuestion;
    private final QuestionWrapper mCityQuestion;
    private final QuestionWrapper mStateQuestion;
    private final QuestionWrapper mZipQuestion;
    private final QuestionWrapper mCountryQuestion;
    private final QuestionWrapper mInvoiceNumberQuestion;
    private final QuestionWrapper mDescriptionQuestion;

    public CreditCardQuestionExpert(Form form, QuestionWrapper question) throws QuestionNotFoundException {
        super(form, question);

        ControlConfiguration controlConfiguration = question.getControlConfiguration();

        // The amount lookup has no null-ID guard, unlike the optional lookups below; a failed
        // lookup aborts construction.
        mAmountQuestion = getQuestion(question, controlConfiguration.getAmountQuestionId());
        mFirstNameQuestion = getOptionalQuestion(question, controlConfiguration.getFirstNameQuestionId());
        mLastNameQuestion = getOptionalQuestion(question, controlConfiguration.getLastNameQuestionId());
        mCompanyQuestion = getOptionalQuestion(question, controlConfiguration.getCompanyQuestionId());
        mEmailQuestion = getOptionalQuestion(question, controlConfiguration.getEmailQuestionId());
        mPhoneQuestion = getOptionalQuestion(question, controlConfiguration.getPhoneQuestionId());
        mAddressQuestion = getOptionalQuestion(question, controlConfiguration.getAddressQuestionId());
        mCityQuestion = getOptionalQuestion(question, controlConfiguration.getCityQuestionId());
        mStateQuestion = getOptionalQuestion(question, controlConfiguration.getStateQuestionId());
        mZipQuestion = getOptionalQuestion(question, controlConfiguration.getZipQuestionId());
        mCountryQuestion = getOptionalQuestion(question, controlConfiguration.getCountryQuestionId());
        mInvoiceNumberQuestion = getOptionalQuestion(question, controlConfiguration.getInvoiceNumberQuestionId());
        mDescriptionQuestion = getOptionalQuestion(question, controlConfiguration.getDescriptionQuestionId());

        // Runs only after every lookup has succeeded and every field is assigned.
        fireInitialEvent(mAmountQuestion);
    }

    @Override
    public void onQuestionEvent(QuestionEvent event) {
        // Only answer changes can alter the transaction; other event kinds are dropped.
        if (!event.isAnswerChanged()) {
            return;
        }

        QuestionWrapper sourceQuestion = event.getQuestion();
        // Events the base rule marks as ignorable for this question, given the event's ignored
        // container, are dropped.
        if (shouldIgnoreAnswerChange(event.getIgnoredContainerId(), sourceQuestion, getQuestion())) {
            return;
        }

        if (sourceQuestion != null) {
            CreditCardTransaction creditCardTransaction = getProvider().getTransaction();

            String sourceQuestionAnswer = sourceQuestion.getAnswer();
            // The first match in this order wins, so a question configured for two roles, such as
            // first name and company, only updates the first; a null optional field never equals a
            // non-null source.
            if (sourceQuestion.equals(mAmountQuestion)) {
                // The raw answer text is copied as is, null included, so clearing a source
                // question clears the matching transaction field.
                creditCardTransaction.setAmount(sourceQuestionAnswer);
            } else if (sourceQuestion.equals(mFirstNameQuestion)) {
                creditCardTransaction.setFirstName(sourceQuestionAnswer);
            } else if (sourceQuestion.equals(mLastNameQuestion)) {
                creditCardTransaction.setLastName(sourceQuestionAnswer);
            } else if (sourceQuestion.equals(mCompanyQuestion)) {
                creditCardTransaction.setCompany(sourceQuestionAnswer);
            } else if (sourceQuestion.equals(mEmailQuestion)) {
                creditCardTransaction.setEmail(sourceQuestionAnswer);
            } else if (sourceQuestion.equals(mPhoneQuestion)) {
                creditCardTransaction.setPhone(sourceQuestionAnswer);
            } else if (sourceQuestion.equals(mAddressQuestion)) {
                creditCardTransaction.setAddress(sourceQuestionAnswer);
            } else if (sourceQuestion.equals(mCityQuestion)) {
                creditCardTransaction.setCity(sourceQuestionAnswer);
            } else if (sourceQuestion.equals(mStateQuestion)) {
                creditCardTransaction.setState(sourceQuestionAnswer);
            } else if (sourceQuestion.equals(mZipQuestion)) {
                creditCardTransaction.setZip(sourceQuestionAnswer);
            } else if (sourceQuestion.equals(mCountryQuestion)) {
                creditCardTransaction.setCountry(sourceQuestionAnswer);
            } else if (sourceQuestion.equals(mInvoiceNumberQuestion)) {
                creditCardTransaction.setInvoiceNumber(sourceQuestionAnswer);
            } else if (sourceQuestion.equals(mDescriptionQuestion)) {
                creditCardTransaction.setDescription(sourceQuestionAnswer);
            }
        }
    }

    private QuestionWrapper getOptionalQuestion(QuestionWrapper question, String questionId)
            throws QuestionNotFoundException {
        // A null ID yields null without a lookup or dependency registration.
        return questionId == null ? null : getQuestion(question, questionId);
    }

    private QuestionWrapper getQuestion(QuestionWrapper question, String questionId)
            throws QuestionNotFoundException {
        // An unknown ID surfaces as QuestionNotFoundException from the constructor; a found
        // question is registered as a dependency.
        QuestionWrapper rtn = question.findQuestion(questionId);
        addQuestionDependency(rtn);
        return rtn;
    }

    private CreditCardAnswerProvider getProvider() {
        // Cast assumes the expert is attached to a question whose provider is a
        // CreditCardAnswerProvider.
        return (CreditCardAnswerProvider) getQuestion().getAnswerProvider();
    }
}
