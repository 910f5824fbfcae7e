/*
 * Confirms the removal of one attachment, or of every attachment, from a question and then
 * performs it. launch puts a file path, which may be null, into the params. onLaunch checks that a
 * single attachment's file exists before showing RemoveDialog and otherwise shows a toast.
 * onResult removes the attachment with the path the dialog returns, or every attachment when that
 * path is null.
 */
package com.cytario.prontoforms.requests;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.cytario.forms.Attachment;
import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.form.AttachmentAnswerProvider;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.ui.form.RemoveDialog;
import com.cytario.prontoforms.utils.DialogUtils;

import java.util.ArrayList;

public class DialogRemoveRequest extends AbstractRequest
{
    public static RequestFactory createFactory()
    {
        return new RequestFactory()
        {
            @Override
            public AbstractRequest newInstance(AbstractFormActivity formActivity, Form form)
            {
                return new DialogRemoveRequest(formActivity, form);
            }
        };
    }

    public static void launch(AbstractFormActivity formActivity, QuestionWrapper question, String filepath)
    {
        Bundle params = new Bundle();
        params.putString("FILEPATH_KEY", filepath);
        formActivity.launchRequest(question.getPath(), REQUEST_DIALOG_REMOVE, params);
    }

    private DialogRemoveRequest(AbstractFormActivity formActivity, Form form)
    {
        super(formActivity, form);
    }

    @Override
    public void onLaunch(QuestionWrapper question, Bundle requestParams)
    {
        // The file path comes from the launch params and may be null.
        Attachment attachment = new Attachment(requestParams.getString("FILEPATH_KEY"));
        AttachmentAnswerProvider answerProvider = (AttachmentAnswerProvider)question.getAnswerProvider();

        //A null path means removing all attachments; a single attachment is only
        //offered for removal if its file exists, otherwise the user is told it is missing
        if(attachment.getPath() == null || answerProvider.ensureAttachmentExist(attachment) == true)
        {
            RemoveDialog removeDialog = RemoveDialog.newInstance(question.getPath(), REQUEST_DIALOG_REMOVE, attachment.getPath());
            DialogUtils.showAllowingStateLoss(getActivity().getSupportFragmentManager(), removeDialog, question.getId());
        }
        else
        {
            // The toast message fills the FileNotFoundError string with the attachment's file
            // name, and no dialog is shown.
            String message = getActivity().getString(R.string.FileNotFoundError, attachment.getFilename());
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResult(QuestionWrapper question, int resultCode, Intent result)
    {
        // A null path from the dialog means removing every attachment. The result code is not
        // checked.
        String filepath = result.getStringExtra("FILEPATH_KEY");
        // The cast requires an AttachmentAnswerProvider.
        AttachmentAnswerProvider answerProvider = (AttachmentAnswerProvider)question.getAnswerProvider();
        if(filepath != null)
        {
            // A new Attachment is built from the path, so removeAttachment must match attachments
            // by their path.
            answerProvider.removeAttachment(new Attachment(filepath));
        }
        else
        {
            // Iterate over a copy, since removing modifies the provider's list
            for(Attachment attachment : new ArrayList<Attachment>(answerProvider.getAttachments()))
            {
                answerProvider.removeAttachment(attachment);
            }
        }
    }
}
