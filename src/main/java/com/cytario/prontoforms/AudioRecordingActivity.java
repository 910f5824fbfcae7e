/*
 * Records audio to a file named by the caller and returns the file name and duration in seconds as
 * the activity result. The action button alternates between startRecording and saveRecording.
 * startRecording configures a MediaRecorder from the quality and optional maximum duration in the
 * intent, and saveRecording stops it, computes the length and finishes with RESULT_OK. Pausing, or
 * choosing discard in the back-press dialog, finishes without a result. mRecording and mRecorder
 * together track whether a recording is live, and stopRecording resets both.
 */
package com.cytario.prontoforms;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Toast;

import com.cytario.prontoforms.ui.BrandingActivity;
import com.cytario.prontoforms.utils.DialogUtils;

public class AudioRecordingActivity extends BrandingActivity implements View.OnClickListener, AudioConfirmSaveDialog.OnConfirmListener {

    public static final String EXTRA_FILE_NAME = "prontoforms.intent.extra.FILE_NAME";
    public static final String EXTRA_LENGTH = "prontoforms.intent.extra.LENGTH";
    public static final String EXTRA_AUDIO_QUALITY = "prontoforms.intent.extra.AUDIO_QUALITY";
    public static final String EXTRA_MAX_TIME = "prontoforms.intent.extra.MAX_TIME";

    private static final String QUALITY_HIGH = "high";
    private static final String QUALITY_MEDIUM = "medium";
    private static final String QUALITY_LOW = "low";
    private static final String TAG_AUDIO_DIALOG = "audio_dialog";

    private Button mActionButton;
    private Chronometer mChrono;

    private long mStartTime, mEndTime;
    private String mFileName;
    /**
     * Read from EXTRA_MAX_TIME and passed to setMaxDuration, which takes milliseconds. The default
     * of 0 means no limit is set.
     */
    private Double mMaxTime;
    private AudioQuality mQuality;

