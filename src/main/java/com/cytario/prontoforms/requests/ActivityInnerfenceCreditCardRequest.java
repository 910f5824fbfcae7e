/*
 * Sends a credit card charge for a form's credit card question to the Innerfence terminal app and
 * records the reply on that question's transaction. The static launch method hands the question
 * path and this request's code to the form activity. onLaunch copies the transaction's amount and
 * billing fields into an explicit intent and starts the terminal for a result. onResult reads the
 * reply extras back into the same CreditCardTransaction held by the question's answer provider,
 * notifying listeners after each change. An approved charge locks the form.
 */
package com.cytario.prontoforms.requests;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.cytario.forms.CreditCardTransaction;
import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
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

import java.util.Date;

import org.slf4j.event.Level;

public class ActivityInnerfenceCreditCardRequest extends AbstractRequest {

    // request keys
    public static final String REQUEST_AMOUNT_KEY = "amount";
    public static final String REQUEST_ADDRESS_KEY = "address";
    public static final String REQUEST_CITY_KEY = "city";
    public static final String REQUEST_COMPANY_KEY = "company";
    public static final String REQUEST_COUNTRY_KEY = "country";
    public static final String REQUEST_CURRENCY_KEY = "currency";
    public static final String REQUEST_DESC_KEY = "description";
    public static final String REQUEST_EMAIL_KEY = "email";
    public static final String REQUEST_FNAME_KEY = "firstName";
    public static final String REQUEST_INVOICE_KEY = "invoiceNumber";
    public static final String REQUEST_LNAME_KEY = "lastName";
    public static final String REQUEST_PHONE_KEY = "phone";
    public static final String REQUEST_RETURNAPP_KEY = "returnAppName";
    public static final String REQUEST_STATE_KEY = "state";
    public static final String REQUEST_ZIP_KEY = "zip";

    // response keys
    public static final String RESPONSE_TYPE_KEY = "ifcc_responseType";
    /**
     * Response keys are read in onResult and storeTransaction. The type key must be present or the
     * whole reply is rejected as invalid, while the error key is read only when the type is not
     * recognised.
     */
    public static final String RESPONSE_AMOUNT_KEY = "ifcc_amount";
    public static final String RESPONSE_CARD_TYPE_KEY = "ifcc_cardType";
    public static final String RESPONSE_CC_NUMBER_KEY = "ifcc_redactedCardNumber";
    public static final String RESPONSE_ERROR_KEY = "ifcc_errorMessage";
    public static final String RESPONSE_ID_KEY = "ifcc_transactionId";

    // response types
    public static final String RESPONSE_TYPE_DECLINED = "declined";
    public static final String RESPONSE_TYPE_APPROVED = "approved";
    public static final String RESPONSE_TYPE_CANCELLED = "cancelled";

    // app
    public static final String INNERFENCE_APP_PACKAGE = "com.innerfence.ccterminal";
    public static final String INNERFENCE_APP_NAME = "Innerfence CC Terminal";

    /**
     * Fully qualified activity name used with setClassName, so the intent targets this one
     * activity of the terminal package rather than being resolved by an action.
     */
    public static final String INNERFENCE_APP_ACTIVITY = "com.innerfence.ccterminal.TerminalActivity";

    /**
     * Returns a factory that builds this request for a given form activity and form; the
     * constructor is private, so this is the only way other code can create one.
     */
    public static RequestFactory createFactory() {
        return new RequestFactory() {
            @Override
            public AbstractRequest newInstance(AbstractFormActivity activity, Form form) {
                return new ActivityInnerfenceCreditCardRequest(activity, form);
            }
        };
    }

    /**
     * Only hands the question's path and this request's code to the activity. No extras are
     * passed, and onLaunch builds everything it sends from the question's transaction instead.
     */
    public static void launch(AbstractFormActivity activity, QuestionWrapper wrapper) {
        activity.launchRequest(wrapper.getPath(), REQUEST_ACTIVITY_CREDITCARD_INNERFENCE, null);
    }

