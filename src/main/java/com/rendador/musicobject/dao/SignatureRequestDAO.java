package com.rendador.musicobject.dao;

import com.rendador.musicobject.SignatureRequest;
import com.rendador.musicobject.impl.SignatureRequestImpl;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Pending track signature requests (table signaturerequest), oldest first.
 */
public class SignatureRequestDAO extends BaseDAO<SignatureRequest> {

    protected SignatureRequest fromRow(ResultSet rs) {
        return new SignatureRequestImpl(rs);
    }

    /**
     * Stores the request and sets its id.
     */
    public void insert(SignatureRequest req) {
        req.setId(insertRow("INSERT INTO signaturerequest (lsid, time_requested) VALUES (?, ?)",
                req.getLsid(), req.getTimeRequested()));
    }

    /**
     * The oldest request, or null when there is none.
     */
    public SignatureRequest readNext() {
        return queryFirst("SELECT * FROM signaturerequest ORDER BY id LIMIT 1");
    }

    public ArrayList<SignatureRequest> readAll() {
        return query("SELECT * FROM signaturerequest ORDER BY id");
    }

    public void delete(long id) {
        update("DELETE FROM signaturerequest WHERE id = ?", id);
    }
}
