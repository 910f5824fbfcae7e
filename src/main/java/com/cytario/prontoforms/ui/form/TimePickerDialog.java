/*
 * Lets the user pick an hour and minute for a question's value and reports it as a UTC timestamp
 * string under TIMESTAMP_KEY. The starting value is kept in the arguments as a formatted UTC
 * string. getCalendar parses it back each time, both to seed the platform picker and to keep the
 * date part when a time is set. Results go to the parent fragment if there is one, otherwise to
 * the activity.
 */
package com.cytario.prontoforms.ui.form;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.TimePicker;

import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.utils.DateTimeUtil;
import com.cytario.prontoforms.utils.LogUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.event.Level;

public class TimePickerDialog extends QuestionRequestDialog implements android.app.TimePickerDialog.OnTimeSetListener {

    public static final String TIMESTAMP_KEY = "TIMESTAMP_KEY";

    private DialogResultListener mListener;

    public static TimePickerDialog newInstance(final FormPath path, final int requestCode, final Date value) {

        final TimePickerDialog timePickerDialog = new TimePickerDialog();

        final Bundle args = new Bundle();
        args.putParcelable("extra_question_path", path);
        args.putInt("extra_request_code", requestCode);
        // A null value is replaced by the current time, so the argument always holds a timestamp.
        args.putString(TIMESTAMP_KEY, DateTimeUtil.formatDateTimeToUTC(value != null ? value : new Date()));
        timePickerDialog.setArguments(args);

        return  timePickerDialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Whichever host is chosen must implement DialogResultListener, or this cast throws
        // ClassCastException.
        mListener = (DialogResultListener) (getParentFragment() != null ?
                getParentFragment() : getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Calendar calendar = getCalendar();

        return new android.app.TimePickerDialog(
                getActivity(),
                this,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Callbacks that arrive while the fragment is not resumed are dropped, and no result is
        // delivered for them.
        if (!isResumed()) return;

        // Only the time is replaced; the day comes from the stored value. For example, a stored
        // 14:37:52 with a pick of 9:05 becomes 09:05:00 on the same day.
        final Calendar calendar = getCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        // Seconds are cleared, but milliseconds are left as parsed.
        calendar.set(Calendar.SECOND, 0);

        final Intent data = new Intent();
        data.putExtra(TIMESTAMP_KEY, DateTimeUtil.formatDateTimeToUTC(calendar.getTime()));

        final FormPath path = getArguments().getParcelable("extra_question_path");
        final int requestCode = getArguments().getInt("extra_request_code");

        mListener.onDialogResult(path, requestCode, Activity.RESULT_OK, data);
    }

    private Calendar getCalendar() {
        final Calendar calendar = Calendar.getInstance();

        try {
            final String timestamp = getArguments().getString(TIMESTAMP_KEY);
            if (!TextUtils.isEmpty(timestamp)) {
                // If the timestamp is empty or fails to parse, the calendar keeps the current
                // time.
                calendar.setTime(DateTimeUtil.parseDateTimeFromUTC(timestamp));
            }
        } catch (ParseException e) {
            LogUtils.log(TimePickerDialog.class, Level.INFO, "Problem getting initial Calendar", e);
            // A parse failure is written both to the app log and to logcat.
            Log.e(Constants.TAG, "getInitialCalendar()", e);
        }

        return calendar;
    }
}
