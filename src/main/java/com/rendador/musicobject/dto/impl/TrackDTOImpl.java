package com.rendador.musicobject.dto.impl;

import com.rendador.derby.UncheckedSQLException;
import com.rendador.musicobject.dto.TrackDTO;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Bean behind TrackDTO; the ResultSet constructor loads the current row.
 */
public class TrackDTOImpl implements TrackDTO {
    private long id;
    private long globalSongId;
    private String location;
    private String sourceId;
    private boolean deleted;

    public TrackDTOImpl() {
    }

    public TrackDTOImpl(ResultSet rs) {
        try {
            id = rs.getLong("id");
            globalSongId = rs.getLong("globalsong_id");
            location = rs.getString("location");
            sourceId = rs.getString("source_id");
            deleted = rs.getInt("deleted") != 0;
        } catch (SQLException e) {
            throw new UncheckedSQLException(e, "TrackDTOImpl");
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getGlobalSongId() {
        return globalSongId;
    }

    public void setGlobalSongId(long globalSongId) {
        this.globalSongId = globalSongId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
