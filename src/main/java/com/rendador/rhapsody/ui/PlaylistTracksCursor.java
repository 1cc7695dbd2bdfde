/*
 * Pages through one playlist's tracks. It builds a vendor station record for the playlist, so the
 * tracks can be played as that station, and asks the URL manager for each page.
 */
package com.rendador.rhapsody.ui;

import android.app.Activity;
import android.widget.ListView;

import com.rendador.rhapsody.data.Playlist;
import com.rendador.rhapsody.data.Station;
import com.rendador.rhapsody.net.RhapsodyServer;
import com.rendador.rhapsody.net.RhapsodyUrlManager;
import com.rendador.util.Server;

public class PlaylistTracksCursor extends RhapsodyTracksCursor {
    private final String playlistId;
    private final RhapsodyUrlManager urlMgr;

    public PlaylistTracksCursor(Activity activity, ListView listView, Playlist playlist) {
        super(activity, listView);
        playlistId = playlist.getId();
        station = new Station(Server.PlaylistType.VENDOR_STATION, RhapsodyServer.getId(playlistId),
            playlistId, playlist.getName(), null, null);
        urlMgr = RhapsodyServer.getInstance().getUrlMgr();
    }

    @Override
    public String getDataUrl(int start, int fetchSize) {
        // The third argument is an end index, not a count: start 40 with fetchSize 20 asks for 40
        // to 60.
        return urlMgr.buildGetTracksForPlaylistUrl(playlistId, start, start + fetchSize);
    }
}
