/*
 * Captures a signature for an attachment question and turns the result into that question's
 * answer. launch gives the form activity the question path and the signature request code, and the
 * activity later calls onLaunch. onLaunch starts SignatureActivity for a result under the same
 * code. When the form record is kept on disk, a private PNG attachment is created first and its
 * path is sent along. onResult accepts either a file path extra or a byte array extra, and then
 * either replaces the answer's attachment or deletes the placeholder.
 */
package com.cytario.prontoforms.requests;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cytario.forms.Attachment;
import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.Form;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.AttachmentStore;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.ImageAdapter;
import com.cytario.prontoforms.SignatureActivity;
import com.cytario.prontoforms.ThumbnailLoader;
import com.cytario.prontoforms.form.AttachmentAnswerProvider;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.utils.FeatureUtils;

public class ActivitySignatureRequest extends AbstractRequest {

   /**
    * Prefix given to generateFilename for every signature file; the extension is always the PNG
    * one.
    */
   public static final String SIGNATURE_FILE_PREFIX = "signature_";

   /**
    * The private constructor makes this factory the only way to build the request, for a given
    * form activity and form.
    */
   public static RequestFactory createFactory() {
      return new RequestFactory() {
         @Override
         public AbstractRequest newInstance(AbstractFormActivity activity, Form form) {
            return new ActivitySignatureRequest(activity, form);
         }
      };
   }

   /**
    * Only the question path and request code are handed over. The extras are null, and onLaunch
    * never reads its extras.
    */
   public static void launch(AbstractFormActivity activity, QuestionWrapper question) {
      activity.launchRequest(question.getPath(),
                             REQUEST_ACTIVITY_SIGNATURE,
                             null);
   }

   private ActivitySignatureRequest(AbstractFormActivity activity, Form form) {
      super(activity, form);
   }

   @Override
   public void onLaunch(QuestionWrapper question, Bundle extras) {
      AttachmentStore attachmentHelper = AttachmentStore.getInstance();
      DataRecordMetadata metadata      = getForm().getDataRecordMetadata();
      
      // Capturing a signature needs a touchscreen. If ensureFeature returns false, no screen is
      // started and no attachment is created.
      if (FeatureUtils.ensureFeature(getActivity(), FeatureUtils.FEATURE_TOUCHSCREEN)) {
         Intent intent = new Intent(getActivity(), SignatureActivity.class);

         // intent extras
         if (!metadata.isInMemory()) {
            String filename = attachmentHelper.generateFilename(SIGNATURE_FILE_PREFIX,
                                                                Constants.PNG_EXT);
            Attachment attachment = attachmentHelper.createNewPrivateAttachment(metadata,
                                                                                question.getQuestion(),
                                                                                filename);
            if (attachment == null) {
               // No attachment file could be created; silently drop this request
               return;
            }
            intent.putExtra("prontoforms.intent.extra.FILEPATH", attachment.getPath());
         }
         // These two extras are sent in both cases, carrying the activity's in-memory flag and
         // timeout to the signature screen.
         intent.putExtra("prontoforms.intent.extra.FORM_IN_MEMORY", getActivity().isFormInMemory());
         intent.putExtra("prontoforms.intent.extra.IN_MEMORY_FORM_TIMEOUT",
                         getActivity().getInMemoryFormTimeout());

         // start the activity
         getActivity().startActivityForResult(intent, REQUEST_ACTIVITY_SIGNATURE);
      }      
   }

   @Override
   public void onResult(QuestionWrapper question, int resultCode, Intent data) {
      // A path extra takes precedence over the byte extra. If both are missing, the result is
      // ignored and nothing is deleted.
      String filepath = data.getStringExtra("prontoforms.intent.extra.FILEPATH");
      AttachmentAnswerProvider provider = (AttachmentAnswerProvider)question.getAnswerProvider();
      Attachment attachment = null;

      if (filepath != null) {
         attachment = new Attachment(filepath);
      } else {
         byte[] attachmentBytes = data.getByteArrayExtra("prontoforms.intent.extra.BYTES");
         if (attachmentBytes == null) {
            // the image has not been captured
            return;
         }
         attachment = new Attachment(attachmentBytes);
      }

      // The signature is kept on RESULT_OK when the attachment exists, or whenever the provider
      // already holds an equal attachment. In every other case the attachment is deleted.
      if (((resultCode == Activity.RESULT_OK) && attachment.exists())
          || provider.getAttachments().contains(attachment)) {
         // the image has been captured or selected.
         if (filepath != null) {
            // This drops the cached thumbnail for this path at the default scaled size, so the new
            // image is loaded in place of the old one.
            ThumbnailLoader.getInstance().removeCache(filepath, 
                                                      ImageAdapter.DEFAULT_MAX_SCALED_WIDTH,
                                                      ImageAdapter.DEFAULT_MAX_SCALED_HEIGHT);
         }
         // The answer's attachment is replaced, not added to.
         provider.replaceAttachment(attachment);
      } else {
         // the image has not been captured. Remove the file holder.
         attachment.delete();
      }
   }

}
