package com.rendador.musicobject.dao;

import com.rendador.derby.UncheckedSQLException;
import com.rendador.log.Logger;
import com.rendador.musicobject.Recommendation;
import com.rendador.musicobject.impl.RecommendationImpl;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Recommendations (table recommendation). Current ones are neither rated nor invalidated; a new
 * batch for a playlist invalidates the batches received before it. Rated ones stay, so the same
 * song is not recommended to the playlist again.
 */
public class RecommendationDAO extends BaseDAO<Recommendation> {
    private static final Logger log = Logger.getRootLogger();

    protected Recommendation fromRow(ResultSet rs) {
        return new RecommendationImpl(rs);
    }

    public ArrayList<Recommendation> findCurrentRecommendations() {
        return query("SELECT * FROM recommendation WHERE deleted = 0 AND rated = 0 ORDER BY plid, id");
    }

    public ArrayList<Recommendation> findCurrentRecommendations(long plid) {
        return query("SELECT * FROM recommendation WHERE plid = ? AND deleted = 0 AND rated = 0 ORDER BY id",
                plid);
    }

    public ArrayList<Recommendation> findRatedRecoByPlidAsid(long plid, long asid) {
        return query("SELECT * FROM recommendation WHERE plid = ? AND artsong_id = ? AND rated = 1 ORDER BY id",
                plid, asid);
    }

    /**
     * The recommendation with this id, current or not, or null.
     */
    public Recommendation findById(long id) {
        return queryFirst("SELECT * FROM recommendation WHERE id = ?", id);
    }

    /**
     * Stores the recommendation and sets its id. A failed insert is logged and leaves the id at
     * Long.MIN_VALUE, which the caller checks.
     */
    public void insert(Recommendation r) {
        r.setId(Long.MIN_VALUE);
        try {
            r.setId(insertRow("INSERT INTO recommendation (plid, artsong_id, artsong_artist, artsong_title,"
                    + " score, time_received, rated, deleted, reco_source) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    r.getPlid(), r.getArtsongId(), r.getArtsongArtist(), r.getArtsongTitle(), r.getScore(),
                    r.getTimeReceived(), r.isRated(), r.isDeleted(), name(r.getRecoSource())));
        } catch (UncheckedSQLException e) {
            log.error("RecommendationDAO.insert failed", e);
        }
    }

    public void updateRecoAsRated(long id) {
        update("UPDATE recommendation SET rated = 1 WHERE id = ?", id);
    }

    /**
     * Invalidates the playlist's recommendations received before time.
     */
    public void invalidatePreviousRecos(long plid, long time) {
        update("UPDATE recommendation SET deleted = 1 WHERE plid = ? AND time_received < ? AND deleted = 0",
                plid, time);
    }
}
