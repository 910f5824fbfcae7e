/*
 * Decides how an image is captured for a question: with the camera, or by choosing an existing
 * file. If the question requires a new picture, onLaunch skips the choice and goes straight to the
 * camera request. Otherwise it shows a dialog whose result code picks the camera or an
 * existing-image request. For existing images, a user setting selects either the legacy file
 * browser or the image picker.
 */
package com.cytario.prontoforms.requests;

import android.content.Intent;
import android.os.Bundle;

import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.ui.form.LaunchCameraDialog;
import com.cytario.prontoforms.utils.DialogUtils;

public class DialogLaunchCameraRequest extends AbstractRequest
{
    public static RequestFactory createFactory()
    {
        return new RequestFactory()
        {
            @Override
            public AbstractRequest newInstance(AbstractFormActivity formActivity, Form form)
            {
                return new DialogLaunchCameraRequest(formActivity, form);
            }
        };
    }

    public static void launch(AbstractFormActivity formActivity, QuestionWrapper question)
    {
        formActivity.launchRequest(question.getPath(), REQUEST_DIALOG_LAUNCH_CAMERA, null);
    }

    private DialogLaunchCameraRequest(AbstractFormActivity formActivity, Form form)
    {
        super(formActivity, form);
    }

    @Override
    public void onLaunch(QuestionWrapper question, Bundle requestParams)
    {
        // Requiring a new picture means the existing-image option is never offered, so no dialog
        // is shown.
        if(question.isRequireNewPicture())
        {
            ActivityCameraRequest.launch(getActivity(), question);
        }
        else
        {
            DialogUtils.showAllowingStateLoss(getActivity().getSupportFragmentManager(), LaunchCameraDialog.newInstance(question.getPath(), REQUEST_DIALOG_LAUNCH_CAMERA), question.getId());
        }
    }

    /**
     * Any result code other than RESULT_CAMERA or RESULT_EXISTING launches nothing and leaves the
     * question untouched.
     */
    @Override
    public void onResult(QuestionWrapper question, int resultCode, Intent result)
    {
        if(resultCode == LaunchCameraDialog.RESULT_CAMERA)
        {
            ActivityCameraRequest.launch(getActivity(), question);
        }
        else if(resultCode == LaunchCameraDialog.RESULT_EXISTING)
        {
            // The same user setting also decides between the file browser and the image picker in
            // DialogLaunchSketchPadRequest.
            if(UserSettings.getInstance().useLegacyFileBrowser())
            {
                ActivityFileBrowserRequest.launch(getActivity(), question);
            }
            else
            {
                ActivityImagePickerRequest.launch(getActivity(), question);
            }
        }
    }
}
