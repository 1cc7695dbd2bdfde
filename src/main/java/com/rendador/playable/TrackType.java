/*
 * Lists how a track is delivered and makes the enum parcelable by writing its ordinal as an int
 * and reading it back as an index into values().
 */
package com.rendador.playable;

import android.os.Parcel;
import android.os.Parcelable;

public enum TrackType implements Parcelable {
    LOCAL,
    STREAMING,
    PROGRESSIVE,
    NONE;

    
    public static final Parcelable.Creator<TrackType> CREATOR = new Parcelable.Creator<TrackType>() {

        @Override
        public TrackType createFromParcel(Parcel source) {
            int ord = source.readInt();
            // Ordinal-based, so reordering the constants changes what stored parcels mean; an
            // out-of-range int throws ArrayIndexOutOfBoundsException.
            return TrackType.values()[ord];
        }

        @Override
        public TrackType[] newArray(int size) {
            return new TrackType[size];
        }
    };
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}
