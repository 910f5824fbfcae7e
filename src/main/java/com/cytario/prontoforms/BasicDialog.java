/*
 * Builds a simple alert dialog fragment with a title, a message and a single OK button. The static
 * factories store either literal strings or string resource ids in the fragment's argument bundle.
 * onCreateDialog reads them back when the dialog is built, so the texts are rebuilt from the
 * arguments whenever the dialog is created again.
 */
package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class BasicDialog extends DialogFragment {

    public static BasicDialog newInstance(String title, String message) {
        final BasicDialog dialog = new BasicDialog();
        final Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Only the ids are stored here; they are turned into text by getString in onCreateDialog,
     * using the fragment's own resources.
     */
    public static BasicDialog newInstance(int titleId, int messageId) {
        final BasicDialog dialog = new BasicDialog();
        final Bundle args = new Bundle();
        args.putInt("titleId", titleId);
        args.putInt("messageId", messageId);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Uses the fixed warning title resource, so callers only supply the message id.
     */
    public static BasicDialog newInstance(int messageId) {
        return newInstance(R.string.WarningDialogTitle, messageId);
    }

    /**
     * Constructor
     */
    public BasicDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // arguments
        final Bundle args = getArguments();
        // title
        final String title;
        // An id key takes priority over a string key. When neither key is present, args.getString
        // returns null and the dialog shows no title; the message follows the same rule.
        if (args.containsKey("titleId")) {
            title = getString(args.getInt("titleId"));
        } else {
            title = args.getString("title");
        }
        // message
        final String message;
        if (args.containsKey("messageId")) {
            message = getString(args.getInt("messageId"));
        } else {
            message = args.getString("message");
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    // OK only dismisses the dialog; no result or callback reaches the caller.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }
}
