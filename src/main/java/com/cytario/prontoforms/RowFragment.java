/*
 * Shows the pages of one repeat-section row in a ViewPager driven by a PageNavigator. onCreateView
 * builds the adapter and navigator, and onFormLoaded then fills them with the form's pages, so it
 * must run after the view exists. While resumed, the fragment listens for page selection and asks
 * the hosting RepeatSectionActivity to save the form each time a page is selected.
 */
package com.cytario.prontoforms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytario.forms.Form;
import com.cytario.forms.PageWrapper;
import com.cytario.prontoforms.ui.form.RepeatSectionActivity;

public class RowFragment extends Fragment implements PageNavigator.PageNavigatorListener {

    public static RowFragment newInstance() {
        RowFragment fragment = new RowFragment();

        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_repeat_row, container, false);

        // Uses the child fragment manager because the page fragments live inside this fragment.
        mPageAdapter = new PageFragmentAdapter(getChildFragmentManager());

        ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
        pager.setAdapter(mPageAdapter);
        mPageNavigator = new PageNavigator(pager);

        return rootView;
    }

    /**
     * This method is called once all pages are loaded
     */
    public void onFormLoaded(Form form) {
        mPageAdapter.setPages(form.getPages());

        mPageNavigator.setPagesContainer(form);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering only between onResume and onPause means page selections made while the
        // fragment is paused do not trigger saves.
        mPageNavigator.addPageNavigatorListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mPageNavigator.removePageNavigatorListener(this);
    }

    @Override
    public void onPageSelected(PageWrapper page, boolean animated) {
        // The host must be a RepeatSectionActivity; any other host makes the cast in
        // getParentActivity throw.
        getParentActivity().saveForm(page);
    }

    @Override
    public void onPageUnselected(PageWrapper page) {
        // no-op
    }

    public void onPageListChanged() {
        // Call after the form's page list changes so the pager rebuilds its pages.
        mPageAdapter.notifyDataSetChanged();
    }

    /**
     * Navigates back to the previous page.
     */
    public void onPreviousPage() {
        mPageNavigator.showPreviousPage();
    }

    /**
     * Navigates forward to the next page.
     */
    public void onNextPage() {
        mPageNavigator.showNextPage();
    }

    private RepeatSectionActivity getParentActivity() {
        return (RepeatSectionActivity) getActivity();
    }

    public void setCurrentPage(PageWrapper page, boolean animated) {
        mPageNavigator.setCurrentPage(page, animated);
    }

    private PageFragmentAdapter mPageAdapter;
    private PageNavigator mPageNavigator;
}
