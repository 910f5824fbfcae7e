/*
 * Sends a purchase for a form's credit card question to the Payfirma app and records the reply on
 * the question's CreditCardTransaction. onLaunch puts the amount, description, email, purchase
 * type, sending app name and a callback action into an intent addressed by action and package. It
 * then saves the pending callback and starts the app with startActivity. onResult reads the
 * result, total, masked card, id and timestamp extras through storeTransaction, notifies the
 * question's listeners, and locks the form after an approval.
 */
package com.cytario.prontoforms.requests;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.cytario.forms.CreditCardTransaction;
import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.ApplicationResultActivity;
import com.cytario.prontoforms.BasicDialog;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.form.CreditCardAnswerProvider;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.utils.DateTimeUtil;
import com.cytario.prontoforms.utils.DialogUtils;
import com.cytario.prontoforms.utils.FeatureUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.NumberUtils;
import com.cytario.prontoforms.utils.StringUtil;

import java.text.ParseException;
import java.util.Date;

import org.slf4j.event.Level;

public class ActivityPayfirmaCreditCardRequest extends AbstractRequest {
    // app
    public static final String PAYFIRMA_APP_PACKAGE = "com.payfirma";
    public static final String PAYFIRMA_APP_NAME = "Payfirma";
    /**
     * Action the request intent is sent with; together with the package it selects the Payfirma
     * activity.
     */
    public static final String PAYFIRMA_APP_ACTION = "com.payfirma.makepayment";

    // request keys
    public static final String REQUEST_TYPE_KEY = "com.payfirma.input.transaction_type";
    public static final String REQUEST_AMOUNT_KEY = "com.payfirma.input.amount";
    public static final String REQUEST_DESC_KEY = "com.payfirma.input.description";
    public static final String REQUEST_EMAIL_KEY = "com.payfirma.input.email";
    public static final String REQUEST_APP_KEY = "com.payfirma.input.sending_app";

    public static final String REQUEST_CALLBACK_KEY = "com.payfirma.input.callback";

    // response keys
    public static final String RESPONSE_RESULT_KEY = "pf_result";
    public static final String RESPONSE_TOTAL_KEY = "pf_total";
    public static final String RESPONSE_CC_NUMBER_KEY = "pf_masked_card";
    public static final String RESPONSE_ID_KEY = "pf_transaction_id";
    public final static String RESPONSE_TIMESTAMP_KEY = "pf_timestamp";

    // response types
    public static final String RESPONSE_TYPE_DECLINED = "declined";
    public static final String RESPONSE_TYPE_APPROVED = "approved";

    // request types
    public static final String REQUEST_PURCHASE_TYPE = "purchase";

    public static RequestFactory createFactory() {
        return new RequestFactory() {
            @Override
            public AbstractRequest newInstance(AbstractFormActivity activity, Form form) {
                return new ActivityPayfirmaCreditCardRequest(activity, form);
            }
        };
    }

    /**
     * Passes only the question path and request code to the activity; onLaunch reads nothing from
     * its extras.
     */
    public static void launch(AbstractFormActivity activity, QuestionWrapper wrapper) {
        activity.launchRequest(wrapper.getPath(), REQUEST_ACTIVITY_CREDITCARD_PAYFIRMA, null);
    }

    public ActivityPayfirmaCreditCardRequest(AbstractFormActivity activity, Form form) {
        super(activity, form);
    }