    private ActivityInnerfenceCreditCardRequest(AbstractFormActivity activity, Form form) {
        super(activity, form);
    }

    @Override
    public void onLaunch(QuestionWrapper question, Bundle extras) {
        // All request fields are collected in one Bundle, which is attached to the intent with a
        // single putExtras call.
        Bundle data = new Bundle();
        CreditCardAnswerProvider answer = (CreditCardAnswerProvider) question.getAnswerProvider();
        CreditCardTransaction transaction = answer.getTransaction();

        // The amount is formatted by NumberUtils, while each text field below has its newlines
        // removed by StringUtil before it is sent.
        data.putString(REQUEST_AMOUNT_KEY,
                NumberUtils.formatCurrencyNumber(transaction.getAmount(), false));
        data.putString(REQUEST_ADDRESS_KEY, StringUtil.scrubNewlines(transaction.getAddress()));
        data.putString(REQUEST_CITY_KEY, StringUtil.scrubNewlines(transaction.getCity()));
        data.putString(REQUEST_COMPANY_KEY, StringUtil.scrubNewlines(transaction.getCompany()));
        data.putString(REQUEST_COUNTRY_KEY, StringUtil.scrubNewlines(transaction.getCountry()));
        data.putString(REQUEST_CURRENCY_KEY, StringUtil.scrubNewlines(transaction.getCurrency()));
        data.putString(REQUEST_DESC_KEY, StringUtil.scrubNewlines(transaction.getDescription()));
        data.putString(REQUEST_EMAIL_KEY, StringUtil.scrubNewlines(transaction.getEmail()));
        data.putString(REQUEST_FNAME_KEY, StringUtil.scrubNewlines(transaction.getFirstName()));
        data.putString(REQUEST_LNAME_KEY, StringUtil.scrubNewlines(transaction.getLastName()));
        data.putString(REQUEST_INVOICE_KEY, StringUtil.scrubNewlines(transaction.getInvoiceNumber()));
        data.putString(REQUEST_PHONE_KEY, StringUtil.scrubNewlines(transaction.getPhone()));
        data.putString(REQUEST_STATE_KEY, StringUtil.scrubNewlines(transaction.getState()));
        data.putString(REQUEST_ZIP_KEY, StringUtil.scrubNewlines(transaction.getZip()));

        // Names this app to the terminal under the return-app key, using the condensed app name
        // resource.
        data.putString(REQUEST_RETURNAPP_KEY, Constants.getString(R.string.app_name_condensed));

        final Intent intent = new Intent();
        intent.putExtras(data);
        intent.setClassName(INNERFENCE_APP_PACKAGE, INNERFENCE_APP_ACTIVITY);

        // The terminal is started only when ensureApplication returns true for this intent;
        // otherwise nothing is launched and the transaction stays as it was.
        if (FeatureUtils.ensureApplication(getActivity(), intent, INNERFENCE_APP_NAME, INNERFENCE_APP_PACKAGE)) {
            LogUtils.log(ActivityInnerfenceCreditCardRequest.class, Level.INFO,
                    "Leaving PF startingInnerfence CC Terminal Activity");
            // Start request
            getActivity().startActivityForResult(intent, REQUEST_ACTIVITY_CREDITCARD_INNERFENCE);
        }
    }

