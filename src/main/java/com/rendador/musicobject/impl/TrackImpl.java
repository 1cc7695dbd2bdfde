package com.rendador.musicobject.impl;

import com.rendador.derby.UncheckedSQLException;
import com.rendador.musicobject.Track;
import com.rendador.musicobject.dto.impl.TrackDTOImpl;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A local track; androidId is its MediaStore audio id.
 */
public class TrackImpl extends TrackDTOImpl implements Track {
    private long androidId;

    public TrackImpl() {
        super();
    }

    public TrackImpl(long androidId) {
        super();
        this.androidId = androidId;
    }

    public TrackImpl(ResultSet rs) {
        super(rs);
        try {
            androidId = rs.getLong("android_id");
        } catch (SQLException e) {
            throw new UncheckedSQLException(e, "TrackImpl");
        }
    }

    public long getAndroidId() {
        return androidId;
    }

    public void setAndroidId(long androidId) {
        this.androidId = androidId;
    }
}
