/*
 * Keeps the ViewPager and the PagesContainer's current page index in agreement and enforces
 * navigation rules: forward moves need the current page to validate unless validation is skipped,
 * and a locked-down form allows only pages already viewed. Every index change funnels through
 * setInternalIndex, which commits or refuses the index, posts a setCurrentItem to bring the pager
 * in line, and notifies listeners. A refused move marks the current page invalid, so the next
 * selection notice carries validation true and focus moves to the next invalid item in the current
 * PageFragment. setPagesContainer must be called before any navigation, which reads the container
 * unchecked.
 */
package com.cytario.prontoforms;

import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.widget.Toast;

import com.cytario.forms.PageWrapper;
import com.cytario.prontoforms.ui.form.FormPath;
import com.cytario.prontoforms.ui.form.PagesContainer;
import com.cytario.prontoforms.utils.FormUtils;
import com.cytario.prontoforms.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for managing currently displayed page and handling locked pages.
 */
public class PageNavigator extends ViewPager.SimpleOnPageChangeListener {
    private final ViewPager viewPager;
    private PagesContainer mPagesContainer;
    private final List<PageNavigatorListener> listeners;
    /**
     * Id of a page that failed validation or was flagged by setCurrentPage; notifyCurrentPage
     * reads it once and clears it.
     */
    private String invalidPageId;

    public interface PageNavigatorListener {
        void onPageSelected(PageWrapper page, boolean validation);
        void onPageUnselected(PageWrapper page);
    }

    public PageNavigator(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Registers itself so user swipes arrive in onPageSelected.
        this.viewPager.addOnPageChangeListener(this);
        listeners = new ArrayList<>(2);
    }

    public void setPagesContainer(PagesContainer pagesContainer) {
        this.mPagesContainer = pagesContainer;
        if (mPagesContainer != null) {
            // The first sync to the container's index skips validation and does not animate.
            setInternalIndex(mPagesContainer.getCurrentPageIndex(), false, true);
        }
    }

    public void addPageNavigatorListener(PageNavigatorListener pageNavigatorListener) {
        // Null and duplicate listeners are ignored.
        if(pageNavigatorListener != null && !listeners.contains(pageNavigatorListener)) {
            listeners.add(pageNavigatorListener);
        }
    }

    public void showNextPage() {
        // An index past the last page is dropped by setInternalIndex, so on the last page nothing
        // happens.
        setInternalIndex(mPagesContainer.getCurrentPageIndex() + 1, true, false);
    }

    public void showPreviousPage() {
        setInternalIndex(mPagesContainer.getCurrentPageIndex() - 1, true, false);
    }

    public void removePageNavigatorListener(PageNavigatorListener pageNavigatorListener) {
        if(pageNavigatorListener != null && listeners.contains(pageNavigatorListener)) {
            listeners.remove(pageNavigatorListener);
        }
    }

    /**
     * With validated true the target page is flagged, so its selection reports validation and
     * focuses its first invalid item; leaving the current page is not validated here.
     */
    public void setCurrentPage(PageWrapper page, boolean validated) {
        if(validated) {
            invalidPageId = page.getId();
        }
        setInternalIndex(FormUtils.getPageIndex(mPagesContainer.getPages(), page), false, true);
    }

    public void clearInvalidPageId() {
        invalidPageId = null;
    }

    public String getCurrentPageId() {
        PageWrapper currentPage = mPagesContainer == null ? null : mPagesContainer.getCurrentPage();
        return currentPage != null ? currentPage.getId() : null;
    }

    @Override
    public void onPageSelected(int position) {
        // Swipes animate and go through validation like showNextPage.
        setInternalIndex(position);
    }

    private void setInternalIndex(int index) {
        setInternalIndex(index, true, false);
    }

