package com.rendador.musicobject.dto;

/**
 * A local track (table track); id is the lsid, sourceId the md5 of its path.
 */
public interface TrackDTO {
    long getId();
    void setId(long id);
    long getGlobalSongId();
    void setGlobalSongId(long globalSongId);
    String getLocation();
    void setLocation(String location);
    String getSourceId();
    void setSourceId(String sourceId);
    boolean isDeleted();
    void setDeleted(boolean deleted);
}
