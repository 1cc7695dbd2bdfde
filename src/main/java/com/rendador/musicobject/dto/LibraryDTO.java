package com.rendador.musicobject.dto;

/**
 * The library row (table library); serverId is "-1" until the server gives one.
 */
public interface LibraryDTO {
    String getServerId();
    void setServerId(String serverId);
}
