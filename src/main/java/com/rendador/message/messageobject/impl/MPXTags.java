package com.rendador.message.messageobject.impl;

/**
 * The tags of one song as they travel in server messages ("mpx_info"): artist, album, title,
 * genre, track number and year as text, duration in seconds. Field names are the JSON keys.
 */
public class MPXTags {
    private String artist;
    private String album;
    private String title;
    private String genre;
    private String track_number;
    private String year;
    private float duration;

    public MPXTags() {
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getTrack_number() {
        return track_number;
    }

    public void setTrack_number(String track_number) {
        this.track_number = track_number;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }
}
