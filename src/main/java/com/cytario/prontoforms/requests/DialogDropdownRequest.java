/*
 * Shows a single-choice dropdown for a question and writes the chosen index back into its
 * exclusive-choice answer provider. launch hands the question path and the dropdown request code
 * to the form activity. onLaunch opens the dialog with the provider's choices and current
 * selection, and onResult stores the index the dialog returns.
 */
package com.cytario.prontoforms.requests;

import android.content.Intent;
import android.os.Bundle;

import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.form.ExclusiveChoiceAnswerProvider;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.ui.form.DropdownDialog;
import com.cytario.prontoforms.utils.DialogUtils;

public class DialogDropdownRequest extends AbstractRequest
{
    public static RequestFactory createFactory()
    {
        return new RequestFactory()
        {
            @Override
            public AbstractRequest newInstance(AbstractFormActivity formActivity, Form form)
            {
                return new DialogDropdownRequest(formActivity, form);
            }
        };
    }

    public static void launch(AbstractFormActivity formActivity, QuestionWrapper question)
    {
        formActivity.launchRequest(question.getPath(), REQUEST_DIALOG_DROPDOWN, null);
    }

    private DialogDropdownRequest(AbstractFormActivity formActivity, Form form)
    {
        super(formActivity, form);
    }

    @Override
    public void onLaunch(QuestionWrapper question, Bundle requestParams)
    {
        // The cast requires an ExclusiveChoiceAnswerProvider. The current selected index is passed
        // in so the dropdown opens on the existing answer.
        ExclusiveChoiceAnswerProvider answerProvider = (ExclusiveChoiceAnswerProvider)question.getAnswerProvider();
        DialogUtils.showAllowingStateLoss(getActivity().getSupportFragmentManager(), DropdownDialog.newInstance(question.getPath(), REQUEST_DIALOG_DROPDOWN, answerProvider.getChoices(), answerProvider.getSelectedIndex()), question.getId());
    }

    @Override
    public void onResult(QuestionWrapper question, int resultCode, Intent result)
    {
        ExclusiveChoiceAnswerProvider answerProvider = (ExclusiveChoiceAnswerProvider)question.getAnswerProvider();
        // If the result has no index extra, the current selection is used as the default, so the
        // answer is re-set to the same value. The result code is not checked.
        answerProvider.setSelectedIndex(result.getIntExtra("SELECTED_INDEX_KEY", answerProvider.getSelectedIndex()));
    }
}
