package com.cytario.prontoforms.ui.form;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.cytario.prontoforms.R;

import java.util.ArrayList;

/** 
 * A generic options picker dialog fragment that will allow the user to choose between a list of 
 * options. The results will be passed back to the parent activity or parent fragment (if applicable)
 * via a callback. 
 * 
 */
public class LaunchSketchPadDialog 
		extends QuestionRequestDialog 
{
	
	//// Static members
	
	public static final int OPTION_BLANK = 0;
	/**
	 * These values are the entries passed in the options list, and the one chosen is returned
	 * under OPTION_SELECTED_KEY.
	 */
	public static final int OPTION_CAMERA = 1;
	public static final int OPTION_FILEBROWSER = 2;
	public static final int OPTION_RESOURCE = 3;
	public static final int OPTION_MAP = 4;
	
	public static final String OPTION_SELECTED_KEY = "OPTION_SELECTED_KEY";
	public static final String OPTIONS_LIST_KEY = "OPTIONS_LIST_KEY";
	
    public static LaunchSketchPadDialog newInstance(FormPath path, int requestCode, 
    		ArrayList<Integer> options)
    {
        LaunchSketchPadDialog f = new LaunchSketchPadDialog();

        Bundle args = new Bundle();
        args.putParcelable("extra_question_path", path);
        args.putInt("extra_request_code", requestCode);
        args.putIntegerArrayList(OPTIONS_LIST_KEY, options);
        f.setArguments(args);

        return f;
    }
    
    //// Default Variables
    
	private DialogResultListener mListener;
	
    @Override
    public void onAttach(Context activity) 
    {
    	super.onAttach(activity);
    	
    	//The results will be posted back (onDialogResult()) to the parent fragment or the current activity...
        mListener = (DialogResultListener) (getParentFragment() != null ? 
            getParentFragment() : getActivity());
    }
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        final ArrayList<Integer> optionsList = getArguments().getIntegerArrayList(OPTIONS_LIST_KEY);
        // Display strings are built in the same order as optionsList, so the clicked index "which"
        // selects the matching option.
        String[] displayItems = createDisplayList(optionsList);
    	
        
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.CameraLaunchOptionTitle)
                .setItems(displayItems, new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
                    	Intent intent = new Intent();
                    	// Returns the option value itself, not its position in the list.
                    	intent.putExtra(OPTION_SELECTED_KEY, optionsList.get(which));
                    	
                    	FormPath path = getArguments().getParcelable("extra_question_path");
                    	int requestCode = getArguments().getInt("extra_request_code");
                    	
                        mListener.onDialogResult(path, requestCode, 
                        		Activity.RESULT_OK, intent);
                        dialog.dismiss();
                    }
                })
                .create();
    }
    
    /** Returns a String array containing text descriptions that may be placed within the ListView
     * in the AlertDialog. The array index determines the order. The final displayed items are 
     * dependent on the original array of Options (ListOfOptions). */
    private String[] createDisplayList(ArrayList<Integer> selections)
    {
    	// One display string per option, in list order. Duplicate options appear twice.
    	String[] retVal = new String[selections.size()];
    	
    	for (int c = 0; c < retVal.length; c++)
    	{
    		retVal[c] = getOptionDisplay(selections.get(c));
    	}
    	
    	return retVal;
    }
    
    /** Returns the String representation of the given Option. */
    private String getOptionDisplay(int type)
    {
    	switch(type)
    	{
	    	case OPTION_BLANK:
	    		return getString(R.string.SketchPadLaunchUseBlank);
	    	case OPTION_CAMERA:
	    		return getString(R.string.CameraLaunchUseCamera);
	    	case OPTION_FILEBROWSER:
	    		return getString(R.string.CameraLaunchUseExisting);
	    	case OPTION_RESOURCE:
	    		return getString(R.string.SketchPadLaunchUseResource);
	    	case OPTION_MAP:
	    		return getString(R.string.SketchPadLaunchUseMap);
    	}
    	// An option value outside 0–4 gets no label and shows as null.
    	return null;
    }
	
}
