/*
 * Base RecyclerView adapter backed by one swappable Cursor. The item count follows the cursor and
 * is zero when there is none.
 */
package com.cytario.prontoforms.ui;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

public abstract class RecyclerViewCursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private Cursor mCursor;

    /**
     * Swapping in the same cursor does nothing, and the replaced cursor is not closed here.
     */
    public void swapCursor(Cursor cursor) {
        if (mCursor == cursor) {
            return;
        }

        mCursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (mCursor != null) ? mCursor.getCount() : 0;
    }

    /**
     * Repositions the one shared cursor and returns it, so read the row before the next call; this
     * needs a non-null cursor.
     */
    public Cursor getItem(int position) {
        mCursor.moveToPosition(position);
        return mCursor;
    }

    public Cursor getCursor() {
        return mCursor;
    }
}
