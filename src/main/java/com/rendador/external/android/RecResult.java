package com.rendador.external.android;

import java.util.ArrayList;

/**
 * Recommendations per playlist with the call's outcome. On success the list ends with a null
 * element.
 */
public class RecResult {
    private final Result result;
    private final ArrayList<PlaylistRecommendation> recs;

    public RecResult(Result result, ArrayList<PlaylistRecommendation> recs) {
        this.result = result;
        this.recs = recs;
    }

    public Result getResult() {
        return result;
    }

    public ArrayList<PlaylistRecommendation> getRecs() {
        return recs;
    }
}
