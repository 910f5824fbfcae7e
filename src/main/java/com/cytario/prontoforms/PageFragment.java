/*
 * Shows one form page as a RecyclerView list driven by a MultiSectionAdapter, and keeps that list
 * in step with events from the bound PageWrapper. The pager adapter hands in a page and position
 * through bindPage, which moves the event registration from the old page to the new one and
 * refreshes the adapter once a view exists; onStart and onStop register and unregister around
 * visibility. Question, section and page events are mapped to adapter rows through this page's
 * entry in the event's path. Expanded sections survive recreation through the saved-state bundle,
 * and a focus request that cannot be served yet is parked in mFocusId and retried while the list
 * scrolls.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytario.forms.CollapsibleQuestionWrapper;
import com.cytario.forms.FormEventListener;
import com.cytario.forms.PageWrapper;
import com.cytario.forms.manage.ApplicationManager;
import com.cytario.prontoforms.form.PageEvent;
import com.cytario.prontoforms.form.QuestionEvent;
import com.cytario.prontoforms.form.SectionEvent;
import com.cytario.prontoforms.ui.form.AbstractFormActivity;
import com.cytario.prontoforms.ui.form.AbstractSectionAdapter;
import com.cytario.prontoforms.ui.form.FormPath;
import com.cytario.prontoforms.ui.form.MultiSectionAdapter;
import com.cytario.prontoforms.ui.form.OnChangePageListener;
import com.cytario.prontoforms.ui.form.OnSendClickListener;
import com.cytario.prontoforms.ui.form.views.BaseTextBoxView;
import com.cytario.prontoforms.ui.form.views.QuestionView;
import com.cytario.prontoforms.ui.form.views.QuestionViewHolder;
import com.cytario.prontoforms.ui.form.views.RepeatFooterQuestionViewHolder;
import com.cytario.prontoforms.ui.form.views.SectionTitleViewHolder;
import com.cytario.prontoforms.utils.ViewUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class PageFragment extends Fragment implements FormEventListener {

    /**
     * Bundle key for the adapter's expanded-section map, written in onSaveInstanceState and read
     * back in onCreate.
     */
    private static final String STATE_EXPANDED_SECTIONS = "prontoforms.expanded_sections";
    private PageWrapper mPage;
    private int mPosition;
    private MultiSectionAdapter mAdapter;
    private OnChangePageListener mChangePageListener;
    private OnSendClickListener mSendFormListener;
    private RecyclerView mRecyclerView;
    /**
     * Id of a question whose focus request failed because its view was not laid out yet;
     * onScrolled retries it and the start of a user drag drops it.
     */
    private String mFocusId;

    public static PageFragment getInstance() {
        return new PageFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Unchecked cast, so the host must implement OnChangePageListener or attaching throws
        // ClassCastException; the send listener is optional and stays null when the host lacks it.
        mChangePageListener = (OnChangePageListener) context;

        if (context instanceof OnSendClickListener) {
            mSendFormListener = (OnSendClickListener) context;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per fragment instance and before any view, so restored expanded sections can
        // be applied before the list is attached and the adapter outlives view recreation.
        mAdapter = new MultiSectionAdapter(this);

        if(savedInstanceState != null) {
            // A raw Map because getSerializable loses the generic type, hence the unchecked
            // suppression; when the key is absent the null result is passed on as is.
            final Map savedSections = (Map)
                    savedInstanceState.getSerializable(STATE_EXPANDED_SECTIONS);

            mAdapter.setExpandedSections(savedSections);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.page_fragment, container, false);
        mRecyclerView = (RecyclerView) root.findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addOnScrollListener(new OnScrollListener());
        mRecyclerView.setAdapter(mAdapter);
        // Only vertical drag directions and zero swipe directions, so rows can be reordered but
        // not swiped away, which is why onSwiped does nothing.
        ItemTouchHelper.SimpleCallback swipe = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // The adapter decides whether the move is allowed; returning its answer makes
                // ItemTouchHelper animate only accepted moves.
                boolean moved = mAdapter.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                if (moved) {
                    // A reorder is an edit to the form, as on the repeat summary, so auto-save keeps it.
                    ((AbstractFormActivity) getActivity()).getForm().setLastModified(new Date());
                }
                return moved;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

            }

            @Override
            public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Returning no directions disables dragging on a locked page and for every row
                // that is not a repeat row.
                return mPage.isLocked() || !mAdapter.isRepeatRow(viewHolder.getAdapterPosition())
                        ? 0 : super.getDragDirs(recyclerView, viewHolder);
            }
        };
        ItemTouchHelper helper = new ItemTouchHelper(swipe);
        helper.attachToRecyclerView(mRecyclerView);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pushes a page bound before the view existed into the adapter, since bindPage skips
        // updateUI while getView is null.
        updateUI();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_EXPANDED_SECTIONS, mAdapter.getExpandedSections());
    }

    @Override
    public void onStart() {
        super.onStart();

        // mPage is null before the first bindPage and after destroyItem binds null, so there may
        // be nothing to listen to.
        if (mPage != null) {
            mPage.registerEventListener(this);
        }
    }

    @Override
    public void onStop() {
        if (mPage != null) {
            mPage.unregisterEventListener(this);
        }

        super.onStop();
    }

    /**
     * Called by the pager adapter with a page on instantiate and with null on destroy; the old
     * page is unregistered first so this fragment never listens to two pages at once.
     */
    public void bindPage(PageWrapper page, int position) {
        if (mPage != null) {
            mPage.unregisterEventListener(this);
        }

        mPage = page;

        if (mPage != null) {
            mPage.registerEventListener(this);
        }

        mPosition = position;

        // updateUI uses mRecyclerView, which exists only after onCreateView.
        if (getView() != null) {
            updateUI();
        }
    }

    public PageWrapper getPage() {
        return mPage;
    }

    /**
     * Position will be overwritten when it is bonded to ViewPager
     *
     * @return position of fragment
     */
    public int getPosition() {
        return mPosition;
    }

    /**
     * Question views are found by a view tag equal to the question id, so this returns null when
     * there is no view, no id, or the question's row is not currently laid out.
     */
    public QuestionView getQuestionView(String questionId) {
        View root = getView();
        return root == null || questionId == null ? null : (QuestionView) root.findViewWithTag(questionId);
    }

    /**
     * Uses the deepest path entry: expands its section, focuses or defers focus on its question,
     * and scrolls to the question row, falling back to the section's row when the question has no
     * row of its own.
     */
    public void setItemFocused(FormPath path) {
        if (path == null) {
            return;
        }

        FormPath.Entry last = path.getLastEntry();

        MultiSectionAdapter.AdapterPosition ap = mAdapter.getSectionAdapterPosition(last.getSectionId());
        // The section is not shown by this page's adapter, so there is nothing to expand or scroll
        // to.
        if (ap == null) {
            return;
        }

        expandSection((AbstractSectionAdapter) mAdapter.getAdapter(ap), ap.getPosition());
        String questionId = last.getQuestionId();
        // The view is not bound yet, typically off screen, so the id is kept and onScrolled
        // retries once the smooth scroll brings the row in.
        if (questionId != null && !requestFocus(questionId)) {
            mFocusId = questionId;
        }
        int itemPosition = mAdapter.findItemPosition(last);

        if (itemPosition == RecyclerView.NO_POSITION) {
            itemPosition = ap.getPosition();
        }

        mRecyclerView.smoothScrollToPosition(itemPosition);
    }

    private void expandSection(AbstractSectionAdapter sectionAdapter, int position) {
        // Expands through the visible title holder when the row is on screen; otherwise sets the
        // adapter flag and rebinds the row so the change shows when it is next drawn.
        RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(position);

        if (holder instanceof SectionTitleViewHolder) {
            ((SectionTitleViewHolder) holder).changeExpandedState(true, false);
        } else if (!sectionAdapter.isExpanded()) {
            sectionAdapter.setExpanded(true);
            mAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Text boxes get keyboard focus and other question views generic focus; returns false only
     * when no view with that tag is laid out.
     */
    private boolean requestFocus(String questionId) {
        QuestionView questionView = getQuestionView(questionId);

        if (questionView instanceof BaseTextBoxView) {
            ((BaseTextBoxView) questionView).requestKeyboardFocus();
        } else if (questionView != null) {
            questionView.requestQuestionFocus();
        } else {
            return false;
        }
        return true;
    }

    private void updateUI() {
        if (mPage == null) {
            // The list view's tag carries the bound page's title and is cleared when the fragment
            // is unbound.
            mRecyclerView.setTag(null);
            mAdapter.setPage(null, null, null);
        } else {
            mRecyclerView.setTag(mPage.getTitle());
            mAdapter.setPage(mPage, mChangePageListener, mSendFormListener);
        }
    }

    @Override
    public void onQuestionEvent(QuestionEvent event) {
        // A question's path can hold entries for several pages; only this page's entry locates the
        // row, and null means the event belongs to another page.
        final FormPath.Entry currentPageEntry = getCurrentPageEntry(event.getQuestion().getPath());
        if (currentPageEntry == null) {
            return;
        }

        final int pos = mAdapter.findItemPosition(currentPageEntry);
        // Null when the row is off screen or pos is NO_POSITION, which sends the event to the
        // delayed rebind below.
        final RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(pos);

        // A bound row is updated in place, one changed aspect at a time, rather than rebound as a
        // whole.
        if (holder instanceof QuestionViewHolder) {
            if (event.isAnswerChanged()) {
                ((QuestionViewHolder) holder).updateAnswer();
            }

            if (event.isErrorMessageChanged()) {
                ((QuestionViewHolder) holder).updateErrorMessage();
            }

            if (event.isCollapsedChanged() && event.getQuestion() instanceof CollapsibleQuestionWrapper) {
                // Collapsing hides the keyboard from whatever inside the row has focus; expanding
                // focuses the question and scrolls to it.
                if (((CollapsibleQuestionWrapper) event.getQuestion()).isCollapsed()) {
                    ViewUtils.hideKeyboard(holder.itemView.findFocus());
                } else {
                    setItemFocused(event.getQuestion().getPath());
                }
            }

            if (event.isAttributeChanged()) {
                ((QuestionViewHolder) holder).updateAttributes();
            }
        } else if (holder instanceof RepeatFooterQuestionViewHolder) {
            if (event.isAnswerChanged()) {
                ((RepeatFooterQuestionViewHolder) holder).updateAnswer();
            }

            if (event.isAttributeChanged()) {
                ((RepeatFooterQuestionViewHolder) holder).updateAttributes();
            }
        } else {
            // The row is not bound, so it is rebound after 100 ms; the idling counter is raised
            // here and lowered inside the runnable so each increment is matched once the rebind
            // has run.
            ApplicationManager.getInstance().getIdlingResource().increment();
            mRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Position is looked up again when the runnable runs because rows may have
                    // moved or gone in the meantime; a negative result means the item is no longer
                    // listed.
                    int itemPosition = mAdapter.findItemPosition(currentPageEntry);
                    if(itemPosition >= 0) {
                        mAdapter.notifyItemChanged(itemPosition);
                    }
                    ApplicationManager.getInstance().getIdlingResource().decrement();
                }
            }, 100);
        }

        // Checked for every kind of holder, including none, so show and hide changes always reach
        // the adapter.
        if (event.isHiddenAttributeChanged()) {
            mAdapter.notifyQuestionVisibilityChanged(event.getQuestion());
        }
    }

    @Override
    public void onSectionEvent(SectionEvent event) {
        final FormPath.Entry currentPageEntry = getCurrentPageEntry(event.getSection().getPath());
        if (currentPageEntry == null) {
            return;
        }

        String sectionId = event.getSection().getSectionId();

        // Maps section actions to adapter notifications; ROW_REMOVED is the one-row case of
        // ROWS_REMOVED, and actions not listed are ignored.
        switch (event.getAction()) {
            case ROW_ADDED:
                mAdapter.notifySectionRowAdded(sectionId, event.getIndex());
                break;

            case ROW_REMOVED:
                mAdapter.notifySectionRowsRemoved(sectionId, event.getIndex(), 1);
                break;

            case ROWS_REMOVED:
                mAdapter.notifySectionRowsRemoved(sectionId, event.getIndex(), event.getItemsCount());
                break;

            case FOOTER_CHANGED:
                mAdapter.notifyFooterChanged(sectionId);
                break;

            case SECTION_CHANGED:
                mAdapter.notifySectionChanged(event.getSection());
                break;
        }
    }

    @Override
    public void onPageEvent(PageEvent event) {
        // Any page event refreshes the adapter's page-level rows as a whole.
        mAdapter.notifyPagesChanged();
    }

    /**
     * Returns the first entry whose page id matches the bound page, TextUtils.equals treating two
     * nulls as equal; reads mPage unchecked, which holds because the listener is registered only
     * while a non-null page is bound.
     */
    private FormPath.Entry getCurrentPageEntry(FormPath path) {
        final List<FormPath.Entry> entries = path.getEntries();

        for (FormPath.Entry entry : entries) {
            if (TextUtils.equals(entry.getPageId(), mPage.getId())) {
                return entry;
            }
        }

        return null;
    }

    private class OnScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // When the user starts dragging, pending focus is dropped and current focus and
            // keyboard are cleared so the keyboard does not stay over a list being scrolled.
            if(newState == RecyclerView.SCROLL_STATE_DRAGGING)
            {
                mFocusId = null;
                View currentFocus = getActivity().getCurrentFocus();
                if(currentFocus != null) {
                    currentFocus.clearFocus();
                    ViewUtils.hideKeyboard(currentFocus);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // focus should be requested only when view is visible (covers case when scrolling page to invalid question)
            if(mFocusId != null && requestFocus(mFocusId)) {
                // Cleared only after a request succeeds, so it is retried on every scroll step
                // until the row is bound.
                mFocusId = null;
            }
        }
    }
}
