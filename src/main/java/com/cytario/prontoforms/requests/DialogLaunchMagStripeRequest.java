/*
 * Shows a magnetic-stripe dialog for a question and stores the swipe string it returns as the
 * question's answer. launch hands the question path and request code to the form activity, and
 * onLaunch opens the dialog. onResult acts on two result codes: RESULT_OK stores the string and
 * result code 1 clears the answer.
 */
package com.cytario.prontoforms.requests;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.ui.form.LaunchMagStripeDialog;
import com.cytario.prontoforms.utils.DialogUtils;

public class DialogLaunchMagStripeRequest extends AbstractRequest
{
    /**
     * The intent extra key under which the result carries the swiped string.
     */
    public static final String MAGSTRIPE_RESULT = "MAGSTRIPE_RESULT";

    public static RequestFactory createFactory()
    {
        return new RequestFactory()
        {
            @Override
            public AbstractRequest newInstance(AbstractFormActivity formActivity, Form form)
            {
                return new DialogLaunchMagStripeRequest(formActivity, form);
            }
        };
    }

    public static void launch(AbstractFormActivity formActivity, QuestionWrapper question)
    {
        formActivity.launchRequest(question.getPath(), REQUEST_DIALOG_MAGSTRIPE, null);
    }

    private DialogLaunchMagStripeRequest(AbstractFormActivity formActivity, Form form)
    {
        super(formActivity, form);
    }

    @Override
    public void onLaunch(QuestionWrapper question, Bundle requestParams)
    {
        DialogUtils.showAllowingStateLoss(getActivity().getSupportFragmentManager(), LaunchMagStripeDialog.newInstance(question.getPath(), REQUEST_DIALOG_MAGSTRIPE), question.getId());
    }

    @Override
    public void onResult(QuestionWrapper question, int resultCode, Intent result)
    {
        // The answer is stored as a plain string. getStringExtra returns null when the extra is
        // absent, which would also clear the answer.
        if(resultCode == Activity.RESULT_OK)
        {
            question.setAnswer(result.getStringExtra(MAGSTRIPE_RESULT));
        }
        else if(resultCode == 1)
        {
            // Clears the answer
            question.setAnswer(null);
        }
    }
}
