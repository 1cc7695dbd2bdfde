package com.rendador.musicobject.impl;

import com.rendador.message.messageobject.impl.TrackRecommendation;
import com.rendador.musicobject.RecoAlternate;
import com.rendador.musicobject.Recommendation;
import com.rendador.musicobject.dto.impl.RecommendationDTOImpl;

import java.sql.ResultSet;
import java.util.ArrayList;

public class RecommendationImpl extends RecommendationDTOImpl implements Recommendation {
    private ArrayList<RecoAlternate> alternates = new ArrayList<RecoAlternate>();

    public RecommendationImpl() {
        super();
    }

    public RecommendationImpl(ResultSet rs) {
        super(rs);
    }

    /**
     * A fresh, unrated recommendation for the playlist from what the server sent.
     */
    public RecommendationImpl(long plid, TrackRecommendation tr, long timeReceived) {
        super();
        setPlid(plid);
        setArtsongId(tr.getAsid());
        setArtsongArtist(tr.getArtist());
        setArtsongTitle(tr.getTitle());
        setScore(tr.getScore());
        setTimeReceived(timeReceived);
        setRated(false);
        setDeleted(false);
        setRecoSource(RecoSource.SERVER);
    }

    public ArrayList<RecoAlternate> getAlternates() {
        return alternates;
    }

    public void setAlternates(ArrayList<RecoAlternate> alternates) {
        this.alternates = alternates;
    }
}
