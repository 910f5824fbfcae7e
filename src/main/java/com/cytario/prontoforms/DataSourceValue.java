/*
 * Pairs a DataSourceHeader with its string value for one cell of a data source row, and can be
 * written to and rebuilt from a Parcel.
 */
package com.cytario.prontoforms;

import android.os.Parcel;
import android.os.Parcelable;

public class DataSourceValue implements Parcelable {

    private DataSourceHeader mHeader;

    private String mValue;

    public DataSourceValue() {
    }

    /**
     * Reads the header, then the value, mirroring the order writeToParcel writes them; changing
     * one order without the other breaks unparcelling.
     */
    protected DataSourceValue(Parcel in) {
        mHeader = in.readParcelable(DataSourceHeader.class.getClassLoader());
        mValue = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mHeader, flags);
        dest.writeString(mValue);
    }

    public DataSourceHeader getHeader() {
        return mHeader;
    }

    public void setHeader(DataSourceHeader header) {
        this.mHeader = header;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        this.mValue = value;
    }

    /**
     * Android looks up this static CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<DataSourceValue> CREATOR = new Parcelable.Creator<DataSourceValue>() {
        public DataSourceValue createFromParcel(Parcel in) {
            return new DataSourceValue(in);
        }

        public DataSourceValue[] newArray(int size) {
            return new DataSourceValue[size];
        }
    };

}
