// Stand-in for com.ringdroid.RingdroidEditActivity (the Ringdroid audio editor, another project,
// not served): a small activity, its views built in code, that opens the recording named in the
// extra "filePathName", shows its length and plays it. Save returns the file
// ("prontoforms.intent.extra.FILE_NAME") and its length in seconds
// ("prontoforms.intent.extra.LENGTH", when the file's length can be read); Delete returns "toDelete".
// With "prontoforms.intent.extra.READ_ONLY" only playing is offered. Back cancels. The recording
// is not cut (the stand-in has no waveform editor), and the result always goes back to the caller
// (so "was_get_content_intent" is not read).
package com.ringdroid;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class RingdroidEditActivity extends Activity {

    public static final String EXTRA_FILE_PATH_NAME = "filePathName";
    public static final String EXTRA_READ_ONLY = "prontoforms.intent.extra.READ_ONLY";
    public static final String EXTRA_FILE_NAME = "prontoforms.intent.extra.FILE_NAME";
    public static final String EXTRA_LENGTH = "prontoforms.intent.extra.LENGTH";
    public static final String EXTRA_TO_DELETE = "toDelete";

    private static final String TAG = "RingdroidEditActivity";

    private String mFilePath;
    private Double mLengthSeconds;
    private MediaPlayer mPlayer;
    private Button mPlayButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFilePath = getIntent().getStringExtra(EXTRA_FILE_PATH_NAME);
        boolean readOnly = getIntent().getBooleanExtra(EXTRA_READ_ONLY, false);
        boolean fileExists = mFilePath != null && new File(mFilePath).isFile();
        if (fileExists) {
            mLengthSeconds = readLengthSeconds(mFilePath);
        }

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView info = new TextView(this);
        if (!fileExists) {
            info.setText("No recording to open");
        } else {
            info.setText(new File(mFilePath).getName() + (mLengthSeconds != null
                    ? String.format(Locale.US, " (%.1f s)", mLengthSeconds) : ""));
        }
        layout.addView(info);

        mPlayButton = addButton(layout, "Play", fileExists, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        addButton(layout, "Save", fileExists && !readOnly, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        addButton(layout, "Delete", fileExists && !readOnly, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });

        setContentView(layout);
    }

    private Button addButton(LinearLayout layout, String text, boolean shown, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        button.setVisibility(shown ? View.VISIBLE : View.GONE);
        layout.addView(button);
        return button;
    }

    /** The length in seconds from the file's metadata, or null if it cannot be read. */
    private static Double readLengthSeconds(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return millis != null ? Long.parseLong(millis) / 1000.0 : null;
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to read the length of " + path, e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Unable to release the metadata reader", e);
            }
        }
    }

    private void togglePlayback() {
        if (mPlayer != null) {
            stopPlayback();
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(mFilePath);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to play " + mFilePath, e);
            player.release();
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlayback();
            }
        });
        player.start();
        mPlayer = player;
        mPlayButton.setText("Stop");
    }

    private void stopPlayback() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPlayButton.setText("Play");
    }

    private void save() {
        stopPlayback();
        Intent result = new Intent();
        result.putExtra(EXTRA_FILE_NAME, mFilePath);
        if (mLengthSeconds != null) {
            result.putExtra(EXTRA_LENGTH, mLengthSeconds.doubleValue());
        }
        setResult(RESULT_OK, result);
        finish();
    }

    private void delete() {
        stopPlayback();
        Intent result = new Intent();
        result.putExtra(EXTRA_TO_DELETE, true);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onPause() {
        stopPlayback();
        super.onPause();
    }
}
