/*
 * Hosts the inbox either as a single list or as a set of tabs, choosing the layout from a cursor
 * over all inbox records. When the loader finishes, each record's dispatch metadata is scanned to
 * decide which of the due-date, priority and map tabs have data. With none of them, a lone list
 * fragment sits in the container; otherwise a pager adapter builds one child fragment per shown
 * tab. Filter and tag changes from the parent class go only to the fragment currently on screen,
 * and the adapter re-applies them whenever a page becomes primary, so other pages pick them up
 * once shown.
 */
package com.cytario.prontoforms;

import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytario.forms.manage.models.items.DispatchMetadata;
import com.cytario.prontoforms.data.v4_0.DataRecordsTable;
import com.cytario.prontoforms.ui.FilteredFragment;
import com.cytario.prontoforms.ui.InboxDueDateListFragment;
import com.cytario.prontoforms.ui.InboxMapFragment;
import com.cytario.prontoforms.ui.InboxPriorityListFragment;
import com.cytario.prontoforms.utils.FragmentUtils;
import com.cytario.prontoforms.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InboxFragment extends FilteredFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The tab ids also fix the tab order, because the shown list is sorted by them before it feeds
     * the adapter.
     */
    private static final int TAB_LIST = 0;
    private static final int TAB_DUE_DATE = 1;
    private static final int TAB_PRIORITY = 2;
    private static final int TAB_MAP = 3;

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    /**
     * Holds the single list fragment when only one tab applies; its visibility is what
     * getCurrentFragment uses to tell the two layouts apart.
     */
    private View mListContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inbox, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
        mTabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        mTabLayout.setupWithViewPager(mViewPager);
        mListContainer = view.findViewById(R.id.container_fragment);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This query carries no filter; it only decides which tabs exist, while each child
        // fragment runs its own filtered query.
        getLoaderManager().initLoader(0, null, InboxFragment.this);
    }

    @Override
    protected void onFilterChanged() {
        FilteredFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.setFilter(getFilter());
        }
    }

    @Override
    protected void onTagChanged() {
        FilteredFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.filterByTags(mFilterTags, true);
        }
    }

    private FilteredFragment getCurrentFragment() {
        FilteredFragment fragment = null;
        if (mListContainer.getVisibility() == View.VISIBLE) {
            fragment = (FilteredFragment) getChildFragmentManager().findFragmentById(R.id.container_fragment);
        } else {
            InboxPagerAdapter adapter = (InboxPagerAdapter) mViewPager.getAdapter();
            // In tab mode the target is the page the adapter last marked primary, which is null
            // until a first page has been set.
            fragment = adapter.getPrimaryFragment();
        }
        return fragment;
    }

    /**
     * Load list for inbox elements
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), DataRecordsTable.CONTENT_INBOX_URI, null, null, null, null);
    }

    /**
     * Update UI after loading inbox elements: show the general list alone if no item has a due date, priority or
     * coordinates, otherwise show the tab layout with the standard list plus tabs for due date, priority and map
     * as far as some items have them.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        List<Integer> shownTabs = new ArrayList<>();
        shownTabs.add(TAB_LIST);
        boolean onlyOneTab;

        if (data != null) {
            // Moving to before the first row makes the loop start at row 0, whatever position the
            // cursor was left at.
            data.moveToPosition(-1);

            while (data.moveToNext()) {
                DispatchMetadata metadata = DataRecordsTable.parseDispatchMetadata(data);
                // Rows without parseable metadata add no tabs.
                if (metadata == null) {
                    continue;
                }

                // A due date of 0 counts as absent, the same as null. Each check is skipped once
                // its tab is added, so the list never holds more than four ids.
                if (!shownTabs.contains(TAB_DUE_DATE) && metadata.getDueDate() != null && metadata.getDueDate() != 0) {
                    shownTabs.add(TAB_DUE_DATE);
                }

                if (!shownTabs.contains(TAB_PRIORITY) && !LangUtils.isEmpty(metadata.getPriority())) {
                    shownTabs.add(TAB_PRIORITY);
                }

                if (!shownTabs.contains(TAB_MAP) && metadata.getCoordinates() != null) {
                    shownTabs.add(TAB_MAP);
                }
            }
        }

        // Ids are added in the order records reveal them, so sorting gives a fixed order: finding
        // a map record before a priority one yields [0, 2, 3] rather than [0, 3, 2]. This also
        // lets the equals check below compare tab sets reliably.
        Collections.sort(shownTabs);

        onlyOneTab = shownTabs.size() == 1;

        setupViewVisibility(onlyOneTab);

        //If only one view should be visible, we just show InboxListFragment, otherwise we setup the tab layout
        FragmentManager fm = getChildFragmentManager();
        if (onlyOneTab) {
            //First of all clear current adapter, just in case
            resetViewPager();

            InboxListFragment fragment = (InboxListFragment) fm.findFragmentById(R.id.container_fragment);
            // The list fragment is added only when the container is empty, so repeated loads keep
            // the existing instance; commitAllowingStateLoss lets the add go through even if the
            // load finishes after state has been saved.
            if (fragment == null) {
                fm.beginTransaction().add(R.id.container_fragment, InboxListFragment.newInstance(getFilter(), mFilterTags)).commitAllowingStateLoss();
            }
        } else {
            //First we must remove fragment from container
            FragmentUtils.remove(fm, R.id.container_fragment);

            // The adapter survives across loads, so its tab list is the set shown before this
            // result.
            InboxPagerAdapter adapter = (InboxPagerAdapter) mViewPager.getAdapter();
            if (adapter == null) {
                adapter = new InboxPagerAdapter(fm, shownTabs);
                mViewPager.setAdapter(adapter);
            } else {
                // The id of the tab on screen is read from the old list before any swap, so the
                // same tab can be selected again by id even when its index moves: old [0, 1, 3] on
                // index 2 (map) and new [0, 3] gives index 1.
                int current_tab_id = adapter.mShownTabList.get(mViewPager.getCurrentItem());
                // The adapter is replaced only when the set of tabs changes, so pages are not
                // rebuilt on every reload.
                if (!shownTabs.equals(adapter.mShownTabList)) {
                    adapter = new InboxPagerAdapter(fm, shownTabs);
                    mViewPager.setAdapter(adapter);
                }

                //If current tab is not present anymore, we set to first tab, otherwise we still focus on the same one.
                if (!shownTabs.contains(current_tab_id)) {
                    mViewPager.setCurrentItem(0);
                } else {
                    mViewPager.setCurrentItem(shownTabs.indexOf(current_tab_id));
                }
            }
        }
    }

    /**
     * Setup views visibility depending on number of tabs shown (onlyOneTab). If onlyOneTab is true, then only the InboxListFragment is displayed
     */
    private void setupViewVisibility(boolean onlyOneTab) {
        // Exactly one of the two layouts is visible at a time, and getCurrentFragment relies on
        // this.
        if (onlyOneTab) {
            mViewPager.setVisibility(View.GONE);
            mTabLayout.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
        } else {
            mViewPager.setVisibility(View.VISIBLE);
            mTabLayout.setVisibility(View.VISIBLE);
            mListContainer.setVisibility(View.GONE);
        }
    }

    private void resetViewPager() {
        if (mViewPager.getAdapter() != null) {
            // Dropping the adapter lets its pages go when the layout falls back to the single
            // list.
            mViewPager.setAdapter(null);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    protected String getTagPreferencesKey() {
        // Preference key that the parent class uses to store this screen's selected tags.
        return "selected_tag_inbox";
    }

    private class InboxPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Set in setPrimaryItem; it is the page that filter and tag changes are sent to.
         */
        private FilteredFragment mPrimaryFragment;

        private List<Integer> mShownTabList = new ArrayList<>();

        private InboxPagerAdapter(FragmentManager fm, List<Integer> shownTabList) {
            super(fm);
            // The adapter keeps the caller's list itself, which onLoadFinished later compares with
            // each new result.
            mShownTabList = shownTabList;
        }

        @Override
        public FilteredFragment getItem(int position) {
            FilteredFragment fragment;
            // The position maps to a tab id through the shown list, so page order follows the
            // sorted ids; an unknown id gives a null fragment.
            switch (mShownTabList.get(position)) {
                case TAB_LIST:
                    fragment = InboxListFragment.newInstance(getFilter(), mFilterTags);
                    break;

                case TAB_DUE_DATE:
                    fragment = InboxDueDateListFragment.newInstance(getFilter(), mFilterTags);
                    break;

                case TAB_PRIORITY:
                    fragment = InboxPriorityListFragment.newInstance(getFilter(), mFilterTags);
                    break;

                case TAB_MAP:
                    fragment = InboxMapFragment.newInstance(getFilter(), mFilterTags);
                    break;

                default:
                    fragment = null;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mShownTabList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // An unknown tab id leaves the title null.
            String title = null;
            switch (mShownTabList.get(position)) {
                case TAB_LIST:
                    title = getString(R.string.inbox_tab_list);
                    break;

                case TAB_DUE_DATE:
                    title = getString(R.string.inbox_tab_due_date);
                    break;

                case TAB_PRIORITY:
                    title = getString(R.string.inbox_tab_priority);
                    break;

                case TAB_MAP:
                    title = getString(R.string.inbox_tab_map);
                    break;
            }

            return title;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // When the primary page changes, the previous one is told through onRemoveFromParent
            // before the reference moves on.
            if (mPrimaryFragment != object) {
                if (mPrimaryFragment != null) {
                    mPrimaryFragment.onRemoveFromParent();
                }
                mPrimaryFragment = (FilteredFragment) object;
            }

            // Filter and tags are pushed on every call, not only when the page changes, so a page
            // that comes into view after a filter change is brought up to date.
            if (mPrimaryFragment != null) {
                mPrimaryFragment.setFilter(getFilter());
                mPrimaryFragment.filterByTags(mFilterTags, true);
            }
            super.setPrimaryItem(container, position, object);
        }

        private FilteredFragment getPrimaryFragment() {
            return mPrimaryFragment;
        }
    }
}
