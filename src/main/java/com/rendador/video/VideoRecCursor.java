/*
 * Cursor that serves an in-memory VideoList instead of fetching from a URL: isQueryCursor returns
 * false, and the URL and JSON hooks throw if called. localFetch turns every video into a row
 * pairing the Video with its small image URL, and thumbnails go through the shared video cache.
 */
package com.rendador.video;

import android.app.Activity;
import android.widget.ListView;

import com.rendador.basic.R;
import com.rendador.data.GenericColumnData;
import com.rendador.data.JSONDataCursor;
import com.rendador.ui.data.Video;
import com.rendador.ui.data.VideoList;
import com.rendador.util.FileBackedMemoryCacheMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VideoRecCursor extends JSONDataCursor {

    private static final int FETCH_SIZE = 30;
    private static final int MAX_ITEMS = 1000;
    
    private VideoList videos;
    
    public VideoRecCursor(Activity activity, ListView listView, VideoList videos) {
        super(activity, listView, R.drawable.default_artist_list, FETCH_SIZE, MAX_ITEMS, 0);
        this.videos = videos;
        setThumbCache(FileBackedMemoryCacheMap.videoCache);
    }

    @Override
    protected boolean isQueryCursor() {
        return false;
    }

    @Override
    public String getDataUrl(int offset, int limit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int parseJson(JSONObject result, List<GenericColumnData> data, int offset, int limit) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    protected int localFetch(int offset, int limit, ArrayList<GenericColumnData> data) {
        // offset and limit are not used; each call appends the whole list, e.g. 12 videos give 12
        // rows and a total of 12.
        for (Video video : videos) {
            data.add(toData(video));
        }
        int totalRecs = data.size();
        // The row count is stored in totalResults, and the same count is returned.
        totalResults.set(totalRecs);
        return totalRecs;
    }
    
    private GenericColumnData toData(Video video) {
        return new GenericColumnData(video, video.getImageURLSmall());
    }

}
