/*
 * Records or edits the audio answer of a question through a separate activity, working on one
 * fixed temp file in the attachment store's temp directory. onLaunch decrypts any existing
 * attachment into that file and starts either the recorder or the editor. onResult removes the
 * attachment, reuses it with an updated length, or encrypts the new recording into a fresh private
 * attachment. The temp file is deleted after every result.
 */
package com.cytario.prontoforms.requests;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ringdroid.RingdroidEditActivity;
import com.cytario.forms.Attachment;
import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.AttachmentStore;
import com.cytario.forms.manage.EncryptionManager;
import com.cytario.prontoforms.AudioRecordingActivity;
import com.cytario.prontoforms.form.AttachmentAnswerProvider;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.utils.FileUtils;
import com.cytario.prontoforms.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.event.Level;

public class ActivityAudioRecordingRequest extends AbstractRequest {
    public static final String ARG_RECORDING_TYPE = "arg.recordingType";
    public static final String ARG_MAX_TIME = "arg.maxTime";
    
    public static final String RECORDING_TYPE_RECORD = "record";
    public static final String RECORDING_TYPE_EDIT = "edit";
    
    public static final String TEMP_RECORDING_FILE = "recording.3gpp";
    
    /**
     * RECORD_AUDIO is handed to the base class so that callers can obtain the permission before
     * launch.
     */
    private static final String[] PERMISSIONS = new String[] { Manifest.permission.RECORD_AUDIO };
    
    public static RequestFactory createFactory() {
        return new RequestFactory() {
            @Override
            public AbstractRequest newInstance(AbstractFormActivity activity, Form form) {
                return new ActivityAudioRecordingRequest(activity, form);
            }
        };
    }
    
    /**
     * Goes through the activity's launchRequest with the question path and this request code
     * instead of calling onLaunch directly. The bundle carries ARG_RECORDING_TYPE and, when
     * recording, ARG_MAX_TIME.
     */
    public static void launch(AbstractFormActivity activity, final QuestionWrapper questionItem, Bundle bundle) {
        activity.launchRequest(questionItem.getPath(), REQUEST_ACTIVITY_RECORD_AUDIO, bundle);
    }
    
    private ActivityAudioRecordingRequest(AbstractFormActivity activity, Form form) {
        super(activity, form, PERMISSIONS);
    }

    @Override
    public void onLaunch(final QuestionWrapper questionItem, android.os.Bundle arguments) {
        String recordingType = arguments.getString(ARG_RECORDING_TYPE);
        List<String> paths = AttachmentStore.getInstance().getPaths(questionItem);
        String temp = getTempAudioFile().getPath();
        // Only the first attachment is decrypted into the temp file, so the recorder or editor
        // starts from the existing audio. If decryption fails, the error is logged and the launch
        // still goes ahead.
        if (paths.size() >= 1) {
            String path = paths.get(0);
            try {
                EncryptionManager.getInstance().decryptAndCopyFile(path, temp);
            } catch (IOException e) {
                LogUtils.log(ActivityAudioRecordingRequest.class, Level.ERROR, "Unable to decrypt audio file: " + path, e);
            }
        }
        // The type is compared case-insensitively. A null value or any value other than record or
        // edit starts no activity.
        if (RECORDING_TYPE_RECORD.equalsIgnoreCase(recordingType)) {
            Intent intent = new Intent(getActivity(), AudioRecordingActivity.class);
            intent.putExtra("prontoforms.intent.extra.FILE_NAME", temp);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The maximum time is read back as a Double, and a missing value is passed on as a
            // null extra.
            intent.putExtra("prontoforms.intent.extra.MAX_TIME", (Double)arguments.get(ARG_MAX_TIME));
            intent.putExtra("prontoforms.intent.extra.AUDIO_QUALITY", questionItem.getAudioQuality());
            getActivity().startActivityForResult(intent, REQUEST_ACTIVITY_RECORD_AUDIO);
        }
        else if (RECORDING_TYPE_EDIT.equalsIgnoreCase(recordingType)) {
            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.putExtra("filePathName", temp);
            intent.putExtra("was_get_content_intent", false);
            // The editor opens read-only when the question is read-only or locked.
            intent.putExtra("prontoforms.intent.extra.READ_ONLY", questionItem.isReadonly() || questionItem.isLocked());
            getActivity().startActivityForResult(intent, REQUEST_ACTIVITY_RECORD_AUDIO);
        }
    }

    @Override
    public void onResult(QuestionWrapper questionItem, int resultCode, Intent data) {
        // Cancelling discards the temp file and leaves the answer untouched.
        if (resultCode == Activity.RESULT_CANCELED) {
            getTempAudioFile().delete();
            return;
        }
        
        try {
            AttachmentStore store = AttachmentStore.getInstance();
            AttachmentAnswerProvider provider = (AttachmentAnswerProvider)questionItem.getAnswerProvider();
            // A toDelete extra removes the first existing attachment; the finally block still
            // deletes the temp file.
            if (data.hasExtra("toDelete")) {
                provider.removeAttachment(provider.getAttachments().get(0));
                return;
            }
            Attachment answerAttachment;
            // If an attachment with the returned file name already exists for this question, it is
            // reused and its length updated. Otherwise a new private attachment is created and the
            // temp file is encrypted into it.
            if (data.hasExtra("prontoforms.intent.extra.FILE_NAME")) {
                String tempFilePath = data.getStringExtra("prontoforms.intent.extra.FILE_NAME");
                String fileName = FileUtils.getFilename(tempFilePath);
                if (store.attachmentExists(getForm().getDataRecordMetadata(), questionItem, fileName)) {
                    answerAttachment = provider.getAttachments().get(0);
                    if (data.hasExtra("prontoforms.intent.extra.LENGTH") ) {
                        answerAttachment.setTotalTime(data.getDoubleExtra("prontoforms.intent.extra.LENGTH", 0D));
                    }
                }
                else {
                    answerAttachment = store.createNewPrivateAttachment(getForm().getDataRecordMetadata(), questionItem.getQuestion(), fileName);
                    // When no attachment can be created, nothing is added and only the temp file
                    // is cleaned up.
                    if (answerAttachment == null) {
                        return;
                    }
                    if (data.hasExtra("prontoforms.intent.extra.LENGTH") ) {
                        answerAttachment.setTotalTime(data.getDoubleExtra("prontoforms.intent.extra.LENGTH", 0D));
                    }
                    try {
                        EncryptionManager em = EncryptionManager.getInstance();
                        em.encryptAndCopyFile(tempFilePath, answerAttachment.getPath());
                    }
                    catch(Exception e) {
                        LogUtils.log(ActivityAudioRecordingRequest.class, Level.ERROR, "Unable to encrypt audio file: " + tempFilePath, e);
                        FileUtils.deleteFile(answerAttachment.getPath());
                        return;
                    }
                }
            } else {
                // Without a file name extra, the result only refreshes the length of the existing
                // first attachment.
                answerAttachment = provider.getAttachments().get(0);
                if (data.hasExtra("prontoforms.intent.extra.LENGTH") ) {
                    answerAttachment.setTotalTime(data.getDoubleExtra("prontoforms.intent.extra.LENGTH", 0D));
                }
            }
            provider.addAttachment(answerAttachment);
        } finally {
            getTempAudioFile().delete();
        }
    }
    
    /**
     * Built fresh on each call from the store's temp directory and the fixed name.
     */
    private static File getTempAudioFile() {
        return new File(AttachmentStore.getInstance().getTempFilesDir(), TEMP_RECORDING_FILE);
    }
}
