/*
 * Shows a lookup multi-select question whose choices come from a data-source query run through a
 * loader. When the load finishes, up to ten result rows are shown inline as checkboxes; a larger
 * result instead shows a lookup button plus a short list of the current selection. onAnswerChanged
 * keeps these views in step with the answer provider's selected rows, and it restarts the query
 * when any filter's text has changed since the last snapshot. Ticking an inline checkbox builds a
 * new selection list, and a background task queries the full rows for it before replacing the
 * provider's selection. The load callback sets the row count before it calls onAnswerChanged,
 * because that count decides which layout branch is synced.
 */
package com.cytario.prontoforms.ui.form.views;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cytario.forms.DataSourceRow;
import com.cytario.forms.LookupMetadata;
import com.cytario.forms.QuestionType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.formdefinitions.Filter;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.data.DataSourceOpenHelper;
import com.cytario.prontoforms.form.LookupMultiSelectAnswerProvider;
import com.cytario.prontoforms.requests.LookupCursorLoader;
import com.cytario.prontoforms.requests.MultiSelectLookupRequest;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.ui.form.AbstractLookupResultAsyncTask;
import com.cytario.prontoforms.utils.LangUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Question view for LOOKUP_MULTISELECT questions; it acts as its own click listener for the lookup
 * button.
 */
class LookupMultiSelectView extends QuestionView implements View.OnClickListener {

    /**
     * Row-count threshold between the two layouts: a query with at most 10 rows is shown inline,
     * and a larger one uses the lookup button. The same value caps how many selected items are
     * listed for an editable question.
     */
    private static final int INLINE_ITEMS_MAX_COUNT = 10;
    
    /* Container Views */
    private ViewGroup mSelectedItemsContainer;
    /**
     * Holds one checkbox per query row, followed by checked boxes for selected rows that the query
     * no longer returns.
     */
    private ViewGroup mCheckboxInlineLayout;

    /* Label Views */
    private TextView mLabelSelectionCount;

    /* Button Bar Views */
    private Button mLookupButton;

    /* Misc. */
    private final int mLoaderId = LangUtils.getUniqueNumber();

    /* List of Filters linked to the previous Filter Text */
    private Map<Filter, String> mLastFilterTextMap = new HashMap<Filter, String>();

    /* The number of rows in the Datasource retrieved from the Lookup Query */
    private int mCursorItemsCount;

    /**
     * Builds the view for a page layout and inflates the lookup content at once, so every cached
     * view exists before any question callback runs.
     */
    public LookupMultiSelectView(ViewGroup pageLayout) {
        super(pageLayout);
        initializeLookupView();
    }

    /**
     * Inflates the lookup layout, caches its containers, label and button, and routes button
     * clicks to onClick.
     */
    private void initializeLookupView() {
        addContentView(R.layout.question_multichoice_lookup);
        mSelectedItemsContainer = (ViewGroup) findViewById(R.id.selected_lookup_container);
        mCheckboxInlineLayout = (ViewGroup) findViewById(R.id.checkbox_lookup_inline_container);
        mLabelSelectionCount = (TextView) findViewById(R.id.label_selection_count);
        mLookupButton = (Button) findViewById(R.id.lookup_button);
        mLookupButton.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        // Opens the full lookup screen for this question; the hosting activity must be an
        // AbstractFormActivity or the cast fails.
        MultiSelectLookupRequest.launch((AbstractFormActivity) pageFragment.getActivity(), question);
    }

    @Override
    protected void onQuestionChanged(QuestionWrapper question) {
        // Hides every section and empties the inline checkboxes for a new question; onLoadFinished
        // decides later which sections become visible again.
        super.onQuestionChanged(question);
        //Clear Views
        mCheckboxInlineLayout.removeAllViews();
        mLabelSelectionCount.setVisibility(View.GONE);
        mLookupButton.setVisibility(View.GONE);
        mSelectedItemsContainer.setVisibility(View.GONE);
        //Clear Filter Text Map
        mLastFilterTextMap.clear();
        //Re-populate Filter Text Map and reload Lookup data
        LookupMetadata metadata = question.getLookupMetadata();
        // Snapshots each filter's current text so onAnswerChanged can later tell whether a filter
        // changed and the query must be re-run.
        for (Filter filter : metadata.getFilters()) {
            mLastFilterTextMap.put(filter, metadata.getFilterText(filter));
        }
        // Starts the query; its callback rebuilds the checkboxes and then calls onAnswerChanged.
        reloadLookupRows(question);
    }

