/*
 * Fills the questions of an open timesheet form through their views, typing into boxes and tapping
 * buttons, groups, a checkbox and a slider, then checks the answer each question stores.
 * QuestionSteps finds each view by question id and reads its stored answer.
 */
package com.cytario.prontoforms.ui.form;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cytario.prontoforms.FormActivity;
import com.cytario.prontoforms.FormScreen;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.ui.form.views.BaseTextBoxView;
import com.cytario.prontoforms.ui.form.views.QuestionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Answers typed or tapped in on the form's page, as the question views store them. */
@RunWith(RobolectricTestRunner.class)
public class TextQuestionsTest {

    @Test
    public void typedAndTappedAnswersAreStored() {
        FormActivity form = FormScreen.open("fd-timesheet");

        QuestionSteps.type(form, "q-employee", "Ann");
        QuestionSteps.type(form, "q-note", "Two visits");
        // Two taps on the right button and one on the left leave the value one step right of its
        // start, stored as "0.5".
        QuestionView hours = QuestionSteps.view(form, "q-hours");
        hours.findViewById(R.id.right_button).performClick();
        hours.findViewById(R.id.right_button).performClick();
        hours.findViewById(R.id.left_button).performClick();
        EditText duration = ((BaseTextBoxView) QuestionSteps.view(form, "q-break")).getTextBox().getEditText();
        // Keys are appended one by one as typing would, so the box sees each character; "1:3:0"
        // ends up stored as "1:30".
        for (String key : new String[] {"1", ":", "3", ":", "0"}) {
            duration.append(key);
        }
        // Tapping the box of the overtime question stores "1"; the wait lets that tap settle
        // before the next view is used.
        QuestionSteps.view(form, "q-overtime").findViewById(R.id.question_box).performClick();
        QuestionSteps.wait(300);
        ((ViewGroup) QuestionSteps.view(form, "q-shift").findViewById(R.id.question_button_group)).getChildAt(2).performClick();
        ((ViewGroup) QuestionSteps.view(form, "q-tasks").findViewById(R.id.question_checkboxgroup)).getChildAt(1).performClick();
        // The slider is the first child of the placeholder for the slider question.
        View bar = ((ViewGroup) QuestionSteps.view(form, "q-effort").findViewById(R.id.seekbar_placeholder)).getChildAt(0);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 10, 0));
        // Pressing at the left edge and lifting at the full width moves the slider to its end,
        // stored as "5".
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth(), 10, 0));

        assertEquals("Ann", QuestionSteps.answer(form, "q-employee"));
        assertEquals("Two visits", QuestionSteps.answer(form, "q-note"));
        assertEquals("0.5", QuestionSteps.answer(form, "q-hours"));
        assertEquals("1:30", QuestionSteps.answer(form, "q-break"));
        assertEquals("1", QuestionSteps.answer(form, "q-overtime"));
        // Child 2 of the button group is the "Night" choice, and child 1 of the checkbox group is
        // "Install".
        assertEquals("Night", QuestionSteps.answer(form, "q-shift"));
        assertEquals("Install", QuestionSteps.answer(form, "q-tasks"));
        assertEquals("5", QuestionSteps.answer(form, "q-effort"));
    }
}
