/*
 * Shows a question's attachment image in a preview screen and turns the screen's delete or edit
 * reply into the matching follow-up request. launch forwards an args bundle that must carry either
 * EXTRA_FILEPATH or EXTRA_BYTES. onLaunch builds an Attachment from that bundle, checks it with
 * the answer provider and starts ImagePreviewActivity. onResult maps RESULT_DELETE to
 * DialogRemoveRequest and RESULT_EDIT to ActivitySketchPadRequest.
 */
package com.cytario.prontoforms.requests;

import android.content.Intent;
import android.os.Bundle;

import com.cytario.forms.Attachment;
import com.cytario.forms.Form;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.prontoforms.ImagePreviewActivity;
import com.cytario.prontoforms.form.AttachmentAnswerProvider;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.ui.form.FormPath;

public class ActivityImagePreviewRequest extends AbstractRequest
{
    /**
     * These keys are used in the launch bundle, in the intent to ImagePreviewActivity and, for the
     * file path, in that activity's reply.
     */
    public static final String EXTRA_FILEPATH = "prontoforms.intent.extra.FILEPATH";
    
    public static final String EXTRA_BYTES = "prontoforms.intent.extra.BYTES";
    
    public static RequestFactory createFactory()
    {
        return new RequestFactory()
        {
            public AbstractRequest newInstance( AbstractFormActivity activity, Form form)
            {
                return new ActivityImagePreviewRequest( activity, form);
            }
        };
    }
    
    public static void launch( AbstractFormActivity activity, QuestionWrapper question, Bundle args)
    {
        FormPath questionPath = question.getPath();
        activity.launchRequest( questionPath, REQUEST_ACTIVITY_IMAGE_PREVIEW, args);
    }
    
    private ActivityImagePreviewRequest( AbstractFormActivity activity, Form form)
    {
        super( activity, form);
    }
    
    public void onLaunch( QuestionWrapper question, Bundle data)
    {
        String filepath = data.getString( EXTRA_FILEPATH);
        
        Attachment image;
        
        // A file path takes precedence over bytes when both are present; with neither, the method
        // returns without opening anything.
        if( filepath != null)
        {
            image = new Attachment( filepath);
        }
        else
        {
            byte[] bytes = data.getByteArray( EXTRA_BYTES);
            if( bytes == null) return;
            
            image = new Attachment( bytes);
        }
        
        AttachmentAnswerProvider answer = (AttachmentAnswerProvider) question.getAnswerProvider();
        // The preview opens only when the answer provider's ensureAttachmentExist returns true for
        // this attachment.
        if( answer.ensureAttachmentExist( image))
        {
            Intent toPreview = new Intent( getActivity(), ImagePreviewActivity.class);
            // An in-memory image is sent as its bytes and any other image as its path, matching
            // the two forms the launch bundle can carry.
            if( image.isInMemory())
            {
                toPreview.putExtra( EXTRA_BYTES, image.getData());
            }
            else
            {
                toPreview.putExtra( EXTRA_FILEPATH, image.getPath());
            }
            
            // Editing is offered only for sketchpad questions, and the question's read-only flag
            // is passed along separately.
            toPreview.putExtra( "prontoforms.intent.extra.EDITABLE", QuestionType.SKETCHPAD.isType( question.getType()));
            toPreview.putExtra( "prontoforms.intent.extra.READ_ONLY", question.isReadonly());
            toPreview.putExtra( "prontoforms.intent.extra.FORM_IN_MEMORY", getActivity().isFormInMemory());
            toPreview.putExtra( "prontoforms.intent.extra.IN_MEMORY_FORM_TIMEOUT", getActivity().getInMemoryFormTimeout());
            
            getActivity().startActivityForResult( toPreview, REQUEST_ACTIVITY_IMAGE_PREVIEW);
        }
    }
    
    public void onResult( QuestionWrapper question, int resultCode, Intent data)
    {
        // Both follow-ups take the file path from the reply intent; any other result code does
        // nothing.
        if( resultCode == ImagePreviewActivity.RESULT_DELETE)
        {
            String filepath = data.getStringExtra( EXTRA_FILEPATH);
            DialogRemoveRequest.launch( getActivity(), question, filepath);
        }
        else if( resultCode == ImagePreviewActivity.RESULT_EDIT)
        {
            String filepath = data.getStringExtra( EXTRA_FILEPATH);
            ActivitySketchPadRequest.launch( getActivity(), question, filepath, false);
        }
    }
}