    @Override
    protected void onLocked() {
        // Locks the view by disabling the lookup button and hiding the clear icon; the checkboxes
        // keep their enabled state.
        mLookupButton.setEnabled(false);
        setClearIconVisible(false);
    }

    @Override
    protected void onAnswerChanged() {
        // Reloads the lookup data if any filter text changed, then brings whichever layout is
        // active in line with the provider's selected rows.
        super.onAnswerChanged();
        //Check for Filter text changes
        Map<Filter, String> currentFilterMap = new HashMap<Filter, String>();
        LookupMetadata metadata = question.getLookupMetadata();
        // Compares each filter's text with the snapshot; a filter missing from the snapshot reads
        // as null from the HashMap.
        for (Filter filter : metadata.getFilters()) {
            String currentFilterText = metadata.getFilterText(filter);
            currentFilterMap.put(filter, currentFilterText);
            if (!LangUtils.equals(mLastFilterTextMap.get(filter), currentFilterText)) {
                mCheckboxInlineLayout.removeAllViews();
                // On the first mismatch the later filters have not yet been put into
                // currentFilterMap, so this fills in every filter before it becomes the new
                // snapshot. Without it, the missing filters would look changed on the next answer
                // change.
                for (Filter laterFilter : metadata.getFilters()) {
                    currentFilterMap.put(laterFilter, metadata.getFilterText(laterFilter));
                }
                mLastFilterTextMap = currentFilterMap;
                // Only one reload is needed however many filters changed, hence the break; the new
                // load calls onAnswerChanged again when it finishes.
                reloadLookupRows(question);
                break;
            }
        }
        //Retrieve the selected items from the answer
        final LookupMultiSelectAnswerProvider provider = (LookupMultiSelectAnswerProvider) question.getAnswerProvider();
        // A null selection counts as zero selected items.
        final List<DataSourceRow> selectedRows = provider.getSelectedRows();
        int selectedItemsCount = selectedRows == null ? 0 : selectedRows.size();
        //If the Query has more than the maximum number of items, show the selection next to the Lookup button; otherwise
        // add the items as CheckBoxes that can be selected/de-selected.
        if (mCursorItemsCount > INLINE_ITEMS_MAX_COUNT) {
            // Large-result branch: the selected items are listed as checkboxes under the button.
            // The count shown is capped for editable questions, so 25 selected rows show 10 when
            // editable and all 25 when read-only.
            final String displayColumnIndex = question.getLookupMetadata().getDisplayColumnIndex();
            //Get the number of selected items to display while limiting the count if it exceeds the maximum number of
            // items displayed at once.
            final int rowsToDisplayCount = (selectedItemsCount > INLINE_ITEMS_MAX_COUNT && !question.isReadonly()) ? INLINE_ITEMS_MAX_COUNT : selectedItemsCount;
            //Use a new CheckBox if necessary, otherwise update an existing one
            for (int i = 0; i < rowsToDisplayCount; i++) {
                //Create new CheckBox for each item to display in the selection
                if (mSelectedItemsContainer.getChildCount()-1 < i) {
                    // Creates a checkbox only when the container has no child at position i, so
                    // with 3 existing children only i = 3 and later get new boxes; the rest are
                    // reused.
                    final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                    final CheckBox checkBox = (CheckBox) layoutInflater.inflate(R.layout.question_multichoice_lookup_item, mSelectedItemsContainer, false);
                    mSelectedItemsContainer.addView(checkBox);
                    // Boxes in this list stand for rows already selected, so they start checked
                    // and are disabled when the question is read-only.
                    checkBox.setChecked(true);
                    checkBox.setEnabled(!question.isReadonly());
                    // Unchecking removes the tagged row from the answer provider and ticks the box
                    // again at once. The second setChecked call passes isChecked true, so the
                    // listener ignores it, and the list is redrawn from the provider's selection.
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (!isChecked) {
                                final DataSourceRow rowToRemove = (DataSourceRow) buttonView.getTag();
                                final LookupMultiSelectAnswerProvider mAnswerProvider = (LookupMultiSelectAnswerProvider) getQuestion().getAnswerProvider();
                                mAnswerProvider.removeFromSelectedRows(rowToRemove);
                                buttonView.setChecked(true);
                            }
                        }
                    });
                }
                // Binds the child at position i to the i-th selected row; the tag tells the
                // listener which row to remove.
                final CheckBox checkBox = (CheckBox) mSelectedItemsContainer.getChildAt(i);
                final DataSourceRow row= selectedRows.get(i);
                //Set Tag to DataSourceRow
                checkBox.setTag(row);
                //Set CheckBox Label Text
                String textContent = row.getValue(displayColumnIndex);
                checkBox.setText(textContent);
            }
            //Remove remaining CheckBox Views for each additional item in the selection
            int checkBoxCount = mSelectedItemsContainer.getChildCount();
            // Drops the surplus boxes beyond rowsToDisplayCount. It always removes at that same
            // index because the later children shift left, so 12 children with 10 rows removes
            // index 10 twice.
            boolean isConstrained = checkBoxCount != 0;
            if (isConstrained) {
                for (int i = rowsToDisplayCount; i < checkBoxCount; i++) {
                    mSelectedItemsContainer.removeViewAt(rowsToDisplayCount);
                }
            }
            //Show/Hide Views based on the Selection
            if (selectedItemsCount == 0) {
                // With nothing selected, the button reads as a fresh selection and the count label
                // is hidden.
                mLookupButton.setText(getResources().getString(R.string.lookup_button_select_text));
                mLabelSelectionCount.setVisibility(View.GONE);
            } else {
                mLookupButton.setText(getResources().getString(R.string.lookup_button_modify_text));
                // The label appears only when the list was capped, and it is formatted with the
                // cap and the true total, for example 10 and 25.
                final boolean isMaxCountExceeded = selectedItemsCount > INLINE_ITEMS_MAX_COUNT && !question.isReadonly();
                if (isMaxCountExceeded) {
                    final String understatedText = getContext().getString(R.string.lookup_more_max_count_text, INLINE_ITEMS_MAX_COUNT, selectedItemsCount);
                    mLabelSelectionCount.setText(understatedText);
                    mLabelSelectionCount.setVisibility(View.VISIBLE);
                } else {
                    mLabelSelectionCount.setVisibility(View.GONE);
                }
            }
        } else {
            //Attempt to modify the CheckBoxes to reflect the answer Value
            if (selectedItemsCount > 0) {
                // Inline branch: a box counts as selected only if some selected row matches its
                // row on id, answer value and display value together.
                for (int cbIndex = 0; cbIndex < mCheckboxInlineLayout.getChildCount(); cbIndex++) {
                    final CheckBox checkBox = (CheckBox)mCheckboxInlineLayout.getChildAt(cbIndex);
                    final DataSourceRow cbRow = (DataSourceRow)checkBox.getTag();
                    final String cbId = cbRow.getId();
                    final String cbAnswer = cbRow.getValue(question.getLookupMetadata().getAnswerColumnIndex());
                    final String cbDisplay = cbRow.getValue(question.getLookupMetadata().getDisplayColumnIndex());
                    boolean found = false;
                    for (DataSourceRow selectRow : selectedRows) {
                        if (LangUtils.equals(cbId, selectRow.getId()) && LangUtils.equals(cbAnswer, selectRow.getValue(question.getLookupMetadata().getAnswerColumnIndex()))
                                && LangUtils.equals(cbDisplay, selectRow.getValue(question.getLookupMetadata().getDisplayColumnIndex()))) {
                            found = true;
                            break;
                        } else {
                            found = false;
                        }
                    }
                    if (found) {
                        // setChecked is called only when the box's state differs from the answer,
                        // so boxes that already agree are left untouched.
                        if (!checkBox.isChecked()) {
                            checkBox.setChecked(true);
                        }
                    } else {
                        if (checkBox.isChecked()) {
                            checkBox.setChecked(false);
                        }
                    }
                }
            } else {
                //There are no checked rows; clear the checkboxes
                for (int i = 0; i < mCheckboxInlineLayout.getChildCount(); i++) {
                    // With an empty or null selection, every inline box is unticked.
                    final CheckBox checkBox = (CheckBox)mCheckboxInlineLayout.getChildAt(i);
                    if (checkBox.isChecked()) {
                        checkBox.setChecked(false);
                    }
                }
            }
        }
    }

    @Override
    protected void onAttributesChanged() {
        // Ties the enabled state of the button, both checkbox sets and the clear icon to the
        // question's read-only flag.
        super.onAttributesChanged();
        //Enable/Disable Lookup Button & CheckBox Views
        mLookupButton.setEnabled(!question.isReadonly());
        for (int i = 0; i < mCheckboxInlineLayout.getChildCount(); i++) {
            mCheckboxInlineLayout.getChildAt(i).setEnabled(!question.isReadonly());
        }
        for (int i = 0; i < mSelectedItemsContainer.getChildCount(); i++) {
            mSelectedItemsContainer.getChildAt(i).setEnabled(!question.isReadonly());
        }
        setClearIconVisible(!question.isReadonly());
        //Refresh the answer when the selection exceeds the inline maximum
        final LookupMultiSelectAnswerProvider provider = (LookupMultiSelectAnswerProvider) question.getAnswerProvider();
        final List<DataSourceRow> selectedRows = provider.getSelectedRows();
        int itemCount = selectedRows == null ? 0 : selectedRows.size();
        // How many selected items are listed depends on the read-only flag once the selection
        // passes the cap, so in that case the answer display is refreshed.
        if (itemCount > INLINE_ITEMS_MAX_COUNT) {
            updateAnswer();
        }
    }

    /**
     * Restarting the loader under this view's own id discards any earlier load for it and queries
     * again with the question's current lookup metadata. The anonymous subclass supplies the
     * result handling that LookupLoader leaves empty.
     */
    private void reloadLookupRows(final QuestionWrapper question) {
        final LookupMultiSelectAnswerProvider provider = (LookupMultiSelectAnswerProvider)question.getAnswerProvider();
        getActivity().getSupportLoaderManager().restartLoader(mLoaderId, null, new LookupLoader(getContext(), question.getLookupMetadata()) {
            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                super.onLoadFinished(loader, data);
                //Save the row count
                mCursorItemsCount = data == null ? 0 : data.getCount();
                // Works on a copy of the selection. Rows that match a query row are taken out of
                // the copy, so whatever remains is selected but missing from the result.
                final List<DataSourceRow> selectedRowsCopy = new ArrayList<DataSourceRow>();
                if (provider.getSelectedRows() != null && !provider.getSelectedRows().isEmpty()) {
                    selectedRowsCopy.addAll(provider.getSelectedRows());
                }
                //Check if we can handle all the rows inline
                if (mCursorItemsCount == 0 && selectedRowsCopy.isEmpty()) {
                    mLookupButton.setVisibility(View.VISIBLE);
                    mSelectedItemsContainer.setVisibility(View.GONE);
                } else if (mCursorItemsCount <= INLINE_ITEMS_MAX_COUNT) {
                    mLookupButton.setVisibility(View.GONE);
                    mSelectedItemsContainer.setVisibility(View.GONE);
                    //Display each row as a CheckBox inline
                    if (data != null) {
                        //For each returned row, check the provider's selection set for a match
                        while (data.moveToNext()) {
                            // Cursor columns are "_id" plus "C" followed by a column index, so an
                            // answer index of "2" reads column "C2".
                            final String rowId = data.getString(data.getColumnIndex("_id"));
                            final String uColumnIndex = "C" + question.getLookupMetadata().getAnswerColumnIndex();
                            final String rowAnswerValue = data.getString(data.getColumnIndex(uColumnIndex));
                            final String rowDisplayValue = data.getString(data.getColumnIndex("C" + question.getLookupMetadata().getDisplayColumnIndex()));
                            boolean checked = false;
                            // Removes every selected row that matches this query row, without a
                            // break, so duplicate selections are consumed as well.
                            for (Iterator<DataSourceRow> iterator = selectedRowsCopy.iterator(); iterator.hasNext();) {
                                final DataSourceRow selRow = iterator.next();
                                if (LangUtils.equals(rowId, selRow.getId())
                                        && LangUtils.equals(rowAnswerValue, selRow.getValue(question.getLookupMetadata().getAnswerColumnIndex()))
                                        && LangUtils.equals(rowDisplayValue, selRow.getValue(question.getLookupMetadata().getDisplayColumnIndex()))) {
                                    iterator.remove();
                                    checked = true;
                                }
                            }
                            //Create a DataSourceRow containing the Row's list of Columns
                            final DataSourceRow row = new DataSourceRow();
                            row.put("_id", rowId);
                            row.put("C" + question.getLookupMetadata().getAnswerColumnIndex(), rowAnswerValue);
                            row.put("C" + question.getLookupMetadata().getDisplayColumnIndex(), rowDisplayValue);
                            //Add a CheckBox using the row's values
                            addCheckbox(row, checked, new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // Hands handleOnCheckedChange a copy of the provider's
                                    // selection, so the new list is built without editing the
                                    // provider's own list.
                                    final List<DataSourceRow> previousRows = new ArrayList<DataSourceRow>();
                                    if (provider.getSelectedRows() != null) {
                                        previousRows.addAll(provider.getSelectedRows());
                                    }
                                    handleOnCheckedChange(buttonView, previousRows, isChecked, provider);
                                }
                            });
                        }
                    }
                    //Selected rows that are not in the query result are shown checked; unchecking removes them
                    for (final DataSourceRow row : selectedRowsCopy) {
                        addCheckbox(row, true, new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // A box here starts checked, so a change means it was unticked:
                                // the row leaves the provider's selection and the whole inline
                                // list is rebuilt by a fresh load.
                                provider.removeFromSelectedRows((DataSourceRow)buttonView.getTag());
                                final List<DataSourceRow> previousRows = new ArrayList<DataSourceRow>();
                                if (provider.getSelectedRows() != null) {
                                    previousRows.addAll(provider.getSelectedRows());
                                }
                                mCheckboxInlineLayout.removeAllViews();
                                reloadLookupRows(question);
                            }
                        });
                    }
                } else {
                    // Large result: both the button and the selected-items list are shown, and
                    // onAnswerChanged fills the list.
                    mLookupButton.setVisibility(View.VISIBLE);
                    mSelectedItemsContainer.setVisibility(View.VISIBLE);
                }
                // Syncs the boxes built above with the answer now that the row count is known.
                onAnswerChanged();
            }
        });
    }

    /**
     * Builds one inline checkbox from a row's display column and keeps the row in its tag.
     */
    private void addCheckbox(DataSourceRow row, boolean checked, final CompoundButton.OnCheckedChangeListener listener) {
        //Add in a CheckBox Option for the item
        final CheckBox checkBox =  (CheckBox) View.inflate(getContext(), R.layout.question_checkboxgroup_item, null);
        final String cbText = row.getValue(question.getLookupMetadata().getDisplayColumnIndex());
        checkBox.setText(cbText);
        checkBox.setTag(row);
        checkBox.setChecked(checked);
        checkBox.setEnabled(!question.isReadonly());
        mCheckboxInlineLayout.addView(checkBox);
        // The listener is attached after setChecked, so the initial state does not fire it.
        checkBox.setOnCheckedChangeListener(listener);
    }

    /**
     * Works on the caller's copied list. Unticking removes the first row that matches on id,
     * answer and display value, from both the copy and the provider; ticking appends the box's
     * row. The result is then resolved in the background and replaces the provider's selection.
     */
    private void handleOnCheckedChange(CompoundButton compoundButton, List<DataSourceRow> selectedRows, boolean isChecked, LookupMultiSelectAnswerProvider provider) {
        final DataSourceRow cbRow = (DataSourceRow)compoundButton.getTag();
        final String cbId = cbRow.getId();
        final String cbAnswer = cbRow.getValue(question.getLookupMetadata().getAnswerColumnIndex());
        final String cbDisplay = cbRow.getValue(question.getLookupMetadata().getDisplayColumnIndex());
        if (!isChecked) {
            for (int selIndex = 0; selIndex < selectedRows.size(); selIndex++) {
                final DataSourceRow selRow = selectedRows.get(selIndex);
                if (LangUtils.equals(cbId, selRow.getId()) && LangUtils.equals(cbAnswer, selRow.getValue(question.getLookupMetadata().getAnswerColumnIndex()))
                        && LangUtils.equals(cbDisplay, selRow.getValue(question.getLookupMetadata().getDisplayColumnIndex()))) {
                    // Stops after the first match, so only one copy of a duplicated selection is
                    // removed.
                    selectedRows.remove(selIndex);
                    provider.removeFromSelectedRows(cbRow);
                    break;
                }
            }
        } else {
            selectedRows.add(cbRow);
        }
        // Passes the new selection as an array; the task's result replaces the provider's selected
        // rows.
        new MultiSelectLookupResultAsyncTask(getContext(), question).execute(selectedRows.toArray(new DataSourceRow[selectedRows.size()]));
    }

    /**
     * Background task that turns a list of partial rows into the rows returned by the data source,
     * then stores them as the question's selection.
     */
    private static class MultiSelectLookupResultAsyncTask extends AbstractLookupResultAsyncTask<DataSourceRow, List<DataSourceRow>> {

        MultiSelectLookupResultAsyncTask(Context context, QuestionWrapper question) {
            super(context, question);
        }

        @Override
        protected List<DataSourceRow> doInBackground(final DataSourceRow... params) {
            // Queries the data source held by the base task, matching on the question's answer and
            // display columns.
            final DataSourceOpenHelper helper = DataSourceOpenHelper.getInstance(mContext, mDataSource);
            final String answerColumnIndex = mQuestionReference.get().getLookupMetadata().getAnswerColumnIndex();
            final String displayColumnIndex = mQuestionReference.get().getLookupMetadata().getDisplayColumnIndex();
            return helper.queryLookupRows(params, answerColumnIndex, displayColumnIndex);
        }

        @Override
        protected void onPostExecute(List<DataSourceRow> rows) {
            // If the question is gone or the query returned null, the selection is left unchanged.
            QuestionWrapper question = mQuestionReference.get();
            if (question != null && rows != null) {
                LookupMultiSelectAnswerProvider provider = (LookupMultiSelectAnswerProvider) question.getAnswerProvider();
                provider.updateSelectedRows(rows);
            }
        }
    }

    /**
     * Loader callbacks that create a LookupCursorLoader for the given metadata; the result
     * callbacks do nothing, so callers override onLoadFinished.
     */
    public static class LookupLoader implements LoaderManager.LoaderCallbacks<Cursor> {

        private LookupMetadata mMetadata;
        private Context mContext;

        public LookupLoader(Context context, LookupMetadata metadata) {
            mMetadata = metadata;
            mContext = context;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new LookupCursorLoader(mContext, mMetadata);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }

    /**
     * Registers this view for LOOKUP_MULTISELECT questions.
     */
    public static class Factory extends QuestionViewFactory.TypeBasedFactory {
        public Factory() {
            super(QuestionType.LOOKUP_MULTISELECT);
        }
        @Override
        public QuestionView newInstance(ViewGroup pageLayout) {
            return new LookupMultiSelectView(pageLayout);
        }
    }
}
