package com.cytario.prontoforms.requests;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cytario.forms.Attachment;
import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.AttachmentStore;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.Coordinates;
import com.cytario.prontoforms.ImageAdapter;
import com.cytario.prontoforms.ThumbnailLoader;
import com.cytario.prontoforms.form.AttachmentAnswerProvider;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.ui.form.SketchPadMapActivity;
import com.cytario.prontoforms.utils.QuestionUtils;

/**
 * Request adapter that acts as a bridge between the calls to launch a map,
 * allows the user to sketch on top of it, then passes the resulting image
 * path under to the {@link ActivitySketchPadRequest} to allow
 * the user to add extra drawings on top of the map.
 */
public class ActivitySketchPadMapRequest extends AbstractRequest {

   public static RequestFactory createFactory() {
      return new RequestFactory() {
         @Override
         public AbstractRequest newInstance(AbstractFormActivity activity, Form form) {
            return new ActivitySketchPadMapRequest(activity, form);
         }
      };
   }

   public static void launch(AbstractFormActivity activity, QuestionWrapper question) {
      activity.launchRequest(question.getPath(), REQUEST_ACTIVITY_SKETCHPAD_MAP, null);
   }

   public ActivitySketchPadMapRequest(AbstractFormActivity activity, Form form) {
      super(activity, form);
   }

   @Override
   public void onLaunch(QuestionWrapper question, Bundle extras) {
      AttachmentStore attachmentHelper = AttachmentStore.getInstance();
      // The map snapshot uses the sketch pad prefix and JPEG extension, so it is named like a
      // sketch pad image when handed on to ActivitySketchPadRequest.
      String filename = attachmentHelper.generateFilename(ActivitySketchPadRequest.SKETCHPAD_FILE_PREFIX,
                                                          Constants.JPEG_EXT);
      Attachment attachment = attachmentHelper.createEmptyAttachment(getForm().getDataRecordMetadata(),
                                                                     question.getQuestion(),
                                                                     filename);
      
      // If no empty attachment could be created, no map is shown and no result follows.
      if (attachment != null) {
         Intent intent = SketchPadMapActivity.makeIntent(getActivity(),
                                                         attachment.getPath(),
                                                         QuestionUtils.getPhotoQuality(getActivity(), question.getQuestion()));
         // start the activity
         getActivity().startActivityForResult(intent, REQUEST_ACTIVITY_SKETCHPAD_MAP);
      }
   }

   @Override
   public void onResult(QuestionWrapper question, int resultCode, Intent data) {
      String filepath = SketchPadMapActivity.getResultFilepath(data);
      AttachmentAnswerProvider provider = (AttachmentAnswerProvider)question.getAnswerProvider();
      Attachment attachment = new Attachment(filepath);

      // RESULT_OK alone is enough here, with no check that the file exists. An attachment already
      // in the answer is kept on cancel.
      if ((resultCode == Activity.RESULT_OK)
          || provider.getAttachments().contains(attachment)) {
         // the image has been captured or selected.
         ThumbnailLoader.getInstance().removeCache(filepath,
                                                   ImageAdapter.DEFAULT_MAX_SCALED_WIDTH,
                                                   ImageAdapter.DEFAULT_MAX_SCALED_HEIGHT);
         
         // Add the attachment for the image to the answer.
         provider.addAttachment(attachment);

         // Once we have taken the shot of the map we then launch
         // the sketch pad to add extra drawings to it.
         Coordinates coordinates = SketchPadMapActivity.getCoordinates(data);
         // resource is false because filepath is a file. If the store reports it as an existing
         // attachment of this question, the sketch pad edits it in place with these coordinates;
         // otherwise a new attachment is made from it.
         ActivitySketchPadRequest.launch(getActivity(), question, filepath, false, coordinates);
      } else {
         // the image has not been captured. Remove the temporary image.
         attachment.delete();
      }
   }

}
