package com.rendador.source.impl.android;

import com.pelmevan.source.sourceobject.SourceTrack;
import com.pelmevan.source.sourceobject.SourceTrackId;
import com.pelmevan.source.sourceobject.SourceTrackTag;

import java.io.File;
import java.util.EnumMap;

/**
 * One audio file of the device library. Its id pairs the MediaStore row id (internal id; 0 when
 * the db id is not a number, as for rows read back from newsrctrack) with the md5 of the file path
 * (composite id), which stays the same when the MediaStore renumbers its rows. Duration is in
 * seconds.
 */
public class SourceTrackImpl implements SourceTrack {
    private final String dbId;
    private final SourceTrackId id;
    private final float duration;
    private final long creationDate;
    private final EnumMap<SourceTrackTag, String> tags = new EnumMap<SourceTrackTag, String>(SourceTrackTag.class);
    private boolean inPlaylist;
    private boolean cleared;

    public SourceTrackImpl(String dbId, String compositeId, String title, String artist, String album,
            String genre, String trackNumber, String year, long creationDate, int duration,
            String location, int rating) {
        this.dbId = dbId;
        long internal = 0;
        try {
            internal = Long.parseLong(dbId);
        } catch (Exception e) {
            // not a MediaStore row id
        }
        this.id = new SourceTrackId(internal, compositeId);
        this.creationDate = creationDate;
        this.duration = duration;
        tags.put(SourceTrackTag.NAME, title);
        tags.put(SourceTrackTag.ARTIST, artist);
        tags.put(SourceTrackTag.ALBUM, album);
        tags.put(SourceTrackTag.GENRE, genre);
        tags.put(SourceTrackTag.TRACKNUMBER, trackNumber);
        tags.put(SourceTrackTag.YEAR, year);
        tags.put(SourceTrackTag.LOCATION, location);
        tags.put(SourceTrackTag.RATING, Integer.toString(rating));
    }

    public String getDbId() {
        return dbId;
    }

    public boolean isCleared() {
        return cleared;
    }

    public String name() {
        return tags.get(SourceTrackTag.NAME);
    }

    public String album() {
        return tags.get(SourceTrackTag.ALBUM);
    }

    public String artist() {
        return tags.get(SourceTrackTag.ARTIST);
    }

    public float duration() {
        return duration;
    }

    /**
     * The file length in bytes (0 when the file is not there).
     */
    public int size() {
        String loc = location();
        return loc == null ? 0 : (int) new File(loc).length();
    }

    public String location() {
        return tags.get(SourceTrackTag.LOCATION);
    }

    public long creationDate() {
        return creationDate;
    }

    public String getTag(SourceTrackTag tag) {
        return tags.get(tag);
    }

    public SourceTrackId id() {
        return id;
    }

    public long getQuickKey() {
        return id.getInternalId();
    }

    public void setTag(SourceTrackTag key, String value) {
        tags.put(key, value);
    }

    public void setLocation(String string) {
        tags.put(SourceTrackTag.LOCATION, string);
        cleared = string == null;
    }

    public boolean isInPlaylist() {
        return inPlaylist;
    }

    void setInPlaylist(boolean in) {
        inPlaylist = in;
    }
}
