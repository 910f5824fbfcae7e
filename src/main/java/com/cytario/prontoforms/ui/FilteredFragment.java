/*
 * Base fragment for lists that can be narrowed by a text filter and by a set of tags. Saved state
 * replaces the argument values, and a tag set stored in preferences replaces the tags. Subclasses
 * react through onFilterChanged and onTagChanged. updateTags rebuilds the full tag list from a
 * cursor and refreshes the options menu, where each tag becomes a submenu entry and the selected
 * ones are coloured. Tag changes made through filterByTags are written to preferences when a key
 * exists.
 */
package com.cytario.prontoforms.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ActionProvider;
import android.support.v4.view.MenuItemCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.cytario.prontoforms.R;
import com.cytario.prontoforms.utils.CursorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract class FilteredFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public interface OnClearTagListener {
        void onClearTag();
    }

    private static final String STATE_FILTER = "prontoforms.filter";
    private static final String STATE_TAGS = "prontoforms.tags";

    /**
     * Suffix for SQL ORDER BY clauses: appended to a column, it sorts ascending while ignoring
     * case.
     */
    protected static final String SQL_SORT = " COLLATE NOCASE ASC";

    public static final String ARG_FILTER = "arg.filter";
    public static final String ARG_TAGS = "arg.tags";

    /**
     * Every known tag, kept sorted and free of duplicates by the TreeSet, in the order they appear
     * in the menu.
     */
    private Set<String> mAllTags = new TreeSet<>();
    protected ArrayList<String> mFilterTags = new ArrayList<>();
    protected OnClearTagListener mClearTagListener;

    private String mFilter;
    private SharedPreferences mPreferences;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The clear-tag callback is set only when the host implements it; otherwise it stays null.
        if (context instanceof OnClearTagListener) {
            mClearTagListener = (OnClearTagListener)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String filter = null;
        List<String> tags = null;

        if (getArguments() != null) {
            filter = getArguments().getString(ARG_FILTER);
            tags = getArguments().getStringArrayList(ARG_TAGS);
        }

        if (savedInstanceState != null) {
            // Saved state replaces both argument values, with null when a key is absent.
            filter = savedInstanceState.getString(STATE_FILTER);
            tags = savedInstanceState.getStringArrayList(STATE_TAGS);
        }

        if (getTagPreferencesKey() != null) {
            // A stored tag set overrides both earlier sources and is sorted the same way
            // filterByTags sorts.
            try {
                Set<String> tagsSet = mPreferences.getStringSet(getTagPreferencesKey(), null);
                if (tagsSet != null) {
                    tags = new ArrayList<>(tagsSet);
                    Collections.sort(tags, String.CASE_INSENSITIVE_ORDER);
                }
            } catch (ClassCastException e) {
                // Shared prefs holds an old version of the tag set, a single string value.
                tags = Collections.singletonList(
                        mPreferences.getString(getTagPreferencesKey(), null));
            }
        }

        // setFilter ignores the call when there is no view or when the value is unchanged, so
        // subclasses are notified only of a real change.
        setFilter(filter);
        if (tags != null) {
            // The tags replace the current selection, and onTagChanged runs only when tags
            // were found.
            mFilterTags.clear();
            mFilterTags.addAll(tags);
            onTagChanged();
        }
    }

    public void onRemoveFromParent() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_FILTER, getFilter());
        outState.putStringArrayList(STATE_TAGS, mFilterTags);
    }

    protected abstract void onFilterChanged();
    protected abstract void onTagChanged();

    public String getFilter() {
        return mFilter;
    }

    public void setFilter(String filter) {
        // A view is required because onFilterChanged implementations work on views. Equal values,
        // including two nulls, are ignored.
        if (getView() == null || TextUtils.equals(getFilter(), filter)) {
            return;
        }
        mFilter = filter;
        onFilterChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // With no tags loaded, the tags menu item is not added at all.
        if (mAllTags.isEmpty()) {
            return;
        }
        inflater.inflate(R.menu.tags_item, menu);
        MenuItem item = menu.findItem(R.id.tags);
        MenuItemCompat.setActionProvider(item, new TagsMenuActionProvider(getActivity()));
        item.setVisible(true);

        for (String tag : mAllTags) {
            item.getSubMenu().add(R.id.group_tags, 0, 0, tag);
        }
    }

    /**
     * Update the list of all tags from the given cursor.
     */
    protected void updateTags(Cursor cursor) {
        mAllTags.clear();

        // Rewinding to before the first row lets the loop read every row even if the cursor was
        // already moved. The cursor is left past the last row afterwards.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            mAllTags.add(CursorUtils.getString(cursor, "_form_tag"));
        }

        // Rebuilds the options menu so that onCreateOptionsMenu lists the new tags.
        getActivity().supportInvalidateOptionsMenu();
    }

    public void filterByTags(List<String> tags, boolean perform) {
        if (getView() == null) {
            return;
        }

        // Save the old filter to see if we need to reload
        List<String> oldFilterTags = new ArrayList<>(mFilterTags);

        // With perform true the selection is emptied first, so the given tags become the
        // selection. Otherwise each given tag toggles. For example, selection [a, b] with tags [b,
        // c] gives [a, c].
        if (perform) {
            mFilterTags.clear();
        }

        for (String tag : tags) {
            if (!mFilterTags.remove(tag)) {
                mFilterTags.add(tag);
            }
        }
        Collections.sort(mFilterTags, String.CASE_INSENSITIVE_ORDER);

        if (getTagPreferencesKey() != null) {
            // An empty selection writes null, which removes the stored key, so no tags are
            // restored next time.
            Set<String> tagSet = mFilterTags.isEmpty() ? null : new HashSet<>(mFilterTags);
            mPreferences.edit().putStringSet(getTagPreferencesKey(), tagSet).apply();
        }

        // Subclasses are notified only when the sorted selection differs from the one before.
        if (!oldFilterTags.equals(mFilterTags)) {
            onTagChanged();
        }
    }

    /**
     * The null default turns off both restoring and saving the tag selection.
     */
    protected String getTagPreferencesKey() {
        // Override to store tag filter.
        return null;
    }

    /**
     * Gives the tags menu item a submenu with no custom action view. Each time the submenu is
     * prepared, it colours the entries whose titles exactly match a selected tag.
     */
    private class TagsMenuActionProvider extends ActionProvider {

        @Override
        public boolean hasSubMenu() {
            return !mAllTags.isEmpty();
        }

        @Override
        public View onCreateActionView() {
            return null;
        }

        public TagsMenuActionProvider(Context context) {
            super(context);
        }

        @Override
        public void onPrepareSubMenu(SubMenu menu) {
            if (mFilterTags.isEmpty()) {
                return;
            }
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (mFilterTags.contains(item.getTitle().toString())) {
                    SpannableString span = new SpannableString(item.getTitle());
                    span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(
                            getActivity(), R.color.accent)), 0, span.length(), 0);
                    item.setTitle(span);
                }
            }
        }
    }
}
