package com.rendador.external.android;

/**
 * Global song ids for a list of MediaStore ids, with the call's outcome.
 */
public class IdResult {
    private final Result result;
    private final long[] ids;

    public IdResult(Result result, long[] ids) {
        this.result = result;
        this.ids = ids;
    }

    public Result getResult() {
        return result;
    }

    public long[] getIds() {
        return ids;
    }
}
