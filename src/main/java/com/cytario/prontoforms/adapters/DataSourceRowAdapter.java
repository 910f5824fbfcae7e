/*
 * Lays out one data source row as a horizontal list of value cells, one per DataSourceValue in
 * mRow. Distance cells convert a stored cosine into a formatted distance. Data record cells show a
 * link-colored label, and a tap on one sends a download Request built from an
 * "identifier/documentIdentifier" value. Other cells forward taps to the listener passed to the
 * constructor. Each cell's width uses the same calculateColumnWidth call as the header adapter,
 * fed by the same per-identifier scale factors.
 */
package com.cytario.prontoforms.adapters;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytario.forms.DataSourceRow;
import com.cytario.forms.manage.ApplicationManager;
import com.cytario.forms.manage.Request;
import com.cytario.prontoforms.DataSourceHeader;
import com.cytario.prontoforms.DataSourceValue;
import com.cytario.prontoforms.DataSourceViewerFragment;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.utils.DistanceUtil;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.ViewUtils;

import java.util.HashMap;
import java.util.Map;

public class DataSourceRowAdapter extends RecyclerView.Adapter<DataSourceRowAdapter.DataSourceRowViewHolder> {

    private DataSourceRow   mRow;
    private View.OnClickListener mListener;

    private Map<String, Float> mScaleFactors = new HashMap<>();

    /**
     * Passed to calculateColumnWidth in the same position where the header adapter passes its
     * hideTitle flag.
     */
    private boolean mLookup;
    
    /**
     * Neither setter notifies the adapter, so the caller must refresh for a new row or new scale
     * factors to show.
     */
    public void setRow(DataSourceRow row) {
        mRow = row;
    }

    public void setScaleFactors(Map<String, Float> scaleFactors) {
        mScaleFactors = scaleFactors;
    }

    public DataSourceRowAdapter(View.OnClickListener listener, boolean lookup) {
        mListener = listener;
        mLookup   = lookup;
    }

    @Override
    public DataSourceRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_data_source_row, parent, false);
        return new DataSourceRowViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(DataSourceRowViewHolder holder, int position) {
        final DataSourceValue value = mRow.getValues().get(position);

        // The default tap forwards to the constructor's listener. Data record cells replace this
        // with their own download handler further down.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClick(v);
            }
        });

        boolean distance = value.getHeader().getIdentifier().equals("distance");

        if (distance) {
            // An empty stored value shows a blank cell instead of failing in parseDouble.
            if (LangUtils.isEmpty(value.getValue())) {
                holder.mValue.setText("");
            } else {
                // Distances are stored as un-scaled (raw) cosine values. The cosine value should be
                // converted to metres (multiply by the radius of the earth in meters) and then the
                // result converted to a distance (e.g. 56.93m).
                // Math.acos(double d) returns the arc cosine of an angle, in the range of 0.0 through pi.
                double cos = Double.parseDouble(value.getValue());

                // For example, a cos of 1.0 gives acos 0 and 0 m. A cos of 1 − 5e-11 gives about
                // 1e-5 radians, which is about 63.71 m and rounds to 64.
                double dist = Math.round(Math.acos(cos) * 6.371E06);

                holder.mValue.setText(DistanceUtil.format(dist));
            }
        } else {
            // type is null when the header has no metadata. instanceof is then false, and the cell
            // is drawn as a plain value.
            DataSourceHeader.Type type = (value.getHeader().getMetadata() != null)
                    ? value.getHeader().getMetadata().getType()
                    : null;

            boolean isRecord = type instanceof DataSourceHeader.DataRecord;

            int color = isRecord
                    ? R.color.link
                    : R.color.data_source_viewer_value;

            holder.mValue.setTextColor(ContextCompat.getColor(holder.mValue.getContext(), color));

            String displayValue = value.getValue();

            if (isRecord) {
                DataSourceHeader.DataRecord field = (DataSourceHeader.DataRecord) type;

                // A display text set on the field takes priority. Otherwise the part before the
                // first "/" is shown.
                if (field.getValueDisplayText() != null) {
                    displayValue = field.getValueDisplayText();
                } else {
                    if (value.getValue().contains("/")) {
                        // The limit of -1 keeps trailing empty parts, so "123/" splits into "123"
                        // and "", and parts[1] exists whenever the value contains "/".
                        displayValue = value.getValue().split("/", -1)[0];
                    }
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For a value of "123/456", the Download request gets identifier "123" and
                        // document identifier "456". Values without "/" do nothing on tap.
                        if (value.getValue().contains("/")) {
                            Request request = new Request.Download();

                            String[]  parts   = value.getValue().split("/", -1);
                            request.setIdentifier(parts[0]);
                            request.setDocumentIdentifier(parts[1]);

                            ApplicationManager.getInstance().processRequest(request);
                        }
                    }
                });
            }

            holder.mValue.setText(displayValue);
        }

        // A missing scale entry passes null. onlyValue is true when the row has a single value.
        Float scale = mScaleFactors.get(value.getHeader().getIdentifier());

        boolean onlyValue = (mRow.getValues().size() == 1);

        int width = DataSourceViewerFragment.calculateColumnWidth(holder.itemView.getContext(), scale, onlyValue, mLookup, distance);

        ViewUtils.setWidth(holder.itemView, width);
    }

    @Override
    public int getItemCount() {
        // With no row set, the list is empty.
        return (mRow != null) ? mRow.getValues().size() : 0;
    }

    class DataSourceRowViewHolder extends RecyclerView.ViewHolder {

        private final TextView mValue;

        DataSourceRowViewHolder(View itemView) {
            super(itemView);

            this.mValue = (TextView) itemView.findViewById(R.id.value);
        }
    }
}
