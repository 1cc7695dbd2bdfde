package com.rendador.util;

/**
 * A value kept in a MemoryCacheMap. The map stamps it with the time of its last use, and the
 * least recently used value is dropped first.
 */
public interface MemoryCacheObject {

    long getTime();

    void setTime(long time);
}
