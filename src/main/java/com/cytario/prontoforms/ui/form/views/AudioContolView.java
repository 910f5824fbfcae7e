/*
 * Shows an audio question as a record-or-open button, a duration label and a clear icon, all
 * driven by the attachments in the question's answer provider. With no attachment, the button
 * starts the recording activity in "record" mode with a maximum time; otherwise it starts it in
 * "edit" mode. Only the first attachment is ever shown or removed. onAnswerChanged shows that
 * attachment's duration when it is audio, and onAttributesChanged and onLocked enable or disable
 * the button. Factory binds this view to the audio control question type.
 */
package com.cytario.prontoforms.ui.form.views;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cytario.forms.Attachment;
import com.cytario.forms.QuestionType;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.form.AttachmentAnswerProvider;
import com.cytario.prontoforms.requests.ActivityAudioRecordingRequest;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;

import java.util.concurrent.TimeUnit;

public class AudioContolView extends QuestionView implements View.OnClickListener
{

    private EditText mDisplay;

    private Button mButton;

    private TextView mTxtViewTime;

    // the last field is milliseconds; parseTime drops its last digit to show hundredths
    private static final String FORMAT = "%02d:%02d:%03d";

    /**
     * Creates this view for questions of the AUDIOCONTROL type.
     */
    public static class Factory extends QuestionViewFactory.TypeBasedFactory
    {
        public Factory()
        {
            super(QuestionType.AUDIOCONTROL);
        }

        @Override
        public QuestionView newInstance(ViewGroup parent)
        {
            return new AudioContolView(parent);
        }
    }

    public AudioContolView(ViewGroup parent)
    {
        super(parent);
        initializeAudioControlView();
    }

    @Override
    public void onClick(View v)
    {
        Bundle args = new Bundle();

        if (((AttachmentAnswerProvider) question.getAnswerProvider()).getAttachments().isEmpty())
        {
            // The question's maximum value is passed as the recording limit, and 0.0 is sent when
            // the question has none.
            if (question.getMaxValue() != null)
            {
                args.putDouble("arg.maxTime", question.getMaxValue());
            }
            else
            {
                args.putDouble("arg.maxTime", 0.0);
            }
            args.putString("arg.recordingType", "record");

            ActivityAudioRecordingRequest.launch((AbstractFormActivity) pageFragment.getActivity(), question, args);
        }
        else
        {
            args.putString("arg.recordingType", "edit");
            ActivityAudioRecordingRequest.launch((AbstractFormActivity) pageFragment.getActivity(), question, args);
        }
    }

    private void initializeAudioControlView()
    {
        addContentView(R.layout.question_audio);

        mDisplay = (EditText) findViewById(R.id.question_value);
        mButton = (Button) findViewById(R.id.question_recording_button);
        mButton.setOnClickListener(this);

        mTxtViewTime = (TextView) findViewById(R.id.txtViewTime);
        mTxtViewTime.setOnClickListener(this);

        // The clear icon stays hidden until onAnswerChanged or onAttributesChanged find an
        // editable, answered question.
        setClearIconVisible(false);

        clearIcon.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The confirmation toast is shown before the removal, and only the first
                // attachment is removed.
                Toast.makeText(getContext(), R.string.audiRemoved, Toast.LENGTH_SHORT).show();
                AttachmentAnswerProvider provider = (AttachmentAnswerProvider) question.getAnswerProvider();
                provider.removeAttachment(provider.getAttachments().get(0));
            }
        });

    }

    @Override
    protected void onAnswerChanged()
    {
        super.onAnswerChanged();

        if (((AttachmentAnswerProvider) question.getAnswerProvider()).getAttachments().isEmpty())
        {
            mTxtViewTime.setVisibility(View.GONE);
            mTxtViewTime.setText("");
            mButton.setText(R.string.record_audio_button_text);
            setClearIconVisible(false);
        }
        else
        {
            Attachment attachment = ((AttachmentAnswerProvider) question.getAnswerProvider()).getAttachments().get(0);
            // Only the first attachment drives the display; a non-audio attachment shows no
            // duration and keeps the record label.
            if (attachment.isAudio())
            {
                mTxtViewTime.setVisibility(View.VISIBLE);
                mTxtViewTime.setText(parseTime(attachment.getTotalTime()));

                mButton.setText(R.string.open_recording_button_text);
            }
            else
            {
                mTxtViewTime.setVisibility(View.GONE);
                mTxtViewTime.setText("");
                mButton.setText(R.string.record_audio_button_text);
            }
            // Whatever type the first attachment is, the clear icon is shown when the question is
            // editable and answered.
            setClearIconVisible(!question.isReadonly() && question.getAnswerProvider().isAnswered());
        }

    }

    @Override
    protected void onAttributesChanged()
    {
        super.onAttributesChanged();

        mButton.setEnabled(!question.isReadonly());
        setClearIconVisible(!question.isReadonly() && question.getAnswerProvider().isAnswered());
    }

    @Override
    protected void onLocked()
    {
        mButton.setEnabled(false);

    }

    /**
     * Formats seconds as minutes:seconds:hundredths, dropping whole hours. For example, 75.4567 s
     * truncates to 75456 ms, formats as "01:15:456" and is cut to "01:15:45". Likewise, 3700 s
     * shows as "01:40:00". The input must not be null, because it is unboxed for the
     * multiplication.
     */
    public static String parseTime(Double inputSeconds)
    {
        Long milli = Double.valueOf(inputSeconds * 1000).longValue();
        String formated = String.format(
                FORMAT,
                TimeUnit.MILLISECONDS.toMinutes(milli)
                        - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milli)),
                TimeUnit.MILLISECONDS.toSeconds(milli)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milli)),
                TimeUnit.MILLISECONDS.toMillis(milli)
                        - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(milli)));
        return formated.substring(0, formated.length() - 1);

    }
}
