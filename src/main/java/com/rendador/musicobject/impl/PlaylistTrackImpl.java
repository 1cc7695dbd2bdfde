package com.rendador.musicobject.impl;

import com.rendador.musicobject.PlaylistTrack;
import com.rendador.musicobject.dto.impl.PlaylistTrackDTOImpl;

import java.sql.ResultSet;

/**
 * Adds nothing to the DTO base except declaring the PlaylistTrack interface.
 */
public class PlaylistTrackImpl extends PlaylistTrackDTOImpl implements PlaylistTrack {

    public PlaylistTrackImpl() {
        super();
    }

    public PlaylistTrackImpl(ResultSet rs) {
        super(rs);
    }
}
