package com.rendador.external.android;

/**
 * The library status with the call's outcome.
 */
public class LibraryStatusResult {
    private final Result result;
    private final LibraryStatus status;

    public LibraryStatusResult(Result result, LibraryStatus status) {
        this.result = result;
        this.status = status;
    }

    public Result getResult() {
        return result;
    }

    public LibraryStatus getStatus() {
        return status;
    }
}
