/*
 * Picks the starting source for a sketch pad question and launches the matching request. The
 * source can be a blank canvas, a camera shot, an existing image, a map, or a bundled resource
 * image. createOptionsList builds the allowed options from the question's control configuration.
 * onLaunch skips the dialog when there are zero or one options and shows a choice dialog
 * otherwise. Both the direct paths and onResult go through setSelectedOption, which maps an option
 * constant to the next request.
 */
package com.cytario.prontoforms.requests;

import android.content.Intent;
import android.os.Bundle;

import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.ControlConfiguration;
import com.cytario.prontoforms.UserSettings;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.ui.form.LaunchSketchPadDialog;
import com.cytario.prontoforms.utils.DialogUtils;
import com.cytario.prontoforms.utils.FileUtils;

import java.util.ArrayList;

public class DialogLaunchSketchPadRequest extends AbstractRequest
{
    public static RequestFactory createFactory()
    {
        return new RequestFactory()
        {
            @Override
            public AbstractRequest newInstance(AbstractFormActivity formActivity, Form form)
            {
                return new DialogLaunchSketchPadRequest(formActivity, form);
            }
        };
    }

    public static void launch(AbstractFormActivity formActivity, QuestionWrapper question)
    {
        formActivity.launchRequest(question.getPath(), REQUEST_DIALOG_LAUNCH_SKETCHPAD, null);
    }

    private DialogLaunchSketchPadRequest(AbstractFormActivity formActivity, Form form)
    {
        super(formActivity, form);
    }

    @Override
    public void onLaunch(QuestionWrapper question, Bundle requestParams)
    {
        // For example, with the blank canvas off, user-supplied images allowed, a new picture
        // required, no map and no images, the list is [OPTION_CAMERA]. The camera request then
        // launches without a dialog.
        ArrayList<Integer> options = createOptionsList(question);

        if(options.size() == 0)
        {
            // With no options, the value 0 is passed on; setSelectedOption acts on it only if 0
            // equals one of the option constants.
            setSelectedOption(question, 0);
        }
        else if(options.size() == 1)
        {
            setSelectedOption(question, options.get(0));
        }
        else
        {
            // The dialog receives only the allowed options, in the order createOptionsList added
            // them.
            DialogUtils.showAllowingStateLoss(getActivity().getSupportFragmentManager(), LaunchSketchPadDialog.newInstance(question.getPath(), REQUEST_DIALOG_LAUNCH_SKETCHPAD, options), question.getId());
        }
    }

    @Override
    public void onResult(QuestionWrapper question, int resultCode, Intent result)
    {
        // A missing extra defaults to a blank canvas.
        setSelectedOption(question, result.getIntExtra("OPTION_SELECTED_KEY", LaunchSketchPadDialog.OPTION_BLANK));
    }

    /**
     * Returns the option constants allowed for this question, reading each flag from its
     * ControlConfiguration.
     */
    private ArrayList<Integer> createOptionsList(QuestionWrapper question)
    {
        ControlConfiguration configuration = question.getControlConfiguration();
        // Options are added in the order blank canvas, camera, existing image, map, bundled
        // resource image.
        ArrayList<Integer> options = new ArrayList<>();
        if (configuration.getAllowBlankCanvas())
        {
            options.add(LaunchSketchPadDialog.OPTION_BLANK);
        }
        if (configuration.getAllowUserSupplied())
        {
            options.add(LaunchSketchPadDialog.OPTION_CAMERA);
            // Picking an existing image is offered only alongside the camera, and only when a new
            // picture is not required.
            if (!configuration.isRequireNewPicture())
            {
                options.add(LaunchSketchPadDialog.OPTION_FILEBROWSER);
            }
        }
        // getAllowMap returns a Boolean that may be null. The null check treats null as false and
        // avoids an unboxing NullPointerException.
        if (configuration.getAllowMap() != null && configuration.getAllowMap())
        {
            options.add(LaunchSketchPadDialog.OPTION_MAP);
        }
        String[] imageIds = configuration.getImageIds();
        // A resource option is offered only when at least one image id is configured.
        if (imageIds != null && imageIds.length > 0)
        {
            options.add(LaunchSketchPadDialog.OPTION_RESOURCE);
        }
        return options;
    }

    /**
     * Starts the request for one option constant. Blank and resource options open the sketch pad
     * directly, and the other options go through a capture or picker request first.
     */
    private void setSelectedOption(QuestionWrapper question, int selectedOption)
    {
        // Other values do nothing.
        switch(selectedOption)
        {
            case LaunchSketchPadDialog.OPTION_BLANK:
                // A blank canvas passes a null image path and false for the flag.
                ActivitySketchPadRequest.launch(getActivity(), question, null, false);
                break;

            case LaunchSketchPadDialog.OPTION_MAP:
                ActivitySketchPadMapRequest.launch(getActivity(), question);
                break;

            case LaunchSketchPadDialog.OPTION_CAMERA:
                ActivityCameraRequest.launch(getActivity(), question);
                break;

            case LaunchSketchPadDialog.OPTION_FILEBROWSER:
                if(UserSettings.getInstance().useLegacyFileBrowser())
                {
                    ActivityFileBrowserRequest.launch(getActivity(), question);
                }
                else
                {
                    ActivityImagePickerRequest.launch(getActivity(), question);
                }
                break;

            case LaunchSketchPadDialog.OPTION_RESOURCE:

                // One configured image opens the sketch pad on that resource file's path right
                // away. Several images go through DialogResourcePickerRequest, which then launches
                // the sketch pad with the chosen id.
                String[] imageIds = question.getControlConfiguration().getImageIds();
                if(imageIds.length == 1)
                {
                    String imagePath = FileUtils.getResourceFile(imageIds[0]).getPath();
                    ActivitySketchPadRequest.launch(getActivity(), question, imagePath, true);
                }
                else
                {
                    DialogResourcePickerRequest.launch(getActivity(), question, imageIds);
                }
                break;
        }
    }
}
