package com.rendador.musicobject.impl;

import com.rendador.message.messageobject.impl.GlobalSongSpec;
import com.rendador.musicobject.GlobalSong;
import com.rendador.musicobject.RecoAlternate;
import com.rendador.musicobject.dto.impl.RecoAlternateDTOImpl;

import java.sql.ResultSet;

/**
 * An alternate song of a recommendation. Whether it is local (a device track plays it) is settled
 * by RecoAlternateDAO.insert from the track table.
 */
public class RecoAlternateImpl extends RecoAlternateDTOImpl implements RecoAlternate {
    private GlobalSong globalSong;

    public RecoAlternateImpl() {
        super();
    }

    public RecoAlternateImpl(ResultSet rs) {
        super(rs);
    }

    public RecoAlternateImpl(GlobalSongSpec spec, long recoId, long gsId, int rank) {
        super();
        setRecoId(recoId);
        setGlobalSongId(gsId);
        setRank(rank);
        setLocal(false);
    }

    public GlobalSong getGlobalSong() {
        return globalSong;
    }

    public void setGlobalSong(GlobalSong globalSong) {
        this.globalSong = globalSong;
    }
}
