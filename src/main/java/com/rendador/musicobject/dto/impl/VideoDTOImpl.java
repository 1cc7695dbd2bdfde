package com.rendador.musicobject.dto.impl;

import com.rendador.derby.UncheckedSQLException;
import com.rendador.musicobject.dto.VideoDTO;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Bean behind VideoDTO; the ResultSet constructor loads the current row.
 */
public class VideoDTOImpl implements VideoDTO {
    private long id;
    private String title;
    private String category;
    private String artist;
    private String album;
    private long dateTaken;
    private String language;
    private String tags;
    private String description;
    private String location;
    private String resolution;
    private int duration;
    private long dateAdded;
    private long dateModified;
    private String mimeType;
    private float latitude;
    private float longitude;
    private int size;

    public VideoDTOImpl() {
    }

    public VideoDTOImpl(ResultSet rs) {
        try {
            id = rs.getLong("id");
            title = rs.getString("title");
            category = rs.getString("category");
            artist = rs.getString("artist");
            album = rs.getString("album");
            dateTaken = rs.getLong("date_taken");
            language = rs.getString("language");
            tags = rs.getString("tags");
            description = rs.getString("description");
            location = rs.getString("location");
            resolution = rs.getString("resolution");
            duration = rs.getInt("duration");
            dateAdded = rs.getLong("date_added");
            dateModified = rs.getLong("date_modified");
            mimeType = rs.getString("mime_type");
            latitude = rs.getFloat("latitude");
            longitude = rs.getFloat("longitude");
            size = rs.getInt("size");
        } catch (SQLException e) {
            throw new UncheckedSQLException(e, "VideoDTOImpl");
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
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

    public long getDateTaken() {
        return dateTaken;
    }

    public void setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public long getDateModified() {
        return dateModified;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
