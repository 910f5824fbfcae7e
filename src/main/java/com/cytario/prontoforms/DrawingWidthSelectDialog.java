/*
 * Offers a single-choice list of four sketch stroke widths and keeps the choice in the shared
 * UserSettings singleton. onCreateDialog preselects the position that matches the stored stroke. A
 * tap saves the matching width, dismisses the list and asks the hosting SketchPadActivity to
 * refresh its paint. The entries of R.array.SketchPadWidthValues are read by position, with 0 as
 * thin through 3 as extra thick, so their order must match the two switch statements.
 */
package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class DrawingWidthSelectDialog extends DialogFragment implements DialogInterface.OnClickListener {

	/**
	 * Stroke widths saved in settings, each tied to one list position by getSelectedIndex and
	 * setSelectedIndex.
	 */
	public static final int WIDTH_EXTRA_THICK = 12;
	public static final int WIDTH_THICK = 9;
	public static final int WIDTH_MEDIUM = 6;
	public static final int WIDTH_THIN = 3;
	
	public static DrawingWidthSelectDialog newInstance() {
	    DrawingWidthSelectDialog fragment = new DrawingWidthSelectDialog();
	    Bundle args = new Bundle();
	    
	    fragment.setArguments(args);
	    return fragment;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
    	// Is -1 when the stored stroke matches none of the four widths, and then no item starts
    	// checked.
    	int selected = getSelectedIndex();
		
        return new AlertDialog.Builder(getActivity())
	        .setTitle(R.string.SketchPadWidthTitle)
	        .setSingleChoiceItems(R.array.SketchPadWidthValues, selected, this)
	        .create();
    }
	
	@Override
	public void onClick(DialogInterface dialog, int item) {
		setSelectedIndex(item);
		dialog.dismiss();
	}
	
	private int getSelectedIndex() { 
	    int selected = -1; 
	    // The cast drops any fraction, so a stored 9.5 becomes 9 and selects position 2.
	    switch ((int)UserSettings.getInstance().getSketchPadStroke()) { 
	        case WIDTH_THIN:
	        	selected = 0;
	        	break;
	        case WIDTH_MEDIUM:
	        	selected = 1;
	        	break;
	        case WIDTH_THICK:
	        	selected = 2;
	        	break;
	        case WIDTH_EXTRA_THICK:
	        	selected = 3;
	        	break;
	    }
	    
	    return selected;
	}
	
	private void setSelectedIndex(int index) {
		// An index outside 0..3 leaves the setting unchanged, but the activity is still refreshed.
		switch (index) {
	        case 0:
	        	UserSettings.getInstance().setSketchPadStroke(WIDTH_THIN);
	        	break;
	        case 1:
	        	UserSettings.getInstance().setSketchPadStroke(WIDTH_MEDIUM);          
	        	break;
	        case 2:
	        	UserSettings.getInstance().setSketchPadStroke(WIDTH_THICK);
	        	break;
	        case 3:
	        	UserSettings.getInstance().setSketchPadStroke(WIDTH_EXTRA_THICK);
	        	break;
	    }

		// The host activity must be a SketchPadActivity, or the cast in getSketchPadActivity
		// throws.
		getSketchPadActivity().updatePaintPreferences();
	}	
	
	private SketchPadActivity getSketchPadActivity() {
		return (SketchPadActivity) getActivity();
	}

	
}
