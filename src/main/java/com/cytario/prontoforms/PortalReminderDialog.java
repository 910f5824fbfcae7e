/*
 * Shows a one-button alert whose message depends on whether sent items are visible in the user
 * settings, and reports the OK press to the hosting activity, which must implement
 * onPortalReminderListener.
 */
package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class PortalReminderDialog extends DialogFragment {
    private onPortalReminderListener mListener;

    public static PortalReminderDialog newInstance() {
        PortalReminderDialog fragment = new PortalReminderDialog();
        Bundle args = new Bundle();
        // The arguments bundle is empty; nothing is read from it.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Unchecked cast of the activity, so a host without onPortalReminderListener throws
        // ClassCastException on attach.
        mListener = (onPortalReminderListener)getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The setting is read each time the dialog is built, including when it is recreated.
        boolean sentItemVisible = UserSettings.getInstance().isSentItemVisible();

        return new AlertDialog.Builder(getActivity())
                .setMessage(sentItemVisible
                        ? R.string.DataRecordReceivedDialogMessage
                        : R.string.DataRecordReceivedNoSentDialogMessage)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the OK button notifies the host; the dialog sets no cancel or
                        // dismiss listener.
                        mListener.onPortalReminderDismissed();
                    }
                }).create();
    }

    public interface onPortalReminderListener {
        void onPortalReminderDismissed();
    }
}
