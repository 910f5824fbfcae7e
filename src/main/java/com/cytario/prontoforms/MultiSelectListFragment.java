/*
 * Adds multi-selection and a contextual action mode to a filtered list. Selections live in a
 * SparseBooleanArray keyed by adapter position. A long click toggles one entry; the adapter then
 * redraws, and updateContextualOptions opens the action mode if any entry is true or finishes it
 * if none is. The host activity must implement Listener and is told when the mode starts and ends.
 * Ending the mode, whether by the user, a filter change or removal from the parent, clears every
 * selection.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.Menu;

import com.cytario.forms.Metadata;
import com.cytario.prontoforms.ui.FilteredAdapter;
import com.cytario.prontoforms.ui.FilteredListFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiSelectListFragment extends FilteredListFragment implements ActionMode.Callback,
        MultiSelectListAdapter.MultiSelectAction, FilteredAdapter.OnItemLongClickListener {

    private static final String STATE_SELECTED_ITEM_IDS = "prontoforms.selected_item_ids";

    interface Listener {
        void onActionModeCreated();
        void onActionModeDestroyed();
    }

    private Listener mListener;
    /**
     * Keys are adapter positions, not row ids; a deselected position stays in the array with a
     * false value.
     */
    private SparseBooleanArray mCheckedItems = new SparseBooleanArray();
    protected ActionMode mActionMode;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement Listener.
        mListener = (Listener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the positions saved by onSaveInstanceState; onResume then reopens the
            // action mode if any were restored.
            List<Integer> checked = savedInstanceState.getIntegerArrayList(STATE_SELECTED_ITEM_IDS);
            if (checked != null) {
                for (int i = 0; i < checked.size(); i++) {
                    mCheckedItems.put(checked.get(i), true);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ArrayList<Integer> checked = new ArrayList<>();
        for (int i = 0; i < mCheckedItems.size(); i++) {
            if (mCheckedItems.valueAt(i)) {
                checked.add(mCheckedItems.keyAt(i));
            }
        }
        outState.putIntegerArrayList(STATE_SELECTED_ITEM_IDS, checked);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateContextualOptions();
    }

    @Override
    public void onRemoveFromParent() {
        super.onRemoveFromParent();
        clearContextualOptions();
    }

    @Override
    public boolean onItemLongClick(int position) {
        toggleItemSelection(position);
        return true;
    }

    @Override
    public void onFilterChanged() {
        super.onFilterChanged();
        // The stored positions refer to the old filtered rows, so the action mode, and with it the
        // selection, is dropped.
        clearContextualOptions();
    }

    protected void clearContextualOptions() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(getActionModeMenu(), menu);
        mListener.onActionModeCreated();
        return true;
    }

    protected abstract int getActionModeMenu();

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        int checked = getSelectedItemsCount();
        // For example, with positions 2 and 5 selected, the title is 2 followed by the
        // ContextMenuSelected string and the email item is hidden; deselecting 5 gives a count of
        // 1 and shows it. The menu from getActionModeMenu must contain an email item.
        mode.setTitle(checked + " " + getString(R.string.ContextMenuSelected));
        menu.findItem(R.id.email).setVisible(checked == 1);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs whenever the mode ends, so all selections are cleared and the checkmarks redrawn.
        clearChoices();
        getAdapter().notifyDataSetChanged();
        mActionMode = null;
        mListener.onActionModeDestroyed();
    }

    @Override
    public void toggleItemSelection(int position) {
        // An absent position reads as false, so the first toggle of any position selects it.
        mCheckedItems.put(position, !isItemSelected(position));

        getAdapter().notifyDataSetChanged();
        updateContextualOptions();
    }

    @Override
    public boolean isItemSelected(int position) {
        return mCheckedItems.get(position);
    }

    private void updateContextualOptions() {
        if (isItemsSelected()) {
            if (mActionMode == null) {
                // Requires the host to be an AppCompatActivity; starting the mode calls
                // onCreateActionMode.
                mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
            }
            // Invalidating calls onPrepareActionMode again, which refreshes the count and the
            // menu.
            mActionMode.invalidate();
        } else if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    protected final int getSelectedItemsCount() {
        int count = 0;

        for (int i = 0; i < mCheckedItems.size(); i++) {
            if (mCheckedItems.valueAt(i)) {
                count++;
            }
        }

        return count;
    }

    private boolean isItemsSelected() {
        try {
            for (int i = 0; i < mCheckedItems.size(); i++) {
                if (mCheckedItems.valueAt(i)) {
                    return true;
                }
            }
        } catch (IllegalStateException ex) {
            // treated as nothing selected
        }

        return false;
    }

    protected final List<Metadata> getSelectedItems(){
        List<Metadata> selectedItems = new ArrayList<>();
        MultiSelectListAdapter adapter = (MultiSelectListAdapter) getAdapter();
        int itemCount = adapter.getItemCount();
        // Reads only positions below the current item count, so stale higher keys are ignored;
        // results come in position order.
        for (int i = 0; i < itemCount; i++) {
            if (mCheckedItems.get(i)) {
                selectedItems.add(adapter.getMetadataItem(i));
            }
        }

        return selectedItems;
    }

    /**
     * Returns the live array, not a copy, so changes made by callers alter the selection directly.
     */
    public SparseBooleanArray getCheckedItems() {
        return mCheckedItems;
    }

    protected void clearChoices() {
        mCheckedItems.clear();
    }
}
