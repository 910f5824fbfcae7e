/*
 * Keeps a lookup question in step with the questions around it. It registers as a dependency on
 * the lookup question and on each question that feeds a question-type filter, then reacts to
 * answer-change events. When a filter source changes, the filter text in the shared LookupMetadata
 * is updated and the matching data-source row is queried again through LookupLoadRowAsyncTask,
 * which stores the row on the LookupAnswerProvider. When the lookup's own answer changes, column
 * values of the selected row are pushed into referenced questions, and repeat sections are
 * refilled by RepeatLookupRowAsyncTask or emptied. Both tasks run synchronously on the calling
 * thread while a data record is loading, and in the background otherwise.
 */
package com.cytario.prontoforms.form;

import android.content.Context;
import android.os.AsyncTask;

import com.cytario.forms.DataSourceRow;
import com.cytario.forms.Form;
import com.cytario.forms.FormLoadException;
import com.cytario.forms.LookupMetadata;
import com.cytario.forms.PageWrapper;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.RepeatSectionWrapper;
import com.cytario.forms.RowWrapper;
import com.cytario.forms.SectionWrapper;
import com.cytario.forms.manage.models.formdefinitions.AdditionalAnswer;
import com.cytario.forms.manage.models.formdefinitions.AdditionalRepeatRow;
import com.cytario.forms.manage.models.formdefinitions.Filter;
import com.cytario.prontoforms.QuestionNotFoundException;
import com.cytario.prontoforms.data.DataSourceOpenHelper;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.event.Level;

/**
 * QuestionExpert for a "Lookup" question.
 */
public class LookupQuestionExpert extends BaseQuestionExpert {

    /**
     * Filter texts are written into this metadata here and read later by the data-source queries,
     * so it carries the current filter state between events.
     */
    private final LookupMetadata mLookupMetadata;
    /**
     * Handed to both tasks so they can open the data-source databases.
     */
    private Context mContext;
    //Map of filter to source question.
    private Map<Filter, QuestionWrapper> mFilterQuestionMap = new HashMap<>();
    /**
     * Same mapping for the filters of additional repeat rows; kept apart because a change to one
     * of these sources only refreshes repeat sections, not the lookup row itself.
     */
    private Map<Filter, QuestionWrapper> mRepeatFilterQuestionMap = new HashMap<>();

    /**
     * Throws QuestionNotFoundException when a pushed-to question or a filter source does not
     * resolve. A source feeding several filters gets one map entry per filter but its dependency
     * is added only the first time it is seen in that map.
     */
    public LookupQuestionExpert(Form form, QuestionWrapper question, Context context, boolean fireInitialEvent) throws QuestionNotFoundException {
        super(form, question);
        mContext = context;
        mLookupMetadata = question.getLookupMetadata();

        LookupMetadata.ColumnQuestionReference[] questionReferences = mLookupMetadata.getColumnQuestionReferences();

        for (LookupMetadata.ColumnQuestionReference columnQuestionReference : questionReferences) {
            QuestionWrapper pushesTo = question.findQuestion(columnQuestionReference.questionNumber);
            // Rejected up front because pushing into the lookup would raise a new answer change on
            // the lookup, which would push again.
            if (pushesTo == question) {
                throw new IllegalStateException("Lookup question pushes answer to itself, resulting in infinite loop. " + question);
            }
        }

        // Listening to its own question is what lets a changed lookup answer reach onQuestionEvent
        // and trigger the push to other questions.
        addQuestionDependency(question);

        for (Filter filter : mLookupMetadata.getFilters()) {
            if (mLookupMetadata.isFilterTypeQuestion(filter)) {
                QuestionWrapper sourceQuestion = question.findQuestion(filter.getQuestionId());
                if (!mFilterQuestionMap.containsValue(sourceQuestion)) {
                    addQuestionDependency(sourceQuestion);
                }
                mFilterQuestionMap.put(filter, sourceQuestion);
                // An initial event is fired for the source once per question-type filter, even
                // when its dependency was already registered.
                fireInitialEvent(sourceQuestion);
            }
        }

        if (mLookupMetadata.pushesIntoRepeat()) {
            for (AdditionalRepeatRow repeatRow : mLookupMetadata.getAdditionalRepeatRows()) {
                for (Filter filter : repeatRow.getFilters()) {
                    if (mLookupMetadata.isFilterTypeQuestion(filter)) {
                        QuestionWrapper sourceQuestion = question.findQuestion(filter.getQuestionId());
                        if (!mRepeatFilterQuestionMap.containsValue(sourceQuestion)) {
                            addQuestionDependency(sourceQuestion);
                        }
                        mRepeatFilterQuestionMap.put(filter, sourceQuestion);
                        // Repeat filters are seeded directly with the source's present answer, so
                        // the first change event in onQuestionEvent compares against this text.
                        String answer = sourceQuestion.getAnswer();
                        mLookupMetadata.updateFilterText(filter, answer);
                    }
                }
            }
        }
        // Whether the lookup's own initial event fires is left to the caller.
        if (fireInitialEvent) {
            fireInitialEvent(question);
        }
    }

