package com.rendador.external.android;

import com.rendador.musicobject.RecoAlternate;
import com.rendador.servicelayer.TrackService;

import java.util.ArrayList;
import java.util.List;

/**
 * One recommendation for the UI: its id, score, arrival time and the songs that can play it
 * (alternates, best first).
 */
public class Recommendation {
    private final long recId;
    private final float score;
    private final long timeReceived;
    private final ArrayList<RecommendationAlternate> alternates = new ArrayList<RecommendationAlternate>();

    public Recommendation(com.rendador.musicobject.Recommendation rec, TrackService trkSvc) {
        this.recId = rec.getId();
        this.score = rec.getScore();
        this.timeReceived = rec.getTimeReceived();
        ArrayList<RecoAlternate> alts = rec.getAlternates();
        if (alts != null) {
            for (RecoAlternate alt : alts) {
                alternates.add(new RecommendationAlternate(alt, trkSvc));
            }
        }
    }

    public List<RecommendationAlternate> getAlternates() {
        return alternates;
    }

    public long getRecId() {
        return recId;
    }

    public float getScore() {
        return score;
    }

    public long getTimeReceived() {
        return timeReceived;
    }
}
