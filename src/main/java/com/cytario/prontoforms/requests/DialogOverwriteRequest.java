/*
 * Asks the user to confirm overwriting an answer and then relaunches the request that asked for
 * confirmation. launch stores a message and the requesting request code in the params Bundle.
 * onLaunch passes both to ConfirmOverwriteDialog, and onResult reads the code back from the result
 * intent to choose the signature, barcode or geo-update request.
 */
package com.cytario.prontoforms.requests;

import android.content.Intent;
import android.os.Bundle;

import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.ui.form.ConfirmOverwriteDialog;
import com.cytario.prontoforms.utils.DialogUtils;

public class DialogOverwriteRequest extends AbstractRequest
{
    public static RequestFactory createFactory()
    {
        return new RequestFactory()
        {
            @Override
            public AbstractRequest newInstance(AbstractFormActivity formActivity, Form form)
            {
                return new DialogOverwriteRequest(formActivity, form);
            }
        };
    }

    /**
     * requestKey names the request to relaunch. onResult only acts on REQUEST_ACTIVITY_SIGNATURE,
     * REQUEST_ACTIVITY_BARCODE and REQUEST_GEO_UPDATE.
     */
    public static void launch(AbstractFormActivity formActivity, QuestionWrapper question, String message, int requestKey)
    {
        // The Bundle keys written here must match the keys onLaunch reads.
        Bundle params = new Bundle();
        params.putString("MESSAGE_KEY", message);
        params.putInt("REQUEST_KEY", requestKey);
        formActivity.launchRequest(question.getPath(), REQUEST_DIALOG_OVERWRITE, params);
    }

    private DialogOverwriteRequest(AbstractFormActivity formActivity, Form form)
    {
        super(formActivity, form);
    }

    @Override
    public void onLaunch(QuestionWrapper question, Bundle requestParams)
    {
        String message = requestParams.getString("MESSAGE_KEY");
        // Bundle.getInt returns 0 if REQUEST_KEY is missing.
        int requestKey = requestParams.getInt("REQUEST_KEY");
        DialogUtils.showAllowingStateLoss(getActivity().getSupportFragmentManager(), ConfirmOverwriteDialog.newInstance(question.getPath(), REQUEST_DIALOG_OVERWRITE, message, requestKey), question.getId());
    }

    @Override
    public void onResult(QuestionWrapper question, int resultCode, Intent result)
    {
        // Without a REQUEST_KEY extra nothing is relaunched. The result code itself is never
        // checked.
        if(result.hasExtra("REQUEST_KEY"))
        {
            // Relaunch the request that asked for the overwrite confirmation
            int requestKey = result.getIntExtra("REQUEST_KEY", -1);
            // Any other key value, including the -1 default, matches no case and does nothing.
            switch(requestKey)
            {
                case REQUEST_ACTIVITY_SIGNATURE:
                    ActivitySignatureRequest.launch(getActivity(), question);
                    break;

                case REQUEST_ACTIVITY_BARCODE:
                    ActivityBarcodeRequest.launch(getActivity(), question);
                    break;

                case REQUEST_GEO_UPDATE:
                    GeoUpdateRequest.launch(getActivity(), question);
                    break;
            }
        }
    }
}
