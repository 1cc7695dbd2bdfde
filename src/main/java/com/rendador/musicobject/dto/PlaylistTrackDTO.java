package com.rendador.musicobject.dto;

/**
 * One track (lsid) in one playlist (plid) (table playlisttrack).
 */
public interface PlaylistTrackDTO {
    long getPlid();
    void setPlid(long plid);
    long getLsid();
    void setLsid(long lsid);
}
