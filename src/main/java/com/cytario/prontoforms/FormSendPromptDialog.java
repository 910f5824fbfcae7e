/*
 * Asks whether the user wants a reminder before sending forms, stores the answer in UserSettings
 * and then notifies its host. The host listener is resolved in onAttach and the settings object in
 * onCreate. Both buttons route through setPromptUser, so the host hears of dismissal whichever
 * answer is chosen.
 */
package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Dialog shown when user presses send button to confirm they want a reminder before sending forms
 */
public class FormSendPromptDialog extends DialogFragment{
    private UserSettings mUserSettings;
    private OnSendFormPromptDismissedListener mListener;

    public interface OnSendFormPromptDismissedListener {
        void onSendFormPromptDismissed();
    }

    public static FormSendPromptDialog newInstance() {
        return new FormSendPromptDialog();
    }

    public FormSendPromptDialog() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Parent fragment first, else activity; the cast fails at attach time if the host lacks
        // OnSendFormPromptDismissedListener.
        mListener = (OnSendFormPromptDismissedListener) ((getParentFragment() != null) ? getParentFragment() : getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so back presses and outside taps cannot close it without an answer, and
        // the listener is reached only through a button.
        setCancelable(false);

        mUserSettings = UserSettings.getInstance();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.SendPromptDialogMessage)
                .setPositiveButton(R.string.SendPromptDialogPositiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setPromptUser(true);
                    }
                })
                .setNegativeButton(R.string.SendPromptDialogNegativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setPromptUser(false);
                    }
                })
                .create();
    }

    /**
     * The setting is saved before the host is notified, so a host that reads it in its callback
     * sees the new value.
     */
    private void setPromptUser(boolean prompt) {
        mUserSettings.setFormSendReminder(prompt);
        mListener.onSendFormPromptDismissed();
    }
}
