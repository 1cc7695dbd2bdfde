package com.rendador.musicobject.dao;

import com.rendador.musicobject.RatingArtist;

import java.sql.ResultSet;

/**
 * Artist ratings per playlist (table ratingartist); written, never read back.
 */
public class RatingArtistDAO extends BaseDAO<RatingArtist> {

    protected RatingArtist fromRow(ResultSet rs) {
        throw new UnsupportedOperationException("artist ratings are not read back");
    }

    /**
     * Stores the rating and sets its id.
     */
    public void insert(RatingArtist r) {
        r.setId(insertRow("INSERT INTO ratingartist (plid, artist, rating_value) VALUES (?, ?, ?)",
                r.getPlid(), r.getArtist(), name(r.getRatingValue())));
    }

    public void deleteRatingsForPlaylist(long plid) {
        update("DELETE FROM ratingartist WHERE plid = ?", plid);
    }
}
