package com.rendador.musicobject.dao;

import com.rendador.musicobject.Playlist;
import com.rendador.musicobject.impl.PlaylistImpl;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Playlists (table playlist). Deleting only marks the row; CleanupResourceDAO removes it later.
 */
public class PlaylistDAO extends BaseDAO<Playlist> {

    protected Playlist fromRow(ResultSet rs) {
        return new PlaylistImpl(rs);
    }

    public ArrayList<Playlist> findCurrentPlaylists() {
        return query("SELECT * FROM playlist WHERE deleted = 0 ORDER BY id");
    }

    /**
     * Stores the playlist and sets its id.
     */
    public void insert(Playlist p) {
        p.setId(insertRow("INSERT INTO playlist (name, source_specific_id, playlist_type, deleted)"
                + " VALUES (?, ?, ?, ?)",
                p.getName(), p.getSourceSpecificId(), name(p.getPlaylistType()), p.isDeleted()));
    }

    public void delete(Playlist p) {
        update("UPDATE playlist SET deleted = 1 WHERE id = ?", p.getId());
    }

    public void updateName(Playlist p) {
        update("UPDATE playlist SET name = ? WHERE id = ?", p.getName(), p.getId());
    }

    public void updateType(Playlist p) {
        update("UPDATE playlist SET playlist_type = ? WHERE id = ?", name(p.getPlaylistType()), p.getId());
    }
}
