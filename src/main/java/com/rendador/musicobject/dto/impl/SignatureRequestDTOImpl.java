package com.rendador.musicobject.dto.impl;

import com.rendador.derby.UncheckedSQLException;
import com.rendador.musicobject.dto.SignatureRequestDTO;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Bean behind SignatureRequestDTO; the ResultSet constructor loads the current row.
 */
public class SignatureRequestDTOImpl implements SignatureRequestDTO {
    private long id;
    private long lsid;
    private long timeRequested;

    public SignatureRequestDTOImpl() {
    }

    public SignatureRequestDTOImpl(ResultSet rs) {
        try {
            id = rs.getLong("id");
            lsid = rs.getLong("lsid");
            timeRequested = rs.getLong("time_requested");
        } catch (SQLException e) {
            throw new UncheckedSQLException(e, "SignatureRequestDTOImpl");
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getLsid() {
        return lsid;
    }

    public void setLsid(long lsid) {
        this.lsid = lsid;
    }

    public long getTimeRequested() {
        return timeRequested;
    }

    public void setTimeRequested(long timeRequested) {
        this.timeRequested = timeRequested;
    }
}
