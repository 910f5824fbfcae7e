/*
 * Shows the platform date picker for one form question and sends the picked date back to the
 * hosting fragment or activity. newInstance stores the question path, the request code, the
 * initial date as a UTC string, the optional min and max bounds and a past-date flag in the
 * arguments. onCreateDialog rebuilds a Calendar from those arguments to seed the picker. The
 * custom OK button reads the picker and calls onDateSet, which formats the chosen day as UTC and
 * hands it to the listener.
 */
package com.cytario.prontoforms.ui.form;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.DatePicker;

import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.utils.DateTimeUtil;
import com.cytario.prontoforms.utils.LogUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.event.Level;

public class DatePickerDialog extends QuestionRequestDialog {

    /**
     * Serves twice: as the argument key for the initial date and as the extra key for the result
     * in the Intent sent by onDateSet.
     */
    public static final String TIMESTAMP_KEY = "TIMESTAMP_KEY";
    public static final String MIN_DATE_KEY = "MIN_DATE_KEY";
    public static final String MAX_DATE_KEY = "MAX_DATE_KEY";
    public static final String PAST_DATE_NO_TIME_KEY = "pastDateNoTime";

    private DialogResultListener mListener;

    /**
     * minDate and maxDate are epoch milliseconds, and a value of zero or less leaves that side
     * unbounded. A null initialDate falls back to the current time.
     */
    public static DatePickerDialog newInstance(FormPath questionPath, int requestCode, Date initialDate, long minDate, long maxDate, boolean isPastDateNoTime) {
        DatePickerDialog pickerDialog = new DatePickerDialog();
        Bundle args = new Bundle();
        args.putParcelable("extra_question_path", questionPath);
        args.putInt("extra_request_code", requestCode);
        String date = DateTimeUtil.formatDateTimeToUTC(initialDate != null ? initialDate : new Date());
        args.putString(TIMESTAMP_KEY, date);
        args.putLong(MIN_DATE_KEY, minDate);
        args.putLong(MAX_DATE_KEY, maxDate);
        args.putBoolean(PAST_DATE_NO_TIME_KEY, isPastDateNoTime);
        pickerDialog.setArguments(args);
        return pickerDialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is the parent fragment when this dialog is nested, otherwise the activity.
        // The cast throws ClassCastException if that host does not implement DialogResultListener.
        mListener = (DialogResultListener) (getParentFragment() != null ? getParentFragment() : getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar cal = getCalendar();
        int day = cal.get(Calendar.DAY_OF_MONTH);
        //Start one day earlier when only past dates without time are allowed.
        if (getArguments().getBoolean(PAST_DATE_NO_TIME_KEY)) {
            // For example, an initial date on the 15th opens the picker on the 14th.
            day -= 1;
        }

        // The listener is null because the result is delivered only through the OK button set
        // below, not through the platform date-set callback.
        final android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(), null, cal.get
                (Calendar.YEAR), cal.get(Calendar.MONTH), day);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The date is read from the widget at click time, so it reflects whatever the user
                // scrolled to.
                DatePicker datePicker = dialog.getDatePicker();
                onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            }
        });
        // Cancel sends no result, so the host gets no callback when the user backs out.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                //Ignore
            }
        });
        long minDate = getArguments().getLong(MIN_DATE_KEY);
        // Bundle.getLong returns 0 for a missing key, which this check treats as no limit.
        if (minDate > 0L) {
            dialog.getDatePicker().setMinDate(minDate);
        }
        long maxDate = getArguments().getLong(MAX_DATE_KEY);
        if (maxDate > 0L) {
            dialog.getDatePicker().setMaxDate(maxDate);
        }
        // Leaves only the spinner-style fields visible.
        dialog.getDatePicker().setCalendarViewShown(false);
        return dialog;
    }

    /**
     * Drops the result silently when the fragment is not resumed. Starting from the initial
     * calendar keeps its hour and minute while year, month and day are replaced; the month is
     * zero-based, as the picker reports it.
     */
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (isResumed()) {
            Calendar c = getCalendar();
            c.set(year, monthOfYear, dayOfMonth);

            //clear any seconds that were set on the calendar
            c.set(Calendar.SECOND, 0);
            Intent data = new Intent();
            data.putExtra(TIMESTAMP_KEY, DateTimeUtil.formatDateTimeToUTC(c.getTime()));

            FormPath questionPath = getArguments().getParcelable("extra_question_path");
            int requestCode = getArguments().getInt("extra_request_code");
            mListener.onDialogResult(questionPath, requestCode, DialogInterface.BUTTON_POSITIVE, data);
        }
    }

    /**
     * Returns the current time when the timestamp argument is empty or cannot be parsed. A parse
     * failure is logged to both loggers but is not rethrown.
     */
    private Calendar getCalendar() {
        Calendar c = Calendar.getInstance();
        try {
            if (!TextUtils.isEmpty(getArguments().getString(TIMESTAMP_KEY))) {
                c.setTime(DateTimeUtil.parseDateTimeFromUTC(getArguments().getString(TIMESTAMP_KEY)));
            }
        } catch (ParseException e) {
            LogUtils.log(DatePickerDialog.class, Level.INFO, "Problem getting initial Calendar", e);
            Log.e(Constants.TAG, "getInitialCalendar()", e);
        }
        return c;
    }
}
