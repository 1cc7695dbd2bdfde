/*
 * Pages through the user's recent stations as JSON and turns each entry into a Station row, with a
 * small thumbnail served through the radio station cache. The cursor can be limited to artist and
 * song stations and can start with a heading row. If the user is not valid it reports zero
 * results. When the server says there is no more, or sends a short page, the total is fixed at the
 * rows seen so far.
 */
package com.rendador.rhapsody.ui;

import android.app.Activity;
import android.widget.ListView;

import com.rendador.basic.R;
import com.rendador.data.GenericColumnData;
import com.rendador.data.JSONDataCursor;
import com.rendador.log.Logger;
import com.rendador.rhapsody.data.RhapsodyUser;
import com.rendador.rhapsody.data.Station;
import com.rendador.util.FileBackedMemoryCacheMap;
import com.rendador.util.Server;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecentStationCursor extends JSONDataCursor {
    private static final Logger log = Logger.getRootLogger();
    private static final int FETCH_SIZE = 20;
    /**
     * Pages of 20, up to 400 rows in all, are handed to the base cursor.
     */
    private static final int MAX_ITEMS = 400;
    
    private final Server server;
    /**
     * Stays null unless customOnly is set, and is passed unchanged into the URL.
     */
    private Server.PlaylistType[] types;
    private final boolean hasHeading;
    private final RhapsodyUser user;
    private boolean shouldClose = true;
    
    public RecentStationCursor(Activity activity, ListView listView,
            boolean customOnly, boolean hasHeading) {
        super(activity, listView, R.drawable.default_artist_list, FETCH_SIZE, MAX_ITEMS, 0);
        this.hasHeading = hasHeading;
        if (customOnly) {
            types = new Server.PlaylistType[] {
                Server.PlaylistType.ARTIST_STATION, Server.PlaylistType.SONG_STATION
            };
        }
        this.server = Server.getInstance();
        this.user = RhapsodyUser.getInstance();
        setThumbCache(FileBackedMemoryCacheMap.radioStationCache);
    }

    @Override
    public Station getData() {
        return (Station)super.getData();
    }

    @Override
    public String getDataUrl(int start, int fetchSize) {
        return server.getPlaylistsUrl(Server.Vendor.RHAPSODY, types, start, fetchSize);
    }

    @Override
    public int parseJson(JSONObject json, List<GenericColumnData> data, int currentSize,  int fetchSize) {
        int numread = 0;
        if (json != null && json.length() != 0) {
            try {
                // The heading is added before the login check, so it appears even for an invalid
                // user; it is not counted in numread.
                if (hasHeading) data.add(new GenericColumnData(activity.getString(R.string.radio_recent_searches)));
                
                // if we aren't logged in - empty cursor
                if (user.getStatus(true) == RhapsodyUser.UserStatus.VALID) {
                    JSONArray jstations = json.optJSONArray("playlists");
                    if (jstations != null) {
                        // numread counts the stations in this page and is what the base cursor
                        // gets back.
                        numread = jstations.length();
                        if (numread > 0) {
                            for (int i = 0; i < numread; i++) {
                                JSONObject jstation = (JSONObject)jstations.get(i);
                                long id = jstation.getLong("id");
                                String idkey = jstation.getString("idkey");
                                String name = jstation.getString("name");
                                String imageId = jstation.getString("vendorItemId");
                                // valueOf throws on an unknown type string; the catch below logs
                                // it and ends the loop there.
                                Server.PlaylistType type = Server.PlaylistType.valueOf(jstation.getString("type"));
                                data.add(toData(new Station(type, id, idkey, name, type.desc, imageId))); 
                            }
                        }
                        boolean more = json.getBoolean("more");
                        // This closes the total. With 40 rows already counted and 7 read on a page
                        // of 20, totalResults becomes 47.
                        if (!more || (numread < fetchSize)) {
                            totalResults.set(getCount() + numread);
                        }
                    } else {
                        log.error(getClass(), "parseJson: bad response: " + json);
                    }
                } else {
                    // For a user who is not logged in the total is 0, so the list ends up empty.
                    totalResults.set(0);    
                }
            } catch (Exception e) {
                // Parse errors are logged, not thrown, and numread is returned as it stands.
                log.error(getClass(), "parseJson: " + json + ":");
                log.error(getClass(), e);
            }            
        }
        return numread;
    }

	private GenericColumnData toData(Station station) {
        return new GenericColumnData(station, station.getImageURLSmall());
    }

    /**
     * Sets the value shouldClose returns to the base cursor, which starts as true.
     */
    public void setShouldClose(boolean shouldClose) {
        this.shouldClose = shouldClose;
    }
    
    @Override
    protected boolean shouldClose() {
        return shouldClose;
    }
}
