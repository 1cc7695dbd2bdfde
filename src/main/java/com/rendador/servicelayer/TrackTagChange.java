package com.rendador.servicelayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * A tag edit of a local track that still has to be sent to the server. seqno identifies the edit
 * among the pending ones.
 */
public class TrackTagChange {
    private final long seqno;
    private final long lsid;
    private final String fileLocation;
    private final String title;
    private final String album;
    private final String artist;
    private final String trackNumber;
    private final int releaseYear;
    private final String genre;
    private final float duration;

    public TrackTagChange(long seqno, long lsid, String fileLocation, String title, String album,
            String artist, String trackNumber, int releaseYear, String genre, float duration) {
        this.seqno = seqno;
        this.lsid = lsid;
        this.fileLocation = fileLocation;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.trackNumber = trackNumber;
        this.releaseYear = releaseYear;
        this.genre = genre;
        this.duration = duration;
    }

    TrackTagChange(JSONObject json) throws JSONException {
        this(json.getLong("seqno"), json.getLong("lsid"), json.optString("fileLocation", null),
                json.optString("title", null), json.optString("album", null),
                json.optString("artist", null), json.optString("trackNumber", null),
                json.optInt("releaseYear", 0), json.optString("genre", null),
                (float) json.optDouble("duration", 0));
    }

    void toJson(JSONStringer stringer) throws JSONException {
        stringer.object();
        stringer.key("seqno").value(seqno);
        stringer.key("lsid").value(lsid);
        putIfSet(stringer, "fileLocation", fileLocation);
        putIfSet(stringer, "title", title);
        putIfSet(stringer, "album", album);
        putIfSet(stringer, "artist", artist);
        putIfSet(stringer, "trackNumber", trackNumber);
        stringer.key("releaseYear").value(releaseYear);
        putIfSet(stringer, "genre", genre);
        stringer.key("duration").value(duration);
        stringer.endObject();
    }

    private static void putIfSet(JSONStringer stringer, String key, String value) throws JSONException {
        if (value != null) {
            stringer.key(key).value(value);
        }
    }

    public long getSeqno() {
        return seqno;
    }

    public long getLsid() {
        return lsid;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getTrackNumber() {
        return trackNumber;
    }

    public int getReleaseYear() {
        return releaseYear;
    }

    public String getGenre() {
        return genre;
    }

    public float getDuration() {
        return duration;
    }
}
