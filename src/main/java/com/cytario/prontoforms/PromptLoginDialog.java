/*
 * Shows a login form that collects an email and password and hands them, together with the Google
 * account given at creation, to the hosting activity. newInstance stores the account in the
 * arguments, onAttach takes the activity as the Listener, and onCreateDialog inflates the layout
 * and wires the keyboard actions and the login button. Submitting dismisses the dialog and then
 * calls startLoginTask, which reads both fields and the stored account and passes them to
 * onPromptLogin.
 */
package com.cytario.prontoforms;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cytario.prontoforms.utils.ViewUtils;
import com.cytario.prontoforms.widget.PasswordToggleHelper;

public class PromptLoginDialog extends DialogFragment {
    private static final String GOOGLE_ACCOUNT_KEY = "googleAccount";

    private EditText mEmailText;
    private EditText mPasswordText;

    public interface Listener {
        void onPromptLogin(String googleAccount, String email, String password);
    }

    private Listener mListener;

    public static PromptLoginDialog newInstance(String googleAccount) {
        PromptLoginDialog dialog = new PromptLoginDialog();
        Bundle args = new Bundle();
        args.putString(GOOGLE_ACCOUNT_KEY, googleAccount);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast has no instanceof check, so the host activity must implement Listener or
        // attaching throws ClassCastException.
        mListener = (Listener)getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View customerLoginView = getActivity().getLayoutInflater().inflate(R.layout.dialog_prompt_login, null);

        // Setup email EditText.
        mEmailText = (EditText)customerLoginView.findViewById(R.id.customerEmailTextInput);
        // Any editor action on the email field, whatever its actionId, moves focus to the password
        // field and opens the keyboard for it instead of submitting.
        mEmailText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                mPasswordText.requestFocus();
                ViewUtils.showKeyboard(mPasswordText);
                return true;
            }
        });

        // Setup password EditText.
        mPasswordText = (EditText)customerLoginView.findViewById(R.id.customerPasswordTextInput);
        View showPasswordButton = customerLoginView.findViewById(R.id.show_password_button);
        PasswordToggleHelper.setupWithEditText(showPasswordButton, mPasswordText);
        // The keyboard action on the password field submits exactly like the login button: dismiss
        // first, then start the login.
        mPasswordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                dismiss();
                startLoginTask();
                return true;
            }
        });

        // Setup login button.
        Button loginButton = (Button)customerLoginView.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The EditTexts are held in fields, so startLoginTask can still read their text
                // after dismiss() has been called.
                dismiss();
                startLoginTask();
            }
        });

        builder.setTitle(R.string.LoginActivityLoginPromptTitle);
        builder.setView(customerLoginView);
        return builder.create();
    }

    private void startLoginTask() {
        // The account is read back from the arguments rather than a field, so it survives fragment
        // recreation; a dialog made with newInstance(null) passes null to the listener.
        String googleAccount = (String)getArguments().get(GOOGLE_ACCOUNT_KEY);
        mListener.onPromptLogin(googleAccount, mEmailText.getText().toString(), mPasswordText.getText().toString());
    }

}
