/*
 * Shows a picker over a list of bundled resource image ids and opens the sketch pad on the chosen
 * one. launch puts the ids into the params Bundle, and onLaunch passes them to
 * ResourcePickerDialog. onResult sends the selected id to ActivitySketchPadRequest.
 */
package com.cytario.prontoforms.requests;

import android.content.Intent;
import android.os.Bundle;

import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.ui.form.ResourcePickerDialog;
import com.cytario.prontoforms.utils.DialogUtils;

public class DialogResourcePickerRequest extends AbstractRequest
{
    /**
     * The Bundle key for the resource id array, shared by launch and onLaunch.
     */
    public static final String RESOURCE_IDS_EXTRA = "resourceIds";

    public static RequestFactory createFactory()
    {
        return new RequestFactory()
        {
            @Override
            public AbstractRequest newInstance(AbstractFormActivity formActivity, Form form)
            {
                return new DialogResourcePickerRequest(formActivity, form);
            }
        };
    }

    /**
     * DialogLaunchSketchPadRequest calls this when a question has more than one configured image
     * id.
     */
    public static void launch(AbstractFormActivity formActivity, QuestionWrapper question, String[] resourceIds)
    {
        Bundle params = new Bundle();
        params.putStringArray(RESOURCE_IDS_EXTRA, resourceIds);

        formActivity.launchRequest(question.getPath(), REQUEST_DIALOG_RESOURCE_PICKER, params);
    }

    private DialogResourcePickerRequest(AbstractFormActivity formActivity, Form form)
    {
        super(formActivity, form);
    }

    @Override
    public void onLaunch(QuestionWrapper question, Bundle requestParams)
    {
        // These are the same ids launch stored under RESOURCE_IDS_EXTRA.
        String[] resourceIds = requestParams.getStringArray(RESOURCE_IDS_EXTRA);

        DialogUtils.showAllowingStateLoss(
            getActivity().getSupportFragmentManager(),
            ResourcePickerDialog.newInstance(question.getPath(), REQUEST_DIALOG_RESOURCE_PICKER, resourceIds),
            question.getId()
        );
    }

    @Override
    public void onResult(QuestionWrapper question, int resultCode, Intent result)
    {
        // The result code is not checked. A missing extra yields null, which is passed on as the
        // image argument along with the true flag.
        String resourceId = result.getStringExtra("SELECTED_RESOURCE_KEY");
        ActivitySketchPadRequest.launch(getActivity(), question, resourceId, true);
    }
}
