/*
 * Builds the header row of a data source table, one cell per column, each with a title, a sort
 * arrow and a filter box. Tapping a cell flips or sets the sort column and direction, reports it
 * through OnOrderChangeListener, and rebinds every cell so the arrow moves. Typing in a filter box
 * updates the shared mFilters map and reports the change through OnFilterChangeListener. The clear
 * button only empties the text and lets the same watcher do the rest. Cell widths come from
 * DataSourceViewerFragment.calculateColumnWidth using per-identifier scale factors.
 */
package com.cytario.prontoforms.adapters;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytario.prontoforms.DataSourceHeader;
import com.cytario.prontoforms.DataSourceViewerFragment;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.ViewUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSourceHeadersAdapter extends RecyclerView.Adapter<DataSourceHeadersAdapter.DataSourceHeaderViewHolder> {

    public interface OnOrderChangeListener {
        void onOrderChanged(DataSourceHeader header, String order);
    }
    public interface OnFilterChangeListener {
        void onFilterChanged(DataSourceHeader header, String filter);
    }

    /**
     * When true, each holder hides its title, the title and sort part of binding is skipped, and
     * header taps do nothing. It is only set in the constructor.
     */
    private boolean mHideTitle;

    private OnOrderChangeListener  mOrderChangeListener;

    private OnFilterChangeListener mFilterChangeListener;

    private List<DataSourceHeader> mHeaders;

    /**
     * The current sort column and its direction, "ASC" or "DESC". Both setOrdering and header taps
     * update them.
     */
    private DataSourceHeader mSortedColumn;
    private String           mSortedOrder;

    /**
     * Filter text per column. The watcher removes an entry rather than storing an empty string.
     */
    private Map<DataSourceHeader, String> mFilters       = new HashMap<>();
    /**
     * Keyed by header identifier. A column with no entry yields a null scale for the width
     * calculation.
     */
    private Map<String, Float>   mScaleFactors = new HashMap<>();

    public void setHeaders(List<DataSourceHeader> headers) {
        mHeaders = headers;

        notifyDataSetChanged();
    }

    /**
     * Does not notify the adapter, so the new arrow and colors appear only on the next bind.
     */
    public void setOrdering(DataSourceHeader column, String orderBy) {
        mSortedColumn = column;
        mSortedOrder  = orderBy;
    }

    /**
     * Stores the given map itself rather than a copy, so filter edits made in this adapter also
     * land in the caller's map. It does not trigger a rebind.
     */
    public void setFilters(Map<DataSourceHeader, String> filters) {
        mFilters = filters;
    }

    public void setScaleFactors(Map<String, Float> scaleFactors) {
        mScaleFactors = scaleFactors;

        notifyDataSetChanged();
    }

    public DataSourceHeadersAdapter(OnOrderChangeListener orderChangeListener, OnFilterChangeListener filterChangeListener, boolean hideTitle) {
        mOrderChangeListener  = orderChangeListener;
        mFilterChangeListener = filterChangeListener;
        mHideTitle            = hideTitle;
    }

    @Override
    public DataSourceHeaderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DataSourceHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_data_source_header, parent, false));
    }

    @Override
    public void onBindViewHolder(DataSourceHeaderViewHolder holder, int position) {
        DataSourceHeader value = mHeaders.get(position);

        if (!mHideTitle) {
            holder.name.setText((value.getMetadata() != null) ? value.getMetadata().getDisplayText() : null);

            // The arrow points one way for "ASC" and the other way for "DESC" or no order. It is
            // shown only on the sorted column.
            holder.sortOrder.setRotation(("ASC".equals(mSortedOrder)) ? 90.0f : -90.0f);
            holder.sortOrder.setVisibility((value.equals(mSortedColumn)) ? View.VISIBLE : View.GONE);

            int color = (value.equals(mSortedColumn))
                    ? R.color.data_source_viewer_value
                    : R.color.data_source_viewer_header;

            holder.name.setTextColor(ContextCompat.getColor(holder.name.getContext(), color));
        }

        // The "distance" column has no filter box and is passed to the width calculation as a
        // special case.
        boolean distance = value.getIdentifier().equals("distance");

        String filter = mFilters.get(value);

        // This setText also fires the filter watcher. Because the text equals the stored filter,
        // the watcher returns early and reports no change.
        holder.filter.setText(filter);

        holder.clear.setVisibility(LangUtils.isEmpty(filter) ? View.GONE : View.VISIBLE);

        holder.filterContainer.setVisibility(distance ? View.GONE : View.VISIBLE);

        Float scale = mScaleFactors.get(value.getIdentifier());

        // With a single column, onlyValue lets calculateColumnWidth size that one column
        // differently.
        boolean onlyValue = (mHeaders.size() == 1);

        int width = DataSourceViewerFragment.calculateColumnWidth(holder.itemView.getContext(), scale, onlyValue, mHideTitle, distance);

        ViewUtils.setWidth(holder.itemView, width);
    }

    @Override
    public int getItemCount() {
        return (mHeaders == null) ? 0 : mHeaders.size();
    }

    class DataSourceHeaderViewHolder extends RecyclerView.ViewHolder {

        private final TextView  name;
        private final ImageView sortOrder;

        private final EditText filter;
        private final ImageView clear;
        private final ViewGroup filterContainer;

        DataSourceHeaderViewHolder(View itemView) {
            super(itemView);

            this.name = (TextView) itemView.findViewById(R.id.name);

            // Done once here because mHideTitle cannot change after construction.
            if (mHideTitle) {
                name.setVisibility(View.GONE);
            }

            this.sortOrder = (ImageView)itemView.findViewById(R.id.sort_order);

            this.filter = (EditText)itemView.findViewById(R.id.filter);
            this.clear  = (ImageView)itemView.findViewById(R.id.clear);

            this.filterContainer = (ViewGroup) itemView.findViewById(R.id.filter_container);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the header is selected, call the order listener and set the order by of
                    //  the header. This will notify the recycler view that the key has changed and
                    //  update all items (this will rebind all the rows).

                    if (mOrderChangeListener != null && getAdapterPosition() != RecyclerView.NO_POSITION && !mHideTitle) {
                        // Guards against taps while the holder has no adapter position, for
                        // example during layout changes.
                        DataSourceHeader key = mHeaders.get(getAdapterPosition());

                        // Tapping a new column always gives "ASC". Tapping the sorted column flips
                        // it: ASC becomes DESC, and DESC becomes ASC again.
                        String order = "DESC".equals(mSortedOrder) || !key.equals(mSortedColumn)
                                ? "ASC"
                                : "DESC";

                        mSortedColumn = key;
                        mSortedOrder  = order;

                        mOrderChangeListener.onOrderChanged(mSortedColumn, mSortedOrder);

                        // Rebinds every header so the arrow and highlight color leave the old
                        // column.
                        notifyDataSetChanged();
                    }
                }
            });

            filter.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The position check stops a change from being attributed to a detached
                    // holder.
                    if (mFilterChangeListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        DataSourceHeader key = mHeaders.get(getAdapterPosition());

                        String newValue = s.toString();
                        String oldValue = mFilters.get(key);

                        // Skips text that matches the stored filter, such as the setText from
                        // onBindViewHolder, so the listener only hears real edits.
                        if (LangUtils.equalsEmpty(oldValue, newValue)) {
                            return;
                        }

                        // Empty text deletes the filter entry and hides the clear button.
                        // Non-empty text stores it and shows the button.
                        if (LangUtils.isEmpty(newValue)) {
                            mFilters.remove(key);

                            clear.setVisibility(View.GONE);
                        } else {
                            mFilters.put(key, newValue);

                            clear.setVisibility(View.VISIBLE);
                        }

                        mFilterChangeListener.onFilterChanged(key, newValue);
                    }
                }
            });

            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the Editable fires afterTextChanged with empty text, which removes
                    // the filter and notifies the listener.
                    filter.getText().clear();
                }
            });
        }
    }
}
