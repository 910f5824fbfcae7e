/*
 * Holds one data-source row as an id plus an ordered list of header/value pairs, and moves it
 * across Android Parcels. The key "_id" is kept apart in mId, both in the map constructor and in
 * put, and getMap adds it back, so a map survives a round trip. Named lookups scan the pairs in
 * order.
 */
package com.cytario.forms;

import android.os.Parcel;
import android.os.Parcelable;

import com.cytario.prontoforms.DataSourceHeader;
import com.cytario.prontoforms.DataSourceValue;
import com.cytario.prontoforms.utils.LangUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSourceRow implements Parcelable {

    private String mId;
    private List<DataSourceValue> mValues;

    public DataSourceRow() {
        mValues = new ArrayList<>();
    }
    
    public DataSourceRow(Map<String, String> map) {
        this();
        
        for(Map.Entry<String, String> entry: map.entrySet()){
            // A null key throws NullPointerException here.
            if(entry.getKey().equals("_id")){
                mId = entry.getValue();
            } else {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    protected DataSourceRow(Parcel in) {
        // Must read in the same order writeToParcel writes: the id string, then the typed list.
        mId = in.readString();
        mValues = in.createTypedArrayList(DataSourceValue.CREATOR);
    }

    public static final Creator<DataSourceRow> CREATOR = new Creator<DataSourceRow>() {
        @Override
        public DataSourceRow createFromParcel(Parcel in) {
            return new DataSourceRow(in);
        }

        @Override
        public DataSourceRow[] newArray(int size) {
            return new DataSourceRow[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeTypedList(mValues);
    }
    
    /**
     * Always appends, so a repeated key gives two pairs. getMap then keeps the later value, while
     * getValue returns the earlier one.
     */
    public void put(String key, String value) {
        if(key.equals("_id")) {
            mId = value;
        } else {
            DataSourceValue pair = new DataSourceValue();
            pair.setHeader(new DataSourceHeader(key));
            pair.setValue(value);
            mValues.add(pair);
        }
    }
    
    public Map<String, String> getMap(){
        // One extra slot for the "_id" entry.
        final Map<String, String> map = new HashMap<>(mValues.size() + 1);
        
        // "_id" is always present in the result, even when mId is null.
        map.put("_id", mId);
        
        for (DataSourceValue pair : mValues){
            map.put(pair.getHeader().getIdentifier(), pair.getValue());
        }
        
        return map;
    }

    public String getId() {
        return mId;
    }
    
    public void setId(String id){
        mId = id;
    }
    
    /**
     * Matches header identifiers prefixed with "C", e.g. name "Price" matches header "CPrice".
     * Returns the first matching pair's value, or null if none matches.
     */
    public String getValue(String name) {
        
        for (DataSourceValue pair : mValues){
            if(("C" + name).equals(pair.getHeader().getIdentifier())){
                return pair.getValue();
            }
        }

        return null;
    }

    public boolean hasValue(String name, String value) {
        final String currentValue = getValue(name);
        // Compares the value from getValue, which is null when no header matches, against the
        // given value through LangUtils.equals.
        return LangUtils.equals(currentValue, value);
    }

    public List<DataSourceValue> getValues() {
        // Returns the live list, not a copy.
        return mValues;
    }

    public void add(DataSourceValue value) {
        mValues.add(value);
    }
}
