package com.rendador.external.android;

import com.rendador.musicobject.GlobalSong;
import com.rendador.musicobject.GlobalSongSource;

import java.util.ArrayList;

/**
 * A song for the UI: the manager's song id (id, 0 for songs that did not come from the manager),
 * the server id (gsid), tags, duration in seconds, and where to audition, buy and show it.
 */
public class SongSpec {
    private long id;
    private long gsid;
    private String artist;
    private String album;
    private String title;
    private String genre;
    private int year;
    private long duration;
    private String auditionurl;
    private String purchaseurl;
    private String imageurl;
    private boolean local;

    public SongSpec() {
    }

    public SongSpec(GlobalSong gs, boolean local) {
        this.id = gs.getId();
        this.gsid = gs.getGsid();
        this.artist = gs.getArtist();
        this.album = gs.getAlbum();
        this.title = gs.getTitle();
        this.genre = gs.getGenre();
        this.year = gs.getReleaseYear();
        this.duration = (long) gs.getDuration();
        this.local = local;
        ArrayList<GlobalSongSource> sources = gs.getGlobalSongSources();
        if (sources != null && !sources.isEmpty()) {
            this.auditionurl = sources.get(0).getAuditionUrl();
            this.purchaseurl = sources.get(0).getPurchaseUrl();
        }
    }

    public SongSpec(long gsid, String auditionUrl, String purchaseUrl, String imageUrl, MPXInfo info) {
        this.gsid = gsid;
        this.auditionurl = auditionUrl;
        this.purchaseurl = purchaseUrl;
        this.imageurl = imageUrl;
        if (info != null) {
            this.artist = info.getArtist();
            this.album = info.getAlbum();
            this.title = info.getTitle();
            this.genre = info.getGenre();
            this.year = info.getYear();
            this.duration = info.getDuration();
        }
    }

    public long getId() {
        return id;
    }

    public long getGsid() {
        return gsid;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getTitle() {
        return title;
    }

    public String getGenre() {
        return genre;
    }

    public int getYear() {
        return year;
    }

    public long getDuration() {
        return duration;
    }

    public String getAuditionurl() {
        return auditionurl;
    }

    public String getPurchaseurl() {
        return purchaseurl;
    }

    public String getImageurl() {
        return imageurl;
    }

    public boolean isLocal() {
        return local;
    }
}