    @Override
    public void onQuestionEvent(QuestionEvent questionEvent) {
        // Events that leave the answer unchanged are dropped, so nothing below runs for them.
        if (!questionEvent.isAnswerChanged()) return;


        // Set when a repeat filter's text changes; a reload of the lookup row below clears it
        // again, because LookupLoadRowAsyncTask refreshes the repeat sections itself once the row
        // is loaded.
        boolean updateRepeat = false;
        QuestionWrapper question = getQuestion();
        QuestionWrapper origin = questionEvent.getQuestion();

        QuestionEvent.AnswerOrigin answerOrigin = questionEvent.getAnswerOrigin();

        String originAnswer = origin.getAnswer();

        //check for repeat questions based on origin answer
        for (Filter filter : mRepeatFilterQuestionMap.keySet()) {
            QuestionWrapper filterQuestion = mRepeatFilterQuestionMap.get(filter);
            if (filterQuestion == origin) {
                // Only a real change of text counts, so the same answer arriving twice doesn't
                // query the repeat rows again.
                if (!LangUtils.equals(mLookupMetadata.getFilterText(filter), originAnswer)) {
                    mLookupMetadata.updateFilterText(filter, originAnswer);
                    updateRepeat = true;
                }
            }
        }

        //check for entire lookup question from origin answer
        for (Map.Entry<Filter, QuestionWrapper> filterSourceQuestionEntry : mFilterQuestionMap.entrySet()) {
            if (origin == filterSourceQuestionEntry.getValue()) {
                Filter filter = filterSourceQuestionEntry.getKey();
                // isFilterApplied stops a second query when the filter already holds this answer.
                // A reload happens only when the lookup is answered; an unanswered lookup just
                // keeps the new filter text for its next query.
                if (!question.isFilterApplied(filter, originAnswer)) {
                    mLookupMetadata.updateFilterText(filter, originAnswer);
                    if (getProvider().isAnswered()) {
                        // clearIfEmpty is true here: if the current answer matches no row under
                        // the new filter, the lookup answer is cleared.
                        loadLookupRow(question, true, origin, questionEvent.getIgnoredContainerId(),questionEvent.isDataRecordLoading(),answerOrigin);
                        updateRepeat = false;
                    }
                }
            }
        }

        // The lookup's own answer changed.
        if (origin == question) {
            LookupAnswerProvider provider = getProvider();

            // With a valid row already selected the answer can be pushed; otherwise the row is
            // first looked up from the answer text in the else branch.
            if (provider.isValidRowLoaded()) {
                // Pushing is skipped only when the form is in dispatched loading and the answer
                // came from the data record; in every other case the columns are copied.
                if (!getForm().isDispatchedLoading() || answerOrigin != QuestionEvent.AnswerOrigin.DATA_RECORD) {
                    if (mLookupMetadata.pushesAnswers()) {
                        DataSourceRow row = provider.getSelectedRow();
                        // hasRow is false when the answer was cleared, so each target is reset
                        // rather than filled from a stale row.
                        boolean hasRow = provider.isAnswered() && row != null;

                        for (LookupMetadata.ColumnQuestionReference columnReference : mLookupMetadata.getColumnQuestionReferences()) {
                            QuestionWrapper pushTo = null;
                            try {
                                pushTo = question.findQuestion(columnReference.questionNumber);
                            } catch (QuestionNotFoundException ignore) {
                            }
                            //only push into question in a section that has changed - and clear also that section
                            boolean ignore = shouldIgnoreAnswerChange(questionEvent.getIgnoredContainerId(), origin, pushTo);
                            if (!ignore) {
                                if (question.isIgnored() || !hasRow) {
                                    pushTo.resetAnswer();
                                } else {
                                    String value = row.getValue(columnReference.columnNumber);
                                    pushTo.setAnswer(value);
                                }
                            }
                        }
                    }
                }

                // An unanswered lookup empties its repeat sections, except while a data record is
                // loading, when they are left untouched.
                if (!provider.isAnswered() && mLookupMetadata.pushesIntoRepeat()) {
                    if (!questionEvent.isDataRecordLoading()) {
                        for (AdditionalRepeatRow repeatRow : mLookupMetadata.getAdditionalRepeatRows()) {
                            removeAllRows(repeatRow);
                        }
                    }
                }
            } else {
                // clearIfEmpty is false: an answer that matches no row is kept and shown through
                // the fallback row built in LookupLoadRowAsyncTask.
                loadLookupRow(question, false, origin, questionEvent.getIgnoredContainerId(),questionEvent.isDataRecordLoading(),answerOrigin);
            }
        } else if (updateRepeat && mLookupMetadata.pushesIntoRepeat()) {
            if (!questionEvent.isDataRecordLoading()) {
                if (getProvider().isAnswered()) {
                    for (AdditionalRepeatRow repeatRow : mLookupMetadata.getAdditionalRepeatRows()) {
                        if (mLookupMetadata.hasNonEmptyFilterText(repeatRow)) {
                            new RepeatLookupRowAsyncTask(mContext, getForm(), question, repeatRow).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        } else {
                            removeAllRows(repeatRow);
                        }
                    }
                }
            }
        }
    }

