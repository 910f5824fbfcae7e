/*
 * Carries an error's title, message, details and modal flag between Android components through a
 * Parcel. writeToParcel writes the fields in the same order that the Parcel constructor reads them
 * back, and the platform rebuilds instances through CREATOR.
 */
package com.cytario.prontoforms;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error as shown to the user: title (null for the default), message, details, and whether it
 * must be shown in a dialog.
 */
public class PresentableError implements Parcelable {

    public String title;
    public String message;
    public String details;
    public boolean isModal;

    public PresentableError() {
    }

    protected PresentableError(Parcel in) {
        title = in.readString();
        message = in.readString();
        details = in.readString();
        isModal = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // These writes must stay in the same order as the reads in the Parcel constructor.
        // Swapping two strings here would silently swap those fields on the receiving side.
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(details);
        dest.writeInt(isModal ? 1 : 0);
    }

    public static final Creator<PresentableError> CREATOR = new Creator<PresentableError>() {
        @Override
        public PresentableError createFromParcel(Parcel in) {
            return new PresentableError(in);
        }

        @Override
        public PresentableError[] newArray(int size) {
            return new PresentableError[size];
        }
    };
}
