package com.rendador.external.android;

/**
 * One song with the call's outcome.
 */
public class SongSpecResult {
    private final Result result;
    private final SongSpec song;

    public SongSpecResult(Result result, SongSpec song) {
        this.result = result;
        this.song = song;
    }

    public Result getResult() {
        return result;
    }

    public SongSpec getSong() {
        return song;
    }
}
