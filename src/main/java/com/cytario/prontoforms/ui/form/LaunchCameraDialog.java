/*
 * Dialog fragment showing two list items. The tapped position becomes a result code. That code is
 * passed to the parent fragment or host activity, together with the question path and request code
 * stored in the fragment's arguments.
 */
package com.cytario.prontoforms.ui.form;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.cytario.prontoforms.R;

/**
 * Lets the user choose between taking a new photo and picking an existing image. The choice goes
 * back as the result code: RESULT_CAMERA or RESULT_EXISTING.
 */
public class LaunchCameraDialog extends QuestionRequestDialog
{
    /**
     * The values 2 and 3 do not clash with Activity.RESULT_OK (-1) or RESULT_CANCELED (0).
     */
    public static final int RESULT_CAMERA = 2;
    public static final int RESULT_EXISTING = 3;

    /**
     * Set in onAttach and used by onClick. The parent fragment, or else the activity, must
     * implement DialogResultListener, or the cast in onAttach throws ClassCastException.
     */
    private DialogResultListener mListener;

    /**
     * The path and request code are kept in the arguments bundle, so they survive the fragment
     * being recreated. onClick reads them back from there.
     */
    public static LaunchCameraDialog newInstance(FormPath path, int requestCode)
    {
        LaunchCameraDialog f = new LaunchCameraDialog();

        Bundle args = new Bundle();
        args.putParcelable("extra_question_path", path);
        args.putInt("extra_request_code", requestCode);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);

        // The result goes to the parent fragment, or else to the activity.
        mListener = (DialogResultListener) (getParentFragment() != null ?
            getParentFragment() : getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The order matters: position 0 is the camera, and any other position means an existing
        // image.
        String[] items = { getString(R.string.CameraLaunchUseCamera), getString(R.string.CameraLaunchUseExisting) };

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.CameraLaunchOptionTitle)
                .setItems(items, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        FormPath path = getArguments().getParcelable("extra_question_path");
                        int requestCode = getArguments().getInt("extra_request_code");

                        // which is the index of the tapped item. For example, tapping the second
                        // item (1) sends RESULT_EXISTING. No data intent is passed.
                        mListener.onDialogResult(path, requestCode,
                                which == 0 ? RESULT_CAMERA : RESULT_EXISTING, null);
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
