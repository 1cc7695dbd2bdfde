/*
 * Loads an artist's affiliated artists as one JSON document and flattens it into rows, with a
 * heading row before each non-empty group. Every page request uses the same URL whatever start and
 * count are. parseJson fills the row list and sets the total from the current count plus its own
 * return value.
 */
package com.rendador.rhapsody.ui;

import android.app.Activity;
import android.widget.ListView;

import com.rendador.basic.R;
import com.rendador.data.Artist;
import com.rendador.data.GenericColumnData;
import com.rendador.data.JSONDataCursor;
import com.rendador.rhapsody.data.RhapsodyArtist;
import com.rendador.rhapsody.net.ImageTypeSize;
import com.rendador.rhapsody.net.RhapsodyServer;
import com.rendador.rhapsody.net.RhapsodyUrlManager;
import com.rendador.util.FileBackedMemoryCacheMap;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtistListCursor extends JSONDataCursor { 

    /**
     * Row cap and page size handed to the base cursor.
     */
    private final static int MAX_ITEMS = 400;
    private final static int FETCH_SIZE = 20;
    
    private final String artistId;
    
    public ArtistListCursor(Activity parent, 
            ListView owner, Artist artist) {
        super(parent, owner, R.drawable.default_artist_list, FETCH_SIZE, MAX_ITEMS, 0);
        
        this.artistId = artist.getArtistId();
        this.urlMgr = RhapsodyServer.getInstance().getUrlMgr();
        
        // Thumbnails go through the shared file-backed radio artist cache.
        setThumbCache(FileBackedMemoryCacheMap.radioArtistCache);
    }
    
    public Artist getData() {
        return (Artist) super.getData();
    }
    
    private final RhapsodyUrlManager urlMgr;

    /**
     * start and count are ignored, so every page asks for the same whole document.
     */
    public String getDataUrl(int start, int count) {
        return urlMgr.buildGetAffiliatedArtistsUrl(artistId);
    }
    
    public int parseJson(JSONObject json, List<GenericColumnData> data, int start, int count) {
        
        int rowsAdded = 0;
        if (json != null) {
            // rowsAdded is the number of top-level keys in the response. An empty object skips
            // parsing and adds 0.
            rowsAdded = json.length();
            if (rowsAdded != 0) {
                try {
                    // Groups are added in this fixed order, each under its own heading. A missing
                    // or empty group adds nothing.
                    addArray(data, json, "contemporaryArtists", R.string.artist_contemporaries);
                    addArray(data, json, "followingArtists", R.string.artist_followers);
                    addArray(data, json, "influencingArtists", R.string.artist_influencers);
                    addArray(data, json, "relatedProjects", R.string.artist_projects);
                    
                } catch (Exception e) {
                    log.error(getClass(), "parseJson: " + json + ":");
                    log.error(getClass(), e);
                }
            }
        }
        
        totalResults.set(getCount() + rowsAdded);
        
        return rowsAdded;
    }
    
    /**
     * Appends one heading row from the string resource, then one row per artist carrying its
     * list-size image URL. An element that is not an object throws from the cast, and parseJson's
     * handler catches it.
     */
    private void addArray(List<GenericColumnData> data, JSONObject json, String key, int header) throws JSONException {
        JSONArray jartists = json.optJSONArray(key);
        if (jartists != null) {
            int tat = jartists.length();
            if (tat > 0) {
                data.add(new GenericColumnData(activity.getString(header)));
                
                for (int i = 0; i < tat; ++i) {
                    JSONObject jartist = (JSONObject) jartists.get(i);
                    Artist artist = new RhapsodyArtist(jartist);
                    data.add(new GenericColumnData(artist, ImageTypeSize.ArtistList.getUrl(artist.getArtistId())));
                }
            }
        }
    }
}
