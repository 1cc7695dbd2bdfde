package com.rendador.message.messages.impl;

import com.rendador.message.messageobject.impl.TrackRecommendation;

import java.util.HashMap;
import java.util.List;

/**
 * Recommendations from the server, per local playlist id (plid). In JSON the map is an object
 * whose keys are the plids as text.
 */
public class ServerRecommendations {
    private HashMap<Long, List<TrackRecommendation>> server_recommendations = new HashMap<Long, List<TrackRecommendation>>();

    public ServerRecommendations() {
    }

    public HashMap<Long, List<TrackRecommendation>> getServer_recommendations() {
        if (server_recommendations == null) {
            server_recommendations = new HashMap<Long, List<TrackRecommendation>>();
        }
        return server_recommendations;
    }

    public void addServer_recommendation(long plid, List<TrackRecommendation> recos) {
        getServer_recommendations().put(plid, recos);
    }
}
