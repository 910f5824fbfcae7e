/*
 * Shows two cursor-backed sections in one RecyclerView: outbox records first, then sent records,
 * each optionally headed by a title row. Each adapter position is mapped to a section by
 * subtracting the counts of the rows before it. The same arithmetic is repeated in
 * getItemViewType, the click listeners and onBindViewHolder, so they must stay in step. Outbox
 * rows take their enabled and selected state from the MultiSelectAction by outbox cursor index.
 * Sent rows show name, reference number with a localized state, and last-updated time. Callers
 * swap cursors in as data loads, and clicks hand the moved cursor to the Listener.
 */
package com.cytario.prontoforms;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytario.forms.DataRecordMetadata;
import com.cytario.prontoforms.data.UploadDRsTable;
import com.cytario.prontoforms.ui.FilteredAdapter;
import com.cytario.prontoforms.utils.DateTimeUtil;

import java.util.Date;

public class SentListAdapter extends FilteredAdapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_TITLE = 0;
    private static final int VIEW_TYPE_OUTBOX = 1;
    private static final int VIEW_TYPE_SENT   = 2;

    private Cursor mOutboxCursor;
    private Cursor mSentCursor;
    private MultiSelectListAdapter.MultiSelectAction mAction;
    private boolean mSentEnabled; // When false, the outbox section gets no title row.
    private Listener mListener;
    /**
     * Lets the sent title show even when the outbox has no title; it is read on every count, so it
     * applies from the next layout pass.
     */
    private boolean mShowSentTitle;


    public SentListAdapter(MultiSelectListAdapter.MultiSelectAction action,boolean sentEnabled) {
        super();
        this.mAction = action;
        mSentEnabled = sentEnabled;
    }

    public void swapOutboxCursor(Cursor cursor) {
        // Swapping in the same cursor skips a needless full refresh; the previous cursor is
        // dropped here without being closed.
        if (mOutboxCursor == cursor) return;
        mOutboxCursor = cursor;
        notifyDataSetChanged();
    }

    public void swapSentCursor(Cursor cursor) {
        if (mSentCursor == cursor) return;
        mSentCursor = cursor;
        notifyDataSetChanged();
    }

    public void setListener(SentListAdapter.Listener listener) {
        this.mListener = listener;
    }

    public void setShowSentTitle(boolean show) {
        mShowSentTitle = show;
    }

    @Override
    public int getItemCount() {
        // For example, 3 outbox rows and 2 sent rows with sent enabled give 1 + 3 + 1 + 2 = 7
        // positions.
        return getOutboxTitleCount() + getOutboxItemCount() + getSentTitleCount() + getSentItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // With that example, positions 1 to 3 fall in the outbox range (count 1, end 4), count
        // then becomes 4 + 1 = 5, positions 5 and up are sent rows, and the remaining positions 0
        // and 4 are titles.
        int count = getOutboxTitleCount();
        int outboxCount = getOutboxItemCount();
        if (count <= position && position < count + outboxCount) return VIEW_TYPE_OUTBOX;
        count += outboxCount;

        count += getSentTitleCount();
        if (count <= position) return VIEW_TYPE_SENT;
        return VIEW_TYPE_TITLE;
    }

    private int getOutboxItemCount() {
        return mOutboxCursor != null ? mOutboxCursor.getCount() : 0;
    }

    private int getSentItemCount() {
        return mSentCursor != null ? mSentCursor.getCount() : 0;
    }

    private int getOutboxTitleCount() {
        // A null or empty outbox cursor, or sent disabled, removes the outbox heading.
        return getOutboxItemCount() > 0 && mSentEnabled ? 1 : 0;
    }

    private int getSentTitleCount() {
        // With sent disabled and mShowSentTitle false, neither heading appears and the list is
        // just outbox then sent rows.
        return getSentItemCount() > 0 && (mShowSentTitle || getOutboxTitleCount() > 0) ? 1 : 0;
    }

    @Override
    protected RecyclerView.ViewHolder createFilteredViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_OUTBOX:
                return new OutboxViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_selectable, parent, false));

            case VIEW_TYPE_SENT:
                return new SentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_sentitem, parent, false));

            case VIEW_TYPE_TITLE:
                return new TitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_outbox_sent_title, parent, false));
        }
        // An unknown view type yields no holder.
        return null;
    }

    @Override
    protected void setListeners(final RecyclerView.ViewHolder holder, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_OUTBOX:
                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition is read at click time, so the cursor index follows
                        // the current layout rather than the position at bind time.
                        mOutboxCursor.moveToPosition(holder.getAdapterPosition() - getOutboxTitleCount());
                        mListener.onOutboxItemClicked(mOutboxCursor);
                    }

                });

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Passes an outbox cursor index, not an adapter position. The listener's
                        // result consumes the event, so no click follows to undo the selection.
                        return mItemLongClickListener.onItemLongClick(holder.getAdapterPosition() - getOutboxTitleCount());
                    }
                });
                break;

            case VIEW_TYPE_SENT:
                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Subtracts every row before the sent section; with the example counts,
                        // position 5 maps to sent index 5 - 1 - 1 - 3 = 0.
                        mSentCursor.moveToPosition(holder.getAdapterPosition() - getOutboxTitleCount() - getSentTitleCount() - getOutboxItemCount());
                        mListener.onSentItemClicked(mSentCursor);
                    }

                });
                break;
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_OUTBOX:
                final OutboxViewHolder outboxViewHolder = (OutboxViewHolder) holder;
                // From here position is an outbox cursor index, which is what isItemEnabled and
                // isItemSelected receive, matching the index passed on long-click.
                position -= getOutboxTitleCount();
                mOutboxCursor.moveToPosition(position);

                DataRecordMetadata drt = UploadDRsTable.parse(mOutboxCursor);

                outboxViewHolder.textView.setText(drt.getName());
                highlightFilter(outboxViewHolder.textView);
                TextViewCompat.setTextAppearance(outboxViewHolder.textView, mAction.isItemEnabled(position) ? R.style.TextAppearance_ListItemTitle : R.style.TextAppearance_ListItemTitle_Disabled);

                boolean selected = mAction.isItemSelected(position);
                // INVISIBLE rather than GONE keeps the check mark's space, so the text does not
                // shift as selection changes.
                outboxViewHolder.checkMark.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                if (drt.getTimestamp() == 0) {
                    //It means there is no value in timestamp and therefore we don't need to show the timestamp.
                    outboxViewHolder.timestamp.setText("");
                    outboxViewHolder.timestamp.setVisibility(View.GONE);
                } else {
                    Date dt = new Date(drt.getTimestamp());
                    outboxViewHolder.timestamp.setText(DateTimeUtil.formatDateTimeToLocal(dt));
                    outboxViewHolder.timestamp.setVisibility(View.VISIBLE);
                }


                break;

            case VIEW_TYPE_SENT:
                mSentCursor.moveToPosition(position - getOutboxTitleCount() - getSentTitleCount() - getOutboxItemCount());
                // Columns are looked up by name on each bind; the sent cursor must provide name,
                // referenceNumber, sentboxState and lastUpdated.
                final String text = mSentCursor.getString(mSentCursor.getColumnIndex("name"));

                SentViewHolder sentViewHolder = (SentViewHolder) holder;
                // An empty name collapses the title view, and highlighting is applied only when
                // there is text to highlight.
                sentViewHolder.textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
                sentViewHolder.textView.setText(text);
                if (!TextUtils.isEmpty(text)) {
                    highlightFilter(sentViewHolder.textView);
                }

                String referenceNumber = mSentCursor.getString(mSentCursor.getColumnIndex("referenceNumber"));
                String state = mSentCursor.getString(mSentCursor.getColumnIndex("sentboxState"));
                sentViewHolder.referenceNumberView.setText(referenceNumber + " - "+ getSentItemStatusString(sentViewHolder.itemView.getContext(), state));
                String lastUpdatedTimestamp=mSentCursor.getString(mSentCursor.getColumnIndex("lastUpdated"));
                // lastUpdated is held as a string of epoch milliseconds; a null or non-numeric
                // value makes Long.parseLong throw NumberFormatException during binding.
                Date dt = new Date(Long.parseLong(lastUpdatedTimestamp));
                sentViewHolder.lastUpdatedView.setText(DateTimeUtil.formatDateTimeToLocal(dt));

                break;

            case VIEW_TYPE_TITLE:
                TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                // Position 0 is the outbox heading only when that heading exists; otherwise the
                // single title row is the sent heading, as when sent is disabled and
                // mShowSentTitle is set.
                if (position == 0 && getOutboxTitleCount() > 0) {
                    titleViewHolder.title.setText(R.string.outgoing);
                } else {
                    titleViewHolder.title.setText(R.string.sent);
                }
                break;
        }
    }


    private String getSentItemStatusString(Context context, String status) {
        // Matching is exact and case-sensitive; null, empty or unrecognized states all fall
        // through to the empty-status string.
        if (!TextUtils.isEmpty(status)) {
            if (status.equals("Uploaded"))
                return context.getString(R.string.SentItemStatusUploaded);
            else if (status.equals("Processing"))
                return context.getString(R.string.SentItemStatusProcessing);
            else if (status.equals("Error"))
                return context.getString(R.string.SentItemStatusError);
            else if (status.equals("Success"))
                return context.getString(R.string.SentItemStatusSuccess);
        }
        return context.getString(R.string.SentItemStatusEmpty);
    }


    /**
     * Takes an outbox cursor index, not an adapter position, the same index the long-click
     * listener and MultiSelectAction use.
     */
    public boolean isDeletable(int position) {
        mOutboxCursor.moveToPosition(position);
        return UploadDRsTable.parse(mOutboxCursor).isDeletable();
    }


    /**
     * The returned cursor is the one binding and clicks move, so its current row depends on the
     * last operation.
     */
    public Cursor getOutboxCursor() {
        return mOutboxCursor;
    }

    /**
     * Holders look up their views once at creation so binding only sets text and visibility.
     */
    private static class OutboxViewHolder extends RecyclerView.ViewHolder {

        private final TextView textView;
        private final View checkMark;
        private final TextView timestamp;

        private OutboxViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text);
            checkMark = itemView.findViewById(R.id.checkmark);
            timestamp = (TextView) itemView.findViewById(R.id.timestamp);
        }
    }

    private static class SentViewHolder extends RecyclerView.ViewHolder {

        private final TextView textView;
        private final TextView referenceNumberView;
        private final TextView lastUpdatedView;


        private SentViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text);
            referenceNumberView = (TextView)itemView.findViewById(R.id.reference_number_and_state);
            lastUpdatedView = (TextView)itemView.findViewById(R.id.lastupdated);
        }
    }

    private static class TitleViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;

        private TitleViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
        }
    }

    /**
     * Each callback receives the section's cursor already moved to the clicked row; that cursor is
     * shared with binding, so its position can change after the call returns.
     */
    interface Listener {
        void onOutboxItemClicked(Cursor cursor);

        void onSentItemClicked(Cursor cursor);
    }
}
