/*
 * Returns, on a background thread, the metadata of the form that ApplicationManager reports as
 * open; nothing is caught, so any exception escapes loadInBackground.
 */
package com.cytario.prontoforms.content;

import android.content.Context;

import com.cytario.forms.DataRecordMetadata;
import com.cytario.forms.manage.ApplicationManager;

public class LostFormLoader extends AbstractAsyncTaskLoader<DataRecordMetadata> {

  public LostFormLoader(Context context) {
    super(context);
  }

  @Override
  public DataRecordMetadata loadInBackground() {
    ApplicationManager applicationManager = ApplicationManager.getInstance();
    return applicationManager.getOpenForm();
  }
}
