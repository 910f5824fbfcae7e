/*
 * Shows every row of one repeat section as a horizontally scrollable summary table under a
 * matching header, and lets the user reorder rows by dragging or select rows and delete them.
 * onCreate wires two RecyclerViews whose scroll listeners mirror each other's horizontal offset,
 * then starts a form loader. onLoadFinished resolves the section from the launch path, sizes the
 * header after layout and only then hands the section to both adapters. Selection is held by the
 * summary adapter, while mActionMode tracks whether the contextual bar is open; selected positions
 * survive recreation through the saved-state bundle. Section events from the form keep the list in
 * step, and back saves the form before returning the section path as the result.
 */
package com.cytario.prontoforms.ui.form;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.cytario.forms.Form;
import com.cytario.forms.FormEventListener;
import com.cytario.forms.FormListener;
import com.cytario.forms.PageWrapper;
import com.cytario.forms.RepeatSectionWrapper;
import com.cytario.forms.RowWrapper;
import com.cytario.prontoforms.ErrorDialogFragment;
import com.cytario.prontoforms.PresentableError;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.content.AbstractAsyncTaskLoader;
import com.cytario.prontoforms.content.DataRecordFormLoader;
import com.cytario.prontoforms.form.PageEvent;
import com.cytario.prontoforms.form.QuestionEvent;
import com.cytario.prontoforms.form.SectionEvent;
import com.cytario.prontoforms.ui.form.views.RepeatHeaderViewHolder;
import com.cytario.prontoforms.ui.form.views.RowDeleteWarningDialog;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.LogUtils;
import com.cytario.prontoforms.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.event.Level;

