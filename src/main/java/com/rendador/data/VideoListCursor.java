/*
 * Pages through a video list for a selection screen, reusing the shared item list cursor with a
 * default artist image, an artist-sized button and the shared video thumbnail cache. parseJson
 * turns each entry of the response's "videos" array into a row that pairs the Video with its small
 * image URL. After parsing it decides whether the total number of results is now known and records
 * it in the base class's totalResults.
 */
package com.rendador.data;

import android.widget.ListView;

import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.ui.data.Video;
import com.rendador.util.BitmapCache;
import com.rendador.util.FileBackedMemoryCacheMap;
import com.rendador.widget.SelectItemsActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoListCursor extends ItemListCursor {
    private static final Logger log = Logger.getRootLogger();

    public VideoListCursor(SelectItemsActivity activity, ListView listView, final DataListener broadCastListener, boolean clearCache) {
        super(activity, listView, R.drawable.default_artist_list, broadCastListener, clearCache);
    }

    protected int getButtonSize() {
        return R.dimen.artist_list_button_dimension;
    }

    protected BitmapCache getThumbCacheMap() {
        return FileBackedMemoryCacheMap.videoCache;
    }

    /**
     * Appends one row per video to dataList and returns the number of rows added.
     */
    public int parseJson(JSONObject jsonResponse, List<GenericColumnData> dataList, int startingSize, int listSize) {
        int datasize = 0;
        boolean  more = false;
        if (jsonResponse != null) {
            try {
                // A missing "more" key throws here, leaving more false and no rows added, so the
                // total is then fixed at the current count.
                more = jsonResponse.getBoolean("more");

                JSONArray whichThingsToGet = jsonResponse.optJSONArray("videos");
                Video video;
                if (whichThingsToGet != null) {
                    for (int i = 0, len = whichThingsToGet.length(); i < len; i++) {
                        // A bad entry stops the loop; rows added before it stay in dataList and
                        // are counted in datasize.
                        JSONObject object = (JSONObject) whichThingsToGet.get(i);
                        video = new Video(object);
                        GenericColumnData genericColumnData = new GenericColumnData(video, video.getImageURLSmall());
                        dataList.add(genericColumnData);
                        datasize++;
                    }
                }
            } catch (Exception e) {
                log.error("VideoListCursor.parseJson: " + jsonResponse + ":", e);
            }
        }
        // if I get the right # of videos back then assume there are more videos than I
        // asked for.
        if (!more || datasize < listSize) {
            // The total becomes the rows already counted plus this page, e.g. 40 existing rows and
            // 12 new ones with listSize 20 give 52.
            super.totalResults.set(getCount() + datasize);
        }
        return datasize;
    }
}
