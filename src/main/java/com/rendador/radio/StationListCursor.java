/*
 * Pages internet radio stations into a list view for one tab of the station list screen. BROWSE
 * and RECOMMENDED build a getRadioStations query URL per page, and parseJson turns each JSON reply
 * into rows, while FAVORITES and RECENTS skip the server and read every radio item from the local
 * favorites or history list in localFetch. The `more` flag from each reply decides whether the
 * total is final, and setBitrate and setSort only act on rows in memory once nothing is left to
 * fetch.
 */
package com.rendador.radio;

import android.app.Activity;
import android.location.Location;
import android.net.Uri;
import android.widget.ListView;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.RendaDorR;
import com.rendador.data.GenericColumnData;
import com.rendador.data.JSONDataCursor;
import com.rendador.log.Logger;
import com.rendador.ui.data.Favorites;
import com.rendador.ui.data.History;
import com.rendador.ui.data.Item;
import com.rendador.ui.data.ItemList;
import com.rendador.ui.data.RadioItem;
import com.rendador.util.FileBackedMemoryCacheMap;
import com.rendador.util.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationListCursor extends JSONDataCursor {
    private static final Logger log = Logger.getRootLogger();

    /**
     * Row cap handed to the base cursor; pages are 30 rows, or 60 on the RECOMMENDED tab.
     */
    private static final int MAX_ITEMS = 1000;
    private static final int FETCH_SIZE = 30;

    private StationListActivity.RadioTab tab;
    private String genre;
    private int bitrate;
    private boolean local;
    private Location loc;
    private SortOrder sort;
    private Server server;
    /**
     * Starts true and is overwritten by the "more" field of each server reply; local tabs never
     * change it.
     */
    private boolean more = true;

    public StationListCursor(Activity activity, ListView list, StationListActivity.RadioTab tab, String genre, String bitrate, SortOrder sort, Location loc) {
        super(activity, list, RendaDorR.drawable.default_album_list, tab == StationListActivity.RadioTab.RECOMMENDED ? 60 : FETCH_SIZE, MAX_ITEMS, 0);
        this.tab = tab;
        this.genre = genre;
        try {
            this.bitrate = Integer.parseInt(bitrate);
        } catch (Exception e) {
            log.error("StationListCursor.ctor: bitrate = " + bitrate, e);
            // An unparseable bitrate becomes 0, so no stations fall below it as a minimum.
            this.bitrate = 0;
        }
        this.sort = sort;
        this.loc = loc;

        setThumbCache(FileBackedMemoryCacheMap.stationCache);
        server = Server.getInstance(AndroidUtil.getProperties().getProperty("RadioUrl"));
        // Local tabs make isQueryCursor false and are filled by localFetch instead of a server
        // query.
        local = tab == StationListActivity.RadioTab.FAVORITES || tab == StationListActivity.RadioTab.RECENTS;
    }

    // for convenience
    public Station getData() {
        // Rows are built by toData, so their core data is a Station.
        return (Station)super.getData();
    }

    @Override
    protected boolean isQueryCursor() {
        return !local;
    }

    @Override
    public String getDataUrl(int start, int count) {
        String[] params;
        switch (tab) {
        case BROWSE:
            params = new String[] { 
                    "genre", Uri.encode(genre),
                    "bitrate", Integer.toString(bitrate),
                    "sort", sort.name(),
                    "start", Integer.toString(start), 
                    "count", Integer.toString(count) };
            break;
        case RECOMMENDED:
            params = new String[] { 
                    "genre", Uri.encode(genre),
                    "bitrate", Integer.toString(bitrate),
                    "sort", sort.name(),
                    "start", Integer.toString(start), 
                    "count", Integer.toString(count),
                    "recs", "true" };
            break;
        default:
            throw new RuntimeException();
        }
        return server.getNewUrl("getRadioStations", params);
    }

    @Override
    public int parseJson(JSONObject obj, List<GenericColumnData> list, int firstIndex, int count) {
        // Counts rows added from this reply; it stays 0 on an error reply or a missing "stations"
        // array.
        int items = 0;
        try {
            if (obj != null && obj.length() != 0) {
                String error = obj.optString("error", null);
                if (error == null) {
                    JSONArray array = obj.optJSONArray("stations");
                    if (array != null) {
                        int len = array.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject json = (JSONObject)array.get(i);
                            Station station = new Station(json);
                            list.add(toData(station));
                        }
                        // Set before reading "more", so rows already added still count if that
                        // field is missing.
                        items = len;
                    }
                    more = obj.getBoolean("more");
                } else {
                    log.error("StationListCursor.parseJson: server error: " + error);
                }
            }
        } catch (JSONException e) {
            if (Logger.shouldSelectivelyLog())
                log.error("StationListCursor.parseJson:", e, obj);
        } catch (Exception e) {
            log.error("StationListCursor.parseJson:", e, obj);
        }
        // The total is fixed once the server reports no more rows or returns a short page, e.g. 12
        // rows when 30 were asked for with 60 already loaded gives a total of 72.
        if (!more || items < count) {
            totalResults.set(getCount() + items);
        }
        return items;
    }

    /**
     * Wraps a station as a row, with its logo as the thumbnail.
     */
    private GenericColumnData toData(Station station) {
        return new GenericColumnData(station, station.getLogo());
    }

    @Override
    protected int localFetch(int index, int size, ArrayList<GenericColumnData> list) {
        ItemList itemList;
        if (tab == StationListActivity.RadioTab.RECENTS) {
            itemList = History.getInstance();
        } else {
            itemList = Favorites.getInstance();
        }
        List<Item> items = itemList.getItemList();
        for (Item item: items) {
            if (item.getType() == Item.ItemType.RADIO) {
                RadioItem radio = (RadioItem)item;
                list.add(toData(radio.getStation()));
            }
        }
        // Favorites follow the chosen sort order; recents keep their history order.
        if (tab != StationListActivity.RadioTab.RECENTS) {
            Collections.sort(list, sort.getComparator());
        }
        int total = list.size();
        totalResults.set(total);
        return total;
    }

    /**
     * Deletes the station at the current position from history or favorites for those tabs, then
     * drops its row on every tab.
     */
    public void removeFromList() {
        if (tab == StationListActivity.RadioTab.RECENTS) {
            getData().removeFromHistory();
        } else if (tab == StationListActivity.RadioTab.FAVORITES) {
            getData().removeFromFavorites();
        }

        removeRow(mPos);
    }

    public boolean setBitrate(String val) {
        // A server-backed list with pages still to come cannot be filtered or sorted from memory
        // alone.
        if (isQueryCursor() && more) 
            return false;
        int low;
        try {
            low = Integer.parseInt(val);
        } catch (Exception e) {
            low = 0;
            log.error("StationListCursor: " + val, e);
        }
        // Only raising the minimum is allowed, because rows removed earlier cannot be brought back
        // without a refetch; an equal value is accepted.
        if (low >= bitrate) {
            bitrate = low;
        } else {
            return false;
        }
        List<GenericColumnData> list = rowData;
        // Walks backwards so that removing a row does not shift the indexes still to be visited.
        for (int i = list.size() - 1; i >= 0; i--) {
            Station station = (Station)list.get(i).getCoreData();
            if (station.getBitRate() < low) {
                removeRow(i);
            }
        }
        return true;
    }

    public boolean setSort(SortOrder sort) {
        if (isQueryCursor() && more) 
            return false;
        this.sort = sort;
        // Sorts under the base cursor's close lock, then signals a change so the list redraws.
        synchronized (closeLock) {
            Collections.sort(rowData, sort.getComparator());
            onChange(false);
        }
        return true;
    }
}
