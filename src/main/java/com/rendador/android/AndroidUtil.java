package com.rendador.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pelmevan.util.XProperties;
import com.rendador.log.Logger;
import com.rendador.util.LowPriThread;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The app's static helpers: preferences, the shipped properties, version and device facts,
 * packages and the market, the music folders, server parameters (ads, splash, sponsored content,
 * version limits) and a few odds and ends.
 *
 * init runs in the Application's constructor, before the application has a base context, so it
 * only keeps references; everything else reaches the context when called. A null Context
 * argument means the application.
 */
public class AndroidUtil {

    private static final Logger log = Logger.getRootLogger();

    /** The package of the upgrade app that unlocks the licensed features. */
    private static final String UPGRADE_PACKAGE = "com.rendador.upgrade";
    private static final String PLAYED_SONGS = "playedSongs";
    private static final int MAX_PLAYED_SONGS = 200;
    private static final String[] AUDIO_EXTENSIONS = {
        ".mp3", ".ogg", ".oga", ".m4a", ".aac", ".wav", ".flac", ".wma", ".mid", ".amr", ".3gp",
    };

    private static Context app;
    private static XProperties properties;
    private static String errorLogFile;
    private static String logTag;

    private static ServerParamHandler paramHandler;
    private static DeletedPlaylistHandler deletedPlaylists;
    private static RecommendCache cacheCleaner;

    private static boolean versionChecked;
    private static int prevVersion;
    private static int curVersion;

    /** The pref key the cached folder choice was read under (it changes with the card). */
    private static String musicDirsKey;
    private static String musicDirs;

    /**
     * Keeps the application, the shipped properties, the name of the error log file (in the
     * app's files folder) and the log tag.
     */
    public static void init(Context application, XProperties props, String errLog, String tag) {
        app = application;
        properties = props;
        errorLogFile = errLog;
        logTag = tag;
    }

    private static Context ctx(Context context) {
        return context != null ? context : app;
    }

    public static XProperties getProperties() {
        return properties;
    }

    public static String getErrorLogFile() {
        return errorLogFile;
    }

    public static String getLogTag() {
        return logTag;
    }

    // ---------------------------------------------------------------- preferences

    public static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    public static SharedPreferences.Editor getPrefsEditor() {
        return getPrefs().edit();
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(ctx(context));
    }

