/*
 * Builds tracks from JSON and marks each one with the Amazon vendor, either from the track object
 * and id key alone or with the artist, album, year and images supplied.
 */
package com.rendador.amazon;

import com.rendador.ui.data.Track;
import com.rendador.util.Server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonTrack extends Track {
    
    public AmazonTrack(JSONObject json, String idkey) throws JSONException {
        super(json, idkey, null);
        // The vendor is set after super returns, so it replaces any vendor the parent constructor
        // assigned.
        this.vendor = Server.Vendor.AMAZON;
    }
    
    public AmazonTrack(JSONObject json, String artist, String album, int year, JSONArray images, String idkey) throws JSONException {
        super(json, artist, album, year,  images,idkey);
        this.vendor = Server.Vendor.AMAZON;
    }
}
