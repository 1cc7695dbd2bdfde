package com.rendador.external.android;

import java.util.ArrayList;
import java.util.List;

/**
 * The recommendations for one playlist; timeUpdated is when the newest of them arrived.
 */
public class PlaylistRecommendation {
    private final Playlist playlist;
    private ArrayList<Recommendation> recommendations;
    private long timeUpdated;

    public PlaylistRecommendation(com.rendador.musicobject.Playlist play, List<Recommendation> recs) {
        this.playlist = new Playlist(play);
        setRecommendations(recs);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public ArrayList<Recommendation> getRecommendations() {
        return recommendations;
    }

    public void setRecommendations(List<Recommendation> recs) {
        recommendations = recs == null ? new ArrayList<Recommendation>() : new ArrayList<Recommendation>(recs);
        long latest = 0;
        for (Recommendation r : recommendations) {
            if (r.getTimeReceived() > latest) {
                latest = r.getTimeReceived();
            }
        }
        timeUpdated = latest;
    }

    public long getTimeUpdated() {
        return timeUpdated;
    }
}
