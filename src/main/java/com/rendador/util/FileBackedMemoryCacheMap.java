package com.rendador.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.rendador.RendaDorApp;
import com.rendador.log.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * A BitmapCache whose memory level is a MemoryCacheMap and whose persistent level is one PNG file
 * per URL in its own directory under the app's cache dir. A file older than the cache's maximum
 * age is stale.
 */
public class FileBackedMemoryCacheMap implements BitmapCache {
    private static final Logger log = Logger.getRootLogger();

    private static final long DAY = 24L * 60 * 60 * 1000;

    public static final FileBackedMemoryCacheMap userCache = new FileBackedMemoryCacheMap("user", 100, 7 * DAY);
    public static final FileBackedMemoryCacheMap largeUserCache = new FileBackedMemoryCacheMap("userLarge", 10, 7 * DAY);
    public static final FileBackedMemoryCacheMap placesCache = new FileBackedMemoryCacheMap("places", 50, 30 * DAY);
    public static final FileBackedMemoryCacheMap stationCache = new FileBackedMemoryCacheMap("station", 50, 30 * DAY);
    public static final FileBackedMemoryCacheMap radioStationCache = new FileBackedMemoryCacheMap("radioStation", 50, 30 * DAY);
    public static final FileBackedMemoryCacheMap artistCache = new FileBackedMemoryCacheMap("artist", 50, 30 * DAY);
    public static final FileBackedMemoryCacheMap radioArtistCache = new FileBackedMemoryCacheMap("radioArtist", 50, 30 * DAY);
    public static final FileBackedMemoryCacheMap videoCache = new FileBackedMemoryCacheMap("video", 50, 30 * DAY);
    public static final FileBackedMemoryCacheMap trackCache = new FileBackedMemoryCacheMap("track", 50, 30 * DAY);
    public static final FileBackedMemoryCacheMap contestCache = new FileBackedMemoryCacheMap("contest", 30, 7 * DAY);
    public static final FileBackedMemoryCacheMap contestTrackCache = new FileBackedMemoryCacheMap("contestTrack", 50, 7 * DAY);

    private final String name;
    private final long maxAge;
    private final MemoryCacheMap<String, CachedBitmap> memory;
    private File dir;

    private FileBackedMemoryCacheMap(String name, int memoryEntries, long maxAge) {
        this.name = name;
        this.maxAge = maxAge;
        this.memory = new MemoryCacheMap<String, CachedBitmap>(memoryEntries);
    }

    public Bitmap getFromMemoryCache(String url) {
        if (url == null) {
            return null;
        }
        CachedBitmap cb = memory.get(url);
        return cb == null ? null : cb.getBitmap();
    }

    public Bitmap getFromPersistentCache(String url, boolean allowStale) {
        File file = getFile(url);
        if (file == null || !file.exists()) {
            return null;
        }
        if (!allowStale && System.currentTimeMillis() - file.lastModified() > maxAge) {
            return null;
        }
        Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
        if (bmp != null) {
            memory.put(url, new CachedBitmap(bmp));
        }
        return bmp;
    }

    public void put(String url, Bitmap bitmap) {
        if (url == null || bitmap == null) {
            return;
        }
        memory.put(url, new CachedBitmap(bitmap));
        File file = getFile(url);
        if (file == null) {
            return;
        }
        // written to a temporary name first, so a reader never sees half a file
        File tmp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
        OutputStream out = null;
        boolean ok = false;
        try {
            out = new BufferedOutputStream(new FileOutputStream(tmp), 16 * 1024);
            ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            log.error("FileBackedMemoryCacheMap." + name + ".put:", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    ok = false;
                }
            }
        }
        if (!ok || !tmp.renameTo(file)) {
            tmp.delete();
        }
    }

    /**
     * The file for a URL, named by the SHA-1 of the URL; null when there is no usable cache dir.
     */
    private File getFile(String url) {
        if (url == null) {
            return null;
        }
        File d = getDir();
        return d == null ? null : new File(d, hash(url));
    }

    private synchronized File getDir() {
        if (dir == null) {
            Context context = RendaDorApp.getInstance();
            if (context == null || context.getCacheDir() == null) {
                return null;
            }
            File d = new File(new File(context.getCacheDir(), "images"), name);
            if (!d.isDirectory() && !d.mkdirs()) {
                log.error("FileBackedMemoryCacheMap: cannot create " + d);
                return null;
            }
            dir = d;
        }
        return dir;
    }

    private static String hash(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            // SHA-1 and UTF-8 are always there; keep a usable name all the same
            return Integer.toHexString(url.hashCode());
        }
    }
}
