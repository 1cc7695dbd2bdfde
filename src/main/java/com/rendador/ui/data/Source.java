/*
 * Pairs a source type with a source id, both kept as strings, and passes them through a Parcel.
 */
package com.rendador.ui.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Source implements Parcelable {
	protected String sourceType;
	protected String sourceId;

	public static final Parcelable.Creator<Source> CREATOR = new Parcelable.Creator<Source>() {
		public Source createFromParcel(Parcel in) {
			return new Source(in);
		}

		public Source[] newArray(int size) {
			return new Source[size];
		}
	};

	public Source(String type, String id) {
		sourceType = type;
		sourceId = id;
	}

	/**
	 * Fields are read in the order writeToParcel writes them: type, then id. Changing one side
	 * alone would swap the values.
	 */
	public Source(Parcel parcel) {
		super();
		sourceType = parcel.readString();
		sourceId = parcel.readString();
	}

	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(sourceType);
		parcel.writeString(sourceId);
	}

	public int describeContents() {
		return 0;
	}

	public String getSourceType() {
		return sourceType;
	}

	public String getSourceId() {
		return sourceId;
	}

	@Override
	public String toString() {
		return super.toString() + ": sourceType = " + sourceType + ", sourceId = " + sourceId;
	}
}
