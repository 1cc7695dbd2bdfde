package com.rendador.musicobject.dto.impl;

import com.rendador.derby.UncheckedSQLException;
import com.rendador.musicobject.dto.RecoAlternateDTO;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Bean behind RecoAlternateDTO; the ResultSet constructor loads the current row.
 */
public class RecoAlternateDTOImpl implements RecoAlternateDTO {
    private long id;
    private long recoId;
    private long globalSongId;
    private int rank;
    private boolean local;

    public RecoAlternateDTOImpl() {
    }

    public RecoAlternateDTOImpl(ResultSet rs) {
        try {
            id = rs.getLong("id");
            recoId = rs.getLong("reco_id");
            globalSongId = rs.getLong("globalsong_id");
            rank = rs.getInt("rank");
            local = rs.getInt("is_local") != 0;
        } catch (SQLException e) {
            throw new UncheckedSQLException(e, "RecoAlternateDTOImpl");
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRecoId() {
        return recoId;
    }

    public void setRecoId(long recoId) {
        this.recoId = recoId;
    }

    public long getGlobalSongId() {
        return globalSongId;
    }

    public void setGlobalSongId(long globalSongId) {
        this.globalSongId = globalSongId;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }
}
