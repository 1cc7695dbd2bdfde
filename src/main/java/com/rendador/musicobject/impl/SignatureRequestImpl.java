package com.rendador.musicobject.impl;

import com.rendador.musicobject.SignatureRequest;
import com.rendador.musicobject.dto.impl.SignatureRequestDTOImpl;

import java.sql.ResultSet;

/**
 * Adds nothing to the DTO base except declaring the SignatureRequest interface.
 */
public class SignatureRequestImpl extends SignatureRequestDTOImpl implements SignatureRequest {

    public SignatureRequestImpl() {
        super();
    }

    public SignatureRequestImpl(ResultSet rs) {
        super(rs);
    }
}
