/*
 * Wraps a parcelable payload or a heading string for a column view, plus thumbnail data, and can
 * travel through a Parcel. The Parcel constructor reads fields in exactly the order writeToParcel
 * writes them (_id, heading, coreData, thumbUrl, bitmap), so both must change together; thumb is
 * not written and is null after unparceling.
 */
package com.rendador.data;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 
 * Class holding column data used in the generic column view.
 */
public class GenericColumnData implements Parcelable {
	protected Parcelable coreData;
	protected Drawable thumb;
	protected Bitmap bitmap;
	public String heading;
	protected int _id;
	public String thumbUrl;
	private static final ClassLoader loader = GenericColumnData.class.getClassLoader();
	
	public static final Parcelable.Creator<GenericColumnData> CREATOR
	= new Parcelable.Creator<GenericColumnData>() {
		public GenericColumnData createFromParcel(Parcel source) {
			return new GenericColumnData(source);
		}
		
		public GenericColumnData[] newArray(int size) {
			return new GenericColumnData[size];
		}
	};

	public static final String HTTP_PREFIX = "http://";
	
	private static final int PREFIX_LENGTH = HTTP_PREFIX.length();
	
	public GenericColumnData(Parcelable data, String thumbUrl) {
		this.coreData = data;
		if (thumbUrl != null && thumbUrl.length() > 0) {
			if (thumbUrl.startsWith(HTTP_PREFIX)) {
				this.thumbUrl = thumbUrl.substring(PREFIX_LENGTH);
			}
		}
	}
	
	public GenericColumnData(String heading) {
		this.heading = heading;
	}
	
	public GenericColumnData(Parcel source) {
		_id = source.readInt();
		heading = source.readString();
		coreData = source.readParcelable(loader);
		thumbUrl = source.readString();
		bitmap = (Bitmap)source.readParcelable(loader);
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_id);
		dest.writeString(heading);
		dest.writeParcelable(coreData, flags);
		dest.writeString(thumbUrl);
		dest.writeParcelable(bitmap, flags);
	}

	public int describeContents() {
		return 0;
	}
	
	public String getHeading() {
		return this.heading;
	}
	
	/**
	 * An entry counts as a heading whenever heading is non-null, as set by the String constructor.
	 */
	public boolean isHeading() {
		return (heading != null);
	}
	
	public Parcelable getCoreData() {
		return coreData;
	}
	
	public void setCoreData(Parcelable data) {
		this.coreData = data;
	}
}
