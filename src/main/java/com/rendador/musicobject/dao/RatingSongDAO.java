package com.rendador.musicobject.dao;

import com.rendador.musicobject.RatingSong;
import com.rendador.musicobject.impl.RatingSongImpl;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Song ratings per playlist (table ratingsong). A playlist holds at most one current rating per
 * song: a new rating replaces the earlier one. Deleting only marks rows; CleanupResourceDAO
 * removes them later.
 */
public class RatingSongDAO extends BaseDAO<RatingSong> {

    protected RatingSong fromRow(ResultSet rs) {
        return new RatingSongImpl(rs);
    }

    public ArrayList<RatingSong> findCurrentRatings(long plid) {
        return query("SELECT * FROM ratingsong WHERE plid = ? AND deleted = 0 ORDER BY id", plid);
    }

    /**
     * The current rating of the global song (row id) in the playlist, or null.
     */
    public RatingSong is_already_rated(long plid, long globalSongId) {
        return queryFirst("SELECT * FROM ratingsong WHERE plid = ? AND globalsong_id = ? AND deleted = 0"
                + " ORDER BY id DESC LIMIT 1", plid, globalSongId);
    }

    /**
     * Stores the rating (setting its id) in place of any current rating of the same song in the
     * same playlist.
     */
    public void insert(RatingSong r) {
        update("UPDATE ratingsong SET deleted = 1 WHERE plid = ? AND globalsong_id = ? AND deleted = 0",
                r.getPlid(), r.getGlobalSongId());
        r.setId(insertRow("INSERT INTO ratingsong (plid, globalsong_id, rating_source, rating_value,"
                + " time_rated, deleted) VALUES (?, ?, ?, ?, ?, ?)",
                r.getPlid(), r.getGlobalSongId(), name(r.getRatingSource()), name(r.getRatingValue()),
                r.getTimeRated(), r.isDeleted()));
    }

    public void delete(RatingSong r) {
        update("UPDATE ratingsong SET deleted = 1 WHERE id = ?", r.getId());
        r.setDeleted(true);
    }

    public void deleteRatingsForPlaylist(long plid) {
        update("UPDATE ratingsong SET deleted = 1 WHERE plid = ?", plid);
    }
}
