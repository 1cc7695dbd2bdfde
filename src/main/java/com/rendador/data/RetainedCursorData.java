/*
 * Snapshot of a paged list's state (loaded rows, total result count, a no-data flag, last loaded
 * index and the list's scroll position and offset) that can be written to an Android Parcel and
 * rebuilt from one. The first constructor copies the rows into a new list and reads the atomics'
 * values once, so later changes to them do not reach the snapshot. writeToParcel and the Parcel
 * constructor must keep the same field order: total, last index, position, offset, no-data flag as
 * an int, then the row list.
 */
package com.rendador.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RetainedCursorData implements Parcelable {
	protected int retainedTotalResults;
	
	protected ArrayList<GenericColumnData> retainedRowData;
	protected int retainedLastIndex;
	
	private int retainedListPosition;
	
	private int retainedListOffset;

	protected boolean retainedNoDataAvailable;

	public RetainedCursorData(List<GenericColumnData> rowData, AtomicInteger totalResults, AtomicBoolean noDataAvailable, int lastIndex, int listPosition, int listOffset) {
		retainedRowData = new ArrayList<GenericColumnData>(rowData);
		retainedTotalResults = totalResults.get();
		retainedNoDataAvailable = noDataAvailable.get();
		retainedLastIndex = lastIndex;
		retainedListPosition = listPosition;
		retainedListOffset = listOffset;
	}

	public RetainedCursorData(Parcel parcel) {
		retainedTotalResults = parcel.readInt();
		retainedLastIndex = parcel.readInt();
		retainedListPosition = parcel.readInt();
		retainedListOffset = parcel.readInt();
		// The flag travels as an int, 1 for true and 0 for false, since it is written with
		// writeInt.
		retainedNoDataAvailable = (parcel.readInt() == 1 ? true : false);
		
		retainedRowData = new ArrayList<GenericColumnData>();
		// Rows are read last, matching writeTypedList at the end of writeToParcel.
		parcel.readTypedList(retainedRowData, GenericColumnData.CREATOR);
	}

	public int getRetainedListPosition(){
		return retainedListPosition;
	}

	public int getRetainedListOffset(){
		return retainedListOffset;
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	//	Parcelable interface suppport
	public static final Parcelable.Creator<RetainedCursorData> CREATOR =
		new Parcelable.Creator<RetainedCursorData>() {
		// Used by the Parcelable framework to rebuild the snapshot.
		public RetainedCursorData createFromParcel(Parcel in) {
			return new RetainedCursorData(in);
		}

		public RetainedCursorData[] newArray(int size) {
			return new RetainedCursorData[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(retainedTotalResults);
		out.writeInt(retainedLastIndex);
		out.writeInt(retainedListPosition);
		out.writeInt(retainedListOffset);
		out.writeInt(retainedNoDataAvailable ? 1 : 0);
		out.writeTypedList(retainedRowData);
	}
}
