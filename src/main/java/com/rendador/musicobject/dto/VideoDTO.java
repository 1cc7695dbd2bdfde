package com.rendador.musicobject.dto;

import com.rendador.musicobject.SourceVideo;

/**
 * A device video reported to the server (table video); the getters come from SourceVideo.
 */
public interface VideoDTO extends SourceVideo {
    long getId();
    void setId(long id);
    void setTitle(String title);
    void setCategory(String category);
    void setArtist(String artist);
    void setAlbum(String album);
    void setDateTaken(long dateTaken);
    void setLanguage(String language);
    void setTags(String tags);
    void setDescription(String description);
    void setLocation(String location);
    void setResolution(String resolution);
    void setDuration(int duration);
    void setDateAdded(long dateAdded);
    void setDateModified(long dateModified);
    void setMimeType(String mimeType);
    void setLatitude(float latitude);
    void setLongitude(float longitude);
    void setSize(int size);
}
