package com.rendador.musicobject.dto.impl;

import com.rendador.derby.UncheckedSQLException;
import com.rendador.musicobject.dto.GlobalSongDTO;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Bean behind GlobalSongDTO; the ResultSet constructor loads the current row.
 */
public class GlobalSongDTOImpl implements GlobalSongDTO {
    private long id;
    private long gsid;
    private String title;
    private String artist;
    private String album;
    private String genre;
    private float duration;
    private int releaseYear;
    private String trackNumber;
    private long timeUpdated;

    public GlobalSongDTOImpl() {
    }

    public GlobalSongDTOImpl(ResultSet rs) {
        try {
            id = rs.getLong("id");
            gsid = rs.getLong("gsid");
            title = rs.getString("title");
            artist = rs.getString("artist");
            album = rs.getString("album");
            genre = rs.getString("genre");
            duration = rs.getFloat("duration");
            releaseYear = rs.getInt("release_year");
            trackNumber = rs.getString("track_number");
            timeUpdated = rs.getLong("time_updated");
        } catch (SQLException e) {
            throw new UncheckedSQLException(e, "GlobalSongDTOImpl");
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getGsid() {
        return gsid;
    }

    public void setGsid(long gsid) {
        this.gsid = gsid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public int getReleaseYear() {
        return releaseYear;
    }

    public void setReleaseYear(int releaseYear) {
        this.releaseYear = releaseYear;
    }

    public String getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(String trackNumber) {
        this.trackNumber = trackNumber;
    }

    public long getTimeUpdated() {
        return timeUpdated;
    }

    public void setTimeUpdated(long timeUpdated) {
        this.timeUpdated = timeUpdated;
    }
}
