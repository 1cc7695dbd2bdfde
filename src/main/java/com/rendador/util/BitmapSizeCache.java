package com.rendador.util;

import android.graphics.Bitmap;

import com.rendador.log.Logger;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps by key, bounded by the bytes they hold: a put that takes the total past the maximum
 * drops the least recently used bitmaps until it fits again.
 */
public class BitmapSizeCache {
    private static final Logger log = Logger.getRootLogger();

    private final String name;
    private final int maxBytes;
    private final LinkedHashMap<String, Bitmap> map;
    private int bytes;

    /**
     * @param name     for the log
     * @param maxBytes the most pixel bytes kept
     * @param capacity expected number of bitmaps
     */
    public BitmapSizeCache(String name, int maxBytes, int capacity) {
        this.name = name;
        this.maxBytes = maxBytes;
        // access order: iteration starts at the least recently used entry
        this.map = new LinkedHashMap<String, Bitmap>(capacity, 0.75f, true);
    }

    public synchronized Bitmap getBitmap(String key) {
        return map.get(key);
    }

    /**
     * A null bitmap removes the key. A single bitmap bigger than the whole cache is not kept.
     */
    public synchronized void putBitmap(String key, Bitmap bitmap) {
        Bitmap old = map.remove(key);
        if (old != null) {
            bytes -= sizeOf(old);
        }
        if (bitmap == null) {
            return;
        }
        int size = sizeOf(bitmap);
        if (size > maxBytes) {
            log.warn("BitmapSizeCache." + name + ": bitmap of " + size + " bytes not cached");
            return;
        }
        map.put(key, bitmap);
        bytes += size;
        for (Iterator<Map.Entry<String, Bitmap>> it = map.entrySet().iterator(); bytes > maxBytes && it.hasNext();) {
            Map.Entry<String, Bitmap> e = it.next();
            bytes -= sizeOf(e.getValue());
            it.remove();
        }
    }

    /**
     * Drops every bitmap; the cache can still be used afterwards.
     */
    public synchronized void shutdown() {
        map.clear();
        bytes = 0;
    }

    private static int sizeOf(Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
