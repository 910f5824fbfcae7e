/*
 * Turns an id into a ready form in two steps. A subclass finds the form model, then
 * loadInBackground has the application store build a form from it and loads the URI data into that
 * form. The static factories pick the subclass: one looks models up by iteration id, the other by
 * form id. A missing model becomes a FormNotFoundException, which, like any other failure, is
 * logged, kept in mException and turns the result into null.
 */
package com.cytario.prontoforms.content;

import android.content.Context;
import android.net.Uri;

import com.cytario.forms.Form;
import com.cytario.forms.FormLoadException;
import com.cytario.forms.manage.ApplicationStore;
import com.cytario.forms.manage.models.formdefinitions.FormModel;
import com.cytario.prontoforms.FormNotFoundException;
import com.cytario.prontoforms.utils.IOUtils;
import com.cytario.prontoforms.utils.LogUtils;

import org.slf4j.event.Level;

/**
 * Loads a form model from the application store and then creates a form from it.
 */
public abstract class FormLoader extends AbstractAsyncTaskLoader<Form> {

    public static FormLoader createByFormIterationId(Context context, String formIterationId, Uri data) {
        return new IterationIdFormLoader(context, formIterationId, data);
    }

    public static FormLoader createByFormId(Context context, String formId, Uri data) {
        return new IdFormLoader(context, formId, data);
    }

    /**
     * Handed to loadUriData only after the form exists; it is not checked for null here.
     */
    private Uri mData;

    protected FormLoader(Context context, Uri data) {
        super(context);
        mData = data;
    }

    /**
     * Both subclasses throw rather than return null when no model is found, so createForm never
     * receives a null model from them.
     */
    protected abstract FormModel loadFormModel() throws FormLoadException;

    @Override
    public Form loadInBackground() {
        Form form = null;
        try {
            FormModel formModel = loadFormModel();
            ApplicationStore applicationStore = ApplicationStore.getInstance();
            form = applicationStore.createForm(formModel);
            form.loadUriData(mData);
            return form;
        } catch (Exception e) {
            // getClass() logs under the concrete subclass name, such as IdFormLoader.
            LogUtils.log(getClass(), Level.ERROR, "Failed to load form", e);
            mException = e;
            // form is non-null only if createForm succeeded, so this closes a form whose
            // loadUriData call failed before the form is dropped.
            if (form != null) {
                IOUtils.closeQuietly(form);
            }
        }

        return null;
    }

    @Override
    protected void onReleaseResources(Form form) {
        IOUtils.closeQuietly(form);
    }

    private static class IterationIdFormLoader extends FormLoader {

        private String mFormIterationId;

        protected IterationIdFormLoader(Context context, String formIterationId, Uri data) {
            super(context, data);
            mFormIterationId = formIterationId;
        }

        @Override
        public FormModel loadFormModel() throws FormLoadException {
            FormModel formModel =
                    ApplicationStore.getInstance().getFormModel(mFormIterationId);

            if (formModel == null) {
                // The same createById factory builds the error for both iteration ids and form
                // ids.
                throw FormNotFoundException.createById(mFormIterationId);
            }

            return formModel;
        }
    }

    private static class IdFormLoader extends FormLoader {

        private String mFormId;

        protected IdFormLoader(Context context, String formId, Uri data) {
            super(context, data);
            mFormId = formId;
        }

        @Override
        public FormModel loadFormModel() throws FormLoadException {
            FormModel formModel =
                    ApplicationStore.getInstance().getFormModelByFormId(mFormId);

            if (formModel == null) {
                throw FormNotFoundException.createById(mFormId);
            }

            return formModel;
        }
    }
}
