/*
 * Base for background lookup tasks tied to one question. The constructor captures the question's
 * lookup data source id and keeps the question only through a weak reference, so subclasses must
 * be ready for get() to return null.
 */
package com.cytario.prontoforms.ui.form;

import android.content.Context;
import android.os.AsyncTask;

import com.cytario.forms.QuestionWrapper;

import java.lang.ref.WeakReference;

public abstract class AbstractLookupResultAsyncTask<T, D> extends AsyncTask<T, Void, D>
{
    protected final Context mContext;
    protected final WeakReference<QuestionWrapper> mQuestionReference;
    protected final String mDataSource;

    protected AbstractLookupResultAsyncTask(Context context, QuestionWrapper question)
    {
        mContext = context;

        mDataSource = question.getLookupMetadata().getDataSourceId();

        mQuestionReference = new WeakReference<QuestionWrapper>(question);
    }
}
