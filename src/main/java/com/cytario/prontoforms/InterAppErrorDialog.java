/*
 * Shows an exception to the user as an alert and, when the user closes it, hands an InterAppError
 * back to the host. newInstance asks ErrorPresenter for a message and details string, then stores
 * both with the error in the fragment arguments, so onCreateDialog can rebuild the text if the
 * fragment is recreated. onAttach keeps the host only if it implements OnCloseListener. Tapping OK
 * and cancelling both go through notifyListener.
 */
package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.cytario.prontoforms.ui.interapp.XCallbackUrl;

public class InterAppErrorDialog extends DialogFragment {
    private static final String MESSAGE_KEY = "MESSAGE_KEY";
    private static final String DETAILS_KEY = "DETAILS_KEY";
    private static final String INTER_APP_ERROR_KEY = "INTER_APP_ERROR_KEY";

    public interface OnCloseListener {
        void onInterAppErrorDialogClosed(XCallbackUrl.InterAppError error);
    }

    public static InterAppErrorDialog newInstance(Context context, Exception exception, XCallbackUrl.InterAppError error) {
        PresentableError presentableError = ErrorPresenter.getError(context, exception);

        InterAppErrorDialog dialog = new InterAppErrorDialog();
        Bundle arguments = new Bundle();
        arguments.putString(MESSAGE_KEY, presentableError.message);
        arguments.putString(DETAILS_KEY, presentableError.details);
        arguments.putParcelable(INTER_APP_ERROR_KEY, error);
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * Set only when the host context implements OnCloseListener; otherwise it stays null, and
     * closing the dialog reports nothing.
     */
    private OnCloseListener mCloseListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OnCloseListener) {
            mCloseListener = (OnCloseListener) context;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        notifyListener();
    }

    /**
     * When details is null or empty, the message is shown alone; otherwise message and details
     * become the two format arguments of ErrorMessageWithDetails.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString(MESSAGE_KEY);
        String details = getArguments().getString(DETAILS_KEY);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.WarningDialogTitle)
                .setMessage(
                        TextUtils.isEmpty(details) ?
                                message :
                                getString(
                                        R.string.ErrorMessageWithDetails,
                                        message,
                                        details
                                )
                ).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    // This button and onCancel both end in notifyListener, so tapping OK and
                    // backing out report the error the same way.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyListener();
                    }
                })
                .create();
    }

    /**
     * Reads the error back from the arguments rather than from a field, because arguments survive
     * fragment recreation.
     */
    private void notifyListener() {
        if (mCloseListener != null) {
            mCloseListener.onInterAppErrorDialogClosed(
                    getArguments().<XCallbackUrl.InterAppError>getParcelable(INTER_APP_ERROR_KEY)
            );
        }
    }
}
