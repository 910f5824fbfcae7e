/*
 * Creates a form in the background from a client data record id through the application store. Any
 * exception is logged and kept in mException, and the loader then delivers null.
 */
package com.cytario.prontoforms.content;

import android.content.Context;

import com.cytario.forms.Form;
import com.cytario.forms.manage.ApplicationStore;
import com.cytario.prontoforms.utils.IOUtils;
import com.cytario.prontoforms.utils.LogUtils;

import org.slf4j.event.Level;

public class DataRecordClientIdFormLoader extends AbstractAsyncTaskLoader<Form> {

  private final String mClientDataRecordId;

  public DataRecordClientIdFormLoader(Context context, String clientDataRecordId) {
    super(context);
    this.mClientDataRecordId = clientDataRecordId;
  }

  @Override
  public Form loadInBackground() {
    try {
      ApplicationStore applicationStore = ApplicationStore.getInstance();
      Form form = applicationStore.createFormByClientDataRecordId(mClientDataRecordId);

      return form;
    }
    catch (Exception e) {
      LogUtils.log(DataRecordClientIdFormLoader.class, Level.ERROR, "Failed to load form", e);
      mException = e;
    }

    return null;
  }

  @Override
  protected void onReleaseResources(Form form) {
    // Closes a form the base loader hands over for release; closeQuietly keeps a failing close
    // from propagating.
    IOUtils.closeQuietly(form);
  }
}
