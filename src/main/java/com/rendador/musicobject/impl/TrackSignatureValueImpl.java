/*
 * Track signature value object, created empty or from a JDBC ResultSet row; all of its state and
 * loading come from TrackSignatureValueDTOImpl.
 */
package com.rendador.musicobject.impl;

import com.rendador.musicobject.TrackSignatureValue;
import com.rendador.musicobject.dto.impl.TrackSignatureValueDTOImpl;

import java.sql.ResultSet;

public class TrackSignatureValueImpl extends TrackSignatureValueDTOImpl implements TrackSignatureValue{

    public TrackSignatureValueImpl() {
        super();
    }

    public TrackSignatureValueImpl( ResultSet rs ) {
        super(rs);
    }

}
