package com.rendador.servicelayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import java.util.ArrayList;
import java.util.List;

/**
 * The pending tag edits as kept in the "tracksTagsChanged" preference:
 * {"tagTracks":[{...}, ...]}.
 */
public class TrackTagChangeArray {
    private static final String KEY = "tagTracks";

    private final ArrayList<TrackTagChange> tagTracks = new ArrayList<TrackTagChange>();

    public TrackTagChangeArray() {
    }

    public TrackTagChangeArray(JSONObject json) throws JSONException {
        JSONArray arr = json.optJSONArray(KEY);
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                tagTracks.add(new TrackTagChange(arr.getJSONObject(i)));
            }
        }
    }

    /**
     * The list itself, so callers add and remove edits in place.
     */
    public List<TrackTagChange> getTagTracks() {
        return tagTracks;
    }

    public void toJson(JSONStringer stringer) throws JSONException {
        stringer.object();
        stringer.key(KEY).array();
        for (TrackTagChange c : tagTracks) {
            c.toJson(stringer);
        }
        stringer.endArray();
        stringer.endObject();
    }
}
