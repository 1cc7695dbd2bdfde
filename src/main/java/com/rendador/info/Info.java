package com.rendador.info;

/**
 * Base of the cached info records. The time is when the record was last stored or read, so a
 * full cache can drop the least recently used one.
 */
public abstract class Info {

    private long time;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
