/*
 * Fetches items from the server as JSON pages of 20, up to 400 in all, from the featured or the
 * recommended URL depending on the flag. Each item becomes a GenericColumnData row whose thumbnail
 * is the station logo for radio items, with thumbnails held in the station cache. The total is
 * fixed once a page reports no more items or comes back short.
 */
package com.rendador.ui;

import android.app.Activity;
import android.widget.ListView;

import com.rendador.basic.RendaDorR;
import com.rendador.data.GenericColumnData;
import com.rendador.data.JSONDataCursor;
import com.rendador.log.Logger;
import com.rendador.ui.data.Item;
import com.rendador.ui.data.RadioItem;
import com.rendador.util.FileBackedMemoryCacheMap;
import com.rendador.util.Server;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemCursor extends JSONDataCursor {
    
    private static final Logger log = Logger.getRootLogger();
    private static final int FETCH_SIZE = 20;
    private static final int MAX_LISTS = 400;
    private final Server server = Server.getInstance();
    private boolean featured;
    
    public ItemCursor(Activity context, ListView listView, boolean featured) {
       super(context, listView, RendaDorR.drawable.default_album_list, FETCH_SIZE, MAX_LISTS, 0);
       this.featured = featured;
       setThumbCache(FileBackedMemoryCacheMap.stationCache);
    }

    @Override
    public String getDataUrl(int startIndex, int fetchSize) {
        if (featured) {
           return server.getFeaturedItemsUrl(startIndex, fetchSize);
        } 
        return server.getRecommendedItemsUrl(startIndex, fetchSize);
    }

    @Override
    public int parseJson(JSONObject json, List<GenericColumnData> data,
            int startIndex, int fetchSize) {
        int size = 0;
        // A null or empty response adds no rows and returns 0.
        if (json != null && json.length() != 0) {
            try {
                JSONArray jItems = json.getJSONArray("items");
                int length = jItems.length();
                for (int i = 0; i < length; i++) {
                    JSONObject jItem = (JSONObject)jItems.get(i);
                    Item item = Item.fromJson(jItem);
                    data.add(toData(item));
                }
                size = length;
                boolean more = json.getBoolean("more");
                // Example: 40 rows already counted and a short page of 13 set the total to 53,
                // which ends paging.
                if (!more || size < fetchSize) {
                    totalResults.set(getCount() + size);
                }
            } catch (Exception je) {
                // A malformed response is logged with its raw JSON, then the exception is logged.
                log.error(this.getClass(),"parseJson: " + json + ":");
                log.error(this.getClass(), je);
            }    
        }
        return size;
    }

    @Override
    public Item getData() {
        return (Item)super.getData();
    }

    protected GenericColumnData toData(Item item) {
        // Items that are not radio items have no logo, so the row gets a null thumbnail URL.
        String logo = null;
        if (item instanceof RadioItem) {
            logo = ((RadioItem)item).getStation().getLogo();
        }
        return new GenericColumnData(item, logo);
    }
}
