/*
 * Shows a dialog before a credit card capture. When the dialog returns, it starts the activity
 * request that matches the question's payment gateway. onResult ignores the result code and the
 * intent. It first validates the question against the form and then compares the answer provider's
 * gateway name against the three constants. An invalid question, or a gateway that matches none of
 * the constants, starts nothing.
 */
package com.cytario.prontoforms.requests;

import android.content.Intent;
import android.os.Bundle;

import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.form.CreditCardAnswerProvider;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.ui.form.LaunchCreditCardDialog;
import com.cytario.prontoforms.utils.DialogUtils;

public class DialogLaunchCreditCardRequest extends AbstractRequest
{
    /**
     * The gateway names are compared case-insensitively against
     * CreditCardAnswerProvider.getGateway in onResult.
     */
    public static final String VALUE_INNERFENCE = "Innerfence";
    public static final String VALUE_PAYFIRMA = "Payfirma";
    public static final String VALUE_FLINT = "Flint";

    public static RequestFactory createFactory()
    {
        return new RequestFactory()
        {
            @Override
            public AbstractRequest newInstance(AbstractFormActivity formActivity, Form form)
            {
                return new DialogLaunchCreditCardRequest(formActivity, form);
            }
        };
    }

    public static void launch(AbstractFormActivity formActivity, QuestionWrapper question)
    {
        formActivity.launchRequest(question.getPath(), REQUEST_DIALOG_LAUNCH_CREDITCARD, null);
    }

    private DialogLaunchCreditCardRequest(AbstractFormActivity formActivity, Form form)
    {
        super(formActivity, form);
    }

    @Override
    public void onLaunch(QuestionWrapper question, Bundle requestParams)
    {
        DialogUtils.showAllowingStateLoss(getActivity().getSupportFragmentManager(), LaunchCreditCardDialog.newInstance(question.getPath(), REQUEST_DIALOG_LAUNCH_CREDITCARD), question.getId());
    }

    @Override
    public void onResult(QuestionWrapper question, int resultCode, Intent result)
    {
        // Validation runs before any gateway request, so an invalid question never reaches a
        // payment activity.
        if(getForm().validate(question))
        {
            // The cast requires a CreditCardAnswerProvider.
            CreditCardAnswerProvider answerProvider = (CreditCardAnswerProvider)question.getAnswerProvider();
            if(VALUE_INNERFENCE.equalsIgnoreCase(answerProvider.getGateway()))
            {
                ActivityInnerfenceCreditCardRequest.launch(getActivity(), question);
            }
            else if(VALUE_PAYFIRMA.equalsIgnoreCase(answerProvider.getGateway()))
            {
                ActivityPayfirmaCreditCardRequest.launch(getActivity(), question);
            }
            else if(VALUE_FLINT.equalsIgnoreCase(answerProvider.getGateway()))
            {
                ActivityFlintCreditCardRequest.launch(getActivity(), question);
            }
        }
    }
}
