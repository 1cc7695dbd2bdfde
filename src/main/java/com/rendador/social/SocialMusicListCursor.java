/*
 * Pages social track listings into a list view: each batch URL comes from the hosting
 * SocialListActivityBase, each JSON reply is parsed into Track rows, and an adapter reads those
 * tracks back through getTrack. Thumbnails share the file-backed track cache.
 */
package com.rendador.social;

import android.widget.ListView;

import com.rendador.basic.RendaDorR;
import com.rendador.data.GenericColumnData;
import com.rendador.data.JSONDataCursor;
import com.rendador.log.Logger;
import com.rendador.ui.data.Track;
import com.rendador.ui.data.TrackList;
import com.rendador.util.FileBackedMemoryCacheMap;
import com.rendador.util.Server;

import java.util.List;

import org.json.JSONObject;

public class SocialMusicListCursor extends JSONDataCursor {
    
    private static final Logger log = Logger.getRootLogger();
    private static final int BATCH_SIZE = 20;
    
    protected boolean isArtist;
       
    /**
     * Shows the artist or album placeholder image depending on isArtist, and loads rows in batches
     * of BATCH_SIZE.
     */
    public SocialMusicListCursor(SocialListActivityBase activity, ListView view, boolean isArtist, int totalResults) {
            super(activity, view, isArtist ? RendaDorR.drawable.default_artist_list : RendaDorR.drawable.default_album_list, BATCH_SIZE, totalResults, 0);
            this.isArtist = isArtist;
            setThumbCache(FileBackedMemoryCacheMap.trackCache);
    }
    
    public Track getTrack() {
        return (Track)getData();
    }
    
    public TrackList getAllTracks() {
        TrackList ret = new TrackList(rowData.size());
        for (GenericColumnData columnData: rowData) {
            ret.add((Track)(columnData.getCoreData()));
        }
        return ret;
    }
    
    @Override
    public String getDataUrl(int start, int numToLoad) {
        return ((SocialListActivityBase)activity).getDataUrl(start, numToLoad);
    }

    @Override
    public int parseJson(JSONObject json, List<GenericColumnData> dataStorage, int startSize, int numToLoad) {
        int ret = 0;
        if (json != null) {
            Server.TrackResponse resp = Server.parseTrackResponse(json);
            if (resp != null && resp.tracks != null) {
                ret = resp.tracks.size();
                for (Track tr:resp.tracks) {
                    GenericColumnData data = new GenericColumnData(tr, tr.getImageURLSmall());
                    dataStorage.add(data);
                }
            }
            // Pins the total once the server says there is no more or sends a short batch: with
            // getCount() at 40 and 7 tracks back from a request for 20, the total becomes 47.
            if (!(resp != null && resp.more) || ret < numToLoad) {
                totalResults.set(getCount() + ret);
            }
        }
        return ret;
    }
}
