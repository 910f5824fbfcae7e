/*
 * Wires a confirmation dialog to its host activity: onAttach stores the activity as the Listener,
 * and the Continue button calls it later, so the activity must be attached before any click.
 */
package com.cytario.prontoforms.ui.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.cytario.prontoforms.R;

/**
 * Warns that the web portal opens outside the app. Continue calls Listener.onLoadWebPortal on the
 * host activity; Cancel only closes the dialog.
 */
public class WebPortalWarningDialog extends DialogFragment {

    /**
     * The host activity, set on each attach and read only by the Continue click.
     */
    private Listener mListener;

    public static WebPortalWarningDialog newInstance() {
        return new WebPortalWarningDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity does not implement Listener,
        // so only such activities can show this dialog.
        mListener = (Listener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.WebPortalWarningDialogTitle)
                .setMessage(R.string.WebPortalWarningDialogMessage)
                .setPositiveButton(R.string.Continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reaches whichever activity onAttach stored most recently.
                        mListener.onLoadWebPortal();
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }

    public interface Listener {
        void onLoadWebPortal();
    }
}
