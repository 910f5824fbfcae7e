/*
 * Multi-line text question built on the single-line text box view. After the base sets the input
 * type for a bound question, it ORs in the multi-line flag. Its clear icon either clears the
 * answer at once or, when the user's confirm-clear setting is on, first shows a warning dialog. In
 * that dialog, OK clears the answer and Cancel just closes. The clear icon is shown only for
 * questions that aren't read-only.
 */
package com.cytario.prontoforms.ui.form.views;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.UserSettings;

public class TextAreaView extends TextBoxView {
    public TextAreaView(ViewGroup parent) {
        super(parent);
        init();
    }

    private void init() {
        // Replaces the clear icon's click listener, so clearing goes through the confirm-clear
        // setting checked on each tap.
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UserSettings.getInstance().isConfirmClearEnabled()) {
                    showDialog();
                } else {
                    clearAnswer();
                }
            }
        });
    }

    @Override
    protected void onQuestionChanged(QuestionWrapper question) {
        super.onQuestionChanged(question);

        // Listener detached while the input type changes and reattached after, matching the base
        // class's setup pattern.
        getTextBox().setOnTextChangedListener(null);
        EditText editText = getTextBox().getEditText();
        // OR keeps the flags the base set from the question's data type and only adds multi-line.
        editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        getTextBox().setOnTextChangedListener(this);
    }

    @Override
    protected void onAttributesChanged() {
        super.onAttributesChanged();

        setClearIconVisible(!question.isReadonly());
    }

    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.WarningDialogTitle);
        builder.setMessage(R.string.textarea_clear_answer_dialog_message);
        builder.setNegativeButton(R.string.Cancel, null);
        // Only OK clears; the Cancel button has no listener and just closes the dialog.
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                clearAnswer();
            }
        });

        builder.show();
    }

    /**
     * Chosen for TEXTAREA questions.
     */
    public static class Factory extends QuestionViewFactory.TypeBasedFactory {
        public Factory() {
            super(QuestionType.TEXTAREA);
        }

        @Override
        public QuestionView newInstance(ViewGroup parent) {
            return new TextAreaView(parent);
        }
    }
}
