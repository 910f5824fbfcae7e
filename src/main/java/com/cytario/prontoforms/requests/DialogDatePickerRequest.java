/*
 * Shows a date picker for a date or date-time question and stores the picked date in the
 * question's date-time answer provider. launch passes the question path and the date-picker
 * request code to the form activity's launchRequest. onLaunch works out picker bounds from the
 * question's range validation and opens the dialog. onResult parses the returned timestamp and
 * stores it. For date-time questions it then opens a time picker under a separate request code, so
 * the date is set first and the time is set by a later request.
 */
package com.cytario.prontoforms.requests;

import android.content.Intent;
import android.os.Bundle;

import com.cytario.forms.Form;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.form.DateTimeAnswerProvider;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.ui.form.DatePickerDialog;
import com.cytario.prontoforms.ui.form.TimePickerDialog;
import com.cytario.prontoforms.utils.DateTimeUtil;
import com.cytario.prontoforms.utils.DialogUtils;
import com.cytario.prontoforms.utils.LogUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.event.Level;

public class DialogDatePickerRequest extends AbstractRequest
{
    public static RequestFactory createFactory()
    {
        // Each call returns a new anonymous factory, and each factory builds a new request bound
        // to the given activity and form.
        return new RequestFactory()
        {
            @Override
            public AbstractRequest newInstance(AbstractFormActivity formActivity, Form form)
            {
                return new DialogDatePickerRequest(formActivity, form);
            }
        };
    }

    public static void launch(AbstractFormActivity formActivity, QuestionWrapper question)
    {
        formActivity.launchRequest(question.getPath(), REQUEST_DIALOG_DATE_PICKER, null);
    }

    private DialogDatePickerRequest(AbstractFormActivity formActivity, Form form)
    {
        super(formActivity, form);
    }

    @Override
    public void onLaunch(QuestionWrapper question, Bundle requestParams)
    {
        // A value of zero means this method set no bound on that side; "InFuture" only sets
        // minDate and "InPast" only sets maxDate.
        long minDate = 0;
        long maxDate = 0;
        boolean setMaxDate = false;

        // A date-time question is bounded at the current instant. A plain date question is bounded
        // at tomorrow's date from DateTimeUtil, which keeps today out of range.
        if("InFuture".equals(question.getRangeValidation()))
        {
            if(QuestionType.DATETIME.isType(question.getType()))
            {
                minDate = Calendar.getInstance().getTimeInMillis();
            }
            else
            {
                Calendar tomorrowsDate = DateTimeUtil.getTomorrowsDate();
                minDate = tomorrowsDate.getTime().getTime();
            }
        }
        // For a plain date question "InPast" caps the picker at yesterday, and a date-time
        // question is capped at the current instant.
        if("InPast".equals(question.getRangeValidation()))
        {
            if(QuestionType.DATETIME.isType(question.getType()))
            {
                maxDate = Calendar.getInstance().getTimeInMillis();
            }
            else
            {
                Calendar yesterdaysDate = DateTimeUtil.getYesterdaysDate();
                maxDate = yesterdaysDate.getTime().getTime();
                // setMaxDate is true only for a plain-date "InPast" question that has no answer
                // yet. It is passed to the dialog along with maxDate.
                if(!question.getAnswerProvider().isAnswered())
                {
                    setMaxDate = true;
                }
            }
        }

        // The cast requires a DateTimeAnswerProvider; any other provider type throws
        // ClassCastException here.
        DateTimeAnswerProvider answerProvider = (DateTimeAnswerProvider)question.getAnswerProvider();
        // An unanswered question passes a null initial date to the dialog.
        Date date = null;
        if(answerProvider.isAnswered())
        {
            date = answerProvider.getDate();
        }

        DatePickerDialog fragment = DatePickerDialog.newInstance(question.getPath(), REQUEST_DIALOG_DATE_PICKER, date, minDate, maxDate, setMaxDate);
        // The question id doubles as the fragment tag.
        DialogUtils.showAllowingStateLoss(getActivity().getSupportFragmentManager(), fragment, question.getId());
    }

    @Override
    public void onResult(QuestionWrapper question, int resultCode, Intent result)
    {
        try
        {
            DateTimeAnswerProvider answerProvider = (DateTimeAnswerProvider)question.getAnswerProvider();

            // The dialog returns the date as a UTC timestamp string. A parse failure skips both
            // setDate and the time picker.
            String timestamp = result.getStringExtra("TIMESTAMP_KEY");
            Date date = DateTimeUtil.parseDateTimeFromUTC(timestamp);
            answerProvider.setDate(date);

            // Date-time questions continue with the time picker
            if(QuestionType.DATETIME.isType(question.getType()))
            {
                // The date is re-read from the provider, so the time picker opens on the date just
                // stored whenever the provider reports an answer.
                date = null;
                if(answerProvider.isAnswered())
                {
                    date = answerProvider.getDate();
                }
                // The time picker uses its own request code.
                TimePickerDialog fragment = TimePickerDialog.newInstance(question.getPath(), REQUEST_DIALOG_TIME_PICKER, date);
                fragment.show(getActivity().getSupportFragmentManager(), question.getId());
            }
        }
        catch(ParseException ex)
        {
            // On a parse failure the provider keeps its previous date and the failure is only
            // logged.
            LogUtils.log(DialogDatePickerRequest.class, Level.INFO, "Problem getting initial Calendar", ex);
        }
    }
}