    @Override
    public void onLaunch(QuestionWrapper question, Bundle extras) {
        CreditCardAnswerProvider answer = (CreditCardAnswerProvider) question.getAnswerProvider();
        CreditCardTransaction transaction = answer.getTransaction();

        // build the intent
        Intent intent = new Intent(PAYFIRMA_APP_ACTION);
        intent.setPackage(PAYFIRMA_APP_PACKAGE);
        intent.putExtra(REQUEST_AMOUNT_KEY,
                NumberUtils.formatCurrencyNumber(transaction.getAmount(), false));
        intent.putExtra(REQUEST_DESC_KEY, StringUtil.scrubNewlines(transaction.getDescription()));
        intent.putExtra(REQUEST_EMAIL_KEY, StringUtil.scrubNewlines(transaction.getEmail()));
        intent.putExtra(REQUEST_TYPE_KEY, REQUEST_PURCHASE_TYPE);
        intent.putExtra(REQUEST_APP_KEY, Constants.getAppName());
        // Payfirma is given a fixed callback action string under the callback key, alongside the
        // app name taken from Constants.
        intent.putExtra(REQUEST_CALLBACK_KEY, "com.prontoforms.mobileforms.application.result");

        // A second intent with the same action and package but no extras is the one
        // ensureApplication checks; the intent carrying the extras is used only to start the app.
        Intent check = new Intent(PAYFIRMA_APP_ACTION);
        check.setPackage(PAYFIRMA_APP_PACKAGE);

        if (FeatureUtils.ensureApplication(getActivity(), check, PAYFIRMA_APP_NAME, PAYFIRMA_APP_PACKAGE)) {
            // Store pending callback information
            ApplicationResultActivity.savePendingCallbackResult(getActivity(), question, REQUEST_ACTIVITY_CREDITCARD_PAYFIRMA);
            LogUtils.log(ActivityPayfirmaCreditCardRequest.class, Level.INFO, "Leaving PF starting PayFirma Activity");
            // startActivity by itself returns no result to this activity, which is why the
            // question and request code are saved just before it.
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onResult(QuestionWrapper question, int resultCode, Intent data) {
        LogUtils.log(ActivityPayfirmaCreditCardRequest.class, Level.INFO, "Leaving PayFirma Activity Activity returned to PF");
        // Nothing happens for any result code other than RESULT_OK: the transaction is not marked
        // cancelled and no message is shown.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.getExtras() != null &&
                data.getExtras().containsKey(RESPONSE_RESULT_KEY)) {
                CreditCardAnswerProvider answer =
                    (CreditCardAnswerProvider) question.getAnswerProvider();
                CreditCardTransaction transaction = answer.getTransaction();

                Bundle response = data.getExtras();
                String resultCode2 = response.getString(RESPONSE_RESULT_KEY);

                // Types are compared ignoring case. Any result that is neither approved nor
                // declined, including a null value under the result key, is stored as Cancelled.
                if (RESPONSE_TYPE_APPROVED.equalsIgnoreCase(resultCode2)) {
                    storeTransaction(transaction, "Approved", response);
                    // Lock this form now for add edit due to credit card processing
                    getForm().setLockedDown(true);
                    question.notifyListeners();
                } else if (RESPONSE_TYPE_DECLINED.equalsIgnoreCase(resultCode2)) {
                    storeTransaction(transaction, "Declined", response);
                    question.notifyListeners();
                } else {
                    storeTransaction(transaction, "Cancelled", response);
                    question.notifyListeners();
                }

                // The toast is chosen from isCancelled on the transaction just updated: cancelled
                // text if it reports cancelled, processed text otherwise.
                Toast.makeText(getActivity(), transaction.isCancelled() ?
                    R.string.CreditCardTransactionCancelledText :
                    R.string.CreditCardTransactionProcessedText, Toast.LENGTH_SHORT).show();
            } else {
                // This dialog is shown with DialogUtils.show, not the state-loss-tolerant variant
                // used by the Innerfence request.
                String title = getActivity().getString(R.string.CreditCardInvalidResponseDialogTitle);
                String message = getActivity().getString(R.string.CreditCardInvalidResponseDialogMessage);
                DialogUtils.show(getActivity().getSupportFragmentManager(),
                        BasicDialog.newInstance(title, message), "CreditCardInvalidResponseDialog");
            }
        }
    }

    /**
     * Copies the id, total and masked card only when isCancelled is false after the new code is
     * set. The timestamp is always set, taken from the reply when it parses and from the current
     * time otherwise.
     */
    private static void storeTransaction(CreditCardTransaction transaction, String transactionType,
                                         Bundle response) {
        transaction.setResponseCode(transactionType);

        if (!transaction.isCancelled()) {
            transaction.setTransactionId(response.getString(RESPONSE_ID_KEY));
            transaction.setChargedAmount(response.getString(RESPONSE_TOTAL_KEY));
            transaction.setRedactedCardNumber(response.getString(RESPONSE_CC_NUMBER_KEY));
        }

        Date timestamp = new Date();
        try {
            String timestampString = response.getString(RESPONSE_TIMESTAMP_KEY);
            if (!TextUtils.isEmpty(timestampString)) {
                // A value containing a dash is taken as a local date-time without seconds, so
                // ":00" is appended before parsing. Any other non-empty value is parsed as a local
                // time only.
                if (timestampString.contains("-")) {
                    timestamp = DateTimeUtil.parseDateTimeFromLocal(timestampString + ":00");
                } else {
                    timestamp = DateTimeUtil.parseTimeFromLocal(timestampString);
                }
            }
        } catch (ParseException e) {
            // A parse failure is only logged, and the current time assigned before the try is
            // kept.
            Log.w(Constants.TAG, e.getMessage(), e);
        }

        transaction.setTimestamp(DateTimeUtil.formatDateTimeToUTC(timestamp));
    }
}
