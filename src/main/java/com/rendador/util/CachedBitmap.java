package com.rendador.util;

import android.graphics.Bitmap;

/**
 * A bitmap as a MemoryCacheMap value.
 */
public class CachedBitmap implements MemoryCacheObject {

    private final Bitmap bitmap;
    private long time;

    public CachedBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
