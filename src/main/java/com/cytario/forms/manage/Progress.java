/*
 * Immutable progress report that can cross Android component boundaries as a Parcelable. The
 * message-only constructor makes an indeterminate report, with progress and max both 0.
 */
package com.cytario.forms.manage;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A progress message, with a determinate value out of a maximum (both 0 when there is no bar).
 */
public class Progress implements Parcelable {

    private final String mMessage;
    private final int mProgress;
    private final int mMax;

    public Progress(String message) {
        this(message, 0, 0);
    }

    public Progress(String message, int progress, int max) {
        mMessage = message;
        mProgress = progress;
        mMax = max;
    }

    /**
     * Must read in exactly the order writeToParcel writes: message, then progress, then max.
     * Reordering either side would swap the two ints or misread the message.
     */
    protected Progress(Parcel in) {
        mMessage = in.readString();
        mProgress = in.readInt();
        mMax = in.readInt();
    }

    public String getMessage() {
        return mMessage;
    }

    public int getProgressValue() {
        return mProgress;
    }

    public int getMaxValue() {
        return mMax;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mMessage);
        dest.writeInt(mProgress);
        dest.writeInt(mMax);
    }

    /**
     * The Parcelable contract requires this public static field; Android uses it to rebuild
     * instances and arrays.
     */
    public static final Creator<Progress> CREATOR = new Creator<Progress>() {
        @Override
        public Progress createFromParcel(Parcel in) {
            return new Progress(in);
        }

        @Override
        public Progress[] newArray(int size) {
            return new Progress[size];
        }
    };
}
