package com.rendador.message.messages.impl;

import com.rendador.message.messageobject.impl.TrackRecommendation;

import java.util.HashMap;
import java.util.List;

/**
 * Default recommendations per genre name ("basis vectors"), for a library without playlists.
 */
public class ServerGenreBasisVectors {
    private HashMap<String, List<TrackRecommendation>> basis_vectors = new HashMap<String, List<TrackRecommendation>>();

    public ServerGenreBasisVectors() {
    }

    public HashMap<String, List<TrackRecommendation>> getBasis_vectors() {
        if (basis_vectors == null) {
            basis_vectors = new HashMap<String, List<TrackRecommendation>>();
        }
        return basis_vectors;
    }
}
