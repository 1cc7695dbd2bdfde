/*
 * Builds a list of ContestTracks from a JSON array, giving each track the same Images and contest
 * name; a null array yields an empty list.
 */
package com.rendador.contest;

import com.rendador.external.android.Images;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContestTrackList extends ArrayList<ContestTrack> {
    public ContestTrackList(int size) {
        super(size);
    }
    
    public ContestTrackList(JSONArray tracks, Images images, String contestName) throws JSONException {
        if (tracks != null) {            
            int len = tracks.length();
            ensureCapacity(len);
            for (int i = 0; i < len; i++) {
                // Each element must be a JSON object, and a JSONException from any track ends
                // construction.
                ContestTrack track = new ContestTrack((JSONObject)tracks.get(i), contestName);
                track.setImages(images);
                add(track);
            }
        }
    }
}
