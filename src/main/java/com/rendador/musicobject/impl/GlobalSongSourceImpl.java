package com.rendador.musicobject.impl;

import com.rendador.message.messageobject.impl.GlobalSongSpec;
import com.rendador.musicobject.GlobalSongSource;
import com.rendador.musicobject.dto.impl.GlobalSongSourceDTOImpl;

import java.sql.ResultSet;

public class GlobalSongSourceImpl extends GlobalSongSourceDTOImpl implements GlobalSongSource {

    public GlobalSongSourceImpl() {
        super();
    }

    public GlobalSongSourceImpl(ResultSet rs) {
        super(rs);
    }

    /**
     * The source of the song gsId as a song spec describes it.
     */
    public GlobalSongSourceImpl(long gsId, GlobalSongSpec spec, String purchaseLibrary) {
        super();
        setGlobalSongID(gsId);
        setAuditionUrl(spec.getAudition_url());
        setPurchaseUrl(spec.getPurchase_url());
        setPurchaseLibrary(purchaseLibrary);
    }
}
