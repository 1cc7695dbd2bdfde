package com.rendador.musicobject.dto.impl;

import com.rendador.derby.UncheckedSQLException;
import com.rendador.musicobject.EnumPlaylistType;
import com.rendador.musicobject.dto.PlaylistDTO;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Bean behind PlaylistDTO; the ResultSet constructor loads the current row.
 */
public class PlaylistDTOImpl implements PlaylistDTO {
    private long id;
    private String name;
    private String sourceSpecificId;
    private EnumPlaylistType playlistType;
    private boolean deleted;

    public PlaylistDTOImpl() {
    }

    public PlaylistDTOImpl(ResultSet rs) {
        try {
            id = rs.getLong("id");
            name = rs.getString("name");
            sourceSpecificId = rs.getString("source_specific_id");
            playlistType = DTOColumns.toEnum(EnumPlaylistType.class, rs.getString("playlist_type"));
            deleted = rs.getInt("deleted") != 0;
        } catch (SQLException e) {
            throw new UncheckedSQLException(e, "PlaylistDTOImpl");
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSourceSpecificId() {
        return sourceSpecificId;
    }

    public void setSourceSpecificId(String sourceSpecificId) {
        this.sourceSpecificId = sourceSpecificId;
    }

    public EnumPlaylistType getPlaylistType() {
        return playlistType;
    }

    public void setPlaylistType(EnumPlaylistType playlistType) {
        this.playlistType = playlistType;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
