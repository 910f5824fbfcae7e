/*
 * Offers the user a way to log in again after an authorization failure. The re-login button opens
 * SSOActivity when user settings report SAML authentication, and LoginActivity otherwise.
 */
package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.cytario.prontoforms.ui.LoginActivity;

public class NotAuthorizedDialog extends DialogFragment {

    public static NotAuthorizedDialog newInstance() {
        return new NotAuthorizedDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.WarningDialogTitle)
                .setMessage(R.string.ErrorMessageAuthFailureAfterLogin)
                .setPositiveButton(R.string.ReLoginButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice is read when the button is tapped, not when the dialog is
                        // built, so it follows the current settings.
                        if (UserSettings.getInstance().isSAMLAuthenticated()) {
                            startActivity(new Intent(getActivity(), SSOActivity.class));
                        } else {
                            startActivity(new Intent(getActivity(), LoginActivity.class));
                        }

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.Close, null)
                .create();
    }
}
