/*
 * Holds the settings for one data source query: the data source id, its headers, a reference
 * position, a sort column and order, and per-column filter values. Instances are Parcelable, so
 * the Parcel constructor must read fields in exactly the order writeToParcel writes them: id,
 * headers, position, sort column, sort order, then filters. Filters travel as a count followed by
 * that many header and value pairs.
 */
package com.cytario.prontoforms;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.cytario.prontoforms.utils.LangUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSourceQueryParams implements Parcelable {

    public static final Creator<DataSourceQueryParams> CREATOR = new Creator<DataSourceQueryParams>() {
        @Override
        public DataSourceQueryParams createFromParcel(Parcel source) {
            return new DataSourceQueryParams(source);
        }

        @Override
        public DataSourceQueryParams[] newArray(int size) {
            return new DataSourceQueryParams[size];
        }
    };

    private String mDataSourceId;
    private List<DataSourceHeader> mHeaders;
    private LatLng mRelativePosition;
    private DataSourceHeader mSortedColumn;
    private String mSortedOrder;
    /**
     * Keys compare by DataSourceHeader's equals and hashCode, so each column holds at most one
     * filter value; readFilters replaces this map when unparcelling.
     */
    private Map<DataSourceHeader, String> mFilters = new HashMap<>();

    protected DataSourceQueryParams(Parcel in) {
        mDataSourceId = in.readString();
        mHeaders = in.createTypedArrayList(DataSourceHeader.CREATOR);
        mRelativePosition = in.readParcelable(LatLng.class.getClassLoader());
        mSortedColumn = in.readParcelable(DataSourceHeader.class.getClassLoader());
        mSortedOrder = in.readString();
        readFilters(in);
    }

    /**
     * Only the id is set here; headers, position and sort settings stay null until their setters
     * run.
     */
    public DataSourceQueryParams(String dataSourceId) {
        this.mDataSourceId = dataSourceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDataSourceId() {
        return mDataSourceId;
    }

    public List<DataSourceHeader> getHeaders() {
        return mHeaders;
    }

    public void setHeaders(List<DataSourceHeader> headers) {
        this.mHeaders = headers;
    }

    public LatLng getRelativePosition() {
        return mRelativePosition;
    }

    public void setRelativePosition(LatLng relativePosition) {
        this.mRelativePosition = relativePosition;
    }

    public DataSourceHeader getSortedColumn() {
        return mSortedColumn;
    }

    public void setSortedColumn(DataSourceHeader sortedColumn) {
        this.mSortedColumn = sortedColumn;
    }

    public String getSortedOrder() {
        return mSortedOrder;
    }

    public void setSortedOrder(String sortedOrder) {
        this.mSortedOrder = sortedOrder;
    }

    /**
     * Returns the live map, so changes made through it alter this object.
     */
    public Map<DataSourceHeader, String> getFilters() {
        return mFilters;
    }

    public void addFilter(DataSourceHeader column, String value) {
        // An empty value clears that column's filter instead of storing it, and a repeat call for
        // the same column replaces its earlier value.
        if (LangUtils.isEmpty(value)) {
            mFilters.remove(column);
        } else {
            mFilters.put(column, value);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDataSourceId);
        // writeTypedList records a null list as a marker that createTypedArrayList turns back into
        // null, so unset headers survive the round trip.
        dest.writeTypedList(mHeaders);
        dest.writeParcelable(mRelativePosition, flags);
        dest.writeParcelable(mSortedColumn, flags);
        dest.writeString(mSortedOrder);
        writeFilters(dest, flags);
    }

    private void writeFilters(Parcel dest, int flags) {
        dest.writeInt(mFilters.size());
        for (Map.Entry<DataSourceHeader, String> filter : mFilters.entrySet()) {
            dest.writeParcelable(filter.getKey(), flags);
            dest.writeString(filter.getValue());
        }
    }

    private void readFilters(Parcel in) {
        int size = in.readInt();
        // Presized to the written count; a count of 3 means three header reads, each followed by
        // its value, in write order.
        mFilters = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            mFilters.put((DataSourceHeader) in.readParcelable(DataSourceHeader.class.getClassLoader()), in.readString());
        }
    }

}
