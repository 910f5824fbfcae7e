/*
 * Cursor-backed RecyclerView adapter base that adds position-based click and long-click callbacks
 * and highlights the current filter text in rows. Subclasses build holders in
 * createFilteredViewHolder, and onCreateViewHolder attaches the listeners once per holder.
 * setFilter stores the text and redraws every row, so subclasses can call highlightFilter while
 * binding.
 */
package com.cytario.prontoforms.ui;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytario.prontoforms.R;

public abstract class FilteredAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerViewCursorAdapter<VH> {

    private String mFilter;
    private OnItemClickListener mItemClickListener;
    protected OnItemLongClickListener mItemLongClickListener;

    public interface OnItemClickListener {
		/**
		 * Called when an item in the results has been clicked.
		 * @param position Position of the item in the result set
		 */
        void onItemClick(int position);
	}

    public interface OnItemLongClickListener {
        /**
         * Called when an item in the result has been long-clicked.
         * @param position Position of the item in the result set
         */
        boolean onItemLongClick(int position);
    }

    protected abstract VH createFilteredViewHolder(ViewGroup parent, int viewType);

    /**
     * Item ids are the positions, so an id follows the row position, not the underlying record,
     * when the cursor changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        VH holder = createFilteredViewHolder(parent, viewType);
        setListeners(holder, viewType);
        return holder;
    }

    protected void setListeners(final VH holder, int viewType) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at creation, because
                // holders are reused. NO_POSITION means the holder has no current adapter
                // position, so the click is dropped.
                if (mItemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    mItemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Without a listener, returning false leaves the long click unconsumed. The
                // adapter position is passed on without a NO_POSITION check.
                if (mItemLongClickListener != null) {
                    return mItemLongClickListener.onItemLongClick(holder.getAdapterPosition());
                }
                return false;
            }
        });
    }

    public void setFilter(String filter) {
        mFilter = filter;
        notifyDataSetChanged();
    }

    protected void highlightFilter(TextView view) {
        if (TextUtils.isEmpty(mFilter)) {
            return;
        }
        String toSearch = view.getText().toString();
        // Matching ignores case, and only the first occurrence is coloured. For example, filter
        // "ab" in "Cabin" gives startIndex 1 and a span from 1 to 3.
        int startIndex = toSearch.toLowerCase().indexOf(mFilter.toLowerCase());
        if (startIndex != -1) {
            Spannable content = new SpannableString(toSearch);
            content.setSpan(new ForegroundColorSpan(ContextCompat.getColor(view.getContext(),
                    R.color.accent_secondary)), startIndex, startIndex + mFilter.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(content);
        }
    }

    public void setItemClickListener(OnItemClickListener listener) {
		mItemClickListener = listener;
	}

    public void setItemLongClickListener(OnItemLongClickListener listener) {
        mItemLongClickListener = listener;
    }
}
