package com.rendador.musicobject.dto.impl;

import com.rendador.derby.UncheckedSQLException;
import com.rendador.musicobject.dto.GlobalSongSourceDTO;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Bean behind GlobalSongSourceDTO; the ResultSet constructor loads the current row.
 */
public class GlobalSongSourceDTOImpl implements GlobalSongSourceDTO {
    private long id;
    private long globalSongID;
    private String auditionUrl;
    private String purchaseUrl;
    private String purchaseLibrary;

    public GlobalSongSourceDTOImpl() {
    }

    public GlobalSongSourceDTOImpl(ResultSet rs) {
        try {
            id = rs.getLong("id");
            globalSongID = rs.getLong("globalsong_id");
            auditionUrl = rs.getString("audition_url");
            purchaseUrl = rs.getString("purchase_url");
            purchaseLibrary = rs.getString("purchase_library");
        } catch (SQLException e) {
            throw new UncheckedSQLException(e, "GlobalSongSourceDTOImpl");
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getGlobalSongID() {
        return globalSongID;
    }

    public void setGlobalSongID(long globalSongID) {
        this.globalSongID = globalSongID;
    }

    public String getAuditionUrl() {
        return auditionUrl;
    }

    public void setAuditionUrl(String auditionUrl) {
        this.auditionUrl = auditionUrl;
    }

    public String getPurchaseUrl() {
        return purchaseUrl;
    }

    public void setPurchaseUrl(String purchaseUrl) {
        this.purchaseUrl = purchaseUrl;
    }

    public String getPurchaseLibrary() {
        return purchaseLibrary;
    }

    public void setPurchaseLibrary(String purchaseLibrary) {
        this.purchaseLibrary = purchaseLibrary;
    }
}
