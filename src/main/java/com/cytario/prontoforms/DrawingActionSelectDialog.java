/*
 * Shows a single-choice list of sketch pad tools and saves the pick in UserSettings.
 * getSelectedIndex and setSelectedIndex translate between list positions 0 to 4 and
 * DrawingActionFactory ids. After saving, the hosting SketchPadActivity is told to refresh its
 * action preferences and font size button, so this dialog only works inside that activity.
 */
package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class DrawingActionSelectDialog
        extends DialogFragment
        implements DialogInterface.OnClickListener {

    public static DrawingActionSelectDialog newInstance() {
        return new DrawingActionSelectDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The current tool is preselected.
        int position = getSelectedIndex();

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.SketchPadActionTitle)
                .setSingleChoiceItems(R.array.SketchPadActionValues, position, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        setSelectedIndex(which);
        // A tap saves and closes at once; there are no OK or Cancel buttons.
        dialog.dismiss();
    }

    private int getSelectedIndex() {
        switch (UserSettings.getInstance().getSketchPadAction()) {
        case DrawingActionFactory.ACTION_ID_FREE:
        // A stored -1 selects the first row, free drawing.
        case -1:
            return 0;
        case DrawingActionFactory.ACTION_ID_LINE:
            return 1;
        case DrawingActionFactory.ACTION_ID_RECTANGLE:
            return 2;
        case DrawingActionFactory.ACTION_ID_OVAL:
            return 3;
        case DrawingActionFactory.ACTION_ID_ARROW:
            return 4;
        }

        // Any other id, ACTION_ID_TEXT included, returns -1, which leaves no row checked.
        return -1;
    }

    private void setSelectedIndex(int index) {
        switch (index) {
        case 0:
            UserSettings.getInstance().setSketchPadAction(DrawingActionFactory.ACTION_ID_FREE);
            break;

        case 1:
            UserSettings.getInstance().setSketchPadAction(DrawingActionFactory.ACTION_ID_LINE);
            break;

        case 2:
            UserSettings.getInstance().setSketchPadAction(DrawingActionFactory.ACTION_ID_RECTANGLE);
            break;

        case 3:
            UserSettings.getInstance().setSketchPadAction(DrawingActionFactory.ACTION_ID_OVAL);
            break;

        case 4:
            UserSettings.getInstance().setSketchPadAction(DrawingActionFactory.ACTION_ID_ARROW);
            break;
        }

        // This refresh runs even for an index outside 0 to 4, when nothing was saved.
        getSketchPadActivity().updateActionPreferencesAndFontSizeButton();
    }

    private SketchPadActivity getSketchPadActivity() {
        return (SketchPadActivity) getActivity();
    }
}
