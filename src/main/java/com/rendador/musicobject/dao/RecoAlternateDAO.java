package com.rendador.musicobject.dao;

import com.rendador.musicobject.RecoAlternate;
import com.rendador.musicobject.impl.RecoAlternateImpl;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Alternates of recommendations (table recoalternate), best rank first.
 */
public class RecoAlternateDAO extends BaseDAO<RecoAlternate> {

    protected RecoAlternate fromRow(ResultSet rs) {
        return new RecoAlternateImpl(rs);
    }

    public ArrayList<RecoAlternate> findAllAlternatesForReco(long recoId) {
        return query("SELECT * FROM recoalternate WHERE reco_id = ? ORDER BY rank, id", recoId);
    }

    /**
     * Stores the alternate and sets its id. It counts as local when a current device track plays
     * its global song.
     */
    public void insert(RecoAlternate alt) {
        alt.setLocal(queryInt("SELECT COUNT(*) FROM track WHERE globalsong_id = ? AND deleted = 0",
                alt.getGlobalSongId()) > 0);
        alt.setId(insertRow("INSERT INTO recoalternate (reco_id, globalsong_id, rank, is_local)"
                + " VALUES (?, ?, ?, ?)",
                alt.getRecoId(), alt.getGlobalSongId(), alt.getRank(), alt.isLocal()));
    }
}
