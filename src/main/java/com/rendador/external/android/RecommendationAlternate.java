package com.rendador.external.android;

import com.rendador.musicobject.GlobalSong;
import com.rendador.musicobject.RecoAlternate;
import com.rendador.musicobject.Track;
import com.rendador.servicelayer.TrackService;

/**
 * One song that can play a recommendation. For a song in the device library, sourceId is its
 * MediaStore id (0 when no local track has it).
 */
public class RecommendationAlternate {
    private final long id;
    private final long recId;
    private final boolean local;
    private final SongSpec song;
    private final int sourceId;

    public RecommendationAlternate(RecoAlternate alt, TrackService trkSvc) {
        this.id = alt.getId();
        this.recId = alt.getRecoId();
        this.local = alt.isLocal();
        GlobalSong gs = alt.getGlobalSong();
        this.song = gs != null ? new SongSpec(gs, local) : new SongSpec();
        int src = 0;
        if (local && trkSvc != null) {
            Track t = trkSvc.findByGlobalSongId(alt.getGlobalSongId());
            if (t != null) {
                src = (int) t.getAndroidId();
            }
        }
        this.sourceId = src;
    }

    public long getId() {
        return id;
    }

    public long getRecId() {
        return recId;
    }

    public SongSpec getSong() {
        return song;
    }

    public int getSourceId() {
        return sourceId;
    }

    public boolean isLocal() {
        return local;
    }
}
