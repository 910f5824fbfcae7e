/*
 * Handles barcode questions: an EditText shows the value from the barcode answer provider, and a
 * button starts the scanner. When the question already has a non-empty answer, the button first
 * opens an overwrite confirmation that carries the barcode request code. onAttributesChanged and
 * onLocked enable or disable the button and the clear icon according to the read-only and locked
 * state.
 */
package com.cytario.prontoforms.ui.form.views;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cytario.forms.QuestionType;
import com.cytario.forms.manage.models.datarecords.BarcodeAnswer;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.form.BarcodeAnswerProvider;
import com.cytario.prontoforms.requests.AbstractRequest;
import com.cytario.prontoforms.requests.ActivityBarcodeRequest;
import com.cytario.prontoforms.requests.DialogOverwriteRequest;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;

public class BarcodeView extends QuestionView implements View.OnClickListener {
    private EditText display;
    private View button;

    /**
     * Creates this view for questions of the BARCODE type.
     */
    public static class Factory extends QuestionViewFactory.TypeBasedFactory
    {
        public Factory()
        {
            super(QuestionType.BARCODE);
        }

        @Override
        public QuestionView newInstance(ViewGroup parent)
        {
            return new BarcodeView(parent);
        }
    }

    public BarcodeView(ViewGroup parent)
    {
        super(parent);
        initializeBarcodeView();
    }

    private void initializeBarcodeView()
    {
        addContentView(R.layout.question_barcode);

        display = (EditText)findViewById(R.id.question_value);
        button = findViewById(R.id.question_button);
        button.setOnClickListener(this);
    }

    @Override
    protected void onAnswerChanged()
    {
        super.onAnswerChanged();

        BarcodeAnswer answer = ((BarcodeAnswerProvider)question.getAnswerProvider()).getBarcodeAnswer();

        // A missing barcode answer clears the displayed text.
        display.setText(answer == null ? null : answer.getBarcodeValue());
    }

    @Override
    protected void onAttributesChanged()
    {
        super.onAttributesChanged();
        button.setEnabled(!question.isReadonly());
        // While the question is editable, the clear icon stays visible, even when no barcode has
        // been scanned yet.
        setClearIconVisible(!question.isReadonly());
    }

    @Override
    protected void onLocked()
    {
        // Locking disables scanning and hides the clear icon, whatever the read-only flag says.
        button.setEnabled(false);
        setClearIconVisible(false);
    }

    @Override
    public void onClick(View v)
    {
        // An existing answer needs overwrite confirmation, sent with the barcode request code. A
        // null or empty answer goes straight to the scanner.
        if (!TextUtils.isEmpty(getQuestion().getAnswer()))
        {
            String message = getContext().getString(R.string.BarcodeOverwriteMessage);
            DialogOverwriteRequest.launch((AbstractFormActivity) pageFragment.getActivity(), question, message, AbstractRequest.REQUEST_ACTIVITY_BARCODE);
        }
        else
            ActivityBarcodeRequest.launch((AbstractFormActivity) pageFragment.getActivity(), question);
    }
}