    /**
     * Experts tied to each row are removed before the section drops its rows; null or empty
     * sections are skipped.
     */
    private void removeAllRows(AdditionalRepeatRow repeatRow) {
        List<RepeatSectionWrapper> repeatSections = getQuestion().getPageContainer().getRepeatSections(repeatRow.getSectionToFillId());
        for (RepeatSectionWrapper section : repeatSections) {
            if (section != null && !section.getRows().isEmpty()) {

                for (RowWrapper rowWrapper : section.getRows()) {
                    getForm().removeRepeatTriggerExperts(rowWrapper);
                    getForm().removeQuestionExperts(rowWrapper);
                }

                section.removeAllRows();
            }
        }
    }

    /**
     * The row is resolved from the provider's current answer, not from the origin's answer; the
     * origin and container id travel with the task so its result can still be ignored when it
     * arrives.
     */
    private void loadLookupRow(QuestionWrapper question, boolean clearIfEmpty, QuestionWrapper origin, String changeContainerId, boolean dataRecordLoading,QuestionEvent.AnswerOrigin answerOrigin) {
        LookupLoadRowAsyncTask task = new LookupLoadRowAsyncTask(mContext, getForm(), question, clearIfEmpty, origin, changeContainerId, dataRecordLoading,answerOrigin);
        // while a data record loads, the row is resolved synchronously
        if (dataRecordLoading) {
            task.executeOnUI(createLookupRow(getProvider().getAnswer()));
        } else {
            // execute runs the query off the UI thread and applies the result in onPostExecute.
            task.execute(createLookupRow(getProvider().getAnswer()));
        }
    }

    /**
     * Builds a query row holding only the answer text, keyed the way data-source columns are
     * named: with answer column index 2 and option "ABC" the row is {"C2": "ABC"}.
     */
    private DataSourceRow createLookupRow(String option) {
        DataSourceRow row = new DataSourceRow();
        //put option in as if column data for querying
        row.put("C" + mLookupMetadata.getAnswerColumnIndex(), option);
        return row;
    }


    /**
     * The cast assumes the question's provider is a LookupAnswerProvider; any other provider
     * throws ClassCastException.
     */
    private LookupAnswerProvider getProvider() {
        return (LookupAnswerProvider) getQuestion().getAnswerProvider();
    }


    /**
     * Replaces the content of the repeat sections targeted by one additional repeat row with one
     * new row per matching data-source row.
     */
    private static class RepeatLookupRowAsyncTask extends AsyncTask<Void, Void, List<DataSourceRow>> {

