/*
 * Full-screen dialog that warns about location permission and reports the user's choice to its
 * host through the Listener interface. Confirming dismisses the dialog, saves that the warning was
 * understood, and asks the host to request location permission. Cancelling only tells the host.
 */
package com.cytario.prontoforms.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytario.prontoforms.R;
import com.cytario.prontoforms.UserSettings;

public class PermissionWarningDialog extends FullScreenDialog {

    private Listener mListener;

    public static PermissionWarningDialog newInstance() {
        return new PermissionWarningDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement Listener; otherwise this cast throws ClassCastException
        // when the dialog attaches.
        mListener = (Listener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_permission_warning, container, false);

        TextView titleView = (TextView) view.findViewById(R.id.warning_title);
        titleView.setText(R.string.permission_warning_title);

        TextView textView = (TextView) view.findViewById(R.id.warning_text);
        textView.setText(R.string.permission_warning_location_text);

        ImageView imageView = (ImageView) view.findViewById(R.id.warning_icon);
        imageView.setImageResource(R.drawable.ic_permission_location);

        View confirmButton = view.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // The understood flag is stored even when no listener is attached.
                UserSettings.getInstance().setLocationPermissionUnderstood(true);
                if (mListener != null) {
                    mListener.onRequestLocationPermission();
                }
            }
        });

        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Dismissing through the confirm button does not lead here, so the host gets at most one
        // of the two callbacks.
        if (mListener != null) {
            mListener.onDialogCanceled();
        }
    }

    public interface Listener {
        void onRequestLocationPermission();
        void onDialogCanceled();
    }
}
