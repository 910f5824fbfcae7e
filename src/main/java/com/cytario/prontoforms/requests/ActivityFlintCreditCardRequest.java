/*
 * Sends the amount and customer details of a credit card question's transaction to an external
 * payment app, then records that app's reply on the same transaction. launch asks the form
 * activity to start this request for the question's path. onLaunch packs the transaction held by
 * the question's CreditCardAnswerProvider into an explicit intent and starts it for a result.
 * onResult reads the reply's result code and extras back into that transaction.
 * REQUEST_ACTIVITY_CREDITCARD_FLINT is used both to launch the request and to start the external
 * activity, which ties the reply to this request type.
 */
package com.cytario.prontoforms.requests;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.cytario.forms.CreditCardTransaction;
import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.form.CreditCardAnswerProvider;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.ui.form.FormPath;
import com.cytario.prontoforms.utils.DateTimeUtil;
import com.cytario.prontoforms.utils.FeatureUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.NumberUtils;
import com.cytario.prontoforms.utils.StringUtil;

import java.util.Date;

import org.slf4j.event.Level;

/**
 * Sends the transaction of a credit card question to the Flint app and writes the reply back into
 * that transaction.
 */
public class ActivityFlintCreditCardRequest extends AbstractRequest
{
    /**
     * Keys read from the reply intent. onResult treats RESPONSE_RESULT 0 as approved under
     * RESULT_OK and 1 as failed under RESULT_CANCELED. Every other value, including a missing key
     * read as -1, counts as cancelled.
     */
    public static final String RESPONSE_RESULT = "result";
    public static final String RESPONSE_ID_KEY = "trxid";
    public static final String RESPONSE_AMOUNT_KEY = "amount";

    public static final String FLINT_APP_PACKAGE = "com.flint.views";

    public static final String FLINT_APP_NAME = "Flint";

    /**
     * The action is combined with FLINT_APP_PACKAGE, so the request intent is resolved only by
     * that one package.
     */
    public static final String FLINT_APP_ACTION = "com.flint.invoke.partnerapp";

    public static final String REQUEST_PARTNER_ID = "pid";

    public static final String PARTNER_ID = "YOUR_FLINT_PARTNER_ID";

    /**
     * Keys of the request extras built in onLaunch; each value is put as a String.
     */
    public static final String REQUEST_AMOUNT_KEY = "subtotal";

    public static final String REQUEST_NAME_KEY = "name";

    public static final String REQUEST_DESC_KEY = "desc";

    public static final String REQUEST_EMAIL_KEY = "email";

    public static final String REQUEST_PHONE_KEY = "phone";
    
    /**
     * Returns a factory that builds this request for a given form activity and form, so callers
     * never need the private constructor.
     */
    public static RequestFactory createFactory()
    {
        return new RequestFactory()
        {
            public AbstractRequest newInstance( AbstractFormActivity activity, Form form)
            {
                return new ActivityFlintCreditCardRequest( activity, form);
            }
        };
    }

    /**
     * Only the question's path and the request code are handed over, with no arguments; onLaunch
     * reads the transaction from the question later.
     */
    public static void launch( AbstractFormActivity activity, QuestionWrapper question)
    {
        FormPath questionPath = question.getPath();
        activity.launchRequest( questionPath, REQUEST_ACTIVITY_CREDITCARD_FLINT, null);
    }

    private ActivityFlintCreditCardRequest( AbstractFormActivity activity, Form form)
    {
        super( activity, form);
    }

