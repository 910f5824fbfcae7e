/*
 * Keeps a multi-select lookup question in step with the questions its lookup filters read from,
 * and loads full rows when answers arrive without them. The constructor registers dependencies on
 * the question and on each filter question, mapping each filter to its source question. When a
 * filter question's answer changes, onQuestionEvent updates the filter text and keeps only the
 * selected rows that still pass it. When the lookup question's own rows no longer match its
 * answers, LookupLoadRowsAsyncTask queries rows for those answers and passes them to
 * setSelectedRows.
 */
package com.cytario.prontoforms.form;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cytario.forms.DataSourceRow;
import com.cytario.forms.Form;
import com.cytario.forms.LookupMetadata;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.Filter;
import com.cytario.prontoforms.QuestionNotFoundException;
import com.cytario.prontoforms.data.DataSourceOpenHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LookupMultiSelectQuestionExpert extends BaseQuestionExpert {

  private final LookupMetadata mLookupMetadata;
  private Context mContext;
  private Map<Filter, QuestionWrapper> mFilterQuestionMap = new HashMap<>();

  public LookupMultiSelectQuestionExpert(
      Form form, QuestionWrapper question, Context context, boolean manualReplay)
      throws QuestionNotFoundException {
    super(form, question);
    mContext = context;
    addQuestionDependency(question);

    mLookupMetadata = question.getLookupMetadata();
    // Only manual replay fires an initial event for the lookup question itself, while every
    // question-type filter fires its source question below regardless.
    if (manualReplay) {
      fireInitialEvent(question);
    }

    for (Filter filter : mLookupMetadata.getFilters()) {
      if (mLookupMetadata.isFilterTypeQuestion(filter)) {
        QuestionWrapper dependencyQuestion = question.findQuestion(filter.getQuestionId());
        // Several filters can share one source question; the dependency is registered once, but
        // every filter still gets its own map entry.
        if (!mFilterQuestionMap.containsValue(dependencyQuestion)) {
          addQuestionDependency(dependencyQuestion);
        }
        mFilterQuestionMap.put(filter, dependencyQuestion);
        fireInitialEvent(dependencyQuestion);
      }
    }
  }

  @Override
  public void onQuestionEvent(QuestionEvent event) {
    if (!event.isAnswerChanged()) return;

    QuestionWrapper sender = event.getQuestion();
    String answer = sender.getAnswer();
    for (Map.Entry<Filter, QuestionWrapper> entry : mFilterQuestionMap.entrySet()) {
      if (sender == entry.getValue()) {
        Filter filter = entry.getKey();

        // A filter that already holds this answer is skipped, so the same change is not applied
        // twice.
        if (getQuestion().isFilterApplied(filter, answer)) {
          continue;
        }

        mLookupMetadata.updateFilterText(filter, answer);
        List<DataSourceRow> rows = new ArrayList<>();
        List<DataSourceRow> selectedRows = getProvider().getSelectedRows();

        if (selectedRows != null) {
          for (DataSourceRow row : selectedRows) {
            String value = row.getValue(mLookupMetadata.getFilterColumnIndex(filter));
            // A row stays if the new filter answer is empty, if the row has no value in the filter
            // column, or if that value contains the answer as a substring. For example, answer
            // "North" keeps "North East" and drops "South".
            if (TextUtils.isEmpty(answer) || value == null || value.contains(answer)) {
              rows.add(row);
            }
          }
        }

        String ignoredContainerId = event.getIgnoredContainerId();
        if (!shouldIgnoreAnswerChange(ignoredContainerId, sender, getQuestion())) {
          // When filtering leaves nothing, the whole answer is reset instead of being set to an
          // empty selection.
          if (rows.isEmpty()) {
            getQuestion().resetAnswer();
          } else {
            getProvider().setSelectedRows(rows);
          }
        }
      }
    }

    if (sender == getQuestion()) {
      LookupMultiSelectAnswerProvider answerProvider = getProvider();
      if (!answerProvider.isValidRowLoaded()) {
        // Each answer value becomes a probe row that carries only the answer column, and these
        // probes are the query parameters for the task.
        List<DataSourceRow> lookupRows = createLookupRows(answerProvider.getAnswers());
        DataSourceRow[] lookupRowList = lookupRows.toArray(new DataSourceRow[lookupRows.size()]);
        LookupLoadRowsAsyncTask task =
            new LookupLoadRowsAsyncTask(mContext, getQuestion(), sender, event.getIgnoredContainerId());
        // While the form is loading, the query and the update run synchronously on the calling
        // thread, so the rows are set before this method returns. Otherwise they run as a normal
        // AsyncTask.
        if (getForm().isLoading()) {
          task.executeOnUI(lookupRowList);
        } else {
          task.execute(lookupRowList);
        }
      }
    }
  }

  private List<DataSourceRow> createLookupRows(List<String> answers) {
    List<DataSourceRow> rows = new ArrayList<>();
    if (answers != null) {
      for (String answer : answers) {
        DataSourceRow lookupRow = new DataSourceRow();
        // The key is "C" followed by the answer column index; for example, index 2 gives "C2".
        lookupRow.put("C" + mLookupMetadata.getAnswerColumnIndex(), answer);
        rows.add(lookupRow);
      }
    }
    return rows;
  }

  private LookupMultiSelectAnswerProvider getProvider() {
    return (LookupMultiSelectAnswerProvider) getQuestion().getAnswerProvider();
  }

  public static class LookupLoadRowsAsyncTask
      extends AsyncTask<DataSourceRow, Void, List<DataSourceRow>> {

    private final Context context;
    private final LookupMetadata mMetadata;
    private final String dataSource;
    /**
     * The question is held weakly so that a pending query does not keep it alive, and
     * onPostExecute does nothing if it has been collected.
     */
    private final WeakReference<QuestionWrapper> questionReference;
    private QuestionWrapper mSender;
    private String mIgnoreChangeContainerId;

    private LookupLoadRowsAsyncTask(Context context, QuestionWrapper question, QuestionWrapper sender,
    		String ignoreChangeContainerId) {
      this.context = context;
      this.mMetadata = question.getLookupMetadata();
      this.dataSource = mMetadata.getDataSourceId();
      this.questionReference = new WeakReference<>(question);
      this.mSender = sender;
      this.mIgnoreChangeContainerId = ignoreChangeContainerId;
    }

    /**
     * Runs the query and the result handling back to back on the current thread, bypassing the
     * AsyncTask executor.
     */
    public void executeOnUI(DataSourceRow... params) {
      onPostExecute(doInBackground(params));
    }

    @Override
    protected List<DataSourceRow> doInBackground(DataSourceRow... params) {
      return DataSourceOpenHelper.getInstance(context, dataSource).queryLookupRows(mMetadata, params);
    }

    @Override
    protected void onPostExecute(List<DataSourceRow> result) {
      QuestionWrapper question = questionReference.get();
      if (question != null) {
        // The same ignore rule as in onQuestionEvent is applied again here, because the container
        // check must still hold when the result arrives.
        if (!BaseQuestionExpert.shouldIgnoreAnswerChange(mIgnoreChangeContainerId, mSender, question))
          ((LookupMultiSelectAnswerProvider) question.getAnswerProvider()).setSelectedRows(result);
      }
    }
  }
}
