package com.rendador.servicelayer;

import com.rendador.message.messageobject.impl.TrackRecommendation;
import com.rendador.musicobject.Recommendation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Recommendations per playlist and their statistics.
 */
public interface RecommendationService extends BaseService {

    /**
     * Per-playlist figures: the highest score of the last batch and the time of the last user
     * rating.
     */
    public interface RecoStats {
        public float getHighScore();

        public long getLastUserRatingTime();

        public long getPlid();
    }

    public ArrayList<Recommendation> getAllRecommendations();

    public ArrayList<Recommendation> getAllRecommendations(long plid);

    public ArrayList<Recommendation> getAllRecommendationsSince(long time);

    public ArrayList<Recommendation> getAllRecommendationsSince(long plid, long time);

    public ArrayList<Recommendation> processRecommendations(long plid, List<TrackRecommendation> trl,
            long time);

    public void deleteRecommendationsForPlaylist(long plid);

    public Recommendation loadRecoById(long recoId);

    public void setRated(Recommendation reco);

    public Collection<RecoStats> getRecoStats();
}
