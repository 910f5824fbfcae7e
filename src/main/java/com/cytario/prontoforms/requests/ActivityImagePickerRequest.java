/*
 * Lets the user pick one or more images from other apps and turns the chosen content into
 * attachments of a sketchpad or camera question. onLaunch builds a picking intent, falls back to a
 * document or chooser intent depending on what the device supports, and starts it for
 * REQUEST_ACTIVITY_IMAGE_PICKER. onResult dispatches on question type. A sketchpad takes one image
 * and goes straight on to the sketch pad editor, while a camera question takes every returned URI.
 * Attachments are created through the shared AttachmentStore with the form's data record metadata.
 */
package com.cytario.prontoforms.requests;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cytario.forms.Attachment;
import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.Form;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.AttachmentStore;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.form.AttachmentAnswerProvider;
import com.cytario.prontoforms.ui.Intents;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.ui.form.FormPath;
import com.cytario.prontoforms.utils.FeatureUtils;
import com.cytario.prontoforms.utils.FileUtils;
import com.cytario.prontoforms.utils.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class ActivityImagePickerRequest extends AbstractRequest
{
    public static RequestFactory createFactory()
    {
        return new RequestFactory()
        {
            public AbstractRequest newInstance( AbstractFormActivity activity, Form form)
            {
                return new ActivityImagePickerRequest( activity, form);
            }
        };
    }

    public static void launch( AbstractFormActivity activity, QuestionWrapper question)
    {
        FormPath questionPath = question.getPath();
        activity.launchRequest( questionPath, REQUEST_ACTIVITY_IMAGE_PICKER, null);
    }

    private ActivityImagePickerRequest( AbstractFormActivity activity, Form form)
    {
        super( activity, form, null);
    }
    
    public void onLaunch( QuestionWrapper question, Bundle savedInstanceState)
    {
        // falls back to the document picker when GET_CONTENT is not supported
        
        Intent contentRequest= new Intent(Intent.ACTION_GET_CONTENT);
        // Any image MIME type is accepted.
        contentRequest.setType("image/*");

        // Multiple selection is asked for only when the question allows more than one attachment
        // and is not a sketchpad, because onSketchPadResult reads a single URI.
        if( question.getMaxAttachmentLimit() > 1 && !QuestionType.SKETCHPAD.isType( question.getType()))
        {
            contentRequest.putExtra( Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        // GET_CONTENT is used if supported, otherwise OPEN_DOCUMENT if supported. If neither is
        // supported, a chooser wraps GET_CONTENT and offers the document intent as an initial
        // entry.
        if( !FeatureUtils.checkIntentSupported( getActivity(), contentRequest, false))
        {
            Intent fileRequest = new Intent( "android.intent.action.OPEN_DOCUMENT");
            // The document intent does not carry EXTRA_ALLOW_MULTIPLE, so on this path multiple
            // selection is not requested even for multi-attachment questions.
            fileRequest.putExtra( "android.content.extra.SHOW_ADVANCED", true);
            fileRequest.setType( "image/*");
            
            if( !FeatureUtils.checkIntentSupported( getActivity(), fileRequest, false))
            {
                contentRequest = Intent.createChooser( contentRequest, getActivity().getString( R.string.MainActivityDataRecordDownloadTitle));
                contentRequest.putExtra( Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ fileRequest});
            }
            else
            {
                contentRequest = fileRequest;
            }
        }
        
        getActivity().startActivityForResult( contentRequest, REQUEST_ACTIVITY_IMAGE_PICKER);
    }
    
    public void onResult( QuestionWrapper question, int resultCode, Intent data)
    {
        // Results that are not OK are ignored, and question types other than sketchpad and camera
        // add nothing.
        if( resultCode != Activity.RESULT_OK) return;
        
        if( QuestionType.SKETCHPAD.isType( question.getType()))
        {
            onSketchPadResult( question, data.getData());
        }
        else if( QuestionType.CAMERA.isType( question.getType()))
        {
            // Intents.extractUris turns the reply into a URI array, which lets one or many
            // selections reach onCameraResult the same way.
            onCameraResult( question, Intents.extractUris( data));
        }
    }

    private void onSketchPadResult( QuestionWrapper question, Uri data)
    {
        String sourcePath = FileUtils.getFileNameFromUri( getActivity(), data);
        AttachmentStore store = AttachmentStore.getInstance();
        
        DataRecordMetadata metadata = getForm().getDataRecordMetadata();
        // Sketchpad files get the "sketchpad_" prefix and an extension passed through
        // ImageUtil.ensureExtension together with the JPEG extension.
        String fileName = store.generateFilename( "sketchpad_", ImageUtil.ensureExtension( FileUtils.getExtension( sourcePath), Constants.JPEG_EXT));
        Attachment image = store.createImageAttachment( 
                metadata, question.getQuestion(), fileName, getActivity().getContentResolver(), data, sourcePath);
        
        // If the attachment cannot be created, nothing is added and the sketch pad is not opened.
        if( image != null)
        {
            AttachmentAnswerProvider answer = (AttachmentAnswerProvider) question.getAnswerProvider();
            answer.addAttachment( image);
            
            // The new image is handed straight to the sketch pad request by its stored path, so
            // picking for a sketchpad leads directly into editing.
            ActivitySketchPadRequest.launch( getActivity(), question, image.getPath(), false);
        }
    }
    
    private void onCameraResult( QuestionWrapper question, Uri[] dataList)
    {
        AttachmentStore store = AttachmentStore.getInstance();
        DataRecordMetadata metadata = getForm().getDataRecordMetadata();
        // The list is sized to the URI count, but failed copies are skipped, so it can end up
        // shorter or empty.
        List<Attachment> images = new ArrayList<Attachment>( dataList.length);
        
        for( Uri data : dataList)
        {
            String sourcePath = FileUtils.getFileNameFromUri( getActivity(), data);
            // Camera picks get no prefix and keep the source file's extension unchanged, unlike
            // the sketchpad path.
            String fileName = store.generateFilename( "", FileUtils.getExtension( sourcePath));
            Attachment image = store.createImageAttachment( 
                    metadata, question.getQuestion(), fileName, getActivity().getContentResolver(), data, sourcePath);
            
            if( image != null)
            {
                images.add( image);
            }
        }
        
        AttachmentAnswerProvider answer = (AttachmentAnswerProvider) question.getAnswerProvider();
        // All created images are added in one call, even when the list is empty.
        answer.addAttachments( images);
    }
}
