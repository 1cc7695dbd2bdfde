package com.rendador.musicobject.dao;

import com.rendador.musicobject.PlaylistTrack;
import com.rendador.musicobject.impl.PlaylistTrackImpl;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Tracks in playlists (table playlisttrack), in the order they were added.
 */
public class PlaylistTrackDAO extends BaseDAO<PlaylistTrack> {

    protected PlaylistTrack fromRow(ResultSet rs) {
        return new PlaylistTrackImpl(rs);
    }

    public ArrayList<PlaylistTrack> readAll() {
        return query("SELECT * FROM playlisttrack ORDER BY rowid");
    }

    public ArrayList<PlaylistTrack> findbyLsid(long lsid) {
        return query("SELECT * FROM playlisttrack WHERE lsid = ? ORDER BY rowid", lsid);
    }

    public void insert(PlaylistTrack pt) {
        insertRow("INSERT INTO playlisttrack (plid, lsid) VALUES (?, ?)", pt.getPlid(), pt.getLsid());
    }

    /**
     * Removes one entry of the track from the playlist, as the cached list drops one.
     */
    public void delete(PlaylistTrack pt) {
        update("DELETE FROM playlisttrack WHERE rowid IN (SELECT rowid FROM playlisttrack"
                + " WHERE plid = ? AND lsid = ? LIMIT 1)", pt.getPlid(), pt.getLsid());
    }

    public void deleteAllPlaylistTracks(long plid) {
        update("DELETE FROM playlisttrack WHERE plid = ?", plid);
    }
}
