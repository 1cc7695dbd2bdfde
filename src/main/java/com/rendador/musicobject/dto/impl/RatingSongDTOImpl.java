package com.rendador.musicobject.dto.impl;

import com.rendador.derby.UncheckedSQLException;
import com.rendador.musicobject.EnumRatingSource;
import com.rendador.musicobject.EnumRatingValue;
import com.rendador.musicobject.dto.RatingSongDTO;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Bean behind RatingSongDTO; the ResultSet constructor loads the current row.
 */
public class RatingSongDTOImpl implements RatingSongDTO {
    private long id;
    private long plid;
    private long globalSongId;
    private EnumRatingSource ratingSource;
    private EnumRatingValue ratingValue;
    private long timeRated;
    private boolean deleted;

    public RatingSongDTOImpl() {
    }

    public RatingSongDTOImpl(ResultSet rs) {
        try {
            id = rs.getLong("id");
            plid = rs.getLong("plid");
            globalSongId = rs.getLong("globalsong_id");
            ratingSource = DTOColumns.toEnum(EnumRatingSource.class, rs.getString("rating_source"));
            ratingValue = DTOColumns.toEnum(EnumRatingValue.class, rs.getString("rating_value"));
            timeRated = rs.getLong("time_rated");
            deleted = rs.getInt("deleted") != 0;
        } catch (SQLException e) {
            throw new UncheckedSQLException(e, "RatingSongDTOImpl");
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPlid() {
        return plid;
    }

    public void setPlid(long plid) {
        this.plid = plid;
    }

    public long getGlobalSongId() {
        return globalSongId;
    }

    public void setGlobalSongId(long globalSongId) {
        this.globalSongId = globalSongId;
    }

    public EnumRatingSource getRatingSource() {
        return ratingSource;
    }

    public void setRatingSource(EnumRatingSource ratingSource) {
        this.ratingSource = ratingSource;
    }

    public EnumRatingValue getRatingValue() {
        return ratingValue;
    }

    public void setRatingValue(EnumRatingValue ratingValue) {
        this.ratingValue = ratingValue;
    }

    public long getTimeRated() {
        return timeRated;
    }

    public void setTimeRated(long timeRated) {
        this.timeRated = timeRated;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