        private AdditionalRepeatRow mRepeatRow;
        private QuestionWrapper mQuestion;
        private Form mForm;
        private Context mContext;

        RepeatLookupRowAsyncTask(Context context, Form form, QuestionWrapper question, AdditionalRepeatRow repeatRow) {
            mForm = form;
            mRepeatRow = repeatRow;
            mQuestion = question;
            mContext = context;
        }

        /**
         * Query and apply both run on the calling thread, so the rows are in place when the call
         * returns.
         */
        public void executeOnUI() {
            onPostExecute(doInBackground());
        }


        @Override
        protected List<DataSourceRow> doInBackground(Void... params) {
            // Queries the repeat row's own data source with its filters, whose texts come from the
            // shared LookupMetadata updated by the expert.
            DataSourceOpenHelper db = DataSourceOpenHelper.getInstance(mContext, mRepeatRow.getSourceId());
            return db.queryRowsByFilters(mQuestion.getLookupMetadata(), mRepeatRow.getFilters());
        }

        @Override
        protected void onPostExecute(List<DataSourceRow> rows) {

            try {
                // Existing rows are cleared first, so the sections end up holding exactly the
                // query result instead of adding to earlier rows.
                List<RepeatSectionWrapper> repeatSections = mQuestion.getPageContainer().getRepeatSections(mRepeatRow.getSectionToFillId());

                for (RepeatSectionWrapper section : repeatSections) {
                    if (!section.getRows().isEmpty()) {
                        for (RowWrapper rowWrapper : section.getRows()) {
                            mForm.removeRepeatTriggerExperts(rowWrapper);
                            mForm.removeQuestionExperts(rowWrapper);
                        }
                        section.removeAllRows();
                    }
                }

                // Each result row adds one row to every target section; for example 3 results and
                // 2 sections give 6 new rows, each with its experts created before answers are
                // filled.
                for (DataSourceRow row : rows) {
                    for (SectionWrapper section : repeatSections) {
                        RepeatSectionWrapper repeatSection = (RepeatSectionWrapper) section;
                        RowWrapper rowWrapper = repeatSection.addNewRow();
                        mForm.createRepeatTriggerExperts(rowWrapper, true);
                        mForm.createQuestionExperts(rowWrapper, true);
                        // Each additional answer fills the first page in the new row that has its
                        // target question, taking the value from the mapped header column, and
                        // marks that page viewed with the current time; pages without the question
                        // are passed over.
                        for (AdditionalAnswer additionalAnswer : mRepeatRow.getAdditionalAnswers()) {
                            for (PageWrapper page : rowWrapper.getPages()) {
                                QuestionWrapper question = page.getQuestion(additionalAnswer.getQuestionToFillId());
                                if (question != null) {
                                    String value = row.getValue(additionalAnswer.getHeaderToUseId());
                                    question.setAnswer(value);
                                    page.setViewed(true, new Date());
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (FormLoadException | QuestionNotFoundException e) {
                // A failure is only logged, and rows built before it stay in place.
                LogUtils.log(LookupQuestionExpert.class, Level.ERROR, "Exception while creating repeat rows", e);
            }
        }
    }

    /**
     * Resolves the lookup's selected row from the typed answer and, once resolved, refreshes the
     * repeat sections the lookup feeds.
     */
    public static class LookupLoadRowAsyncTask extends AsyncTask<DataSourceRow, Void, DataSourceRow> {
        private final String dataSource;
        private final LookupMetadata mMetadata;
        /**
         * Held weakly so a pending task does not keep the question alive; if it is gone when the
         * result arrives, the result is dropped.
         */
        private final WeakReference<QuestionWrapper> questionReference;
        private final Context context;
        /**
         * Copy of the query row, used as the selected row when nothing matches and the answer is
         * kept.
         */
        private DataSourceRow mFallBackRow;
        private boolean mClearIfEmpty = false;
        private QuestionWrapper mSender;
        private Form mForm;
        private String mIgnoredChangeContainerId;
        private boolean mDataRecordLoading;
        private QuestionEvent.AnswerOrigin mAnswerOrigin;

        private LookupLoadRowAsyncTask(Context context, Form form, QuestionWrapper question, boolean clearIfEmpty, QuestionWrapper sender, String changeContainerId, boolean dataRecordLoading, QuestionEvent.AnswerOrigin origin) {
            this.context = context;
            mForm = form;
            mMetadata = question.getLookupMetadata();
            this.dataSource = mMetadata.getDataSourceId();
            this.questionReference = new WeakReference<>(question);
            mClearIfEmpty = clearIfEmpty;
            mSender = sender;
            mIgnoredChangeContainerId = changeContainerId;
            mDataRecordLoading = dataRecordLoading;
            mAnswerOrigin = origin;
        }

        /**
         * Synchronous path used during data-record loading: both steps run on the caller's thread.
         */
        public void executeOnUI(DataSourceRow... params) {
            onPostExecute(doInBackground(params));
        }

        @Override
        protected DataSourceRow doInBackground(DataSourceRow... params) {
            // params[0] must be non-null; its map is copied so the later put into the fallback row
            // leaves the row used for the query unchanged.
            mFallBackRow = new DataSourceRow(new HashMap<>(params[0].getMap()));
            DataSourceOpenHelper db = DataSourceOpenHelper.getInstance(context, dataSource);
            return db.queryLookupRow(mMetadata, params[0]);
        }

        @Override
        protected void onPostExecute(DataSourceRow dataSourceRow) {

            QuestionWrapper question = questionReference.get();

            // A result is discarded when the question has been collected or when its container
            // should ignore the change coming from mSender.
            if ((question == null) || shouldIgnoreAnswerChange(mIgnoredChangeContainerId, mSender, question)) return;

            LookupAnswerProvider answerProvider = (LookupAnswerProvider) question.getAnswerProvider();

            // If a row with the same id is already selected, the selection is not set again and
            // the repeat sections are not refreshed.
            if (answerProvider.getSelectedRow() != null &&
                    dataSourceRow != null &&
                    answerProvider.getSelectedRow().getId() != null &&
                    answerProvider.getSelectedRow().getId().equals(dataSourceRow.getId())) {
                return;
            }

            // A null result is stored first, then either the answer is cleared or the fallback row
            // replaces it.
            answerProvider.setSelectedRow(dataSourceRow, mAnswerOrigin);

            if (dataSourceRow == null) {
                if (mClearIfEmpty) {
                    answerProvider.setAnswer(null, mAnswerOrigin);
                    return;
                } else {
                    // The fallback shows the typed answer in the display column: with answer
                    // column 2, display column 4 and fallback {"C2": "ABC"}, it becomes {"C2":
                    // "ABC", "C4": "ABC"}.
                    mFallBackRow.put("C" + mMetadata.getDisplayColumnIndex(), mFallBackRow.getValue(mMetadata.getAnswerColumnIndex()));
                    answerProvider.setSelectedRow(mFallBackRow, mAnswerOrigin);
                }
            }

            if (mMetadata.pushesIntoRepeat()) {
                for (AdditionalRepeatRow repeatRow : mMetadata.getAdditionalRepeatRows()){
                    // While a data record is loading an answer that came from that record, repeat
                    // sections are left as they are.
                    if (mDataRecordLoading && mAnswerOrigin == QuestionEvent.AnswerOrigin.DATA_RECORD) continue;
                    if (mMetadata.hasNonEmptyFilterText(repeatRow)) {
                        // Synchronous during data-record loading; otherwise queued on the serial
                        // executor, so refreshes for successive answers apply in order.
                        if (mDataRecordLoading) {
                            new RepeatLookupRowAsyncTask(context, mForm, question, repeatRow).executeOnUI();
                        } else {
                            new RepeatLookupRowAsyncTask(context, mForm, question, repeatRow).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        }
                    } else {
                        // With no filter text there is nothing to look up, so the sections are
                        // emptied, experts first.
                        List<RepeatSectionWrapper> repeatSections = question.getPageContainer().getRepeatSections(repeatRow.getSectionToFillId());
                        for (RepeatSectionWrapper section : repeatSections) {
                            if (section != null && !section.getRows().isEmpty()) {

                                for (RowWrapper rowWrapper : section.getRows()) {
                                    mForm.removeRepeatTriggerExperts(rowWrapper);
                                    mForm.removeQuestionExperts(rowWrapper);
                                }

                                section.removeAllRows();
                            }
                        }
                    }
                }
            }
        }
    }
}
