/*
 * Numeric stepper question: a text box between two buttons that subtract or add the configured
 * step size, with tap-and-hold auto-repeat. onTouch records which button is down and schedules run
 * after 500 ms. run keeps stepping and reposting itself until the press ends or a step fails, and
 * onClick adds a single step only when no repeat happened. Each step parses the text, adds the
 * increment and rewrites it as a decimal, currency or integer by the question's data type. With
 * flipped buttons the left/right getters swap the two physical buttons, and the box reformats its
 * value when it loses focus.
 */
package com.cytario.prontoforms.ui.form.views;

import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.ControlConfiguration;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.TextBoxUtils;
import com.cytario.prontoforms.utils.NumberUtils;

public class StepperView extends BaseTextBoxView
        implements Button.OnClickListener, Button.OnTouchListener, BaseTextBox.OnTextChangedListener, Runnable {
    private Button mLeftButton;
    private Button mRightButton;
    private double mLeftIncrement;
    private double mRightIncrement;
    /**
     * When true the physical right button becomes the minus button and the left one the plus,
     * through the getter methods at the end.
     */
    private boolean isFlipButtons;

    private Handler mHandler = new Handler();
    /**
     * View id of the button being held, or -1 when none is.
     */
    private int mButtonPressed = -1;
    /**
     * Counts auto-repeat steps of the current press, negative for minus and positive for plus;
     * reset to 0 on each touch-down and frozen once its size passes 10.
     */
    private int mLongPressIncrement = 0;

    public StepperView(ViewGroup parent) {
        super(parent);
        initializeStepperView();
    }

    private void initializeStepperView() {
        addContentView(R.layout.question_stepper);

        FrameLayout container = (FrameLayout) findViewById(R.id.text_container);
        BaseTextBox baseTextBox = new BaseTextBox(getContext());
        baseTextBox.getEditText().setSelectAllOnFocus(true);
        container.addView(baseTextBox);
        setTextBox(baseTextBox);

        mLeftButton = (Button) findViewById(R.id.left_button);
        mLeftButton.setOnClickListener(this);
        mLeftButton.setOnTouchListener(this);

        mRightButton = (Button) findViewById(R.id.right_button);
        mRightButton.setOnClickListener(this);
        mRightButton.setOnTouchListener(this);
    }

    @Override
    public void onClick(View v) {
        // A nonzero count means this press already auto-repeated, so the release must not add one
        // more step.
        if (mLongPressIncrement == 0) {
            // Ids come from the flip-aware getters, so with flipped buttons a tap on the physical
            // right button applies the negative increment.
            if (v.getId() == getLeftButtonId()) {
                incrementValue(mLeftIncrement);
            }

            if (v.getId() == getRightButtonId()) {
                incrementValue(mRightIncrement);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getTextBox().clearKeyboardFocus();
                mButtonPressed = v.getId();
                mLongPressIncrement = 0;
                // The first repeat step runs only if the button is still held 500 ms later.
                mHandler.postDelayed(this, 500);
                break;

            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Any end of the press cancels the pending repeat.
                mButtonPressed = -1;
                mHandler.removeCallbacks(this);
                break;

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_HOVER_ENTER:
            default:
                break;
        }

        // Returning false lets the button handle the event as well, so ordinary taps still reach
        // onClick.
        return false;
    }

    @Override
    public void run() {
        // Trace for a held minus: runs 1 to 11 take the count from 0 to -11 and each reposts after
        // 100 ms; from run 12 on, |-11| > 10, so the count stays put and reposts come every 50 ms.
        boolean accelerateMode = Math.abs(mLongPressIncrement) > 10;
        int timeout = accelerateMode ? 50 : 100;

        if (mButtonPressed == getLeftButtonId()) {
            if (!accelerateMode) {
                mLongPressIncrement--;
            }
            // A failed step ends the repeat, so the parse error toast appears once instead of on
            // every tick.
            if (incrementValue(mLeftIncrement)) {
                mHandler.postDelayed(this, timeout);
                return;
            }
        } else if (mButtonPressed == getRightButtonId()) {
            if (!accelerateMode) {
                mLongPressIncrement++;
            }
            if (incrementValue(mRightIncrement)) {
                mHandler.postDelayed(this, timeout);
                return;
            }
        }

        // Reached when a step failed or no button is held; drops any queued copy of this runnable.
        mHandler.removeCallbacks(this);
    }

    @Override
    protected void onQuestionChanged(QuestionWrapper question) {
        super.onQuestionChanged(question);

        // The text listener is detached while the box is set up for the new question and
        // reattached at the end, so setup changes skip onTextChanged.
        getTextBox().setOnTextChangedListener(null);

        TextBoxUtils.setInputType(question, getTextBox().getEditText());
        getTextBox().setEnabled(true);

        // Leaving the field reformats whatever was typed to the question's number format.
        getTextBox().getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    formatValue();
                }
            }
        });

        ControlConfiguration controlConfig = question.getControlConfiguration();
        isFlipButtons = controlConfig.isFlipButtons();

        // Labels go through the flip-aware getters, so "-" always sits on the button that applies
        // the negative step and the plus sign on the other.
        getLeftButton().setText("-");
        getRightButton().setText("\u002B");

        // A missing step size defaults to 1; a step of 0.5 gives increments of -0.5 and +0.5.
        Double interval = controlConfig.getStepSize() == null ? 1.0 : controlConfig.getStepSize().doubleValue();
        mLeftIncrement = -interval;
        mRightIncrement = interval;

        getTextBox().setOnTextChangedListener(this);
    }

    @Override
    protected void onAnswerChanged() {
        super.onAnswerChanged();

        // Detached while the stored answer is written, so that text isn't filtered as if typed.
        getTextBox().setOnTextChangedListener(null);
        getTextBox().setText(question.getAnswer());
        getTextBox().setOnTextChangedListener(this);
    }

    @Override
    protected void onAttributesChanged() {
        super.onAttributesChanged();

        mLeftButton.setEnabled(!question.isReadonly());
        mRightButton.setEnabled(!question.isReadonly());

        BaseTextBox baseTextBox = getTextBox();
        baseTextBox.setValueTextRightPadding(question.isReadonly());
        // If the configuration forbids editing, the text turns read-only but the buttons stay
        // enabled, so stepping is the only way to change the value.
        baseTextBox.setReadOnly(question.isReadonly() || !question.getControlConfiguration().isAllowEditValue());
        baseTextBox.setHint(question.isRequired() ? R.string.RequiredFieldText : -1);
    }

    @Override
    protected View getLockView() {
        return getTextBox().getLockIconView();
    }

    @Override
    protected void onLocked() {
        getTextBox().setEnabled(false);
        mLeftButton.setEnabled(false);
        mRightButton.setEnabled(false);
    }

    @Override
    public void onTextChanged(Editable s) {
        // Filters each edit by the question's input rules.
        TextBoxUtils.restrictInput(getQuestion(), s);
    }

    @Override
    public void onFinalValue(String value) {
        // Stores the box's final text as the answer; nothing happens when no question is bound.
        QuestionWrapper question = getQuestion();
        if (question != null){
            question.setAnswer(value);
        }
    }

    /**
     * Returns true after writing the stepped value, or false after showing an error toast when the
     * text can't be parsed; run stops repeating on false. Empty text counts as 0.
     */
    private boolean incrementValue(double increment) {
        try {
            String value = getTextBox().getEditText().getText().toString();
            if (QuestionDataType.DECIMAL.isType(question)) {
                // Example: decimal text 1.5 with step 0.25 gives 1.75, then formatted within the
                // question's min and max decimal places.
                Double dValue = !TextUtils.isEmpty(value) ? Double.parseDouble(value) : 0d;
                dValue += increment;
                getTextBox().setText(NumberUtils.formatDecimalNumber(
                        dValue,
                        question.getMinDecimalPlaces(),
                        question.getMaxDecimalPlaces(),
                        false));
            } else if (QuestionDataType.CURRENCY.isType(question)) {
                Double dValue = !TextUtils.isEmpty(value) ? Double.parseDouble(value) : 0d;
                getTextBox().setText(NumberUtils.formatCurrencyNumber(dValue + increment, false));
            } else {
                int iValue = TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
                // The cast truncates toward zero: a step of 2.7 adds 2 and a step below 1 adds
                // nothing.
                iValue += (int) increment;
                getTextBox().setText(String.valueOf(iValue));
            }
            return true;
        } catch (Exception ex) {
            Toast.makeText(getContext(), R.string.StepperParseError, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    //parses the entered value and reformats it for the question's data type
    private void formatValue() {
        // Empty text becomes 0 in the type's format; text that fails to parse is left as typed.
        try {
            String value = getTextBox().getEditText().getText().toString();
            if (QuestionDataType.DECIMAL.isType(question)) {
                Double dValue = !TextUtils.isEmpty(value) ? Double.parseDouble(value) : 0d;
                getTextBox().setText(NumberUtils.formatDecimalNumber(
                        dValue,
                        question.getMinDecimalPlaces(),
                        question.getMaxDecimalPlaces(),
                        false));
            } else if (QuestionDataType.CURRENCY.isType(question)) {
                Double dValue = !TextUtils.isEmpty(value) ? Double.parseDouble(value) : 0d;
                getTextBox().setText(NumberUtils.formatCurrencyNumber(dValue, false));
            } else {
                int iValue = !TextUtils.isEmpty(value) ? Integer.parseInt(value) : 0;
                getTextBox().setText(String.valueOf(iValue));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Button acting as minus, the physical right one when flipped.
     */
    private Button getLeftButton() {
        return isFlipButtons ? mRightButton : mLeftButton;
    }

    private Button getRightButton() {
        return isFlipButtons ? mLeftButton : mRightButton;
    }

    /**
     * Id of the button acting as minus, matching getLeftButton.
     */
    private int getLeftButtonId() {
        return isFlipButtons ? R.id.right_button : R.id.left_button;
    }

    private int getRightButtonId() {
        return isFlipButtons ? R.id.left_button : R.id.right_button;
    }

    /**
     * Chosen for STEPPER questions.
     */
    public static class Factory extends QuestionViewFactory.TypeBasedFactory {
        public Factory() {
            super(QuestionType.STEPPER);
        }

        @Override
        public QuestionView newInstance(ViewGroup parent) {
            return new StepperView(parent);
        }
    }
}
