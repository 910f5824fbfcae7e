/*
 * Shows a color picker dialog seeded with a color passed through the fragment arguments.
 * onCreateDialog builds a ColorPickerPreference, has it create its dialog and returns that dialog.
 * onColorChanged writes each new color back into the same arguments bundle under its own key.
 */
package com.cytario.prontoforms;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.cytario.prontoforms.colorpicker.ColorPickerDialog;
import com.cytario.prontoforms.colorpicker.ColorPickerPreference;
import com.cytario.prontoforms.colorpicker.ColorPickerView;

public class DrawingColorSelectDialog extends DialogFragment implements ColorPickerView.OnColorChangedListener {

	private static final String ARG_COLOR = "old-color";
	
	/**
	 * A packed ARGB int whose top byte ff makes it fully opaque.
	 */
	public static final int DEFAULT_COLOR = 0xff2e2e2e;

	public static DrawingColorSelectDialog newInstance(int oldColor) {
	    DrawingColorSelectDialog fragment = new DrawingColorSelectDialog();
	    Bundle args = new Bundle();
	    args.putInt(ARG_COLOR, oldColor);
	    fragment.setArguments(args);
	    return fragment;
	}
	
	@Override
    public ColorPickerDialog onCreateDialog(Bundle savedInstanceState) {
	    // Relies on newInstance having set the arguments bundle.
	    int oldColor = getArguments().getInt(ARG_COLOR); 
		
		ColorPickerPreference colorPickerPreference = new ColorPickerPreference(getActivity());
        colorPickerPreference.setSummary(ColorPickerPreference.convertToARGB(oldColor));
        // Builds mDialog inside the preference, so it has to run before mDialog is read below.
        colorPickerPreference.showDialog(savedInstanceState);
        colorPickerPreference.setActivity(getActivity());
            
        return colorPickerPreference.mDialog;
    }
	
	@Override
	public void onColorChanged(int color) {
	     // Stored under a key separate from ARG_COLOR, so the color given to newInstance stays in
	     // the bundle unchanged.
	     getArguments().putInt("color",color);
	}
}
