/*
 * Wraps SimpleColorPickerDialog in a DialogFragment for the sketch pad, whose host activity must
 * be a SketchPadActivity because it is cast to one. The starting color comes from the fragment
 * arguments if a selection was saved there, otherwise from the stored sketch pad color. OK writes
 * the selection to UserSettings and has the activity refresh its paint. Choosing the advanced
 * option closes this dialog and opens DrawingColorSelectDialog with the current selection.
 */
package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.cytario.prontoforms.colorpicker.ColorPickerPreference;
import com.cytario.prontoforms.utils.DialogUtils;

/**
 * Shows simple drawing color select dialog. Allows user to select basic colors or to open advanced dialog.
 */
public class SimpleColorSelectDialog extends DialogFragment implements SimpleColorPickerDialog.OnColorChangedListener {

    /**
     * Holds a selection that has not been confirmed yet, written in onDestroyView, so that the
     * picker reopens with it when the fragment is recreated.
     */
    private static final String ARG_COLOR = "old-color";

    SketchPadActivity mActivity;

    public SimpleColorSelectDialog() {
    }

    public static SimpleColorSelectDialog newInstance() {
        final SimpleColorSelectDialog dialog = new SimpleColorSelectDialog();

        final Bundle args = new Bundle();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mActivity = getSketchPadActivity();

        final SketchPadActivity sketchPadActivity = getSketchPadActivity();
        // A color saved in the arguments takes precedence over the stored setting; newInstance
        // sets no color, so the first open uses the setting.
        final int color = getArguments().containsKey(ARG_COLOR) ? getArguments().getInt(ARG_COLOR) :
                UserSettings.getInstance().getSketchPadColor();

        final SimpleColorPickerDialog colorDialog = new SimpleColorPickerDialog(sketchPadActivity, this, color);
        colorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The color is stored in user settings first, and then the activity is told to
                // reload its paint from those settings.
                UserSettings.getInstance().setSketchPadColor (colorDialog.getColor());
                getSketchPadActivity().updatePaintPreferences();

                dialog.dismiss();
            }
        });

        colorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return colorDialog;
    }

    @Override
    public void onDestroyView() {
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // save current color
            Bundle arguments = getArguments();
            if (arguments == null) {
                arguments = new Bundle();
                setArguments(arguments);
            }
            // Saves the picker's current color before the view is destroyed, so a selection made
            // but not confirmed survives recreation.
            final int currentColor = ((SimpleColorPickerDialog) getDialog()).getColor();
            arguments.putInt(ARG_COLOR, currentColor);
        }
        super.onDestroyView();
    }

    @Override
        public void openAdvancedDialog() {
            // The color is read before dismiss(), while the dialog still exists, and is then
            // passed on to the advanced dialog.
            final int currentColor = ((SimpleColorPickerDialog) getDialog()).getColor();

            dismiss();

            ColorPickerPreference colorPickerPreference = new ColorPickerPreference(getActivity());
            colorPickerPreference.setSummary(ColorPickerPreference.convertToARGB(currentColor));

            // Uses the activity captured in onCreateDialog, because this fragment has just been
            // dismissed.
            DialogUtils.show(mActivity.getSupportFragmentManager(), DrawingColorSelectDialog.newInstance(currentColor), "advancedColorDialog");
        }

    private SketchPadActivity getSketchPadActivity() {
        return  (SketchPadActivity) getActivity();
    }
}
