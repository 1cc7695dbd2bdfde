package com.rendador.musicobject.dto;

import com.rendador.musicobject.EnumPlaylistType;

/**
 * A playlist (table playlist): mirrored from the device (SOURCE_*) or made by the manager (MAGIC_*).
 */
public interface PlaylistDTO {
    long getId();
    void setId(long id);
    String getName();
    void setName(String name);
    String getSourceSpecificId();
    void setSourceSpecificId(String sourceSpecificId);
    EnumPlaylistType getPlaylistType();
    void setPlaylistType(EnumPlaylistType playlistType);
    boolean isDeleted();
    void setDeleted(boolean deleted);
}
