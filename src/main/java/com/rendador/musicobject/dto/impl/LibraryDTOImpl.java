package com.rendador.musicobject.dto.impl;

import com.rendador.derby.UncheckedSQLException;
import com.rendador.musicobject.dto.LibraryDTO;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Bean behind LibraryDTO; the ResultSet constructor loads the current row.
 */
public class LibraryDTOImpl implements LibraryDTO {
    private String serverId;

    public LibraryDTOImpl() {
    }

    public LibraryDTOImpl(ResultSet rs) {
        try {
            serverId = rs.getString("server_id");
        } catch (SQLException e) {
            throw new UncheckedSQLException(e, "LibraryDTOImpl");
        }
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
}
