/*
 * Opens a sketch pad for an attachment question and adds the drawn image to the question's answer.
 * launch packs an optional source path, a resource flag and optional map coordinates into a
 * bundle, and hands it with the sketch pad request code to the form activity. The activity passes
 * that bundle back to onLaunch. If the path is already one of this question's attachments,
 * onLaunch reopens that file in place. Otherwise it creates a new attachment, empty or built from
 * the source image, and starts SketchPadActivity on its path. onResult then adds the returned file
 * to the answer or deletes it.
 */
package com.cytario.prontoforms.requests;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cytario.forms.Attachment;
import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.AttachmentStore;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.Coordinates;
import com.cytario.prontoforms.ImageAdapter;
import com.cytario.prontoforms.SketchPadActivity;
import com.cytario.prontoforms.ThumbnailLoader;
import com.cytario.prontoforms.form.AttachmentAnswerProvider;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.utils.FeatureUtils;
import com.cytario.prontoforms.utils.FileUtils;
import com.cytario.prontoforms.utils.ImageUtil;

import java.io.File;

public class ActivitySketchPadRequest extends AbstractRequest {

   /**
    * Bundle keys written by launch and read back by onLaunch; the two must stay in step.
    */
   private static final String FILE_PATH_EXTRA = "filepath";
   private static final String RESOURCE_EXTRA = "resource";
   private static final String COORDINATES_EXTRA = "coordinates";

   /**
    * Public because the map sketch pad request uses the same prefix for its JPEG files.
    */
   public static final String SKETCHPAD_FILE_PREFIX = "sketchpad_";

   public static RequestFactory createFactory() {
      return new RequestFactory() {
         @Override
         public AbstractRequest newInstance(AbstractFormActivity activity, Form form) {
            return new ActivitySketchPadRequest(activity, form);
         }
      };
   }

   /**
    * Overload for callers without map coordinates; it forwards a null.
    */
   public static void launch(AbstractFormActivity activity, QuestionWrapper question,
                             String filepath, boolean resource) {
      launch(activity, question, filepath, resource, null);
   }

   public static void launch(AbstractFormActivity activity, QuestionWrapper question,
                             String filepath, boolean resource, Coordinates coordinates) {
      Bundle extras = new Bundle();
      // A null or empty path is left out of the bundle. onLaunch then reads null and starts a
      // blank canvas.
      if (!TextUtils.isEmpty(filepath)) {
         extras.putString(FILE_PATH_EXTRA, filepath);
      }
      if (coordinates != null) {
         extras.putParcelable(COORDINATES_EXTRA, coordinates);
      }
      // The resource flag is always stored. It only matters when a new attachment is built from a
      // source path.
      extras.putBoolean(RESOURCE_EXTRA, resource);
      activity.launchRequest(question.getPath(), REQUEST_ACTIVITY_SKETCHPAD, extras);
   }

   private ActivitySketchPadRequest(AbstractFormActivity activity, Form form) {
      super(activity, form);
   }

   @Override
   public void onLaunch(QuestionWrapper question, Bundle extras) {
      // Both launch overloads build a non-null bundle, and it is read here without a null check.
      String filepath = extras.getString(FILE_PATH_EXTRA);
      boolean resource = extras.getBoolean(RESOURCE_EXTRA);
      
      if (FeatureUtils.ensureFeature(getActivity(), FeatureUtils.FEATURE_TOUCHSCREEN)) {
         AttachmentStore attachmentHelper = AttachmentStore.getInstance();
         Intent intent = null;
         
         // An existing sketch is edited in its own file, so no new attachment is made. Coordinates
         // come only from the extras and may be null.
         if (isExistingSketchPad(question, filepath)) {
            // We need to add the coordinates to the start of the
            // activity so that when it re-opens an already existing
            // sketchpad, we retain the coordinate data as well.
            Coordinates coordinates = extras.getParcelable(COORDINATES_EXTRA);
            intent = SketchPadActivity.newInstance(getActivity(), filepath, coordinates);
         } else {
            String filename = null;
            Attachment attachment = null;
            // The extension is derived from the source path by ensureExtension, with JPEG as the
            // fallback passed in.
            String extension = ImageUtil.ensureExtension(FileUtils.getExtension(filepath),
                                                         Constants.JPEG_EXT);
            filename = attachmentHelper.generateFilename(SKETCHPAD_FILE_PREFIX, extension);

            // With no source, the attachment is empty. With a source, it is built from that path,
            // which is treated as a resource when the flag is true.
            if (TextUtils.isEmpty(filepath)) {
               attachment = attachmentHelper.createEmptyAttachment(getForm().getDataRecordMetadata(),
                                                                   question.getQuestion(),
                                                                   filename);
            } else {
               attachment = attachmentHelper.createImageAttachment(getForm().getDataRecordMetadata(),
                                                                   question.getQuestion(),
                                                                   filename,
                                                                   filepath,
                                                                   resource);
            }
            // If the store could not create an attachment, no sketch pad is opened.
            if (attachment == null) {
               return;
            }
            // New sketches always start without coordinates, even when launch was given some.
            intent = SketchPadActivity.newInstance(getActivity(), attachment.getPath(), null);
         }

         // start the activity
         getActivity().startActivityForResult(intent, REQUEST_ACTIVITY_SKETCHPAD);
      }
   }

   @Override
   public void onResult(QuestionWrapper question, int resultCode, Intent data) {
      // The returned path is wrapped as an attachment whether or not the user saved.
      String filepath = SketchPadActivity.getFilepathExtra(data);
      AttachmentAnswerProvider provider = (AttachmentAnswerProvider)question.getAnswerProvider();
      Attachment attachment = new Attachment(filepath);

      // The sketch is kept on RESULT_OK, or when the answer already contains this attachment.
      // Otherwise the file is treated as temporary and deleted.
      if ((resultCode == Activity.RESULT_OK)
          || provider.getAttachments().contains(attachment)) {
         // the image has been captured or selected.
         ThumbnailLoader.getInstance().removeCache(filepath,
                                                   ImageAdapter.DEFAULT_MAX_SCALED_WIDTH,
                                                   ImageAdapter.DEFAULT_MAX_SCALED_HEIGHT);

         // Add the attachment for the image to the answer.
         provider.addAttachment(attachment);
      } else {
         // the image has not been captured. Remove the temporary image.
         attachment.delete();
      }
   }

   /**
    * Returns true only for a non-empty path whose file name the store reports as an attachment of
    * this question in the current record. Only the name is compared, not the directory.
    */
   private boolean isExistingSketchPad(QuestionWrapper question, String filepath) {
      if (TextUtils.isEmpty(filepath)) {
         return false;
      }
      AttachmentStore attachmentHelper = AttachmentStore.getInstance();
      File file = new File(filepath);
      return attachmentHelper.attachmentExists(getForm().getDataRecordMetadata(), question, file.getName());
   }


}
