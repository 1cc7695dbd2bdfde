/*
 * A list of BroadjamTrack, built either empty with a capacity for reading from a Parcel, or from a
 * JSON array.
 */
package com.rendador.broadjam;

import com.rendador.external.android.Images;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadjamTrackList extends ArrayList<BroadjamTrack> {

	public BroadjamTrackList(int size) {
		super(size);
	}
	
	public BroadjamTrackList(JSONArray data, Images images, boolean displayShare) throws JSONException {
		super();
		
		// A null array yields an empty list; each track gets the same Images object and the
		// displayShare flag.
		if (data != null) {
			int len = data.length();
			ensureCapacity(len);
			for (int i = 0; i < len; i++) {
		    	BroadjamTrack track = new BroadjamTrack((JSONObject)data.get(i), displayShare);
		    	track.setImages(images);
		    	add(track);
		    }
		}
	}
}
