/*
 * Full-screen blocking dialog telling the user that a device screen lock is required, with buttons
 * to open the lock settings or to exit. The hosting context is cast to Listener on attach, so a
 * host that does not implement Listener fails there with ClassCastException. Both buttons dismiss
 * the dialog before calling the listener, and cancelling the dialog, for example with Back, is
 * handled the same as exit.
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

public class ScreenLockDialog extends FullScreenDialog{

    private Listener mListener;

    public static ScreenLockDialog newInstance() {
        return new ScreenLockDialog();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mListener = (Listener)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_screen_lock, container, false);

        TextView titleText = view.findViewById(R.id.warning_title);
        titleText.setText(R.string.title_screen_lock);

        TextView messageText = view.findViewById(R.id.warning_text);
        messageText.setText(R.string.text_screen_lock);

        ImageView iconImage = view.findViewById(R.id.warning_icon);
        iconImage.setImageResource(R.drawable.ic_screen_lock);

        View settingsButton = view.findViewById(R.id.settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first removes the dialog before the host reacts, for example by
                // starting the settings screen.
                dismiss();
                if (mListener != null) {
                    mListener.onOpenSettings();
                }
            }
        });

        View exitButton = view.findViewById(R.id.exit);
        // Forced visible here whatever visibility the layout gives it.
        exitButton.setVisibility(View.VISIBLE);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mListener != null) {
                    mListener.onExit();
                }
            }
        });

        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onExit();
        }
    }

    interface Listener {
        void onOpenSettings();
        void onExit();
    }
}