    public static boolean getBooleanPref(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static void setBooleanPref(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static String getStringPref(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static void setStringPref(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static int getIntPref(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    public static void setIntPref(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static long getLongPref(Context context, String key, long def) {
        return prefs(context).getLong(key, def);
    }

    public static void setLongPref(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static void removePref(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }

    public static boolean prefsContain(Context context, String key) {
        return prefs(context).contains(key);
    }

    public static void registerPrefsListener(OnSharedPreferenceChangeListener listener) {
        getPrefs().registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterPrefsListener(OnSharedPreferenceChangeListener listener) {
        getPrefs().unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * The key under which a per-card value (library id, music folders...) of the card in use is
     * kept.
     */
    public static String getCardSpecificPrefKey(String key) {
        return key + "-" + SdCardHandler.getCardId();
    }

    /**
     * Why the stored preferences look wrong: 1 when there are none at all, -1 when they cannot be
     * read, 0 when they are there but the reason is not known. The report gets the details.
     */
    public static int getPrefsState(StringBuilder report) {
        try {
            Map<String, ?> all = getPrefs().getAll();
            if (all.isEmpty()) {
                File f = new File(app.getApplicationInfo().dataDir, "shared_prefs");
                report.append("no preferences; prefs folder ").append(f.isDirectory() ? "exists: "
                    + Arrays.toString(f.list()) : "missing");
                return 1;
            }
            report.append(all.size()).append(" preferences: ").append(all.keySet());
            return 0;
        } catch (Exception e) {
            report.append("preferences unreadable: ").append(e);
            return -1;
        }
    }

    // ---------------------------------------------------------------- versions

    public static int getSDK() {
        return Build.VERSION.SDK_INT;
    }

    public static String getPackageName() {
        return app.getPackageName();
    }

    public static int getVersionCode() {
        return getVersionCode(app);
    }

    public static int getVersionCode(Context context) {
        PackageInfo pi = getPackageInfo(context, ctx(context).getPackageName(), 0);
        return pi != null ? pi.versionCode : 0;
    }

    public static String getVersionName() {
        return getVersionName(app);
    }

    public static String getVersionName(Context context) {
        PackageInfo pi = getPackageInfo(context, ctx(context).getPackageName(), 0);
        return pi != null ? pi.versionName : null;
    }

    /**
     * Compares this version with the one stored by the last run (once per process) and stores
     * this one.
     */
    private static synchronized void checkVersion() {
        if (!versionChecked) {
            curVersion = getVersionCode();
            prevVersion = getIntPref(null, "appVersionCode", 0);
            if (prevVersion != curVersion) {
                setIntPref(null, "appVersionCode", curVersion);
            }
            versionChecked = true;
        }
    }

    /**
     * True when this run is the first of a new install or of another version.
     */
    public static boolean checkUpdate() {
        checkVersion();
        return prevVersion != curVersion;
    }

    /**
     * The version code of the last run before this one; 0 on a new install.
     */
    public static int getPrevVersion() {
        checkVersion();
        return prevVersion;
    }

    /** True when this run is the first after an update. */
    public static boolean isUpdated() {
        checkVersion();
        return prevVersion != 0 && prevVersion != curVersion;
    }

    /** True when this run is the first after a new install. */
    public static boolean isInstalled() {
        checkVersion();
        return prevVersion == 0;
    }

    /**
     * True when the OS version differs from the one stored; update stores the current one.
     */
    public static boolean newOSVersion(boolean update) {
        String os = Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + "/" + Build.ID;
        boolean changed = !os.equals(getStringPref(null, "osVersion", null));
        if (changed && update) {
            setStringPref(null, "osVersion", os);
        }
        return changed;
    }

    /** The latest version code the server knows of; -1 when it has not said. */
    public static int getCurVers() {
        return (int) getLongServerParam("curvers", -1);
    }

    /** The oldest version code the server still serves; -1 when it has not said. */
    public static int getMinVers() {
        return (int) getLongServerParam("minvers", -1);
    }

    // ---------------------------------------------------------------- device

    public static String getDeviceId() {
        String id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : getUuid();
    }

    /**
     * The phone's IMEI/MEID where the platform still hands it out; "" otherwise.
     */
    public static String getImei() {
        try {
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm != null ? tm.getDeviceId() : null;
            return id != null ? id : "";
        } catch (Exception e) {
            // no permission for it (always so on newer systems)
            return "";
        }
    }

    /**
     * A random id made on first use and kept in the prefs.
     */
    public static synchronized String getUuid() {
        String id = getStringPref(null, "uuid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            setStringPref(null, "uuid", id);
        }
        return id;
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isTablet() {
        int size = app.getResources().getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean hasTelephony() {
        return app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean hasNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
        return ni != null && ni.isConnected();
    }

    public static NetworkInfo[] getAllNetWorkInfo() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getAllNetworkInfo() : null;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return app.getResources().getDisplayMetrics();
    }

    /** Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2). */
    public static int getOrientation() {
        return app.getResources().getConfiguration().orientation;
    }

    /**
     * The name of the first Google account on the device, or null.
     */
    public static String getEmail() {
        try {
            Account[] accounts = AccountManager.get(app).getAccountsByType("com.google");
            if (accounts != null && accounts.length > 0) {
                return accounts[0].name;
            }
        } catch (Exception e) {
            // no permission to list accounts
        }
        return null;
    }

    /**
     * Writes the device facts to the error log, which the manager uploads.
     */
    public static void logDeviceInfo() {
        log.error("AndroidUtil.logDeviceInfo: version " + getVersionName() + " (" + getVersionCode()
            + "), " + DeviceInfo.getDeviceProps(true));
    }

    public static boolean isInstalledOnExternalStorage() {
        return (app.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }

    // ---------------------------------------------------------------- packages

    /**
     * The package's info, or null when it is not installed.
     */
    public static PackageInfo getPackageInfo(Context context, String pkg, int flags) {
        try {
            return ctx(context).getPackageManager().getPackageInfo(pkg, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isPackageInstalled(Context context, String pkg) {
        return getPackageInfo(context, pkg, 0) != null;
    }

    /**
     * Opens the package's page in the app market (Amazon's on Amazon devices); referrer, when
     * given, is passed on. False when no market app is there to show it.
     */
    public static boolean findPackage(Activity activity, String pkg, String referrer) {
        return openMarket(activity, pkg, referrer);
    }

    public static void installRendaDor(Context context) {
        openMarket(ctx(context), getPackageName(), null);
    }

    public static void installRendaDorUpgrade(Context context) {
        openMarket(ctx(context), UPGRADE_PACKAGE, null);
    }

    private static boolean openMarket(Context context, String pkg, String referrer) {
        String uri = isAmazonDevice() ? "amzn://apps/android?p=" + pkg : "market://details?id=" + pkg;
        if (referrer != null) {
            uri += "&referrer=" + Uri.encode(referrer);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            log.error("AndroidUtil.openMarket: no market for " + uri);
            return false;
        }
    }

    // ---------------------------------------------------------------- music folders

    /**
     * The music folders chosen for the card in use, colon separated (the form the track queries
     * take), or null when the library is not narrowed to some folders.
     */
    public static synchronized String getMusicDirs() {
        String key = getCardSpecificPrefKey("music_dirs");
        if (!key.equals(musicDirsKey)) {
            musicDirs = getStringPref(null, key, null);
            musicDirsKey = key;
        }
        return musicDirs;
    }

    /**
     * The chosen music folders as an array; empty when none are chosen.
     */
    public static String[] getMusicDirsFromPref() {
        String dirs = getMusicDirs();
        return dirs != null ? musicDirsFromPref(dirs, false, false) : new String[0];
    }

    /**
     * The pref value for the chosen folders: null when all offered folders (count) are chosen,
     * which means no narrowing.
     */
    public static String musicDirsToPref(String[] dirs, int count) {
        if (dirs == null || dirs.length >= count) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String d : dirs) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(d);
        }
        return sb.toString();
    }

    /**
     * Splits a stored folder list. stripMnt takes a leading "/mnt" off (the folder chooser lists
     * folders without it); existingOnly keeps only folders that are there.
     */
    public static String[] musicDirsFromPref(String pref, boolean stripMnt, boolean existingOnly) {
        ArrayList<String> out = new ArrayList<String>();
        if (pref != null) {
            String mnt = File.separator + "mnt";
            for (String d : pref.split(":")) {
                if (d.length() == 0) {
                    continue;
                }
                if (existingOnly && !new File(d).isDirectory()) {
                    continue;
                }
                if (stripMnt && d.startsWith(mnt + File.separator)) {
                    d = d.substring(mnt.length());
                }
                out.add(d);
            }
        }
        return out.toArray(new String[out.size()]);
    }

    /**
     * After an OS update mount points may move (/sdcard, /mnt/sdcard, /storage/...): chosen
     * folders that are gone are looked for under the other mount form, else dropped. When none is
     * left the choice is removed, so the whole card counts again.
     */
    public static void validateMusicDirsPref() {
        String key = getCardSpecificPrefKey("music_dirs");
        String pref = getStringPref(null, key, null);
        if (pref == null) {
            return;
        }
        String mnt = File.separator + "mnt";
        ArrayList<String> kept = new ArrayList<String>();
        for (String d : pref.split(":")) {
            if (d.length() == 0) {
                continue;
            }
            if (new File(d).isDirectory()) {
                kept.add(d);
            } else {
                String alt = d.startsWith(mnt + File.separator) ? d.substring(mnt.length()) : mnt + d;
                if (new File(alt).isDirectory()) {
                    kept.add(alt);
                }
            }
        }
        if (kept.isEmpty()) {
            removePref(null, key);
        } else {
            String value = musicDirsToPref(kept.toArray(new String[kept.size()]), Integer.MAX_VALUE);
            if (!value.equals(pref)) {
                setStringPref(null, key, value);
            }
        }
        clearMusicDirsCache();
    }

    /**
     * Forgets the cached folder choice (it is read again on next use) and the manager's cached
     * recommendations, which were made for the old choice.
     */
    public static void clearMusicDirsCache() {
        synchronized (AndroidUtil.class) {
            musicDirsKey = null;
            musicDirs = null;
        }
        RecommendCache c = cacheCleaner;
        if (c != null) {
            c.clearCache();
        }
    }

    /**
     * Has the media scanner look at every audio file in the music folders (the whole card when
     * none are chosen), in the background.
     */
    public static void rescan() {
        new LowPriThread() {
            @Override
            public void run() {
                String[] dirs = getMusicDirsFromPref();
                if (dirs.length == 0) {
                    dirs = new String[] { SdCardHandler.getRootDir() };
                }
                ArrayList<String> files = new ArrayList<String>();
                for (String d : dirs) {
                    collectAudio(new File(d), files, 0);
                }
                if (!files.isEmpty()) {
                    MediaScannerConnection.scanFile(app, files.toArray(new String[files.size()]), null, null);
                }
            }
        }.start();
    }

    private static void collectAudio(File dir, ArrayList<String> out, int depth) {
        File[] list = dir.listFiles();
        if (list == null || depth > 16) {
            return;
        }
        for (File f : list) {
            if (f.isDirectory()) {
                if (!f.getName().startsWith(".")) {
                    collectAudio(f, out, depth + 1);
                }
            } else {
                String name = f.getName().toLowerCase(Locale.US);
                for (String ext : AUDIO_EXTENSIONS) {
                    if (name.endsWith(ext)) {
                        out.add(f.getAbsolutePath());
                        break;
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- server parameters

    public static synchronized ServerParamHandler getParamHandler() {
        if (paramHandler == null) {
            paramHandler = new ServerParamHandler(app);
        }
        return paramHandler;
    }

    public static long getLongServerParam(String name) {
        return getParamHandler().getLongValue(name);
    }

    private static long getLongServerParam(String name, long def) {
        return getParamHandler().getServerParam(name) != null ? getLongServerParam(name) : def;
    }

    public static String getStringServerParam(String name) {
        return getParamHandler().getServerParam(name);
    }

    /**
     * The library id the server gave the card in use; 0 before it has one.
     */
    public static int getLibraryId() {
        String id = getServerUserId();
        try {
            return id != null && id.length() > 0 ? Integer.parseInt(id.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The id this user has at the server: the library id of the card in use, or null.
     */
    public static String getServerUserId() {
        return getStringPref(null, getCardSpecificPrefKey("libId"), null);
    }

    // ---------------------------------------------------------------- ads, splash, sponsored

    /**
     * How long (ms) a banner stays; negative: show again after that long; 0: no banners. Server
     * parameter "adshow".
     */
    public static long getAdDisplayTime() {
        return getLongServerParam("adshow", 30000);
    }

    /** How long (ms) banners stay hidden between showings. Server parameter "adhide". */
    public static long getAdHideTime() {
        return getLongServerParam("adhide", 60000);
    }

    /**
     * The ad providers in order, comma separated provider numbers: for banners (server parameter
     * "adord") or interstitials ("isord"). The default is the app's own ad server (5).
     */
    public static String getAdDisplayOrder(boolean banner) {
        String order = getStringServerParam(banner ? "adord" : "isord");
        return order != null ? order : "5";
    }

    /** The id ad servers know this device by: a hash of the device id, not the id itself. */
    public static String getAdUserId() {
        return getMd5Hash(getDeviceId());
    }

    public static String getAdURL() {
        return properties.getProperty("AdURL");
    }

    /** When (ms since 1970) the splash period starts; 0: no splash. Server parameter "splstart". */
    public static long getSplashStartTime() {
        return getLongServerParam("splstart");
    }

    /** When the splash period ends. Server parameter "splstop". */
    public static long getSplashStopTime() {
        return getLongServerParam("splstop");
    }

    /** Least time (ms) between two showings of the splash. Server parameter "splint". */
    public static long getSplashDisplayInterval() {
        return getLongServerParam("splint");
    }

    /** How long (ms) the splash is shown. Server parameter "spltime". */
    public static long getSplashDisplayTime() {
        return getLongServerParam("spltime", 5000);
    }

    /**
     * Whether sponsored audio (or video) is offered: server parameters "spaudio" / "spvideo".
     */
    public static boolean isSponsoredContent(boolean audio) {
        return getLongServerParam(audio ? "spaudio" : "spvideo") != 0;
    }

    /** How often (ms) sponsored content is fetched again; a day unless "spint" says otherwise. */
    public static long getSponsoredRefreshInterval() {
        return getLongServerParam("spint", 24L * 60 * 60 * 1000);
    }

    // ---------------------------------------------------------------- misc

    /**
     * The hex MD5 of the text (UTF-8).
     */
    public static String getMd5Hash(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static BitmapDrawable createBitmapDrawable(Resources res, Bitmap bmp) {
        return new BitmapDrawable(res, bmp);
    }

    /**
     * The home screen wallpaper as a bitmap drawable; null when it is not a bitmap.
     */
    public static BitmapDrawable getWallpaper(Context context) {
        Drawable d = WallpaperManager.getInstance(ctx(context)).getDrawable();
        return d instanceof BitmapDrawable ? (BitmapDrawable) d : null;
    }

    /** Lets the user zoom the page with pinch and zoom controls. */
    public static void setZoom(WebView view) {
        WebSettings s = view.getSettings();
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
    }

    public static boolean onMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Network and disk work must not run on the main thread: a call from there is logged with
     * its stack.
     */
    public static void assertOffMainThread() {
        if (onMainThread()) {
            log.error("AndroidUtil.assertOffMainThread: on the main thread", new Throwable());
        }
    }

    /**
     * The intent's action, data, type, component, flags and extras, one per line, each line
     * starting with indent.
     */
    public static String dumpIntent(Intent intent, String indent) {
        if (intent == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(indent).append("action: ").append(intent.getAction()).append('\n');
        sb.append(indent).append("data: ").append(intent.getData()).append('\n');
        sb.append(indent).append("type: ").append(intent.getType()).append('\n');
        sb.append(indent).append("component: ").append(intent.getComponent()).append('\n');
        sb.append(indent).append("flags: 0x").append(Integer.toHexString(intent.getFlags())).append('\n');
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                sb.append(indent).append("extra ").append(key).append(" = ").append(extras.get(key)).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Ends the process after logging why; the system starts the app's services afresh.
     */
    public static void terminateProcess(String reason) {
        log.error("AndroidUtil.terminateProcess: " + reason, new Throwable());
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * The manager's recommendation cache, emptied when the music folders change.
     */
    public static void setCacheCleaner(RecommendCache cleaner) {
        cacheCleaner = cleaner;
    }

    /**
     * Where the manager keeps the track files of deleted playlists, so they can be restored.
     */
    public static synchronized DeletedPlaylistHandler getDeletedPlaylistHandler() {
        if (deletedPlaylists == null) {
            deletedPlaylists = new DeletedPlaylistHandler(app);
        }
        return deletedPlaylists;
    }

    /**
     * Records a song (MediaStore audio id) that another player played, for the scrobble task.
     * ignoreDups skips it when it is the last one recorded (players repeat their broadcasts).
     */
    public static synchronized void addPlayedSong(int id, boolean ignoreDups) {
        String list = getStringPref(null, PLAYED_SONGS, "");
        String entry = id + "@" + System.currentTimeMillis();
        if (ignoreDups && list.length() > 0) {
            String last = list.substring(list.lastIndexOf(',') + 1);
            if (last.startsWith(id + "@")) {
                return;
            }
        }
        ArrayList<String> entries = new ArrayList<String>();
        if (list.length() > 0) {
            entries.addAll(Arrays.asList(list.split(",")));
        }
        entries.add(entry);
        while (entries.size() > MAX_PLAYED_SONGS) {
            entries.remove(0);
        }
        StringBuilder sb = new StringBuilder();
        for (String e : entries) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(e);
        }
        setStringPref(null, PLAYED_SONGS, sb.toString());
    }

    /**
     * Takes the recorded plays (id@time entries) off the list.
     */
    static synchronized String[] takePlayedSongs() {
        String list = getStringPref(null, PLAYED_SONGS, "");
        removePref(null, PLAYED_SONGS);
        return list.length() > 0 ? list.split(",") : new String[0];
    }

    /**
     * Puts plays that could not be sent back in front of the list.
     */
    static synchronized void restorePlayedSongs(String[] entries) {
        String list = getStringPref(null, PLAYED_SONGS, "");
        StringBuilder sb = new StringBuilder();
        for (String e : entries) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(e);
        }
        if (list.length() > 0) {
            sb.append(',').append(list);
        }
        setStringPref(null, PLAYED_SONGS, sb.toString());
    }

    /**
     * With plays recorded, starts the usage stat service, which sends them to the server.
     */
    public static void checkAndQueueIntents() {
        if (getStringPref(null, PLAYED_SONGS, "").length() > 0) {
            Intent intent = new Intent(app, UsageStatService.class);
            intent.setAction("com.rendador.android.SCROBBLE");
            app.startService(intent);
        }
    }
}
