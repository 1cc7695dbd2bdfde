package com.rendador.musicobject.dto;

/**
 * Global song row (table globalsong): a song known to the server by its gsid.
 */
public interface GlobalSongDTO {
    long getId();
    void setId(long id);
    long getGsid();
    void setGsid(long gsid);
    String getTitle();
    void setTitle(String title);
    String getArtist();
    void setArtist(String artist);
    String getAlbum();
    void setAlbum(String album);
    String getGenre();
    void setGenre(String genre);
    float getDuration();
    void setDuration(float duration);
    int getReleaseYear();
    void setReleaseYear(int releaseYear);
    String getTrackNumber();
    void setTrackNumber(String trackNumber);
    long getTimeUpdated();
    void setTimeUpdated(long timeUpdated);
}
