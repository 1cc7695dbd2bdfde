/*
 * Builds Track objects for Rhapsody content in three ways: through superclass JSON parsing, by
 * copying a Track, or by reading a Rhapsody track JSON field by field. Constructors that go
 * through a superclass constructor finish with init. init tags the vendor, pulls a track id off
 * the front of the play URL, loads album images and marks the seed track of a song station. The
 * playlist-type constructor also wraps the track in a new Station used as its source.
 */
package com.rendador.rhapsody.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.rendador.rhapsody.net.RhapsodyServer;
import com.rendador.ui.data.Source;
import com.rendador.ui.data.Track;
import com.rendador.util.Server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RhapsodyTrack extends Track {

    public RhapsodyTrack(String tag) {
        setArtist(tag);
    }

    public RhapsodyTrack(JSONObject json, String idkey, Source source) throws JSONException {
        super(json, idkey, source);
        init();
    }

    public RhapsodyTrack(JSONObject vStationJson, String artist, String album,
            int year, JSONArray images, String idkey) throws JSONException {
        super(vStationJson, artist, album, year, images, idkey);
        init();
    }

    public RhapsodyTrack(JSONObject json, Station station) throws JSONException {
        // The preview URL doubles as the play URL, with no format and a bitrate of 0.
        this(json, json.getString("previewURL"), null, 0, station);
    }

    public RhapsodyTrack(JSONObject jobj, String playURL, 
            String format, int bitrate, Station station) throws JSONException {
        
        vendorArtistId = jobj.getString("artistId");
        vendorAlbumId = jobj.getString("albumId");
        id = jobj.getString("trackId");
        long gsid = RhapsodyServer.getId(id);

        init(jobj.getString("displayArtistName"), jobj.getString("displayAlbumName"),
                jobj.getString("name"), jobj.getString("genreId"), 
                jobj.getInt("playbackSeconds"), 0, jobj.getInt("trackIndex"),
                gsid, playURL,
                null, null, 0, Server.Vendor.RHAPSODY,
                format, bitrate, station, 
                RhapsodyServer.getAlbumImages(vendorAlbumId), null);
    }    
    
    public RhapsodyTrack(JSONObject jsong, Server.PlaylistType plistType) 
            throws JSONException {
        this(jsong, null, null, 0, null);
        // gsid here is an inherited field, not the local variable of the constructor above; the
        // album id serves as the station's image id.
        source = new Station(plistType, gsid, id,
                getTitle(), plistType.desc, vendorAlbumId);
    }

    public RhapsodyTrack(Track track) {
        super(track);
        init();
    }

    private void init() {
        vendor = Server.Vendor.RHAPSODY;

        // a play URL of the form "id url" carries the track id in front
        if (playURL != null) {
            // Only the first space splits: "abc def ghi" gives id "abc" and play URL "def ghi".
            int idx = playURL.indexOf(' ');
            if (idx >= 0) {
                id = playURL.substring(0, idx);
                playURL = playURL.substring(idx + 1);
            }
        }

        // A vendor track id, when present, overrides any id taken from the play URL.
        if (vendorTrackId != null)
            id = vendorTrackId;

        if (vendorAlbumId != null)
            setImages(RhapsodyServer.getAlbumImages(vendorAlbumId));

        if (source instanceof Station) {
            Station s = (Station) source;
            if (s.getType() == Server.PlaylistType.SONG_STATION) {
                long gsid = RhapsodyServer.getId(id);
                // A zero id never counts as a match, so type 1 is set only when this track's
                // numeric id equals that of idkey.
                if (gsid != 0 && gsid == RhapsodyServer.getId(idkey))
                    type = 1;
            }
        }
    }

    /**
     * init is not run here; all state comes from what the superclass reads from the parcel.
     */
    public RhapsodyTrack(Parcel in) {
        super(in);
    }

    public Station getStation() {
        return (Station) getSource();
    }
    
    public static final Parcelable.Creator<RhapsodyTrack> CREATOR = new Parcelable.Creator<RhapsodyTrack>() {
        public RhapsodyTrack createFromParcel(Parcel in) {
            return new RhapsodyTrack(in);
        }

        public RhapsodyTrack[] newArray(int size) {
            return new RhapsodyTrack[size];
        }
    };
    
}