    public void onLaunch( QuestionWrapper question, Bundle savedInstanceState)
    {
        Bundle parameters = new Bundle();
        
        CreditCardAnswerProvider answer = (CreditCardAnswerProvider) question.getAnswerProvider();
        CreditCardTransaction creditCardTransaction = answer.getTransaction();

        parameters.putString( REQUEST_PARTNER_ID, PARTNER_ID );
        // The amount is sent as a formatted currency string, not as a number.
        parameters.putString( REQUEST_AMOUNT_KEY, NumberUtils.formatCurrencyNumber(creditCardTransaction.getAmount(), false) );
        // First and last name are joined with a space and then trimmed, so "Ann" with a blank last
        // name is sent as "Ann" rather than "Ann ". Each text field has its newlines scrubbed
        // first.
        parameters.putString( REQUEST_NAME_KEY, (StringUtil.scrubNewlines(creditCardTransaction.getFirstName()) + " " + StringUtil.scrubNewlines(creditCardTransaction.getLastName())).trim() );
        parameters.putString( REQUEST_DESC_KEY, StringUtil.scrubNewlines(creditCardTransaction.getDescription()) );
        parameters.putString( REQUEST_EMAIL_KEY, StringUtil.scrubNewlines(creditCardTransaction.getEmail()) );
        parameters.putString( REQUEST_PHONE_KEY, StringUtil.scrubNewlines(creditCardTransaction.getPhone()));

        Intent request = new Intent( FLINT_APP_ACTION);
        request.setPackage( FLINT_APP_PACKAGE);
        request.putExtras( parameters);


        // The external activity is started only when FeatureUtils.ensureApplication returns true
        // for this intent; otherwise no activity is started here.
        if( FeatureUtils.ensureApplication( getActivity(), request, FLINT_APP_NAME, FLINT_APP_PACKAGE ))
        {
            LogUtils.log(ActivityFlintCreditCardRequest.class, Level.INFO, "Leaving PF startingFlint Activity");
            getActivity().startActivityForResult( request, REQUEST_ACTIVITY_CREDITCARD_FLINT);
        }
    }

    public void onResult( QuestionWrapper question, int resultCode, Intent data)
    {

        LogUtils.log(ActivityFlintCreditCardRequest.class, Level.INFO, "Leaving Flint Activity returned to PF");

        CreditCardAnswerProvider answer = (CreditCardAnswerProvider) question.getAnswerProvider();
        CreditCardTransaction creditCardTransaction = answer.getTransaction();
        // RESULT_OK with result 0 approves and RESULT_OK with any other result cancels.
        // RESULT_CANCELED with result 1 records an error and RESULT_CANCELED with any other result
        // cancels. Any other result code, or a null data intent, leaves the transaction unchanged.
        if( resultCode == Activity.RESULT_OK && data != null){
           int resultOk = data.getIntExtra(RESPONSE_RESULT, -1);
            if(resultOk == 0) {
                //this is successful
                String transactionID = data.getStringExtra(RESPONSE_ID_KEY);
                // Transaction id and charged amount are stored as the reply's strings;
                // getStringExtra gives null when the reply lacks a key.
                String transactionAmount = data.getStringExtra(RESPONSE_AMOUNT_KEY);

                creditCardTransaction.setResponseCode("Approved");
                creditCardTransaction.setTimestamp(DateTimeUtil.formatDateTimeToUTC(new Date()));
                creditCardTransaction.setTransactionId(transactionID);
                creditCardTransaction.setChargedAmount(transactionAmount);
                // Only an approved payment locks the form down. Listeners are notified after every
                // field is set, so they see the complete transaction.
                getForm().setLockedDown(true);
                question.notifyListeners();
            }
            else{
                //cancelled
                setCancelled(question,creditCardTransaction);

            }
        }
        else if(resultCode == Activity.RESULT_CANCELED && data != null) {
            int resultFailed = data.getIntExtra(RESPONSE_RESULT, -1);
            if(resultFailed == 1){
                //this is a fail
                String transactionID = data.getStringExtra(RESPONSE_ID_KEY);
                String transactionAmount = data.getStringExtra(RESPONSE_AMOUNT_KEY);

                // A failure keeps the reply's id and amount but leaves the form unlocked.
                creditCardTransaction.setResponseCode("Error");
                creditCardTransaction.setTimestamp(DateTimeUtil.formatDateTimeToUTC(new Date()));
                creditCardTransaction.setTransactionId(transactionID);
                creditCardTransaction.setChargedAmount(transactionAmount);
            }
            else{
                //cancelled
                setCancelled(question,creditCardTransaction);
            }

        }
        
        // The toast shows for every outcome, even when the transaction was left unchanged. It
        // picks the cancelled text whenever the transaction reports itself cancelled and the
        // processed text otherwise.
        Toast.makeText( 
                getActivity(), 
                creditCardTransaction.isCancelled() ? R.string.CreditCardTransactionCancelledText : R.string.CreditCardTransactionProcessedText,
                Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Marks the transaction Cancelled with a UTC timestamp and notifies the question's listeners.
     * The error path does not call notifyListeners.
     */
    private void setCancelled( QuestionWrapper question,CreditCardTransaction creditCardTransaction)
    {
        creditCardTransaction.setResponseCode( "Cancelled");
        creditCardTransaction.setTimestamp( DateTimeUtil.formatDateTimeToUTC( new Date()));
        question.notifyListeners();
    }
}
