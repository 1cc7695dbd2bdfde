package com.rendador.musicobject.dto;

/**
 * An alternate song offered for a recommendation (table recoalternate).
 */
public interface RecoAlternateDTO {
    long getId();
    void setId(long id);
    long getRecoId();
    void setRecoId(long recoId);
    long getGlobalSongId();
    void setGlobalSongId(long globalSongId);
    int getRank();
    void setRank(int rank);
    boolean isLocal();
    void setLocal(boolean local);
}
