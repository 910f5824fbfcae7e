/*
 * Presents a credit card transaction as a question's answer. The question counts as answered once
 * the transaction is processed, and the answer text is its transaction ID. toJSONAnswer and
 * fromJSONAnswer copy the transaction's result fields to and from a single CreditCardAnswer
 * record; on the way out they pass "Unknown", or "0" for the amount, as the StringUtil.ensure
 * fallback. setAnswer is empty, so the answer changes only through the object returned by
 * getTransaction or by loading a stored answer.
 */
package com.cytario.prontoforms.form;

import android.util.Log;

import com.cytario.forms.CreditCardTransaction;
import com.cytario.forms.FormLoadException;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.datarecords.CreditCardAnswer;
import com.cytario.forms.manage.models.datarecords.QuestionAnswer;
import com.cytario.forms.manage.models.formdefinitions.ControlConfiguration;
import com.cytario.prontoforms.utils.JsonDataUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.event.Level;

public class CreditCardAnswerProvider extends AnswerProvider {
    /**
     * Fallback text passed to StringUtil.ensure for the transaction ID, card type and redacted
     * card number.
     */
    public static final String VALUE_UNKNOWN = "Unknown";

    /**
     * One transaction per provider, created up front and never replaced; callers of getTransaction
     * mutate it in place.
     */
    private final CreditCardTransaction transaction = new CreditCardTransaction();

    public CreditCardAnswerProvider(QuestionWrapper question) {
        super(question);
    }

    @Override
    public String getAnswer() {
        // Null until the transaction reports processed.
        return isAnswered() ? StringUtil.ensure(transaction.getTransactionId(), VALUE_UNKNOWN) : null;
    }

    @Override
    public void setAnswer(String answer, QuestionEvent.AnswerOrigin origin) {
    }

    @Override
    public boolean isAnswered() {
        return transaction.isProcessed();
    }

    public String getGateway() {
        return question.getControlConfiguration().getGateway();
    }

    public ControlConfiguration getControlType() {
        return question.getControlConfiguration();
    }

    public CreditCardTransaction getTransaction() {
        return transaction;
    }

    /**
     * Converts this CreditCardAnswerProvider into a QuestionAnswer.
     * @return a JSON answer.
     */
    @Override
    public QuestionAnswer toJSONAnswer() {
        List<Object> answers = new ArrayList<>();
        if (isAnswered()) {
            try {
                CreditCardAnswer json = new CreditCardAnswer();
                json.setResponseCode(transaction.getResponseCode());
                json.setTransactionId(StringUtil.ensure(transaction.getTransactionId(), VALUE_UNKNOWN));
                json.setTimestamp(transaction.getTimestamp());
                json.setCardType(StringUtil.ensure(transaction.getCardType(), VALUE_UNKNOWN));
                json.setRedactedCardNumber(StringUtil.ensure(transaction.getRedactedCardNumber(), VALUE_UNKNOWN));
                // The charged amount is sent as a USD currency answer, with "0" as the fallback.
                json.setAmount(JsonDataUtils.toCurrencyAnswer(StringUtil.ensure(transaction.getChargedAmount(), "0"), "USD"));
                answers.add(json);
            } catch (Exception e) {
                LogUtils.log(CreditCardAnswerProvider.class, Level.INFO, "Failed to convert JSON answer dataType:  " + question.getDataType(), e);
                Log.e("ProntoForms", "Failed to convert answer to JSONAnswer. " + question.getDataType(), e);
            }
        }
        QuestionAnswer rtn = createQuestionAnswer();
        rtn.setAnswers(answers);
        return rtn;
    }

    @Override
    public void fromJSONAnswer(QuestionAnswer questionAnswer) throws FormLoadException{
        readQuestionAnswer(questionAnswer);
        List<? extends Object> answers = questionAnswer.getAnswers();
        try {
            // Only the first record is read; an empty list leaves the transaction untouched and
            // sends no change notification.
            if (answers.size() > 0) {
                // A record of another type, or a null amount, throws here or below; it is caught
                // and logged, fields copied before the failure stay set, and no notification is
                // sent.
                CreditCardAnswer json = (CreditCardAnswer) answers.get(0);
                transaction.setResponseCode(json.getResponseCode());
                transaction.setTransactionId(json.getTransactionId());
                transaction.setTimestamp(json.getTimestamp());
                transaction.setCardType(json.getCardType());
                transaction.setRedactedCardNumber(json.getRedactedCardNumber());
                transaction.setChargedAmount(JsonDataUtils.fromCurrencyAnswer(json.getAmount().getValue()));
                // Listeners hear of the change only after every field, amount included, has been
                // copied.
                notifyAnswerChanged();
            }
        } catch (Exception e) {
            LogUtils.log(CreditCardAnswerProvider.class, Level.INFO, "Failed to convert JSON answer dataType:  " + question.getDataType(), e);
            Log.e("ProntoForms", "Failed to convert JSONAnswer to answer. " + question.getDataType(), e);
        }
    }
}
