package com.rendador.musicobject.dao;

import com.rendador.musicobject.Track;
import com.rendador.musicobject.impl.TrackImpl;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Local tracks (table track). Deleting only marks the row, so a playlist entry that still points
 * at it can be found and fixed up; CleanupResourceDAO removes it later.
 */
public class TrackDAO extends BaseDAO<Track> {

    protected Track fromRow(ResultSet rs) {
        return new TrackImpl(rs);
    }

    public ArrayList<Track> findAllTracks() {
        return query("SELECT * FROM track WHERE deleted = 0 ORDER BY id");
    }

    /**
     * The track with this lsid, deleted or not, or null.
     */
    public Track findById(long id) {
        return queryFirst("SELECT * FROM track WHERE id = ?", id);
    }

    public ArrayList<Track> findTracksInAPlaylist(long plid) {
        return query("SELECT t.* FROM playlisttrack p JOIN track t ON p.lsid = t.id"
                + " WHERE p.plid = ? AND t.deleted = 0 ORDER BY p.rowid", plid);
    }

    /**
     * Stores the track and sets its id (the lsid).
     */
    public void insert(Track t) {
        t.setId(insertRow("INSERT INTO track (android_id, globalsong_id, source_id, location, deleted)"
                + " VALUES (?, ?, ?, ?, ?)",
                t.getAndroidId(), t.getGlobalSongId(), t.getSourceId(), t.getLocation(), t.isDeleted()));
    }

    public void delete(Track t) {
        update("UPDATE track SET deleted = 1 WHERE id = ?", t.getId());
    }
}
