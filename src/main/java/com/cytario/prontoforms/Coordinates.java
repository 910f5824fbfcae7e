/*
 * Immutable latitude and longitude that can travel in a Parcel, with value equality and a
 * "lat,lng" string form.
 */
package com.cytario.prontoforms;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A latitude/longitude pair passed between screens (map pickers, sketch pads, photo location).
 */
public class Coordinates implements Parcelable {

    public final double latitude;
    public final double longitude;

    public Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Reads latitude then longitude, the order writeToParcel writes them; swapping either side
     * swaps the two values.
     */
    protected Coordinates(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Coordinates)) {
            return false;
        }
        Coordinates other = (Coordinates) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, matching hashCode,
        // which also works on the raw bits.
        return Double.compare(latitude, other.latitude) == 0
                && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
        // Folds the 64-bit mix into an int by XORing its high and low halves.
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        // For example, latitude 43.5 and longitude -79.25 give "43.5,-79.25".
        return latitude + "," + longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Creator<Coordinates> CREATOR = new Creator<Coordinates>() {
        @Override
        public Coordinates createFromParcel(Parcel in) {
            return new Coordinates(in);
        }

        @Override
        public Coordinates[] newArray(int size) {
            return new Coordinates[size];
        }
    };
}