public class RepeatSectionSummaryActivity extends AbstractFormActivity
        implements LoaderManager.LoaderCallbacks<Form>, ActionMode.Callback, FormEventListener,
        FormListener, ErrorDialogFragment.OnCloseListener, RepeatSectionSummaryAdapter.OnItemClickListener,
        RowDeleteWarningDialog.Listener {

    private static final String EXTRA_SECTION_PATH = "prontoforms.intent.extra.SECTION_PATH";
    private static final String RESULT_SECTION_PATH = "prontoforms.intent.extra.SECTION_PATH";
    private static final String EXTRA_DATARECORD_ID = "prontoforms.intent.extra.DATARECORD_ID";
    private static final String EXTRA_DR_SNAPSHOT_VERSION = "prontoforms.intent.extra.DR_SNAPSHOT_VERSION";
    private static final String STATE_SELECTED_ITEM_IDS = "prontoforms.selected_item_ids";
    private static final int LOADER_FORM = LangUtils.getUniqueNumber();
    private FormPath mSectionPath;
    private String mDataRecordId;
    private View mProgressView;
    private View mSummaryWrapper;
    private RecyclerView mHeaderView, mSummaryView;
    private RepeatSectionHeaderAdapter mHeaderAdapter;
    private RepeatSectionSummaryAdapter mSummaryAdapter;
    /**
     * Guards set while one list is scrolling the other, so that the mirrored onScrolled callback
     * does not echo the movement back and loop.
     */
    private boolean mSummaryScrolling, mHeaderScrolling;
    private RepeatSectionWrapper mSection;
    private ActionMode mActionMode;

    /**
     * The section path also feeds the loader, which uses its parent to locate the form to load for
     * recordId.
     */
    public static Intent makeIntent(Context context, String recordId, int snapshotVersion, FormPath formPath) {
        Intent intent = new Intent(context, RepeatSectionSummaryActivity.class);
        intent.putExtra(EXTRA_DATARECORD_ID, recordId);
        intent.putExtra(EXTRA_DR_SNAPSHOT_VERSION, snapshotVersion);
        intent.putExtra(EXTRA_SECTION_PATH, formPath);
        return intent;
    }

    /**
     * Reads the path that onBackPressed puts in the result intent.
     */
    public static FormPath getResultSectionPath(Intent intent) {
        return intent.getParcelableExtra(RESULT_SECTION_PATH);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays while
        // isFormInMemory reports true.
        if (isFormInMemory()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        mDataRecordId = getIntent().getStringExtra(EXTRA_DATARECORD_ID);
        mSectionPath = getIntent().getParcelableExtra(EXTRA_SECTION_PATH);
        setContentView(R.layout.activity_repeat_section_summary);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mProgressView = findViewById(R.id.progress);
        mSummaryWrapper = findViewById(R.id.summary_wrapper);

        mHeaderView = findViewById(R.id.header_view);
        mHeaderView.setLayoutManager(new HorizontalScrollLayoutManager());
        mSummaryView = findViewById(R.id.summary_view);
        mSummaryView.setLayoutManager(new HorizontalScrollLayoutManager());

        // Only the horizontal delta is forwarded. For example, if the header scrolls 40px, the
        // summary gets scrollBy(40, 0) with mSummaryScrolling set, so the summary's own listener
        // sees the flag and skips scrolling the header back.
        mHeaderView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!mHeaderScrolling) {
                    mSummaryScrolling = true;
                    mSummaryView.scrollBy(dx, 0);
                    mSummaryScrolling = false;
                }
            }
        });

        mSummaryView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!mSummaryScrolling) {
                    mHeaderScrolling = true;
                    mHeaderView.scrollBy(dx, 0);
                    mHeaderScrolling = false;
                }
            }
        });

        mHeaderAdapter = new RepeatSectionHeaderAdapter();
        mHeaderView.setAdapter(mHeaderAdapter);

        mSummaryAdapter = new RepeatSectionSummaryAdapter(this, this);
        mSummaryView.setAdapter(mSummaryAdapter);

        // The list is present only if an action mode was open at save time. Positions are selected
        // without notifying because the adapter has no section yet and so binds nothing.
        if (savedInstanceState != null) {
            ArrayList<Integer> selectedItemIds = savedInstanceState.getIntegerArrayList(STATE_SELECTED_ITEM_IDS);
            if (selectedItemIds != null) {
                for (Integer id : selectedItemIds) {
                    mSummaryAdapter.addSelectedItem(id, true);
                }
                mSummaryAdapter.setInSelectionMode(true);
                mActionMode = startSupportActionMode(this);
            }
        }

        // Allows vertical drags only; a swipe-direction mask of 0 disables swiping, so onSwiped
        // never fires.
        ItemTouchHelper.SimpleCallback callback =
                new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        // Not used.
                    }

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                                          RecyclerView.ViewHolder target) {
                        // Only moves between two repeat rows succeed. Stamping the modification
                        // date on success records the reorder as a change to the form.
                        boolean moved = mSummaryAdapter.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
                        if (moved) {
                            mForm.setLastModified(new Date());
                        }
                        return moved;
                    }

                    @Override
                    public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        // Returning 0 blocks dragging when the form is locked, during selection,
                        // and on the add-new and footer items.
                        return (mForm.isLockedDown() ||
                                mSummaryAdapter.isInSelectionMode() ||
                                !mSummaryAdapter.isRepeatRow(viewHolder.getAdapterPosition()))
                                ? 0
                                : super.getDragDirs(recyclerView, viewHolder);
                    }
                };
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(mSummaryView);

        // On recreation, initLoader reattaches to the existing loader and redelivers its last
        // result instead of loading again.
        getSupportLoaderManager().initLoader(LOADER_FORM, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Selection is saved only while the contextual bar is open, so a non-null list on restore
        // always means selection mode.
        if (mActionMode != null) {
            ArrayList<Integer> selectedItemIds = new ArrayList<>();
            for (Integer itemId : mSummaryAdapter.getSelectedItems()) {
                selectedItemIds.add(itemId);
            }
            outState.putIntegerArrayList(STATE_SELECTED_ITEM_IDS, selectedItemIds);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.repeat_summary, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem action_enter_delete_mode = menu.findItem(R.id.action_enter_select_mode);
        // The entry stays hidden until the form has loaded and whenever it is locked.
        // supportInvalidateOptionsMenu re-runs this after a load and after locking.
        action_enter_delete_mode.setVisible(mForm != null && !mForm.isLockedDown());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.action_enter_select_mode:
                // Entering selection mode starts with nothing selected, so the prepared title
                // shows a count of 0.
                mActionMode = startSupportActionMode(RepeatSectionSummaryActivity.this);
                mSummaryAdapter.setInSelectionMode(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public ActionMode startSupportActionMode(ActionMode.Callback callback) {
        ActionMode mode = super.startSupportActionMode(callback);
        if (mode != null) {
            mode.invalidate();
        }
        return mode;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        getMenuInflater().inflate(R.menu.context_repeat_summary, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        mode.setTitle(mSummaryAdapter.getSelectedItemCount() + " " + getString(R.string.ContextMenuSelected));
        MenuItem action_delete = menu.findItem(R.id.delete);
        // Delete is offered only with at least one row selected, the section loaded, and canDelete
        // true.
        action_delete.setVisible(mSummaryAdapter.getSelectedItemCount() != 0 && mSection != null && mSection.canDelete());
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.delete:
                promptDeleteRows();
                return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // This runs however the bar closes, including its close button. clearSelections also
        // clears the adapter's selection flag, and a full refresh drops every highlight.
        mActionMode = null;
        mSummaryAdapter.clearSelections();
        mSummaryAdapter.notifyDataSetChanged();
    }

    @Override
    public String getDataRecordId() {
        return mDataRecordId;
    }

    @Override
    public Loader<Form> onCreateLoader(int id, Bundle args) {
        // Needs a non-null section path from the launch intent, because its parent identifies what
        // DataRecordFormLoader loads.
        return new DataRecordFormLoader(this, mDataRecordId, mSectionPath.getParent());
    }

    @Override
    public void onLoadFinished(Loader<Form> loader, Form form) {
        super.onLoadFinished(loader, form);
        // A null form means the load failed, and the loader keeps the exception. The dialog is
        // posted because fragment transactions cannot be committed inside onLoadFinished. Closing
        // the dialog finishes the activity.
        if (form == null) {
            final Exception exception = ((AbstractAsyncTaskLoader) loader).getException();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    ErrorDialogFragment.newInstance(RepeatSectionSummaryActivity.this, exception)
                            .show(getSupportFragmentManager(), "formLoadErrorDialog");
                }
            });
            return;
        }

        // The launch path must point to a repeat section, or this cast throws.
        mSection = (RepeatSectionWrapper) getForm().findSectionWrapper(mSectionPath);
        supportInvalidateOptionsMenu();

        // Header sizing needs the header view's measured width, so it waits for a layout pass. The
        // listener removes itself, so it runs once per delivered form.
        mHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mHeaderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        int sectionIndent = getResources().getDimensionPixelSize(
                                R.dimen.question_separator_margin);
                        // The width is the section width plus the indent on both sides, unless the
                        // view is wider. For example, a full width of 900 with an indent of 16
                        // gives 932; on a 1080px header, 1080 is used.
                        int width = Math.max(
                                mSection.getFullWidth() + (2 * sectionIndent),
                                mHeaderView.getMeasuredWidth());

                        RepeatHeaderViewHolder headerViewHolder = RepeatHeaderViewHolder
                                .newInstance(mHeaderView, mSection, width);
                        headerViewHolder.bind(mSection.getSection().getLayout());

                        // A throwaway holder is measured without limits only to learn its natural
                        // height, which then becomes the header list's fixed height.
                        headerViewHolder.itemView.measure(
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                        ViewGroup.LayoutParams layoutParams = mHeaderView.getLayoutParams();
                        layoutParams.height = headerViewHolder.itemView.getMeasuredHeight();
                        mHeaderView.setLayoutParams(layoutParams);

                        // The adapters receive the section only after the header is sized, so the
                        // summary stays empty (count 0) until then.
                        mHeaderAdapter.updateSection(mSection);
                        mSummaryAdapter.updateSection(mSection);
                    }
                });

        ViewUtils.crossFade(mSummaryWrapper, mProgressView);
    }

    @Override
    public void onLoaderReset(Loader<Form> loader) {
        super.onLoaderReset(loader);
        ViewUtils.crossFade(mProgressView, mSummaryWrapper);
    }

    @Override
    public void onBackPressed() {
        LogUtils.log(RepeatSectionSummaryActivity.class, Level.INFO, "Save form before finishing repeat summary");
        // The result and finish run only inside the save callback, so the activity stays open
        // until saveForm invokes it.
        mAutoSaveManager.saveForm(this, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra(RESULT_SECTION_PATH, mSectionPath);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

    }

    @Override
    public void onItemClicked(int position) {
        updateActionMode();
    }

    /**
     * Brings the contextual bar in line with the adapter's selection flag. It closes the bar once
     * selection mode has ended, opens it if selection mode began without one, and otherwise
     * refreshes the count in its title.
     */
    private void updateActionMode() {
        if (!mSummaryAdapter.isInSelectionMode()) {
            if (mActionMode != null) {
                mActionMode.finish();
                mActionMode = null;
            }
        } else if (mActionMode == null) {
                mActionMode = startSupportActionMode(this);
        } else {
            mActionMode.invalidate();
        }
    }

    private void promptDeleteRows() {
        RowDeleteWarningDialog.newInstance(R.string.repeat_row_delete_selected_warning_message)
                .show(getSupportFragmentManager(), RowDeleteWarningDialog.class.getSimpleName());
    }

    @Override
    public void onDeleteConfirmed() {
        // deleteSelectedRows also ends selection mode, so updateActionMode closes the bar
        // afterwards.
        deleteSelectedRows();
        updateActionMode();
    }

    /**
     * Returns the removed rows keyed by the positions they held before removal.
     */
    public SortedMap<Integer, RowWrapper> deleteSelectedRows() {
        SortedMap<Integer, RowWrapper> removedRows = removeRowsFromSection();
        mSummaryAdapter.clearSelections();
        return removedRows;
    }

    private SortedMap<Integer, RowWrapper> removeRowsFromSection() {
        SortedMap<Integer, RowWrapper> removedRows = new TreeMap<>();
        // Removal runs from the highest index down, so lower indexes stay valid. For example, with
        // {1, 3}, row 3 goes first; going in ascending order would shift the old row 3 to index 2
        // after removing row 1.
        SortedSet<Integer> selectedRows = new TreeSet<>(Collections.reverseOrder());
        selectedRows.addAll(mSummaryAdapter.getSelectedItems());
        for (Integer selectedIndex : selectedRows) {
            RowWrapper row = mSection.removeRow(selectedIndex);
            // Each removed row's question experts are dropped from the form as well.
            getForm().removeQuestionExperts(row);
            removedRows.put(selectedIndex, row);
        }
        return removedRows;
    }

    @Override
    protected void registerFormListeners() {
        super.registerFormListeners();
        // mForm is null until a load succeeds, so listeners are attached only when there is a
        // form.
        if (mForm != null) {
            mForm.registerEventListener(this);
            mForm.setFormChangedListener(this);
        }
    }

    @Override
    protected void unregisterFormListeners() {
        if (mForm != null) {
            mForm.unregisterEventListener(this);
            mForm.setFormChangedListener(null);
        }
        // Listeners are detached before calling super, the reverse of the order used when
        // registering.
        super.unregisterFormListeners();
    }

    @Override
    public void onFormLocked() {
        // Refreshes the add-new item and hides the select-mode entry. getDragDirs separately stops
        // dragging once the form is locked.
        mSummaryAdapter.notifyAddNewItemChanged();
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onSectionEvent(SectionEvent event) {
        // Events are matched only on the section id of the path's last entry; events for any other
        // section are ignored.
        if (!TextUtils.equals(event.getSection().getSectionId(), mSectionPath.getLastEntry().getSectionId())) {
            return;
        }

        switch (event.getAction()) {
            case SECTION_CHANGED:
                mSummaryAdapter.notifyDataSetChanged();
                break;
            case ROW_ADDED:
                // Rows occupy adapter positions 0 to n-1, so a row index is also its adapter
                // position.
                mSummaryAdapter.notifyItemInserted(event.getIndex());
                break;
            case ROW_REMOVED:
                mSummaryAdapter.notifyItemRemoved(event.getIndex());
                break;
            case FOOTER_CHANGED:
                mSummaryAdapter.notifyFooterChanged();
                break;
        }
    }

    @Override
    public void onQuestionEvent(QuestionEvent event) {
        // Not required.
    }

    @Override
    public void onPageEvent(PageEvent event) {
        // Not required.
    }

    @Override
    public void onPageListChanged() {
        // Not required.
    }

    @Override
    public void onRouterRepeatMessage(String message) {
        // Not required.
    }

    @Override
    public void onErrorChanged() {
        // Not required.
    }

    @Override
    public void onFormValidationError(PageWrapper firstInvalidPage) {
        // Not required.
    }

    @Override
    public void onFormError(PresentableError error) {
        // Not required.
    }

    @Override
    public void onErrorDialogClosed() {
        // Without a form there is nothing to show, so closing the load error dialog ends the
        // activity.
        finish();
    }
}
