/*
 * Clears the error indicator on the given EditText after every text change, so a validation
 * message disappears as soon as the user edits the field.
 */
package com.cytario.prontoforms;

import android.text.Editable;
import android.widget.EditText;

public class ClearErrorTextWatcher extends TextWatcherAdapter {

    private final EditText text;

    public ClearErrorTextWatcher(EditText text) {
        this.text = text;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (text != null) {
            text.setError(null);
        }
    }
}
