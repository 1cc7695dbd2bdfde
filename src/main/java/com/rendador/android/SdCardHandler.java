package com.rendador.android;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.rendador.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * The storage the music library lives on. There are two media volumes: the card ("external",
 * the shared storage) and the phone's own storage ("internal"), which counts as a choice only
 * when it holds music. Pref "internal_storage" picks the phone's storage where it has some; the
 * card is used otherwise. Volumes are addressed by their MediaStore name or by their index (0 the
 * card, 1 the phone).
 *
 * Each card is told apart by an id kept in a file on it; the manager's database, the library id
 * and other per-card prefs are kept per id, so a swapped card gets its own library.
 */
public class SdCardHandler {

    private static final Logger log = Logger.getRootLogger();

    private static final String[] VOLUMES = { "external", "internal" };
    private static final byte EXTERNAL = 0;
    private static final byte INTERNAL = 1;

    /** The card id while no card is there. */
    private static final int NO_CARD = 0;
    /** The "card id" of the phone's storage. */
    private static final int INTERNAL_ID = 1;
    private static final String CARD_ID_FILE = ".rendador_card";

    private static Context context;
    private static volatile boolean hasInternal;
    private static volatile boolean internal;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    /**
     * Reads the storage choice: checks whether the phone's storage holds music, then applies the
     * "internal_storage" pref.
     */
    public static void setState() {
        hasInternal = internalHasMusic();
        setInternal(AndroidUtil.getBooleanPref(null, "internal_storage", false));
    }

    /**
     * Switches to the phone's storage (where it holds music) or to the card.
     */
    public static void setInternal(boolean useInternal) {
        internal = useInternal && hasInternal;
    }

    /**
     * The first-run choice: the phone's storage when it holds music and no card is mounted.
     */
    public static boolean defaultToInternalStorage() {
        return internalHasMusic() && !isMounted(false);
    }

    public static boolean hasInternal() {
        return hasInternal;
    }

    public static boolean isInternal() {
        return internal;
    }

    private static boolean internalHasMusic() {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID }, MediaStore.Audio.Media.IS_MUSIC + "=1",
                null, null);
            return c != null && c.getCount() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** True when the storage in use can be read. */
    public static boolean isMounted() {
        return isMounted(internal);
    }

    /**
     * True when the phone's storage (internal) or the card can be read.
     */
    public static boolean isMounted(boolean ofInternal) {
        if (ofInternal) {
            return true;
        }
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** The Environment.MEDIA_* state of the storage in use. */
    public static String getStorageState() {
        return internal ? Environment.MEDIA_MOUNTED : Environment.getExternalStorageState();
    }

    /** The MediaStore volume in use. */
    public static String getVolume() {
        return VOLUMES[getVolumeIndex()];
    }

    /** The MediaStore volume of an index; the one in use for an unknown index. */
    public static String getVolume(byte index) {
        return index >= 0 && index < VOLUMES.length ? VOLUMES[index] : getVolume();
    }

    /** The volumes the library may be on: the card, and the phone's storage when it holds music. */
    public static String[] getVolumes() {
        return hasInternal ? VOLUMES.clone() : new String[] { VOLUMES[EXTERNAL] };
    }

    public static byte getVolumeIndex() {
        return internal ? INTERNAL : EXTERNAL;
    }

    /** The index of a MediaStore volume name; -1 when it is not one of ours. */
    public static byte getVolumeIndex(String volume) {
        for (byte i = 0; i < VOLUMES.length; i++) {
            if (VOLUMES[i].equals(volume)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes the volume the one in use. The switch goes through the "internal_storage" pref, whose
     * listener (PlayerApp) moves the app over and announces it. False for a volume that cannot
     * be used.
     */
    public static boolean setVolume(String volume) {
        byte index = getVolumeIndex(volume);
        if (index < 0 || (index == INTERNAL && !hasInternal)) {
            return false;
        }
        if (index != getVolumeIndex()) {
            AndroidUtil.setBooleanPref(null, "internal_storage", index == INTERNAL);
        }
        return true;
    }

    /** The top folder of the storage in use. */
    public static String getRootDir() {
        if (internal) {
            return context.getFilesDir().getAbsolutePath();
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * The app's own folder on the storage in use (settings files, album art), without a trailing
     * separator.
     */
    public static String getDataDir() {
        File dir = internal ? null : context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** The app's cache folder on the card, or its private one when there is no card. */
    public static String getExternalCacheDir() {
        File dir = SdCardHandlerFroyo.getExternalCacheDir(context);
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath();
    }

    /**
     * The id of the storage in use: 1 for the phone's storage, 0 while there is no card, else the
     * id kept on the card (made on first sight).
     */
    public static synchronized int getCardId() {
        if (internal) {
            return INTERNAL_ID;
        }
        if (!isMounted(false)) {
            return NO_CARD;
        }
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            return NO_CARD;
        }
        File f = new File(dir, CARD_ID_FILE);
        int id = readId(f);
        if (id == NO_CARD || id == INTERNAL_ID) {
            Random r = new Random();
            do {
                id = r.nextInt(Integer.MAX_VALUE);
            } while (id == NO_CARD || id == INTERNAL_ID);
            writeId(f, id);
        }
        return id;
    }

    private static int readId(File f) {
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            byte[] b = new byte[16];
            int n = in.read(b);
            return n > 0 ? Integer.parseInt(new String(b, 0, n, "US-ASCII").trim()) : NO_CARD;
        } catch (Exception e) {
            return NO_CARD;
        } finally {
            close(in);
        }
    }

    private static void writeId(File f, int id) {
        OutputStream out = null;
        try {
            f.getParentFile().mkdirs();
            out = new FileOutputStream(f);
            out.write(Integer.toString(id).getBytes("US-ASCII"));
        } catch (IOException e) {
            log.error("SdCardHandler.writeId: " + f, e);
        } finally {
            close(out);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The name of the manager's database for the storage in use, or null while the card is in a
     * passing state (being checked, not yet mounted, shared over USB, being ejected): the manager
     * waits for it then. With no card at all (removed, unusable) there is nothing to wait for and
     * the no-card database is used.
     */
    public static String getDbNameOrNull() {
        if (!internal) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_CHECKING.equals(state) || Environment.MEDIA_UNMOUNTED.equals(state)
                || Environment.MEDIA_SHARED.equals(state) || Environment.MEDIA_EJECTING.equals(state)) {
                return null;
            }
        }
        return "rendador_" + getCardId() + ".db";
    }
}
