/*
 * Asks the user to confirm a reconcile and, on Yes, tells the host activity to start it. Two kinds
 * of arguments are supported: literal title and message strings, or string resource IDs plus a
 * userInitiated flag. onCreateDialog prefers the resource IDs when their keys are present and
 * otherwise reads the strings. No just closes the dialog.
 */
package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class ReconcileVerifiedDialog extends DialogFragment {

    /**
     * The host activity must implement this interface, since onAttach casts to it without a check.
     */
    public interface ReconcileListener {
        public void onStartReconcile(boolean userInitiated);
    }

    private static final String ARG_USER_INITIATED = "user_initiated";

    private ReconcileListener mListener;

    public static ReconcileVerifiedDialog newInstance(String title, String message) {
        ReconcileVerifiedDialog dialog = new ReconcileVerifiedDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Only this resource-ID form stores ARG_USER_INITIATED. Dialogs built from strings report
     * false, because Bundle.getBoolean returns false for a missing key.
     */
    public static ReconcileVerifiedDialog newInstance(int titleResId, int messageResId, boolean userInitiated) {
        ReconcileVerifiedDialog dialog = new ReconcileVerifiedDialog();
        Bundle args = new Bundle();
        args.putInt("titleId", titleResId);
        args.putInt("messageId", messageResId);
        args.putBoolean(ARG_USER_INITIATED, userInitiated);
        dialog.setArguments(args);
        return dialog;
    }
    /**
     * Uses the generic warning title; e.g. newInstance(msgId, true) is the same as
     * newInstance(R.string.WarningDialogTitle, msgId, true).
     */
    public static ReconcileVerifiedDialog newInstance(int messageResId, boolean userInitiated) {
        return newInstance(R.string.WarningDialogTitle, messageResId, userInitiated);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (ReconcileListener)getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        String title, message;
        // Title and message are resolved independently, so each falls back to its string key only
        // when its own ID key is missing.
        if (arguments.containsKey("titleId")) {
            title = getString(arguments.getInt("titleId"));
        } else {
            title = arguments.getString("title");
        }
        if (arguments.containsKey("messageId")) {
            message = getString(arguments.getInt("messageId"));
        } else {
            message = arguments.getString("message");
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onStartReconcile(arguments.getBoolean(ARG_USER_INITIATED));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

}
