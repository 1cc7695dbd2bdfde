package com.rendador.musicobject.dto.impl;

import com.rendador.derby.UncheckedSQLException;
import com.rendador.musicobject.dto.PlaylistTrackDTO;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Bean behind PlaylistTrackDTO; the ResultSet constructor loads the current row.
 */
public class PlaylistTrackDTOImpl implements PlaylistTrackDTO {
    private long plid;
    private long lsid;

    public PlaylistTrackDTOImpl() {
    }

    public PlaylistTrackDTOImpl(ResultSet rs) {
        try {
            plid = rs.getLong("plid");
            lsid = rs.getLong("lsid");
        } catch (SQLException e) {
            throw new UncheckedSQLException(e, "PlaylistTrackDTOImpl");
        }
    }

    public long getPlid() {
        return plid;
    }

    public void setPlid(long plid) {
        this.plid = plid;
    }

    public long getLsid() {
        return lsid;
    }

    public void setLsid(long lsid) {
        this.lsid = lsid;
    }
}
