package com.cytario.prontoforms.ui.form;

/**
 * Receives the tap on the Send button of a form's last page.
 */
public interface OnSendClickListener {
    void onSendClick();
}
