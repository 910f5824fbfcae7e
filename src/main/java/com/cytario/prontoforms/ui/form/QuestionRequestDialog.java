/*
 * Base for dialogs that act as question requests and report their outcome, with question path and
 * request code, through a DialogResultListener.
 */
package com.cytario.prontoforms.ui.form;

import android.content.Intent;
import android.support.v4.app.DialogFragment;

public abstract class QuestionRequestDialog extends DialogFragment implements QuestionRequest {

    public interface DialogResultListener {
        void onDialogResult(FormPath questionPath, int requestCode, int resultCode, Intent data);
    }
}
