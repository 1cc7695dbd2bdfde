package com.rendador.musicobject.dao;

import com.rendador.musicobject.TrackSignatureValue;
import com.rendador.musicobject.impl.TrackSignatureValueImpl;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Computed track signatures (table tracksignaturevalue).
 */
public class TrackSignatureValueDAO extends BaseDAO<TrackSignatureValue> {

    protected TrackSignatureValue fromRow(ResultSet rs) {
        return new TrackSignatureValueImpl(rs);
    }

    /**
     * Stores the value and sets its id.
     */
    public void insert(TrackSignatureValue val) {
        val.setId(insertRow("INSERT INTO tracksignaturevalue (lsid, signature_version, signature, time_computed)"
                + " VALUES (?, ?, ?, ?)",
                val.getLsid(), val.getSignatureVersion(), val.getSignature(), val.getTimeComputed()));
    }

    /**
     * The newest value computed for the track, or null when there is none.
     */
    public TrackSignatureValue findByLsid(long lsid) {
        return queryFirst("SELECT * FROM tracksignaturevalue WHERE lsid = ? ORDER BY id DESC LIMIT 1", lsid);
    }

    public ArrayList<TrackSignatureValue> readAll() {
        return query("SELECT * FROM tracksignaturevalue ORDER BY id");
    }

    public void delete(long id) {
        update("DELETE FROM tracksignaturevalue WHERE id = ?", id);
    }
}
