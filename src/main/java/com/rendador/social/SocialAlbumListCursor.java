/*
 * Loads album lists from the server into a list view in batches of 20, asking the owning
 * SocialListActivityBase for each page's URL and turning every album in a reply into one row whose
 * image is the album's small picture.
 */
package com.rendador.social;

import android.widget.ListView;

import com.rendador.basic.RendaDorR;
import com.rendador.data.Album;
import com.rendador.data.GenericColumnData;
import com.rendador.data.JSONDataCursor;
import com.rendador.log.Logger;
import com.rendador.util.Server;

import java.util.List;

import org.json.JSONObject;

public class SocialAlbumListCursor extends JSONDataCursor {
    
    private static final Logger log = Logger.getRootLogger();
    
    private static final int BATCH_SIZE = 20;
    
    public SocialAlbumListCursor(SocialListActivityBase activityArg, ListView listView, int maxSize) {
        super(activityArg, listView, RendaDorR.drawable.default_album_list, BATCH_SIZE, maxSize, 0);
    }
    
    public Album getAlbum()
    {
        return (Album)getData();
    }
    
    public String getDataUrl(int start, int count)
    {
        // The cursor's activity must be a SocialListActivityBase, or this cast throws.
        SocialListActivityBase sla = (SocialListActivityBase)activity;
        return sla.getDataUrl(start, count);
    }
    
    /*
     * How you parse the json data into GenericColumnData.
     */
    public int parseJson(JSONObject jdata, List<GenericColumnData> resultStorage, int resultsSize, int batchSize)
    {
        // Returns the number of albums added; null data or an unparsable reply gives 0.
        int idx = 0;
        if (jdata != null) {
            Server.AlbumResponse ar;
            ar = Server.parseAlbumResponse(jdata);
            if ((ar != null) && (ar.albums != null)) {
                idx = ar.albums.size();

                for (Album album : ar.albums) {
                    GenericColumnData gcd = new GenericColumnData(album, album.getImageURLSmall());
                    resultStorage.add(gcd);
                }
            }
            boolean haveMore = ((ar != null) && ar.more);
            // The total is fixed once the server reports no more or a batch comes back short: with
            // 40 rows already loaded, a reply of 7 sets it to 47.
            if ((!haveMore) || (idx < batchSize)) {
                totalResults.set(getCount() + idx);
            }
        }
        return idx;
    }
    
}
