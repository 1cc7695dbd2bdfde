/*
 * Wraps a Track as a list item for video display. It exposes the track's gsid as the id and passes
 * title, location, small image URL and buy URL through unchanged. It parcels by writing only the
 * Track, so its parcel form is the Track's own.
 */
package com.rendador.ui.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Video implements Parcelable, ItemListData {
	private Track track;
	
	public Video(JSONObject json) throws JSONException {
		track = new Track(json, null, null);
	}

	public Video(Track t) {
		track = t;
	}
	
	/**
	 * Reads back exactly what writeToParcel writes, through Track's creator.
	 */
	public Video(Parcel parcel) {
		track = Track.CREATOR.createFromParcel(parcel);		
	}

	/**
	 * The flags argument is ignored, and the Track is always written with 0.
	 */
	public void writeToParcel(Parcel parcel, int arg1) {
		track.writeToParcel(parcel,0);
	}

	public int describeContents() {
		return 0;
	}

	public static final Creator<Video> CREATOR = new Creator<Video>() {
       public Video createFromParcel(Parcel source) {
           return new Video(source);
       }
       public Video[] newArray(int size) {
           return new Video[size];
       }
   };

   public long getId() { return track.getGsid(); }
   public String getTitle() { return track.getTitle(); }
   public String getLocation() { return track.getLocation(); }
   public String getImageURLSmall() { return track.getImageURLSmall(); }
   public String getBuyURL() { return track.getBuyURL(); }
}
