/*
 * newInstance copies a PresentableError's message and details into the fragment arguments. The
 * overload that takes an exception first converts it through ErrorPresenter. onCreateDialog
 * rebuilds the text from those arguments each time it runs. In onAttach the host becomes the close
 * listener if it implements OnCloseListener, and both the OK button and a cancel go through
 * notifyListener.
 */
package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

/**
 * Presents an error message, with its details if any, in an alert dialog.
 * Notifies an attached {@link OnCloseListener} when the dialog is closed or cancelled.
 */
public class ErrorDialogFragment extends DialogFragment {

	private static final String MESSAGE_KEY = "MESSAGE_KEY";
	private static final String DETAILS_KEY = "DETAILS_KEY";
	
    public static ErrorDialogFragment newInstance(Context context, Exception exception) {
        return newInstance(ErrorPresenter.getError(context, exception));
    }

    public static ErrorDialogFragment newInstance(PresentableError error) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();

        Bundle args = new Bundle();
        args.putString(MESSAGE_KEY, error.message);
        args.putString(DETAILS_KEY, error.details);
        
        fragment.setArguments(args);
        
        return fragment;
    }
    
    /**
     * Stays null when the host does not implement OnCloseListener, and then notifyListener does
     * nothing.
     */
    private OnCloseListener mCloseListener;
	
    @Override
	public void onAttach(Context activity) {
	    super.onAttach(activity);
	    if (activity instanceof OnCloseListener) {
	    	mCloseListener = (OnCloseListener) activity;
	    }
	}
    
	@Override
	public void onCancel(DialogInterface dialog) {
		// Covers closing without pressing OK, such as the back key, so the listener still hears
		// about it.
		super.onCancel(dialog);
		notifyListener();
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		String message = getArguments().getString(MESSAGE_KEY);
		String details = getArguments().getString(DETAILS_KEY);
		
		String content = message;
		// Null or empty details show the message alone; otherwise both are formatted into a single
		// string resource.
		if (!TextUtils.isEmpty(details)) {
			content = getString(R.string.ErrorMessageWithDetails, message, details);
		}
		
        return new AlertDialog.Builder(getActivity())
	        .setTitle(R.string.WarningDialogTitle)
	        .setMessage(content)
	        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The AlertDialog closes itself after a button click, so this only has to
					// notify the listener.
					notifyListener();
				}
			})
	        .create();
    }
	
	private void notifyListener() {
		if (mCloseListener != null) {
			mCloseListener.onErrorDialogClosed();
		}
	}
	
	public interface OnCloseListener {
		void onErrorDialogClosed();
	}
}
