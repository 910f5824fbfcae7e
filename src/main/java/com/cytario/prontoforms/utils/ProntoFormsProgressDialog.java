package com.cytario.prontoforms.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Indeterminate spinner dialog with a message, used while a page or request loads.
 */
public class ProntoFormsProgressDialog extends ProgressDialog {

    public ProntoFormsProgressDialog(Context context) {
        super(context);
        setIndeterminate(true);
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }
}
