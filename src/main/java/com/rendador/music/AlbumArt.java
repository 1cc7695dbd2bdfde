/*
 * Finds, scales and caches artwork bitmaps for albums, folders, artists and arbitrary images. Art
 * comes from four sources: pictures embedded in audio files, read through MediaMetadataRetriever;
 * image files in a track's folder; other tracks of the same artist and album; and HTTP downloads.
 * Results are kept in memory maps and in files under the art directory, which has the subfolders
 * full, fulldnld, thumb, link and unresolved. init and initDirs must run first, because every
 * lookup relies on the resolver, resources, media URI prefix and directory paths that they set.
 * Decodes that throw OutOfMemoryError are retried through memRecover, which frees the memory
 * caches and runs garbage collection between attempts.
 */
package com.rendador.music;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.rendador.android.Analytics;
import com.rendador.android.AndroidUtil;
import com.rendador.android.SdCardHandler;
import com.rendador.basic.RendaDorR;
import com.rendador.log.Logger;
import com.rendador.util.CachedBitmap;
import com.rendador.util.MemoryCacheMap;
import com.rendador.util.Web;
import com.rendador.widget.FastBitmapDrawable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * All state is static, so every caller in the process shares the same caches and directory
 * settings.
 */
public class AlbumArt {
    
    /**
     * Passed to Web.getWebContent for each artwork download: two retries and a 30 000 ms timeout.
     */
    private static final int ARTWORK_RETRIES = 2;
    private static final int ARTWORK_TIMEOUT = 30000; // 30 seconds
    /**
     * memRecover approves retries 1 to 3 and refuses the fourth, so one decode gets at most four
     * attempts.
     */
    private static final int MAX_MEM_RETRIES = 3;
    private static final Logger log = Logger.getRootLogger();

    private static final BitmapFactory.Options sBitmapOptionsCache = new BitmapFactory.Options();
    /**
     * Decodes disk-cached art and raw resources at RGB_565, which takes 2 bytes per pixel instead
     * of the 4 used by ARGB_8888.
     */
    private static final BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
    static {
        sBitmapOptionsCache.inPreferredConfig = Bitmap.Config.RGB_565;
        sBitmapOptionsCache.inDither = false;
        
        sBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        sBitmapOptions.inDither = false;
    }

    /**
     * Thumbnail drawables kept in memory, keyed by artist-album id, by folder key (from
     * makePathKey) and by artist id; each map is guarded by synchronizing on the map itself.
     */
    private static final HashMap<Long, Drawable> cachedAlbumThumbs = new HashMap<Long, Drawable>();
    private static final HashMap<String, Drawable> cachedExpThumbs = new HashMap<String, Drawable>();
    private static final HashMap<Long, Drawable> cachedArtistThumbs = new HashMap<Long, Drawable>();
    /**
     * Capacity given to the MemoryCacheMap that holds full-size bitmaps for getArtFromCache.
     */
    private static final int MAX_CACHED_ART = 3;
    /**
     * Stays -1 until initAlbumArtCache records the current card, so the first call always clears
     * the memory caches.
     */
    private static int cardId = -1;
    private static String artDir;
    private static String artFullDir;
    private static String artFullDownloadDir;
    private static String artLinkDir;
    private static String unresolvedDir;
    private static String albumThumbDir;
    /**
     * Searched in order by getCachePath and getCacheFile, so art extracted locally into full is
     * found before art in fulldnld.
     */
    private static String[] artFullDirs;
    private static String[] albumThumbDirs;
    
    private static ContentResolver resolver;
    private static Context context;
    private static Resources resources;
    private static String mediaUri;
    private static Bitmap defaultArtwork;
    /**
     * Marker stored in cachedAlbumThumbs for albums that have no art, so later calls skip the disk
     * and extraction work; getAlbumThumb turns it back into null before returning it.
     */
    private static Drawable nullDrawable = new DrawableContainer();
    /**
     * 3 days expressed as 3 × 24 × 3600 × 1000 = 259 200 000 ms; unresolved markers older than
     * this are dropped.
     */
    private static final int UNRESOLVED_CACHE_STALE = 259200000; // 3 days
    /**
     * When false, getArtFromNet downloads album art only for user requests or for images with no
     * album id (-1).
     */
    private static boolean artDownloadEnabled = true;
    
    private static MemoryCacheMap<String, CachedBitmap> cachedAlbumArt = new MemoryCacheMap(MAX_CACHED_ART);
    
    /**
     * Must run before any lookup. It stores the context, resources and resolver, and records the
     * content URI of the current volume as the prefix that marks media-store URIs.
     */
    public static void init(Context context, Resources resources, ContentResolver resolver) {
        
        AlbumArt.context = context;
        AlbumArt.resources = resources;
        AlbumArt.resolver = resolver;
        
        // extractArtwork and getArtFromDir compare a path with this prefix to choose between the
        // content resolver and a plain file path.
        mediaUri = MediaStore.Audio.Media.getContentUri(SdCardHandler.getVolume()).toString();

    }
    
    /**
     * For base "/data/x" this sets artDir to "/data/x/art/" and artFullDir to "/data/x/art/full".
     * The subfolder paths have no trailing separator, so callers append the separator and then the
     * key.
     */
    public static void initDirs(String base) {
        
        String sep = File.separator;
        artDir = base + sep + "art" + sep;
        artFullDir = artDir + "full";
        artFullDownloadDir = artDir + "fulldnld";
        artLinkDir = artDir + "link";
        unresolvedDir = artDir + "unresolved";
        albumThumbDir = artDir + "thumb";
        artFullDirs = new String[] { artFullDir, artFullDownloadDir };
        albumThumbDirs = new String[] { albumThumbDir };
    }
    
    /**
     * Clears the memory caches only when the card id has changed since the last call, because ids
     * and keys from a different card would otherwise return the wrong art.
     */
    public static void initAlbumArtCache() {
        
        int id = SdCardHandler.getCardId();
        if (id != cardId) {
            clearAlbumArtCache();
            cardId = id;
        }
    }

    public static void clearAlbumArtCache() {
        clearAlbumArtCache(false);
    }

    public static void clearExpThumbCache() {
        
        synchronized (cachedExpThumbs) {
            cachedExpThumbs.clear();
        }
    }
    
