/*
 * Follows the same flow as the client-id loader but is keyed by a dispatched data record id. The
 * store builds the form, and failures are logged and kept in mException, with null as the result.
 */
package com.cytario.prontoforms.content;

import android.content.Context;

import com.cytario.forms.Form;
import com.cytario.forms.manage.ApplicationStore;
import com.cytario.prontoforms.utils.IOUtils;
import com.cytario.prontoforms.utils.LogUtils;

import org.slf4j.event.Level;

public class DataRecordDispatchedIdFormLoader extends AbstractAsyncTaskLoader<Form> {

  private final String mDispatchedDataRecordId;

  public DataRecordDispatchedIdFormLoader(Context context, String dispatchedDataRecordId) {
    super(context);
    this.mDispatchedDataRecordId = dispatchedDataRecordId;
  }

  @Override
  public Form loadInBackground() {
    try {
      ApplicationStore applicationStore = ApplicationStore.getInstance();
      // The store call does all the work; whatever it returns, including null, goes straight to
      // the loader's result.
      Form form = applicationStore.createFormByDispatchedDataRecordId(mDispatchedDataRecordId);

      return form;
    }
    catch (Exception e) {
      LogUtils.log(DataRecordDispatchedIdFormLoader.class, Level.ERROR, "Failed to load form", e);
      mException = e;
    }

    return null;
  }

  @Override
  protected void onReleaseResources(Form form) {
    // Released forms are closed quietly, so an error on close is not propagated.
    IOUtils.closeQuietly(form);
  }
}
