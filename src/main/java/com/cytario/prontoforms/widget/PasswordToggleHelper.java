/*
 * Links a toggle button to a password field through two listeners. A text watcher shows the button
 * only while the field has text. A touch listener switches the field to a visible-password input
 * type while the button is held, and restores the hidden type on release or cancel.
 */
package com.cytario.prontoforms.widget;

import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.cytario.prontoforms.TextWatcherAdapter;

/**
 * Shows the password in plain text while the toggle button is held down.
 */
public class PasswordToggleHelper
{
    public static void setupWithEditText(final View toggleButton, final EditText passwordView)
    {
        passwordView.addTextChangedListener(new TextWatcherAdapter()
        {
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
            {
                // INVISIBLE rather than GONE keeps the button's space, so the layout does not
                // shift. Visibility is not set when this method runs, only on later text changes.
                toggleButton.setVisibility(s.length() == 0 ? View.INVISIBLE : View.VISIBLE);
            }
        });
        
        toggleButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(final View v, final MotionEvent event)
            {
                // Text class with the password variation is the hidden state restored when the
                // touch ends.
                final int inputTypeNoVisiblePassword = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    passwordView.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    passwordView.setInputType(inputTypeNoVisiblePassword);
                }
                // Runs on every touch event and moves the cursor to the end of the text after the
                // input-type switch.
                passwordView.setSelection(passwordView.getText().length());
                // Returning false leaves the event unconsumed, so the button's own pressed state
                // and click handling still run.
                return false;
            }
        });
    }
}