    private MediaRecorder mRecorder = null;
    /**
     * True only between a successful recorder start and stopRecording. It drives the button
     * action, back-press handling and whether an end time is taken.
     */
    private boolean mRecording = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_recording);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mChrono = (Chronometer) this.findViewById(R.id.chronometer);
        mFileName = getIntent().getStringExtra(EXTRA_FILE_NAME);
        mMaxTime = getIntent().getDoubleExtra(EXTRA_MAX_TIME, 0.0);
        mQuality = getAudioQuality();

        mActionButton = (Button) this.findViewById(R.id.start_stop_recording_button);
        mActionButton.setOnClickListener(this);


    }

    @Override
    protected void onPause() {
        super.onPause();

        // Every pause stops and releases the recorder and finishes without a result, so leaving
        // the screen discards an unsaved recording.
        discardRecording();
    }

    /*
        CALLBACKS
     */

    /**
     * Save the recording -- from the confirm dialog box.
     */
    @Override
    public void onConfirmSave() {
        saveRecording();
    }

    /**
     * Discard the recording -- from the confirm dialog box.
     */
    @Override
    public void onConfirmDiscard() {
        discardRecording();
    }

    /**
     * Start or save the recording -- from the action button.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() ==  R.id.start_stop_recording_button) {
            if(mRecording) saveRecording();
            else startRecording();
        }
    }

    /*
        BACK PRESSED HANDLING
     */

    /**
     * Either: 1) go back if recording has been saved or discarded or 2) show the confirmation
     * alert dialog, asking the user to either save or discard the recording, or continue recording
     */
    @Override
    public void onBackPressed() {
        // While recording, Back asks whether to save or discard instead of leaving immediately.
        if (mRecording)
            DialogUtils.show(getSupportFragmentManager(), AudioConfirmSaveDialog.newInstance(), TAG_AUDIO_DIALOG);
        else super.onBackPressed();
    }


    /*
        RECORDING METHODS
     */

    private void startRecording() {
        try {
            mRecorder = new MediaRecorder();
            mRecorder.reset();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mRecorder.setAudioSamplingRate(mQuality.samplingRate);
            mRecorder.setAudioEncodingBitRate(mQuality.bitRate);
            // MediaRecorder requires the audio source before the output format, and the format
            // before the encoder and output file; prepare must follow all of these.
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(mFileName);
            if (mMaxTime > 0) {
                // Truncates to whole milliseconds, so 30000.7 becomes 30000.
                mRecorder.setMaxDuration(mMaxTime.intValue());
                mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                    @Override
                    public void onInfo(MediaRecorder mr, int what, int extra) {
                        // Saves only while a recording is live, so reaching the limit ends the
                        // recording as if the user had pressed stop and returns the result.
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && mRecording) {
                            saveRecording();
                        }
                    }
                });
            }
            mRecorder.prepare();
            mChrono.setBase(SystemClock.elapsedRealtime());
            mChrono.start();
            // The chronometer starts just before the recorder, and mStartTime is taken after start
            // returns, so the reported length can differ slightly from the on-screen timer.
            mRecorder.start();
            mStartTime = System.currentTimeMillis();
            mActionButton.setText(getString(R.string.stop_recording));
            // Set last, so a failure in any earlier call leaves it false and the catch block's
            // stopRecording takes no end time.
            mRecording = true;
        } catch(Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            // Releases a partly configured recorder and restores the start label.
            stopRecording();
        }
    }

    private void stopRecording() {
        // The end time is taken only for a live recording; otherwise mEndTime keeps its previous
        // value.
        if (mRecording) {
            mEndTime = System.currentTimeMillis();
        }
        if (mRecorder != null) {
            try {
                // stop() throws RuntimeException when no valid data was captured, for example
                // right after start. release still runs afterwards to free the recorder.
                mRecorder.stop();
            } catch (RuntimeException e) {
                // stop() can be unreliable
            }
            mRecorder.release();
        }
        mRecorder = null;
        mRecording = false;
        mChrono.stop();
        mActionButton.setText(getString(R.string.start_recording));
    }

    /**
     * Store the duration and filename, then return the result
     */
    private void saveRecording() {
        stopRecording();

        // Compute the duration in seconds
        double duration = (mEndTime - mStartTime) * 0.001;

        // Reuses the launching intent, so the caller gets its own extras back plus the file name
        // and length. For example, 4500 ms between start and stop gives 4.5.
        Intent returnIntent = getIntent();
        returnIntent.putExtra(EXTRA_FILE_NAME, mFileName);
        returnIntent.putExtra(EXTRA_LENGTH, duration);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Finishing without setting a result will discard the recording
     */
    private void discardRecording() {
        // Finishing without setResult leaves the caller with RESULT_CANCELED.
        stopRecording();
        finish();
    }

    /**
     * Parses the quality parameter and converts into an AudioQuality parameter
     * @return Parsed AudioQuality
     */
    private AudioQuality getAudioQuality() {
        Intent data = getIntent();
        String qualityparam = data.getStringExtra(EXTRA_AUDIO_QUALITY);

        // A value shorter than two characters, such as an empty string, falls back to the user's
        // saved audio quality setting.
        if (qualityparam.length() < 2) {
            qualityparam = UserSettings.getInstance().getAudioSaveQuality();
        }

        // Each level matches either the fixed English keyword or the localized preference label,
        // ignoring case, so both intent values and saved settings resolve.
        if(qualityparam.equalsIgnoreCase(QUALITY_MEDIUM) ||  qualityparam.equalsIgnoreCase(getString(R.string.PreferencesActivityAudioQualityMedium))) {
            return AudioQuality.MEDIUM;
        }
        else if(qualityparam.equalsIgnoreCase(QUALITY_LOW) || qualityparam.equalsIgnoreCase(getString(R.string.PreferencesActivityAudioQualityLow))) {
            return AudioQuality.LOW;
        }
        else if(qualityparam.equalsIgnoreCase(QUALITY_HIGH) || qualityparam.equalsIgnoreCase(getString(R.string.PreferencesActivityAudioQualityHigh))) {
            return AudioQuality.HIGH;
        }
        else {
            // Any unrecognized value falls back to HIGH.
            return AudioQuality.HIGH;
        }
    }


    /**
     * Pairs an encoder bit rate in bits per second with a sampling rate in Hz. The private
     * constructor limits instances to the three presets; LOW, for example, is 12200 bps at 8000
     * Hz.
     */
    private static class AudioQuality {
        private static final AudioQuality LOW = new AudioQuality(12200, 8000);
        private static final AudioQuality MEDIUM = new AudioQuality(48000, 16000);
        private static final AudioQuality HIGH = new AudioQuality(96000, 48000);
        int bitRate;
        int samplingRate;
        private AudioQuality(int encodingBitRate, int samplingRate) {
            this.bitRate = encodingBitRate;
            this.samplingRate = samplingRate;
        }
    }

}
