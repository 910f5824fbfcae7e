/*
 * Asks the user whether to be reminded about the portal, stores the answer and reports back to the
 * host. newInstance builds the fragment with an empty argument bundle. onAttach picks up the host
 * as an optional listener, and onCreate makes the dialog non-cancelable and fetches UserSettings.
 * onCreateDialog wires both buttons to setNotifyOnUpload, which writes the setting and then calls
 * the listener.
 */
package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class PortalReminderPromptDialog extends DialogFragment {

    /**
     * Implemented by the host activity to learn that the user answered; because
     * setCancelable(false) blocks back and outside taps, this fires only after one of the two
     * buttons is pressed.
     */
    public interface OnPortalReminderPromptListener {
        void onPortalReminderPromptDismissed();
    }

    private OnPortalReminderPromptListener mPromptListener;
    private UserSettings mUserSettings;

    public static PortalReminderPromptDialog newInstance() {
        PortalReminderPromptDialog dialog = new PortalReminderPromptDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface is allowed; mPromptListener then stays null
        // and setNotifyOnUpload skips the callback.
        if (context instanceof OnPortalReminderPromptListener) {
            mPromptListener = (OnPortalReminderPromptListener)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Blocks back-press and outside-tap dismissal so the user has to pick one of the two
        // buttons.
        setCancelable(false);
        mUserSettings = UserSettings.getInstance();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.PortalReminderPromptDialogMessage)
                .setPositiveButton(R.string.PortalReminderPromptDialogPositiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setNotifyOnUpload(true);
                    }
                })
                .setNegativeButton(R.string.PortalReminderPromptDialogNegativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setNotifyOnUpload(false);
                    }
                })
                .create();

    }

    /**
     * Shared by both buttons: true from the positive button, false from the negative. The
     * first-upload flag is cleared whichever is chosen, and this happens before the listener runs.
     */
    private void setNotifyOnUpload(boolean notify) {
        mUserSettings.setPortalReminder(notify);
        mUserSettings.clearFirstUploadConfirmed();
        if (mPromptListener != null) {
            mPromptListener.onPortalReminderPromptDismissed();
        }
    }

}
