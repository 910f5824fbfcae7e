/*
 * Supplies one PageFragment per form page to a ViewPager, with fragment state saved and restored
 * by FragmentStatePagerAdapter. Fragments are created empty and get their page in instantiateItem,
 * then are unbound with a null page before destruction so they stop receiving page events.
 * getItemPosition compares each fragment's stored position with its page's current index, telling
 * the pager which fragments to recreate after setPages. The primary fragment is remembered so
 * focus can be moved to the page on screen.
 */
package com.cytario.prontoforms;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.cytario.forms.PageWrapper;

import java.util.List;

public class PageFragmentAdapter extends FragmentStatePagerAdapter {
    private List<PageWrapper> mPages;
    private PageFragment mCurrentPageFragment;

    public PageFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setPages(List<PageWrapper> pages) {
        mPages = pages;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // No page is passed here because instantiateItem binds one for both newly created and
        // state-restored fragments.
        return PageFragment.getInstance();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PageFragment fragment = (PageFragment) super.instantiateItem(container, position);
        fragment.bindPage(mPages.get(position), position);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        PageFragment pageFragment = (PageFragment) object;
        // Binding null unregisters the fragment from its page's events before the base class
        // removes it.
        pageFragment.bindPage(null, position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return mPages == null ? 0 : mPages.size();
    }

    @Override
    public int getItemPosition(Object object) {
        PageFragment pageFragment = (PageFragment) object;
        // POSITION_NONE when the fragment is unbound, there are no pages, or its page now sits at
        // another index or is gone; for example, a page bound at 2 that is now at 1 gets its
        // fragment recreated.
        if (pageFragment.getPage() == null || mPages == null || mPages.indexOf(pageFragment.getPage()) != pageFragment.getPosition()) {
            return POSITION_NONE;
        }
        return POSITION_UNCHANGED;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Keeps the fragment the pager treats as current, which the navigator uses to move focus
        // to an invalid item.
        mCurrentPageFragment = (PageFragment) object;
    }

    public PageFragment getCurrentPageFragment() {
        return mCurrentPageFragment;
    }
}
