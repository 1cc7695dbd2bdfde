package com.rendador.message.messageobject.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * One recommended song for a playlist as the server sends it: the artist/song id (asid), the
 * playlist it is meant for (plid), artist and title, a score, and the songs that can play it
 * (alternates, best first). Field names are the JSON keys.
 */
public class TrackRecommendation {
    private long asid;
    private long plid;
    private String artist;
    private String title;
    private float score;
    private List<GlobalSongSpec> alternates = new ArrayList<GlobalSongSpec>();

    public TrackRecommendation() {
    }

    public long getAsid() {
        return asid;
    }

    public void setAsid(long asid) {
        this.asid = asid;
    }

    public long getPlid() {
        return plid;
    }

    public void setPlid(long plid) {
        this.plid = plid;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    /**
     * Never null; an absent list reads as empty.
     */
    public List<GlobalSongSpec> getAlternates() {
        if (alternates == null) {
            alternates = new ArrayList<GlobalSongSpec>();
        }
        return alternates;
    }

    public void setAlternates(List<GlobalSongSpec> alternates) {
        this.alternates = alternates;
    }
}