    /**
     * Empties the album-thumb, folder-thumb and full-bitmap memory caches; artist thumbs are left
     * alone. With deleteCache set, the whole art directory is removed, including the link and
     * unresolved files.
     */
    public static void clearAlbumArtCache(boolean deleteCache) {
       
        synchronized (cachedAlbumThumbs) {
            cachedAlbumThumbs.clear();
        }
        clearExpThumbCache();
        cachedAlbumArt.clear();
        if (deleteCache) {
            MusicUtils.deleteDirectory(new File(artDir));
        }
    }
    
    public static void clearArtistArtCache() {
        
        synchronized (cachedArtistThumbs) {
            cachedArtistThumbs.clear();
        }
    }

    /**
     * Drops every memory entry for one artist-album id; the full-bitmap map uses the hex key, so
     * id 255 is removed as "ff". With deleteCache set, the disk copies are deleted as well. An id
     * of -1 does nothing.
     */
    private static void invalidateAlbumArtCache(long artistAlbumId, boolean deleteCache) {
        
        if (artistAlbumId != -1) {
            synchronized (cachedAlbumThumbs) {
                cachedAlbumThumbs.remove(artistAlbumId);
            }
            String key = Long.toHexString(artistAlbumId);
            cachedAlbumArt.remove(key);
            
            if (deleteCache) {
                // getCacheFile returns only the first existing copy, and art can sit in both full
                // directories, so each pass deletes one copy and the loop runs until no copy is
                // left under either the thumb or the full directories, or a copy cannot be deleted.
                for (boolean thumb : new boolean[] { true, false }) {
                    File thumbFile;
                    while ((thumbFile = getCacheFile(artistAlbumId, thumb)) != null) {
                        try {
                            if (!thumbFile.delete()) {
                                break;
                            }
                        }
                        catch (Exception e) {
                            log.error("AlbumArt.invalidateAlbumArtCache: error deleting " + thumbFile.getAbsolutePath() + ":", e);
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Looks up the artist-album id from the media database, then from the link file, and clears
     * both its art and the track's unresolved marker.
     */
    public static void invalidateAlbumArtCache(int tid) {
        
        if (tid != -1) {
            long artistAlbumId = getArtistAlbumId(tid, true);
            invalidateAlbumArtCache(tid, artistAlbumId);
        }
    }
    
    /**
     * Each half runs on its own, so a track whose album id is unknown (-1) still has its
     * unresolved marker cleared.
     */
    public static void invalidateAlbumArtCache(int tid, long artistAlbumId) {
        
        if (artistAlbumId != -1) {
            invalidateAlbumArtCache(artistAlbumId, true);
        }

        if (tid != -1) {
            invalidateUnresolvedCache(tid);
        }
    }
    
    /**
     * Tries each of the artist's albums in the returned order and uses the first thumbnail found;
     * returns null if the id list is null or no album has art.
     */
    public static Drawable getArtistThumb(long artistId, int thumbDim) {
        
        long[] artistAlbumIds = MusicUtils.getArtistAlbumIdsForArtist(artistId, Integer.MAX_VALUE);
        Drawable thumb = null;
        
        if (artistAlbumIds != null) {
            for (long artistAlbumId : artistAlbumIds) {
                thumb = getAlbumThumb(artistAlbumId, thumbDim);
                if (thumb != null) {
                    break;
                }
            }
        }
        
        return thumb;
    }
    
    /**
     * Looks in memory, then the disk thumb, then scales down disk full art, then extracts from the
     * album's track. The result, including a miss, is kept in memory until the cache is cleared or
     * invalidated. The lock is not held during loading, so two threads can load the same album,
     * and the later put wins.
     */
    public static Drawable getAlbumThumb(long artistAlbumId, int thumbDim) {
        
        Drawable thumb;
        synchronized (cachedAlbumThumbs) {
            thumb = cachedAlbumThumbs.get(artistAlbumId);
        }
        if (thumb == null) {
            Bitmap bmp = getAlbumThumbFromDiskCache(artistAlbumId, thumbDim);
            if (bmp == null) {
                bmp = getAlbumThumbFromFile(artistAlbumId, thumbDim);
            }
            if (bmp == null) {
                thumb = nullDrawable;
            }
            else {
                thumb = new FastBitmapDrawable(bmp);
            }
            
            synchronized (cachedAlbumThumbs) {
                cachedAlbumThumbs.put(artistAlbumId, thumb);
            }
        }
        // Callers never see the marker; they get null for an album that has no art.
        if (thumb == nullDrawable) {
            thumb = null;
        }
        
        return thumb;
        
    }
    
    /**
     * The art is not saved to the memory cache (saveArt false), but makeThumb writes the scaled
     * thumbnail to the thumb directory.
     */
    private static Bitmap getAlbumThumbFromFile(long artistAlbumId, int thumbDim) {
        
        Bitmap bmp = null;
        String path = MusicUtils.getPathForAlbum(artistAlbumId);
        bmp = getArtFromFile(artistAlbumId, path, null, false, true);
        if (bmp != null) {
            bmp = makeThumb(bmp, artistAlbumId, thumbDim, false);
        }
        
        return bmp;
    }

    /**
     * Prefers a ready-made thumbnail. Otherwise it scales the full cached art, and makeThumb then
     * stores a thumbnail, so the next miss in memory is served by the first lookup.
     */
    private static Bitmap getAlbumThumbFromDiskCache(long artistAlbumId, int thumbDim) {

        Bitmap bmp = null;
        bmp = getCachedArtwork(artistAlbumId, true);
        if (bmp == null) {
            bmp = getCachedArtwork(artistAlbumId, false);
            if (bmp != null) {
                bmp = makeThumb(bmp, artistAlbumId, thumbDim, false);
            }
        }
        
        return bmp;
    }
    
    /**
     * Scales so the longer side becomes thumbDim. For 600×400 and thumbDim 100, scale is 100/600 ≈
     * 0.167, which gives about 100×67. Square images take the height branch, which gives the same
     * scale.
     */
    private static Bitmap makeThumb(Bitmap bmp, long artistAlbumId, int thumbDim, boolean getFull) {
        
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        float scale = 0;
        
        if (w > h) {
            scale = (float) thumbDim/w;
        }
        else {
            scale = (float) thumbDim/h;
        }
        
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        
        Bitmap thumb = null;

        // Only OutOfMemoryError is retried, and each retry is approved by memRecover; any other
        // error is logged and ends the loop with thumb still null.
        int retries = 0;
        while (true) {
            try {
                thumb = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
                break;
            }
            catch (Throwable e) {
                if (e instanceof OutOfMemoryError) {
                    retries++;
                    if (!memRecover(e, retries, MusicUtils.getBitmapSize(bmp), scale)) {
                        break;
                    }
                }
               else {
                   log.error("AlbumArt.makeThumb: error decoding bytes:", e);
                   break;
               }
            }
        }
        
        // Writes the thumb to the thumb directory under the hex id; getFull does not change the
        // directory for thumbs. putCachedArtwork then drops the memory entries for this id.
        putCachedArtwork(thumb, artistAlbumId, null, true, getFull);

        return thumb;
    }
    
    /**
     * Keyed by the track's folder, so every file in one folder shares a thumbnail. Unlike
     * getAlbumThumb, misses are not remembered, and each call repeats the disk and file search.
     */
    public static Drawable getExpThumb(String path, int thumbDim, boolean checkOther) {
        
        String key = makePathKey(path);
        Drawable thumb;
        synchronized (cachedExpThumbs) {
            thumb = cachedExpThumbs.get(key);
        }
        if (thumb == null) {
            // Passing id -1 with the folder key makes the disk lookup use that key as the file
            // name.
            Bitmap bmp = getCachedArtwork(-1, key, true);
            if (bmp == null) {
                bmp = getExpThumbFromFile(path, key, thumbDim, checkOther);
            }
            if (bmp != null) {
                thumb = new FastBitmapDrawable(bmp);
                synchronized (cachedExpThumbs) {
                    cachedExpThumbs.put(key, thumb);
                }
            }
        }
        
        return thumb;
        
    }
    
    private static Bitmap getExpThumbFromFile(String path, String key, int thumbDim, boolean checkOther) {
        
        Bitmap bmp = null;
        // An id of -1 skips the fallback to other tracks of the album, so only the file itself
        // and, with checkOther, its folder images are tried.
        bmp = getArtFromFile(-1, path, null, false, checkOther);
        if (bmp != null) {
            bmp = makeExpThumb(bmp, key, thumbDim);
        }
        
        return bmp;
    }
    
    /**
     * Same scaling and retry rules as makeThumb. The result is stored in the thumb directory under
     * the folder key, and with id -1 the memory invalidation that follows does nothing.
     */
    private static Bitmap makeExpThumb(Bitmap bmp, String key, int thumbDim) {
        
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        float scale = 0;
        
        if (w > h) {
            scale = (float) thumbDim/w;
        }
        else {
            scale = (float) thumbDim/h;
        }
        
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        
        Bitmap thumb = null;

        int retries = 0;
        while (true) {
            try {
                thumb = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
                break;
            }
            catch (Throwable e) {
                if (e instanceof OutOfMemoryError) {
                    retries++;
                    if (!memRecover(e, retries, MusicUtils.getBitmapSize(bmp), scale)) {
                        break;
                    }
                }
               else {
                   log.error("AlbumArt.makeThumb: error decoding bytes:", e);
                   break;
               }
            }
        }
        
        putCachedArtwork(thumb, -1, key, true, false);

        return thumb;
    }
    
    /**
     * Keeps the folder part of the path and swaps separators for dashes, so "/music/a/b/x.mp3"
     * becomes "-music-a-b". The path must contain a separator, or substring(0, -1) throws
     * StringIndexOutOfBoundsException.
     */
    public static String makePathKey(String path) {
        int pos = path.lastIndexOf(File.separatorChar);
        path = path.substring(0, pos);
        path = path.replace(File.separator, "-");
        
        return path;
    }
    
    /**
     * Returns true if the file already exists or was just created. A null name, a missing
     * top-level directory or any exception gives false.
     */
    private static boolean ensureFileExists(String filename) {
        
        boolean created = false;
        if (filename != null) {
            File file = new File(filename);
            if (file.exists()) {
                created = true;
            }
            else {

                // Starting the search at 1 skips a leading separator. For
                // "/sdcard/app/art/link/42" the parent checked is "/sdcard"; a name with no
                // separator after index 0 gives pos -1 and returns false.
                int wstart = 1;
                int pos = filename.indexOf(File.separatorChar, wstart);
                if (pos >= wstart) {
                    String parent = filename.substring(0,  pos);
                    File parentFile = new File(parent);
                    if (!parentFile.exists()) {
                        log.error("AlbumArt.ensureFileExists: non-existent parent dir " + parent);
                    }
                    else {
                        try {
                            File fdir = file.getParentFile();
                            // Creates the intermediate folders such as art/link, because initDirs
                            // only builds path strings.
                            fdir.mkdirs();
                            created = file.createNewFile();
                        }
                        catch (Exception ex) {
                        }
                    }
                }
            }
        }
        
        return created;
    }
    
    public static Bitmap getArtFromFile(long artistAlbumId, String path, boolean saveArt) {
        return getArtFromFile(artistAlbumId, path, null, saveArt, true);
    }
    
    /**
     * Tries, in order: the picture embedded in path; image files in the track's folder (only with
     * checkOther and the album_art_file preference); and other tracks of the same artist-album
     * (skipped for id -1 and server ids). With saveArt, a hit also goes into the memory cache.
     */
    public static Bitmap getArtFromFile(long artistAlbumId, String path, File cache, boolean saveArt, boolean checkOther) {
        
        Bitmap bmp = null;
        Uri uri = null;
        long cacheMtime = -1;
        
        // A cache file switches every source to freshness mode: only sources modified after the
        // file are read. File.lastModified returns 0 for a missing file, so then every existing
        // source counts as newer.
        if (cache != null) {
            try {
                cacheMtime = cache.lastModified();
            }
            catch (Exception e) {
                log.error("AlbumArt.getArtFromFile: getting cache mtime:", e);
            }
        }
        
        if (path != null) {
            uri = Uri.parse(path);
            if (cacheMtime != -1) {
                bmp = extractArtworkIfNewer(uri, artistAlbumId, cacheMtime);
            }
            else {
                bmp = extractArtwork(uri, artistAlbumId);
            }

            if (bmp == null && checkOther && AndroidUtil.getBooleanPref(null, "album_art_file", false)) {
                bmp = getArtFromDir(path, uri, artistAlbumId, cacheMtime);
            }
        }
        
        // Runs even when path is null, so an album can be resolved from its id alone.
        if (bmp == null && artistAlbumId != -1 && !MusicUtils.isServerAlbumId(artistAlbumId)) {
            bmp = getArtFromAlbum(path, artistAlbumId, cacheMtime);
        }
        if (saveArt && bmp != null) {
            // When a hit exists, either the id is set or path was non-null, so the URI needed by
            // getCacheKey for id -1 is present.
            String key = getCacheKey(artistAlbumId, uri);
            putMemoryCachedArtwork(key, bmp);
        }

        return bmp;
    }
    
    /**
     * Queries every track with the same artist and album id and tries them in cursor order until
     * one yields art. The track whose content URI equals path is skipped because it was already
     * tried.
     */
    private static Bitmap getArtFromAlbum(String path, long artistAlbumId, long cacheMtime) {
        
        Bitmap bmp = null;
        int artistId = MusicUtils.getArtistId(artistAlbumId);
        int albumId = MusicUtils.getAlbumId(artistAlbumId);
        
        Cursor cursor = MusicUtils.query(MediaStore.Audio.Media.getContentUri(SdCardHandler.getVolume()),
        		new String[] {MediaStore.Audio.Media._ID}, "artist_id=? AND album_id=?", 
        		new String[] {String.valueOf(artistId), String.valueOf(albumId)}, null);
        if (cursor != null) {
        	int num = cursor.getCount();
        	if (num != 0) {
        		String vol = SdCardHandler.getVolume();
        		cursor.moveToFirst();
        		// Counting num down, instead of testing for the end of the cursor, limits the loop
        		// to the row count that was read first.
        		while (num-- > 0 && bmp == null) {
        			int trackid = cursor.getInt(0);
        			Uri luri = ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri(vol), trackid);
        			if (path == null || !path.equals(luri.toString())) {
        				if (cacheMtime != -1) {
        					bmp = extractArtworkIfNewer(luri, artistAlbumId, cacheMtime);
        				}
        				else {
        					bmp = extractArtwork(luri, artistAlbumId);
        				}
        			}
        			cursor.moveToNext();
        		}
        	}
            cursor.close();
        }
        
        return bmp;
    }
    
    /**
     * Resolves the track's folder: content URIs are mapped to a file, while other paths are used
     * as they are. It then reads either the configured album_art_fname or, if that is empty, every
     * jpg, jpeg, png or gif file there.
     */
    private static Bitmap getArtFromDir(String trackPath, Uri trackUri, long artistAlbumId, long cacheMtime) {
        
        Bitmap bmp = null;
        String filePath = null;
        
        if (trackPath.startsWith(mediaUri)) {
            File file = MusicUtils.getFile(trackUri);
            if (file != null) {
                filePath = file.getAbsolutePath();
            }
        }
        else {
            filePath = trackPath;
        }
        
        if (filePath != null) {
            int pos = filePath.lastIndexOf(File.separatorChar);
            if (pos != -1) {
                // Keeps the trailing separator, so the configured name can be appended directly.
                filePath = filePath.substring(0, pos + 1);
                List<File> aafiles = null;
                
                String aafname = AndroidUtil.getStringPref(null, "album_art_fname", null);
                if (aafname == null || aafname.length() == 0) {
                    // A final copy is needed for the anonymous filter. -1 accepts every image;
                    // otherwise only images modified after the cache file are accepted.
                    final long cachetime = cacheMtime;
                    File dir = new File(filePath);
                    File[] files = dir.listFiles(new FileFilter() {
                       public boolean accept(File file) {
                           String name = file.getName().toLowerCase(Locale.US);
                           boolean accept = false;
                           if (name.endsWith(".jpg") || name.endsWith(".jpeg") ||
                                   name.endsWith(".png") || name.endsWith(".gif")) {
                               if (cachetime == -1) {
                                   accept = true;
                               }
                               else {
                                   accept = isNewer(file, cachetime);
                               }
                           }
                           return accept;
                       }
                  } );
                    if (files != null) {
                        aafiles = Arrays.asList(files);
                        // largest files first
                        Collections.sort(aafiles, new Comparator<File>() {
                           public int compare(File file1, File file2) {
                               long size1 = file1.length();
                               long size2 = file2.length();
                               
                               // signum keeps the long difference from being cut when converted to
                               // int. compare(10 bytes, 30 bytes) gives 1, so the larger file
                               // comes first.
                               return Long.signum(size2 - size1);
                           }
                       });
                    }
                }
                else {
                    aafname = filePath + aafname;
                    aafiles = new ArrayList<File>(1);
                    File file = new File(aafname);
                    // An empty configured file is ignored, as is one not newer than the cache when
                    // a cache time is given.
                    if (file.exists() && file.length() != 0) {
                        if (cacheMtime == -1 || isNewer(file, cacheMtime)) {
                            aafiles.add(file);
                        }
                    }
                }
                if (aafiles != null) {
                    for (File file : aafiles) {
                        
                        // Files are in descending size order, so a zero-length file means every
                        // file after it is empty too and the loop ends.
                        int size = (int) file.length();
                        if (size == 0) {
                            break;
                        }
                        // Any failure on one file, including OutOfMemoryError for the byte array,
                        // is swallowed and the next file is tried.
                        try {
                            byte[] bytes = new byte[size];
                            FileInputStream in = null;
                            try {
                                in = new FileInputStream(file);
                                in.read(bytes);
                                // getFull and extdir are false, so a hit is written to the full
                                // directory only when the id is not -1.
                                bmp = getArtworkBitmap(bytes, artistAlbumId, null, false, false);
                            }
                            catch (Exception e) {
                            }
                            finally {
                                if (in != null) {
                                    try {
                                        in.close();
                                    }
                                    catch (IOException e) {}
                                }
                            }
                        }
                        catch (Throwable e) {
                        }
                        if (bmp != null) {
                            break;
                        }
                    }
                }
            }
        }
        
        return bmp;
    }
    
    /**
     * True only when the file's mtime is strictly later than cacheMtime. If reading the mtime
     * throws, fileMtime stays 0 and the file counts as older.
     */
    private static boolean isNewer(File file, long cacheMtime) {
        
        boolean newer = false;
        long fileMtime = 0, linkMtime = 0;
        
        try {
            fileMtime = file.lastModified();
        }
        catch (Throwable e) {
            log.error("AlbumArt.isNewer(" + file.getAbsolutePath() + "):", e);
        }
        if (fileMtime > cacheMtime || linkMtime > cacheMtime) {
            newer = true;
        }
        
        return newer;
    }
    
    /**
     * Fetches an image with no album id (-1), checking the caches first; album download settings
     * do not block it.
     */
    public static Bitmap getArtFromNet(Uri uri) throws IOException {
        return getArtFromNet(-1, uri, true, false, false);
    }
    
    /**
     * With force, the memory and disk caches are checked first. A download runs for user requests,
     * when downloads are enabled, or for images with no album id. A downloaded bitmap goes into
     * the memory cache; album art also records an analytics event.
     */
    public static Bitmap getArtFromNet(long artistAlbumId, Uri uri, boolean force, boolean user, boolean extdir) throws IOException {
        
        Bitmap bmp = null;
        
        if (force) {
            bmp = getArtFromCache(artistAlbumId, uri, null);
        }
        
        if (bmp == null && (user || artDownloadEnabled || artistAlbumId == -1)) {
            bmp = getImageFromNet(uri, artistAlbumId, extdir);
            if (bmp != null) {
                String key = getCacheKey(artistAlbumId, uri);
                putMemoryCachedArtwork(key, bmp);
                if (artistAlbumId != -1) {
                    Analytics.event("ArtDownload");
                }
            }
        }
        return bmp;
    }

    public static Bitmap getImageFromNet(Uri uri) throws IOException {
        
        return getImageFromNet(uri, -1, false);
    }

    /**
     * Only http and https schemes are fetched; anything else returns null. Status 0 throws
     * IOException so that callers can tell a network failure from a plain miss. Any status other
     * than 200 returns null.
     */
    private static Bitmap getImageFromNet(Uri uri, long artistAlbumId, boolean extdir) throws IOException {
        
        Bitmap bmp = null;
        String scheme = uri.getScheme();
        if (scheme != null && scheme.startsWith("http")) {
            Web.Response resp = Web.getWebContent(uri, ARTWORK_TIMEOUT, ARTWORK_RETRIES);
            byte[] bytes = resp.content;
            if (resp.status == 200 && bytes != null) {
                // With getFull true, the decoded art is stored in the download directory, or under
                // the encoded URI key when extdir is set and the id is -1.
                bmp = getArtworkBitmap(bytes, artistAlbumId, uri, true, extdir);
            }
            else if (resp.status == 0) {
                throw new IOException("Network error downloading album art");
            }
        }
        
        return bmp;
    }
    
    public static Bitmap getArtFromCache(long artistAlbumId) {
        return getArtFromCache(artistAlbumId, null, null);
    }
    
    /**
     * With both a path and an id, the art is extracted again only if the track or its folder
     * images are newer than the cached full file, and that refresh overwrites the caches.
     * Otherwise memory is checked, then the full directories, and a disk hit is moved into memory.
     * Returns null if the id is -1 and uri is null.
     */
    public static Bitmap getArtFromCache(long artistAlbumId, Uri uri, String path) {
        
        Bitmap bmp = null;
        String key = null;

        if (artistAlbumId != -1 || uri != null) {
            if (path != null && artistAlbumId != -1) {
                String cacheFile = getCachePath(artistAlbumId, false);
                if (cacheFile != null) {
                    bmp = getArtFromFile(artistAlbumId, path, new File(cacheFile), true, true);
                }
            }
            if (bmp == null) {
                key = getCacheKey(artistAlbumId, uri);
                
                CachedBitmap cb = cachedAlbumArt.get(key);
                if (cb != null) {
                    bmp = cb.getBitmap();
                }
                else {
                    bmp = getCachedArtwork(artistAlbumId, key, false);
                    if (bmp != null) {
                        putMemoryCachedArtwork(key, bmp);
                    }
                }
            }
        }

        return bmp;
    }
    
    private static String getCacheKey(long artistAlbumId, Uri uri) {
        
        String key = null;
        if (artistAlbumId == -1) {
            key = uri.toString();
            try {
                key = URLEncoder.encode(key, "ISO-8859-1");
            }
            catch (Exception e) {
                log.error("AlbumArt.getCacheKey: error encoding <" + key + ">:", e);
            }
        }
        else {
            key = Long.toHexString(artistAlbumId);
        }
        return key;
    }
    
    private static String getCachePath(long artistAlbumId, boolean thumb) {
        return getCachePath(artistAlbumId, null, thumb);
    }
    
    /**
     * Returns the first existing file in the thumb directory or the full directories, or null if
     * there is none. The key defaults to the hex id.
     */
    private static String getCachePath(long artistAlbumId, String key, boolean thumb) {
        
        String path = null;
        if (key == null) {
            key = Long.toHexString(artistAlbumId);
        }
        String[] dirs = thumb ? albumThumbDirs : artFullDirs;
        for (String dir : dirs) {
            String artFile = dir + File.separator + key;
            File file = new File(artFile);
            if (file.exists()) {
                path = artFile;
                break;
            }
        }
        
        return path;
    }
    
    /**
     * Same search as getCachePath, but returns the File and always uses the hex id.
     */
    private static File getCacheFile(long artistAlbumId, boolean thumb) {

        File ret = null;
        String key = Long.toHexString(artistAlbumId);
        String[] dirs = thumb ? albumThumbDirs : artFullDirs;
        for (String dir : dirs) {
            String artFile = dir + File.separator + key;
            File file = new File(artFile);
            if (file.exists()) {
                ret = file;
                break;
            }
        }
        
        return ret;
    }

    private static Bitmap getCachedArtwork(long artistAlbumId, boolean thumb) {   
        return getCachedArtwork(artistAlbumId, null, thumb);
    }
    
    /**
     * Decodes the cached file at RGB_565. Each attempt opens a new stream and closes it in
     * finally, so a retry after OutOfMemoryError never reads a used stream. Other errors return
     * null.
     */
    private static Bitmap getCachedArtwork(long artistAlbumId, String key, boolean thumb) {
        
        Bitmap bmp = null;
        
        String artFile = getCachePath(artistAlbumId, key, thumb);
        
        if (artFile != null) {
            int retries = 0;
            InputStream in = null;
            while (true) {
                try {
                    in = new FileInputStream(artFile);
                    bmp = BitmapFactory.decodeStream(in, null, sBitmapOptions);
                    break;
                }
                catch (Throwable e) {
                    if (!(e instanceof FileNotFoundException) && e instanceof OutOfMemoryError) {
                        retries++;
                        if (memRecover(e, retries, 0, 0)) {
                            continue;
                        }
                    }
                    break;
                }
                finally {
                    if (in != null) {
                        try {
                            in.close();
                        }
                        catch (Exception e) {}
                    }
                }
            }
        }
        
        return bmp;
    }

    private static void putMemoryCachedArtwork(String key, Bitmap bmp) {
        
        CachedBitmap cbm = new CachedBitmap(bmp);
        cachedAlbumArt.put(key, cbm);
    }
    
    /**
     * Picks the directory: thumb, then fulldnld for downloaded art, then full. The file name is
     * the key or, if the key is null, the hex id. The bitmap is stored as JPEG at quality 90.
     */
    private static void putCachedArtwork(Bitmap bmp, long artistAlbumId, String key, boolean thumb, boolean getFull) {
        
        String directory;
        if (thumb) {
            directory = albumThumbDir;
        }
        else if (getFull) {
            directory = artFullDownloadDir;
        }
        else {
            directory = artFullDir;
        }
        String parentDir = key == null ? Long.toHexString(artistAlbumId) : key;
        String filename = directory + File.separator + parentDir;
        if (ensureFileExists(filename)) {
            try {
                Bitmap.Config config = bmp.getConfig();
                // A bitmap with no config is first copied to RGB_565 before compressing; the copy
                // may be null, in which case nothing is written.
                if (config == null) {
                    bmp = bmp.copy(Bitmap.Config.RGB_565, false);
                }
                if (bmp != null) {
                    
                    OutputStream out = new FileOutputStream(filename);
                    boolean compressed;
                    try {
                        compressed = bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                    finally {
                        out.close();
                    }
                    
                    // Removes a file that compression did not fill, so getCachePath cannot later
                    // find an empty entry.
                    if (!compressed) {
                        try {
                            File file = new File(filename);
                            file.delete();
                        }
                        catch (Exception e) {
                        }
                    }
                }
            }
            catch (Throwable e) {
                // A full device is expected on removable storage and is not logged; every other
                // failure is logged.
                if (!(e instanceof java.io.IOException) || !"No space left on device".equals(e.getMessage())) {
                    log.error("AlbumArt.putCachedArtwork: error creating file:", e);
                }
            }
        }
        // Drops the memory entries for this id so that the next read goes to the newly written
        // file.
        invalidateAlbumArtCache(artistAlbumId, false);
    }
    
    /**
     * A first pass reads only the dimensions, then halves them until both fit within twice the
     * window size. With window dim 800, maxdim is 1600, so a 3000×2000 image gets inSampleSize 2
     * and decodes at about 1500×1000. The options are rebuilt on each retry, so the sample size
     * starts again at 1.
     */
    private static Bitmap getArtworkBitmap(byte[] bytes, long artistAlbumId, Uri uri, boolean getFull, boolean extdir) {
        
        int retries = 0;
        Bitmap bmp = null;
        int maxdim = MusicUtils.getWindowDim() * 2;
        while (true) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                options.inSampleSize = 1;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                while (options.outHeight > maxdim || options.outWidth > maxdim) {
                    options.outHeight /= 2;
                    options.outWidth /= 2;
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = false;
                bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                break;
            }
            catch (Throwable e) {
                if (e instanceof OutOfMemoryError) {
                    retries++;
                    // bmpSize and scale only appear in memRecover's log message; maxdim/2 is an
                    // integer division.
                    if (!memRecover(e, retries, bytes.length, maxdim/2)) {
                        break;
                    }
                }
                else {
                    log.error("AlbumArt.getArtworkBitmap: error decoding bytes:", e);
                    break;
                }
            }
        }
        // Art with no album id is written to disk only when extdir is set; otherwise it is left to
        // the caller.
        if (bmp != null && (artistAlbumId != -1 || extdir)) {
            putCachedArtwork(bmp, artistAlbumId, getCacheKey(artistAlbumId, uri), false, getFull);
        }
        
        return bmp;
        
    }
    
    /**
     * Returns true when the caller should try again. Retries 1 to 3 return true, the first one
     * also clears the album memory caches, and each approved retry calls System.gc twice. Retry 4
     * logs the error with the memory figures and returns false.
     */
    public static boolean memRecover(Throwable e, int retries, int bmpSize, float scale) {
        
        boolean done = false;
        
        String msg = "AlbumArt.memRecover: error decoding bytes:"
            + " retries = " + retries
            + ", mem = " + MusicUtils.getMemString()
            + ", bmp size = " + bmpSize
            + ", scale = " + scale;
        
        if (retries > MAX_MEM_RETRIES) {
            log.error(msg, e);
            done = false;
        }
        else {
            
            if (retries == 1) {
                AlbumArt.clearAlbumArtCache();
            }
            System.gc();
            System.gc();
            done = true;
        }
        
        return done;
    }
    
    /**
     * Extracts only when the track maps to a file whose mtime is strictly later than cacheMtime; a
     * track with no resolvable file returns null without reading the audio.
     */
    private static Bitmap extractArtworkIfNewer(Uri uri, long artistAlbumId, long cacheMtime) {

        Bitmap bmp = null;
       
        try {
            File file = MusicUtils.getFile(uri);
            long fileMtime = file == null ? -1 : file.lastModified();
            if (file != null && fileMtime > cacheMtime) {
                bmp = extractArtwork(uri, artistAlbumId);
            }
        }
        catch (Exception e) {
            log.error("AlbumArt.extractArtworkIfNewer:", e);
        }
        
        return bmp;
    }
    
    /**
     * Plain paths are opened directly, and URIs starting with mediaUri go through the resolver.
     * The embedded picture is decoded by getArtworkBitmap, which also writes the disk cache when
     * the id is not -1. Any failure returns null.
     */
    private static Bitmap extractArtwork(Uri uri, long artistAlbumId) {
        
        byte[] bytes = null;
        ParcelFileDescriptor pfd = null;
        FileInputStream fis = null;
        FileDescriptor fd = null;
        
        try {
            String path = uri.toString();
            if (path != null && !path.startsWith(mediaUri)) {
                try {
                    fis = new FileInputStream(path);
                    fd = fis.getFD();
                }
                catch (Exception e) {
                }
            }
            else {
                pfd = resolver.openFileDescriptor(uri, "r");
                if (pfd != null) {
                    fd = pfd.getFileDescriptor();
                }
            }
            if (fd != null) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(fd);
                    bytes = mmr.getEmbeddedPicture();
                }
                finally {
                    // Releasing in finally frees the retriever even when setDataSource throws.
                    mmr.release();
                }
            }
        }
        catch (Exception e) {
        }
        finally {
            try {
                // Only one stream is ever opened, so closing pfd or else fis covers both cases.
                if (pfd != null) {
                    pfd.close();
                }
                else if (fis != null) {
                    fis.close();
                }
            }
            catch (Exception e1) {}
        }
        
            
        return bytes != null ? getArtworkBitmap(bytes, artistAlbumId, null, false, false) : null;
    }
    
    public static Bitmap extractArtwork(String path) {
        return extractArtwork(Uri.parse(path), -1);
    }

    /**
     * Loaded once, scaled to the window dimension and then kept for the life of the process.
     */
    public static Bitmap getDefaultArtwork() {
        
        if (defaultArtwork == null) {
            defaultArtwork = getBitmapFromDrawableId(RendaDorR.drawable.default_art);
            // Null before init (a widget receiver made before the app's onCreate); tried again later.
            if (defaultArtwork != null) {
                defaultArtwork = MusicUtils.scaleBitmap(defaultArtwork, MusicUtils.getWindowDim(), true);
            }
        }
        return defaultArtwork;
    }
    
    /**
     * Decodes a raw resource at RGB_565 with the shared retry rules. If called before init, the
     * NullPointerException from resources is caught and logged, and null is returned.
     */
    public static Bitmap getBitmapFromDrawableId(int drawableId) {
        
        Bitmap bmp = null;
        InputStream in = null;
        
        int retries = 0;
        while (true) {
            try {
                in = resources.openRawResource(drawableId);
                bmp = BitmapFactory.decodeStream(in, null, sBitmapOptions);
                break;
            }
            catch (Throwable e) {
                if (e instanceof OutOfMemoryError) {
                    retries++;
                    if (!memRecover(e, retries, drawableId, 0)) {
                        break;
                    }
                }
               else {
                   log.error("AlbumArt.getBitmapFromDrawableId: error decoding bytes:", e);
                   break;
               }
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (Exception e) {}
                }
            }
        }
        
        return bmp;
    }
    
    /**
     * With useCache set, the media database is asked first. After a miss, or when useCache is
     * false, the link file written by putArtistAlbumId is read. Its first line must hold the
     * decimal id; a missing file quietly gives -1.
     */
    public static long getArtistAlbumId(int tid, boolean useCache) {
        
        long aaid = -1;
        if (useCache) {
            aaid = getArtistAlbumIdFromDb(tid);
        }
        if (aaid == -1) {
            BufferedReader in = null;
            String filename = artLinkDir + File.separator + tid;
            try {
                in = new BufferedReader(new FileReader(filename));
                String aaidstr = in.readLine();
                if (aaidstr != null) {
                    try {
                        aaid = Long.parseLong(aaidstr);
                    }
                    catch (NumberFormatException e) {
                        log.error("AlbumArt.getArtistAlbumId: error parsing " + aaidstr + ": ", e);
                    }
                }
                else {
                    log.error("AlbumArt.getArtistAlbumId: null read from " + filename);
                }
            }
            catch (FileNotFoundException e) {
            }
            catch (Exception e) {
                log.error("AlbumArt.getArtistAlbumId: ", e);
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (Exception e) {}
                }
            }
        }
        
        return aaid;        
    }
    
    /**
     * Requires exactly one matching row; zero or several rows give -1. The int track id is placed
     * straight into the selection string.
     */
    public static long getArtistAlbumIdFromDb(int tid) {
        
        long aaid = -1;
        String[] projection = {MediaStore.Audio.AudioColumns.ARTIST_ID, MediaStore.Audio.AudioColumns.ALBUM_ID};
        String selection = MediaStore.Audio.Media._ID + "=" + tid;
        Cursor cursor = resolver.query(MediaStore.Audio.Media.getContentUri(SdCardHandler.getVolume()), projection, selection, null, null);
        if (cursor != null) {
            if (cursor.getCount() == 1) {
                try {
                    cursor.moveToFirst();
                    aaid = MusicUtils.genArtistAlbumId(cursor.getInt(0), cursor.getInt(1));
                }
                catch (Exception e) {
                    log.error("AlbumArt.getArtistAlbumIdFromDb:", e);
                }
            }
            cursor.close();
        }
        return aaid;
    }

    /**
     * Stores the id in decimal, overwriting any earlier value, so that getArtistAlbumId can find
     * it when the media database no longer can.
     */
    public static void putArtistAlbumId(int tid, long aaid) {
        
        String filename = artLinkDir + File.separator + tid;
        if (ensureFileExists(filename)) {
            BufferedWriter out = null;
            try {
                out = new BufferedWriter(new FileWriter(filename));
                out.write(Long.toString(aaid));
            }
            catch (Exception e) {
                log.error("AlbumArt.putArtistAlbumId: ", e);
            }
            finally {
                if (out != null) {
                    try {
                        out.close();
                    }
                    catch (Exception e) {}
                }
            }
        }
    }
    
    /**
     * Marks a track whose art could not be found. If the marker already exists, its mtime is
     * refreshed, which starts the 3-day window again.
     */
    public static void putUnresolvedCache(int tid) {
        
        String filename = unresolvedDir + File.separator + tid;
        File file = new File(filename);
        if (file.exists()) {
            try {
                file.setLastModified(System.currentTimeMillis());
            }
            catch (Exception e) {
                log.error("AlbumArt.putUnresolvedCache: error setting file mtime:", e);
            }
        }
        else if (!ensureFileExists(filename)) {
            log.warn("AlbumArt.putUnresolvedCache: error creating file");
        }
   }

    /**
     * Returns null when there is no marker, so the caller does a full lookup. With a marker, it
     * retries only sources newer than the marker; on success the marker is deleted and the art
     * returned. A marker made 4 days ago is 345 600 000 ms old, over the limit, so it is deleted
     * and null is returned; a younger marker returns defaultArt.
     */
    public static Bitmap getUnresolvedCache(int tid, String path, Bitmap defaultArt) {
        
        Bitmap bmp = null;
        String filename = unresolvedDir + File.separator + tid;
        File file = new File(filename);
        if (file.exists()) {
            long aaid = getArtistAlbumId(tid, true);
            if (aaid != -1) {
                bmp = getArtFromFile(aaid, path, file, true, true);
                if (bmp != null) {
                    try {
                        file.delete();
                    }
                    catch (Exception e) {
                        log.error("AlbumArt.getUnresolvedCache: error deleting existing file:", e);
                    }
                    return bmp;
                }
            }
            
            long now = System.currentTimeMillis();
            if (now - file.lastModified() > UNRESOLVED_CACHE_STALE) {
                try {
                    file.delete();
                }
                catch (Exception e) {
                    log.error("AlbumArt.getUnresolvedCache: error deleting existing file:", e);
                }
            }
            else {
                bmp = defaultArt;
            }
        }
        
        return bmp;
    }

    /**
     * Deleting the marker makes the next getUnresolvedCache return null, so a full lookup runs
     * again.
     */
    private static void invalidateUnresolvedCache(int tid) {
        
        String filename = unresolvedDir + File.separator + tid;
        File file = new File(filename);
        if (file.exists()) {
            try {
                file.delete();
            }
            catch (Exception e) {}
        }
    }
    
    /**
     * Assigns a new array instead of changing the old one, so a search already looping over the
     * old array is not affected. While downloads are disabled, downloaded files stay on disk but
     * are no longer found.
     */
    public static void setArtDownloadEnabled(boolean enabled) {
        
        artDownloadEnabled = enabled;
        if (enabled) {
            artFullDirs = new String[] {artFullDir, artFullDownloadDir};
        }
        else {
            artFullDirs = new String[] {artFullDir};
        }
    }
    
    /**
     * Thumbnails and unresolved markers are kept, and the memory caches are not cleared; any error
     * is ignored.
     */
    public static void deleteArtFullDirs() {
        
        try {
            MusicUtils.deleteDirectory(new File(artFullDir));
            MusicUtils.deleteDirectory(new File(artFullDownloadDir));
            MusicUtils.deleteDirectory(new File(artLinkDir));
        }
        catch (Exception ex) {
        }
    }

    /**
     * Builds an image of side numArt from up to four album covers, or from links if albums is
     * null, and caches it under an id made from the type and id. A network IOException is caught
     * and logged, and then the method returns null.
     */
    public static Bitmap getCompositeAlbumArt(long[] albums, String[] links, int numArt, AlbumArtHandler.ArtType type, long id) {
        
        long artistId = MusicUtils.genArtistId(type, (int) id);
        
        Bitmap composite = getArtFromCache(artistId, null, null);
        if (composite == null) {
            try {
                Bitmap bmp = null;
                ArrayList<Bitmap> bmps = new ArrayList<Bitmap>(4);
                int count = 0;
                if (albums != null) {
                    for (long album : albums) {
                        bmp = AlbumArt.getArtFromCache(album, null, null);
                        if (bmp == null) {
                            bmp = AlbumArt.getArtFromFile(album, null, null, true, true);
                        }
                        if (bmp != null) {
                            bmps.add(bmp);
                            count++;
                            if (count == 4) {
                                break;
                            }
                        }
                    }
                }
                else if (links != null) {
                    for (String link : links) {
                        bmp = AlbumArt.getImageFromNet(Uri.parse(link));
                        if (bmp != null) {
                            bmps.add(bmp);
                            count++;
                            if (count == 4) {
                                break;
                            }
                        }
                    }
                }
                // A single image is scaled without being cached, so the next call builds it again.
                if (count == 1) {
                    composite = MusicUtils.scaleBitmap(bmps.get(0), numArt, true);
                }
                else if (count != 0) {
                    composite = Bitmap.createBitmap(numArt, numArt, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(composite);
                    // Each tile is numArt/2 rounded up, so for numArt 101 tiles are 51 wide and
                    // placed at offset 50.5, which covers the odd pixel.
                    int size = numArt/2 + numArt%2;
                    float offset = ((float) numArt)/2;
                    float offx, offy;
                    
                    for (int i = 0; i < count; i++) {
                        
                        // The layouts are: two images on the diagonal (0,0) and (offset, offset);
                        // three with two on top and the third centred below at (offset/2, offset);
                        // four in a 2×2 grid.
                        if (i%2 == 0) {
                            if (count == 3 && i == 2) {
                                offx = offset/2;
                            }
                            else {
                                offx = 0;
                            }
                        }
                        else {
                            offx = offset;
                        }
                        if (i < 2 && !(count == 2 && i == 1)) {
                            offy = 0;
                        }
                        else {
                            offy = offset;
                        }
                        
                        bmp = bmps.get(i);
                        if (bmp != null) {
                            bmp = MusicUtils.scaleBitmap(bmp, size, true);
                            canvas.drawBitmap(bmp, offx, offy, null);
                        }
                    }
                    // Stored on disk and in memory under the composite id, so the next call
                    // returns early from getArtFromCache.
                    AlbumArt.putCachedArtwork(composite, artistId, null, false, false);
                    String key = AlbumArt.getCacheKey(artistId, null); 
                    AlbumArt.putMemoryCachedArtwork(key, composite);
                } 
                
            }
            catch (Throwable e) {
                log.error("AlbumArt.getCompositeAlbumArt:", e);
            }
        }
        else {
            // Cached composites may have been built at another size, so they are scaled to the
            // size requested now.
            composite = MusicUtils.scaleBitmap(composite, numArt, true);
        }

        return composite;
    }
}
