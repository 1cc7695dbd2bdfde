package com.rendador.external.android;

/**
 * Outcome of a call into the manager. The manager hands out shared instances, which callers
 * compare by identity.
 */
public class Result {
    public enum Status {
        SUCCESS, ERROR, WAIT, ENOSPC
    }

    private final Status status;

    public Result(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
