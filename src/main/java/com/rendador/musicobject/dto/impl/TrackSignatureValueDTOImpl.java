package com.rendador.musicobject.dto.impl;

import com.rendador.derby.UncheckedSQLException;
import com.rendador.musicobject.dto.TrackSignatureValueDTO;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Bean behind TrackSignatureValueDTO; the ResultSet constructor loads the current row.
 */
public class TrackSignatureValueDTOImpl implements TrackSignatureValueDTO {
    private long id;
    private long lsid;
    private String signatureVersion;
    private String signature;
    private long timeComputed;

    public TrackSignatureValueDTOImpl() {
    }

    public TrackSignatureValueDTOImpl(ResultSet rs) {
        try {
            id = rs.getLong("id");
            lsid = rs.getLong("lsid");
            signatureVersion = rs.getString("signature_version");
            signature = rs.getString("signature");
            timeComputed = rs.getLong("time_computed");
        } catch (SQLException e) {
            throw new UncheckedSQLException(e, "TrackSignatureValueDTOImpl");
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

    public String getSignatureVersion() {
        return signatureVersion;
    }

    public void setSignatureVersion(String signatureVersion) {
        this.signatureVersion = signatureVersion;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public long getTimeComputed() {
        return timeComputed;
    }

    public void setTimeComputed(long timeComputed) {
        this.timeComputed = timeComputed;
    }
}
