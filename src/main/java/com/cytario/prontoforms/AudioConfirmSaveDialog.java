package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Dialog, in case the user has pressed the Back button while the recorder is running, asking for
 * confirmation before discarding the recording.
 */
public class AudioConfirmSaveDialog extends DialogFragment {

    private OnConfirmListener mListener;

    public static AudioConfirmSaveDialog newInstance() {
        return new AudioConfirmSaveDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // getActivity() should be set, as it is only done after it has been attached to the activity
        mListener = (OnConfirmListener) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each button hands the choice to the host. Dismissing the dialog any other way calls
        // neither callback, so recording continues.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.audio_dialog_title)
                .setMessage(R.string.audio_dialog_message)
                .setPositiveButton(R.string.SaveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onConfirmSave();
                    }
                }).setNegativeButton(R.string.DiscardText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onConfirmDiscard();
                    }
                }).create();
    }

    public interface OnConfirmListener {
        void onConfirmSave();
        void onConfirmDiscard();
    }
}
