/*
 * Gathers the strings a summary view needs for one data record: the form definition and the
 * upload-format data record as JSON, a JSON map from attachment file names to image sources, and a
 * form state. Only image and signature answers are included, and each becomes either a base64 data
 * URI or a content URI from a FileProvider. Only FormLoadException is caught, logged and kept in
 * mException, which yields null.
 */
package com.cytario.prontoforms.content;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import com.cytario.forms.DataRecord;
import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.Form;
import com.cytario.forms.FormLoadException;
import com.cytario.forms.QuestionDataType;
import com.cytario.forms.manage.ApplicationStore;
import com.cytario.forms.manage.models.datarecords.AttachmentAnswer;
import com.cytario.forms.manage.models.datarecords.QuestionAnswer;
import com.cytario.prontoforms.utils.JsonUtils;
import com.cytario.prontoforms.utils.LogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.event.Level;

public class FormSummaryAsyncTaskLoader extends AbstractAsyncTaskLoader<FormSummaryAsyncTaskLoader.Data> {

  /**
   * Prefixed to in-memory attachment bytes to form a data URI; the bytes are labelled PNG without
   * any check of their format.
   */
  private static final String BASE64_IMAGE_PREFIX = "data:image/png;base64,";

  public static class Data {

    public final String formDefinition;
    public final String dataRecord;
    /**
     * A JSON object mapping each file name to a data URI or a content URI string.
     */
    public final String files;
    public final String formState;

    public Data(String formDefinition, String dataRecord, String files, String formState) {
      this.formDefinition = formDefinition;
      this.dataRecord = dataRecord;
      this.files = files;
      this.formState = formState;
    }
  }


  private final String mDataRecordId;
  private final boolean mIsOutboxItem;

  public FormSummaryAsyncTaskLoader(Context context, String dataRecordId, boolean isOutboxItem) {
    super(context);
    this.mDataRecordId = dataRecordId;
    this.mIsOutboxItem = isOutboxItem;
  }

  @Override
  public Data loadInBackground() {
    ApplicationStore as = ApplicationStore.getInstance();
    try {
      // The outbox flag is passed to the store along with a null row path.
      Form form = as.createFormByDataRecordId(mDataRecordId, null, mIsOutboxItem);

      // First create or collect data
      DataRecord dataRecord = form.createDataRecord(DataRecordMetadata.DataRecordFormat.UPLOAD);
      String formDefinitionJson = JsonUtils.toJson(
              form.getDataRecordWrapper().getFormModel());
      String dataRecordJson = JsonUtils.toJson(dataRecord.getDataRecordModel());
      List<QuestionAnswer> questionAnswers = dataRecord.getAttachmentQuestionAnswers();
      Map<String, String> files = new HashMap<>();
      for (QuestionAnswer questionAnswer : questionAnswers) {
        if (QuestionDataType.IMAGE.isType(questionAnswer.getQuestionDataType()) ||
                QuestionDataType.SIGNATURE.isType(questionAnswer.getQuestionDataType())) {
          // The answers are cast through a raw List, so an element that is not an AttachmentAnswer
          // throws ClassCastException here.
          for (AttachmentAnswer attachmentAnswer: (List<AttachmentAnswer>) (List) questionAnswer.getAnswers()) {
            String fileName = attachmentAnswer.getFilename();
            String fileData;
            if (attachmentAnswer.isInMemory()) {
              // Attachment data held in memory
              String data = Base64.encodeToString(attachmentAnswer.getData(), Base64.DEFAULT);
              fileData = BASE64_IMAGE_PREFIX + data;
            }
            else {
              // When there was a file in local storage
              Context context = getContext();
              // getUriForFile throws IllegalArgumentException for a file outside the provider's
              // configured paths, and this method does not catch it.
              Uri fileUri = FileProvider.getUriForFile(context,
                      "com.prontoforms.mobileforms.data.encrypted_fileprovider",
                      new File(fileName));
              fileData = fileUri.toString();
            }
            // Keyed by file name, so when two attachments share a name only the last one stays in
            // the map.
            files.put(fileName, fileData);

          }
        }
      }
      String filesJson = JsonUtils.toJson(files);

      // Every summary reports the state Draft, whatever the record's status.
      String formState = "Draft";
      // Then return it to the client
      return new Data(formDefinitionJson,
              dataRecordJson,
              filesJson,
              formState
      );
    }
    catch (FormLoadException fle) {
      LogUtils.log(FormSummaryAsyncTaskLoader.class, Level.ERROR, "Failed to load form summary.", fle);
      mException = fle;
    }

    return null;
  }
}
