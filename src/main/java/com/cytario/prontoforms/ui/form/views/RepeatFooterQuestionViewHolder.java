/*
 * Footer item of a repeat section showing a question label and a right-aligned editable value.
 * Typed text is filtered by TextBoxUtils.restrictInput, and the final value is written back with
 * setAnswer. Programmatic text updates detach the text listener first so loading a value is not
 * treated as user input. bind must run before updateAnswer or updateAttributes, since both read
 * the stored question.
 */
package com.cytario.prontoforms.ui.form.views;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.TextBoxUtils;

public class RepeatFooterQuestionViewHolder extends RecyclerView.ViewHolder implements BaseTextBox.OnTextChangedListener {

    private final View mSeparatorView;
    private final TextView mLabelView;
    private final BaseTextBox mValueView;
    private QuestionWrapper mQuestion;

    public static RepeatFooterQuestionViewHolder newInstance(ViewGroup parent, int dataItemWidth) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.section_repeat_footer_question, parent, false);
        return new RepeatFooterQuestionViewHolder(view, dataItemWidth);
    }

    protected RepeatFooterQuestionViewHolder(View itemView, int dataItemWidth) {
        super(itemView);

        mSeparatorView = itemView.findViewById(R.id.separator_view);

        mLabelView = (TextView) itemView.findViewById(R.id.label);

        // The text box is built in code rather than taken from the layout, styled, then added to
        // question_container below.
        mValueView = new BaseTextBox(itemView.getContext());
        applyValueViewStyle();
        mValueView.setOnTextChangedListener(this);
        final EditText editText = mValueView.getEditText();
        // On focus gain or loss the cursor is moved to the end of the text. The move is posted so
        // it runs after the EditText has finished its own focus handling, which could otherwise
        // reset the selection.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                editText.post(new Runnable() {
                    @Override
                    public void run() {
                        int pos = editText.getText().length();
                        editText.setSelection(pos);
                    }
                });
            }
        });

        final ViewGroup questionContainer = (ViewGroup) itemView.findViewById(R.id.question_container);
        questionContainer.addView(mValueView);

        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        layoutParams.width = dataItemWidth;
        itemView.setLayoutParams(layoutParams);
    }

    private void applyValueViewStyle() {
        mValueView.setValueTextMinEms(10);
        mValueView.setValueTextAppearance(R.style.TextAppearance_AppCompat_Body1);
        mValueView.setValueTextBackground(android.R.color.transparent);
        mValueView.setValueTextGravity(Gravity.END);
        mValueView.setValueTextPadding(10, 10, 10, 10);
    }

    public void bind(QuestionWrapper question, boolean showSeparator) {
        mQuestion = question;

        mSeparatorView.setVisibility(showSeparator ? View.VISIBLE : View.GONE);

        mLabelView.setText(question.getQuestionText());

        // The listener is detached while the input type and stored answer are applied, so loading
        // a value does not run restrictInput or write the value back as an edit.
        mValueView.setOnTextChangedListener(null);
        TextBoxUtils.setInputType(question, mValueView.getEditText());
        updateAnswer();
        updateAttributes();
        mValueView.setOnTextChangedListener(this);
    }

    public void updateAnswer() {
        // Detaching around setText keeps a refresh from the model from echoing back into
        // setAnswer.
        mValueView.setOnTextChangedListener(null);
        mValueView.setText(mQuestion.getAnswer());
        mValueView.setOnTextChangedListener(this);
    }

    public void updateAttributes() {
        // Editable only for non-readonly questions with a numeric data type; other cases are
        // disabled and drawn in grey.
        final boolean isEnabled = !mQuestion.isReadonly()
                && QuestionDataType.fromValue(mQuestion.getDataType()).isNumeric();
        mValueView.setEnabled(isEnabled);
        mValueView.setValueTextColor(ContextCompat.getColor(itemView.getContext(), isEnabled ? R.color.black : R.color.grey));
    }

    @Override
    public void onTextChanged(Editable editable) {
        TextBoxUtils.restrictInput(mQuestion, editable);
    }

    @Override
    public void onFinalValue(String value) {
        // Guards callbacks that arrive before the first bind, when no question is stored yet.
        if (mQuestion != null) {
            mQuestion.setAnswer(value);
        }
    }
}
