package com.rendador.util;

import android.graphics.Bitmap;

/**
 * Images by URL: a fast memory level, looked up on the UI thread, over a persistent level that is
 * read off the UI thread.
 */
public interface BitmapCache {

    /**
     * Memory level only; null on a miss.
     */
    Bitmap getFromMemoryCache(String url);

    /**
     * Persistent level. Entries past their age count as misses unless allowStale is true (used
     * when the network failed and an old image beats none). A hit is also put in memory.
     */
    Bitmap getFromPersistentCache(String url, boolean allowStale);

    /**
     * Stores in both levels. A null bitmap is not stored.
     */
    void put(String url, Bitmap bitmap);
}