    @Override
    public void onResult(QuestionWrapper question, int resultCode, Intent data) {
        LogUtils.log(ActivityInnerfenceCreditCardRequest.class, Level.INFO,
                "Leaving Innerfence CC Terminal Activity returned to PF");
        CreditCardAnswerProvider answer = (CreditCardAnswerProvider) question.getAnswerProvider();
        CreditCardTransaction transaction = answer.getTransaction();

        // A reply with no extras, or without the response type key, is rejected before the result
        // code is looked at. So even a non-OK result with no data shows the invalid-response
        // dialog and leaves the transaction untouched.
        if (data == null || data.getExtras() == null ||
                !data.getExtras().containsKey(RESPONSE_TYPE_KEY)) {

            String title = getActivity().getString(R.string.CreditCardInvalidResponseDialogTitle);
            String message = getActivity().getString(R.string.CreditCardInvalidResponseDialogMessage);
            DialogUtils.showAllowingStateLoss(getActivity().getSupportFragmentManager(),
                    BasicDialog.newInstance(title, message), "CreditCardInvalidResponseDialog");
            return;
        }

        // Defaults to the processed message; it is swapped for the cancelled message below only
        // when the updated transaction reports itself cancelled.
        int textId = R.string.CreditCardTransactionProcessedText;

        if (resultCode == Activity.RESULT_OK) {

            Bundle response = data.getExtras();
            String resultCode2 = response.getString(RESPONSE_TYPE_KEY);

            // Response types are matched ignoring case, so APPROVED and approved both count as an
            // approval.
            if (RESPONSE_TYPE_APPROVED.equalsIgnoreCase(resultCode2)) {
                storeTransaction(transaction, "Approved", response);
                question.notifyListeners();
                // Lock this form now for add edit due to credit card processing
                getForm().setLockedDown(true);
            } else if (RESPONSE_TYPE_CANCELLED.equalsIgnoreCase(resultCode2)) {
                storeTransaction(transaction, "Cancelled", response);
                question.notifyListeners();
                // Transaction was cancelled, notify user.
            } else if (RESPONSE_TYPE_DECLINED.equalsIgnoreCase(resultCode2)) {
                storeTransaction(transaction, "Declined", response);
                question.notifyListeners();
            } else {
                // An unknown type stores only the Error code, without a timestamp or charge
                // details, and shows the terminal's error message in a dialog. The toast after
                // this chain is still shown as well.
                transaction.setResponseCode("Error");
                question.notifyListeners();

                String title = getActivity().getString(R.string.CreditCardErrorDialogTitle);
                String error = response.getString(RESPONSE_ERROR_KEY);
                String message = getActivity().getString(R.string.CreditCardErrorDialogMessage, error);
                BasicDialog dialog = BasicDialog.newInstance(title, message);
                DialogUtils.showAllowingStateLoss(getActivity().getSupportFragmentManager(),
                        dialog, "CreditCardErrorDialog");
            }

            if (transaction.isCancelled()) {
                textId = R.string.CreditCardTransactionCancelledText;
            }

            Toast.makeText(getActivity(), textId, Toast.LENGTH_SHORT).show();
        } else {

            // Any result code other than RESULT_OK, given a well-formed reply, is recorded as
            // Cancelled with the current UTC time, and the reply's details are not read.
            transaction.setResponseCode("Cancelled");
            transaction.setTimestamp(DateTimeUtil.formatDateTimeToUTC(new Date()));
            question.notifyListeners();

            Toast.makeText(getActivity(), R.string.CreditCardTransactionCancelledText,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets the response code and the current UTC timestamp first. It then copies the id, charged
     * amount, card type and redacted number only if isCancelled is false. That check runs after
     * the new code is stored.
     */
    private static void storeTransaction(CreditCardTransaction transaction, String transactionType,
                                         Bundle response) {
        transaction.setResponseCode(transactionType);
        transaction.setTimestamp(DateTimeUtil.formatDateTimeToUTC(new Date()));

        if (!transaction.isCancelled()) {
            transaction.setTransactionId(response.getString(RESPONSE_ID_KEY));
            transaction.setChargedAmount(response.getString(RESPONSE_AMOUNT_KEY));
            transaction.setCardType(response.getString(RESPONSE_CARD_TYPE_KEY));
            transaction.setRedactedCardNumber(response.getString(RESPONSE_CC_NUMBER_KEY));
        }
    }
}
