package com.rendador.musicobject.dao;

import java.sql.ResultSet;

/**
 * Removes rows the services only marked as gone. Run inside a transaction by
 * CleanupResourceServiceImpl.
 */
public class CleanupResourceDAO extends BaseDAO<Object> {

    protected Object fromRow(ResultSet rs) {
        throw new UnsupportedOperationException("no rows are read");
    }

    /**
     * Invalidated recommendations that were never rated, and those of playlists that are gone, with
     * their alternates; deleted ratings; deleted tracks no playlist entry points at; deleted
     * playlists.
     */
    public void deleteUnusedNonGlobalSongObjects() {
        update("DELETE FROM recommendation WHERE (deleted = 1 AND rated = 0)"
                + " OR plid NOT IN (SELECT id FROM playlist WHERE deleted = 0)");
        update("DELETE FROM recoalternate WHERE reco_id NOT IN (SELECT id FROM recommendation)");
        update("DELETE FROM ratingsong WHERE deleted = 1");
        update("DELETE FROM track WHERE deleted = 1"
                + " AND id NOT IN (SELECT lsid FROM playlisttrack WHERE lsid IS NOT NULL)");
        update("DELETE FROM playlist WHERE deleted = 1");
    }

    /**
     * Global songs that no track, alternate, rating or wishlist entry refers to, with their sources.
     */
    public void deleteUnreferencedGlobalSongs() {
        update("DELETE FROM globalsong WHERE"
                + " id NOT IN (SELECT globalsong_id FROM track WHERE globalsong_id IS NOT NULL)"
                + " AND id NOT IN (SELECT globalsong_id FROM recoalternate WHERE globalsong_id IS NOT NULL)"
                + " AND id NOT IN (SELECT globalsong_id FROM ratingsong WHERE globalsong_id IS NOT NULL)"
                + " AND id NOT IN (SELECT globalsong_id FROM wishlist WHERE globalsong_id IS NOT NULL)");
        update("DELETE FROM globalsongsource WHERE globalsong_id NOT IN (SELECT id FROM globalsong)");
    }
}