    private void setInternalIndex(int index, boolean animate, boolean skipValidation) {
        // Out-of-range requests are dropped; for example, showPreviousPage on page 0 asks for -1
        // and returns.
        if(index < 0 || index >= mPagesContainer.getPages().size()) {
            return;
        }

        // Reselecting the current page still realigns the pager and renotifies, so a pending
        // invalidPageId is reported.
        if(index == mPagesContainer.getCurrentPageIndex())
        {
            ensureViewPagerStateValid(animate);
            notifyCurrentPage();
            return;
        }

        int prevPageIndex = mPagesContainer.getCurrentPageIndex();

        boolean accessAllowed = (!mPagesContainer.isLockedDown() || mPagesContainer.getPages().get(index).isViewed());
        // Going back never validates; from page 3 to 1 passes without calling validateCurrentPage,
        // which runs only for forward moves that do not skip validation.
        boolean validCurrentPage = index < prevPageIndex || skipValidation || mPagesContainer.validateCurrentPage();

        if(accessAllowed && validCurrentPage) {
            mPagesContainer.setCurrentPageIndex(index);
            ensureViewPagerStateValid(animate);
            notifyPageChanged(prevPageIndex);
        } else {
            // On refusal the index is kept and the current page flagged; a swipe has already moved
            // the pager, so ensureViewPagerStateValid posts it back.
            invalidPageId = mPagesContainer.getCurrentPage().getId();
            ensureViewPagerStateValid(animate);
            notifyCurrentPage();
        }
    }

    private void notifyPageChanged(int prevPageIndex) {
        if(prevPageIndex != -1) {
            // The previous index can lie past the end after pages were removed, so it is clamped
            // to the last page; with 4 pages a previous index of 5 notifies page 3.
            int positionToNotify = mPagesContainer.getPages().size() > prevPageIndex
                    ? prevPageIndex : mPagesContainer.getPages().size() - 1;
            PageWrapper prevPage = mPagesContainer.getPages().get(positionToNotify);
            for (PageNavigatorListener pageNavigatorListener : listeners) {
                pageNavigatorListener.onPageUnselected(prevPage);
            }
        }
        notifyCurrentPage();
    }

    private void notifyCurrentPage() {
        PageWrapper currentPage = mPagesContainer.getCurrentPage();
        if (currentPage == null) {
            return;
        }
        // True only when the page now selected is the one flagged invalid.
        boolean validation = !TextUtils.isEmpty(invalidPageId) && currentPage.getId().equals(invalidPageId);

        for (PageNavigatorListener pageNavigatorListener : listeners) {
            pageNavigatorListener.onPageSelected(currentPage, validation);
        }
        final FormPath focusPath = validation ? currentPage.getNextInvalidItemPath() : null;

        // Cleared after listeners have seen it so the flag applies to one notification only.
        clearInvalidPageId();
        // A validating selection with no invalid item on a locked-down form means the move was
        // refused by the lockdown, so that reason is shown.
        if(validation && focusPath == null && mPagesContainer.isLockedDown()) {
            Toast.makeText(viewPager.getContext(), R.string.ErrorMessagePageAccessLockedDown, Toast.LENGTH_LONG).show();
        }

        if(focusPath == null) {
            ViewUtils.hideKeyboard(viewPager);
        } else if (validation) {
            // Posted, so it runs after the setCurrentItem that ensureViewPagerStateValid queued
            // earlier and reaches the fragment then current.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    updateFragmentFocus(focusPath);
                }
            });
        }
    }

    private void updateFragmentFocus(FormPath focusPath) {
        // Assumes the pager's adapter is a PageFragmentAdapter; no fragment yet means no focus
        // change.
        final PageFragmentAdapter adapter = (PageFragmentAdapter) viewPager.getAdapter();
        final PageFragment currentPageFragment = adapter.getCurrentPageFragment();
        if(currentPageFragment != null) {
            currentPageFragment.setItemFocused(focusPath);
        }
    }

    private void ensureViewPagerStateValid(final boolean animate) {
        // An index of -1 means no current page. The change is posted rather than made inside the
        // page-change callback, reads the index again when it runs, and is skipped if the
        // container was cleared by then.
        if(mPagesContainer.getCurrentPageIndex() != -1 && mPagesContainer.getCurrentPageIndex() != viewPager.getCurrentItem()) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    if(mPagesContainer != null) {
                        viewPager.setCurrentItem(mPagesContainer.getCurrentPageIndex(), animate);
                    }
                }
            });
        }
    }
}
