/*
 * Wraps the playback service and the Android media database behind static helpers. It binds to the
 * service, forwards player commands and state queries to it, and builds media-db queries limited
 * to the current volume and the configured music directories. It also creates and edits playlists,
 * resolves file paths to media ids, enqueues files, and writes gzipped diagnostic dumps for
 * support mail. init(Context) must run before almost anything else, because it caches the context,
 * resolver, resources, scanner and config that most methods use. Service calls go through
 * checkService, which returns the bound binder or null and starts binding on first demand, so most
 * wrappers return a default while unbound. Artist and album ids travel packed into one long, with
 * the artist in the high 32 bits and the album in the low 32.
 */
package com.rendador.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Video;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelmevan.util.StackTrace;
import com.rendador.Config;
import com.rendador.RendaDorApp;
import com.rendador.RendaDorClient;
import com.rendador.ServiceListener;
import com.rendador.ads.Interstitial;
import com.rendador.android.AndroidUtil;
import com.rendador.android.AnrCatcher;
import com.rendador.android.DeviceInfo;
import com.rendador.android.Scanner;
import com.rendador.android.SdCardHandler;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.data.CoreMetaData;
import com.rendador.data.MetaData;
import com.rendador.data.ShareData;
import com.rendador.help.Help;
import com.rendador.log.Logger;
import com.rendador.metadata.SongIdentifier;
import com.rendador.musicobject.EnumRatingValue;
import com.rendador.playable.IPlayableType;
import com.rendador.playable.Playable;
import com.rendador.playable.PlayableType;
import com.rendador.playable.TrackType;
import com.rendador.streaming.ShoutCastProxyHandler;
import com.rendador.ui.data.QuerySelection;
import com.rendador.ui.data.Track;
import com.rendador.ui.data.TrackList;
import com.rendador.util.License;
import com.rendador.widget.DupSongChooser;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.ID3Tag;
import org.cmc.music.myid3.MyID3;

/**
 * All members are static, so callers use the class name directly and share one set of cached
 * resources and one service binding.
 */
public class MusicUtils {

    /**
     * Menu item ids, request codes and status codes in one namespace. Several values repeat:
     * PRIORITY_MENU_START, OPEN_URL and SUCCESS are 0, NOT_ALLOWED and ADD_TO_PLAYLIST are 1, and
     * ERROR and USE_AS_RINGTONE are 2. A value therefore only means something within the menu or
     * result it was issued for.
     */
    public interface Defs {
        public final static int PRIORITY_MENU_START = 0;

        public final static int OPEN_URL = 0;
        public final static int SUCCESS = 0;
        public final static int NOT_ALLOWED = 1;
        public final static int ADD_TO_PLAYLIST = 1;
        public final static int ERROR = 2;
        public final static int USE_AS_RINGTONE = 2;
        public final static int PLAYLIST_SELECTED = 3;
        public final static int NEW_PLAYLIST = 4;
        public final static int PLAY_SELECTION = 5;
        public final static int GOTO_PLAYBACK = 7;
        public final static int LIST = 8;
        public final static int SHUFFLE_ALL = 9;
        public final static int DELETE_ITEM = 10;
        public final static int SCAN_DONE = 11;
        public final static int SORT = 12;
        public final static int QUEUE = 13;
        public final static int SEARCH = 14;
        public final static int INFO = 15;
        public final static int STREAM_STARTER = 16;
        public final static int PREFS = 17;
        public final static int HELP = 18;
        public final static int PLAY_ALL = 19;
        public final static int PLAY_FROM_HERE = 20;
        public final static int EDIT_TAGS = 21;
        public final static int DOWNLOADS = 22;
        public final static int RESCAN = 23;
        public final static int SHARE = 24;
        public final static int ADD_SONGS = 25;
        public final static int REMOVE_SONGS = 26;
        public final static int BY_ARTIST = 27;
        public final static int BY_ALBUM = 28;
        public final static int PLAY_VIDEO = 29;
        public final static int IDENTIFY = 30;
        public final static int GO_BACK = 31;
        public final static int SHUFFLE = 32;
        public final static int REPEAT = 33;
        public final static int FILTER = 34;
        public final static int NAV = 35;
        public final static int RATE_LIKE = 36;
        public final static int RATE_DISLIKE = 37;
        public final static int INIT = 38;
        public final static int EQ = 39;
        public final static int REMOVE_PLAYLISTS = 40;
        public final static int PAUSE_PLAYBACK = 41;
        public final static int REFRESH_LIST = 42;
        public final static int CLEAR_QUEUE = 43;
        public final static int ZOOM_DETAIL = 44;
        public final static int ZOOM_REGION = 45;
        public final static int ZOOM_WIDE = 46;
        public final static int NORMAL_VIEW = 47;
        public final static int SATELLITE_VIEW = 48;
        public final static int TRAFFIC_VIEW = 49;
        public final static int RECENTLY_PLAYED = 50;
        public final static int FAVE_ARTISTS = 51;
        public final static int RESUME_PLAYBACK = 52;
        public final static int SKIP_FORWARD = 53;
        public final static int SKIP_BACKWARD = 54;
        public final static int CLUBS = 55;
        public final static int STOP_FOLLOWING = 56;
        public final static int RESTORE_PLAYLISTS = 57;
        public final static int SLEEP_TIMER = 58;
        public final static int REMOVE_ADS = 59;
        public final static int DEBUG_LOG = 60;
        public final static int MENU_START_STATION = 61;
        public final static int MENU_FAVORITE = 63;
        public final static int MENU_ARTIST_HUB = 64;
        public final static int MENU_HISTORY = 65;
        public final static int RECS = 66;

        /**
         * Range bases. The fixed ids above stay below 100, and 100, 200 and 300 mark where the
         * standard, custom and tail menu ranges begin. The request-code bases reuse the same
         * numbers.
         */
        public final static int STANDARD_MENU_START = 100;
        public final static int CHILD_MENU_BASE = 100;
        public final static int REQUEST_CODE_HELPER_BASE = 100;
        public final static int CUSTOM_MENU_START = 200;
        public final static int REQUEST_CODE_SAFE_BASE = 200;
        public final static int STANDARD_MENU_TAIL = 300;
    }

    /**
     * activity result codes
     */
    public interface ActivityResultCode {
	/**
	 * Request codes for startActivityForResult. addToPlaylist(Activity, ...) uses DUP_SONG_CHOOSER
	 * when the target playlist already holds some of the tracks.
	 */
	final static int DUP_SONG_CHOOSER = 40;
	final static int SMWIDGET = 41;
    }

    /**
     * Selection kinds handed to the service through setSelectionKey. MAX_LOCAL and PLAY_ALL are
     * both 7, so a test against one also matches the other.
     */
    public interface Key {
        final static int UNKNOWN = 0;
        final static int ARTIST = 1;
        final static int ALBUM = 2;
        final static int SONG = 3;
        final static int GENRE = 4;
        final static int PLAYLIST = 5;
        final static int SHUFFLE_ALL = 6;
        final static int MAX_LOCAL = 7;
        public final static int PLAY_ALL = 7;
        final static int ONE_SHOT = 8;
        final static int SOCIAL = 9;
        final static int CONTEST = 10;
        final static int RADIO = 11;
        final static int SESSION = 12;
        final static int STATION = 13;
    }
    
    public enum MediaEvent {
    	PLAYSTATE_CHANGED,
    	PLAYBACK_COMPLETE,
    	META_CHANGED,
    	QUEUE_CHANGED,
    	QUEUE_RELOADED,
    	QUEUE_CLOSED,
    	ASYNC_OPEN_STARTED,
    	ASYNC_OPEN_SUCCEEDED,
    	ASYNC_OPEN_FAILED,
    	ART_REQUESTED,
    	ALBUM_ART,
    	SONG_INFO,
    	UPDATE,
    	STARTING,
    	STARTED,
    	STOPPED,
    }

    public interface RecMode {
	final static int ANY = -1;
	final static int LOCAL = 0;
	final static int EXTERNAL = 1;
	final static int NONE = 2;
    }

    /**
     * MediaPlaybackService prefs
     */
    public interface ServicePrefs {
        /**
         * Keys in the SERVICE_PREF_FILE preferences. isSavedQueue reads QUEUE directly, and
         * getSavedMetaData reads ARTIST_ALBUM_ID, TITLE, ARTIST, ALBUM, PATHNAME and MISSING_TAGS,
         * so neither needs a bound service.
         */
        final static String MISSING_TAGS = "missingTags";
        final static String CUR_ID = "curpos";
        final static String SELECTION_KEY = "selectionKey";
        final static String SELECTION = "selection";
        final static String SEEKPOS = "seekpos";
        final static String SHUFFLE = "shuffle";
        final static String REPEATMODE = "repeatMode";
        final static String CARDID = "cardid";
        final static String PLAYLIST_ID = "playlistId";

        final static String ARTIST_ALBUM_ID = "artistAlbumId";
        final static String QUEUE = "queue";
        final static String TITLE = "title";
        final static String ARTIST = "artist";
        final static String ALBUM = "album";
        final static String PATHNAME = "pathname";
    }

    public static final String SERVICE_PREF_FILE = "RendaDor";
    public static final int SERVICE_PREF_MODE = 0; // private: world-readable prefs (mode 3) throw from targetSdk 24

    /**
     * isUnknown treats this literal as a missing artist or album, the same as null or an empty
     * string.
     */
    public static final String UNKNOWN_STRING = "<unknown>";

    /**
     * Orders rows by artist, then album, then track number, then file path to break ties.
     */
    public static final String artistAlbumSort = "artist_key,album_key,track,_data";

    /**
     * media prefs
     */
    public final static String PLAYLIST = "playlist";

    public final static int NO_PLAYLIST = -1;

    /**
     * Negative values mark pseudo playlists that have no MediaStore row.
     * getArtistAlbumIdsForPlaylist only queries ids above 0. playPlaylist, getPlaylistName and
     * getTrackCursor each handle RECENTLY_ADDED_PLAYLIST as a special case.
     */
    public final static long INVALID_PLAYLIST = -1;
    public final static long RECENTLY_ADDED_PLAYLIST = -2;
    public final static long NOW_PLAYING_PLAYLIST = -3;

    public final static String playlistPrefix = "RendaDor - ";

    static Logger log = Logger.getRootLogger();

    /**
     * addToPlaylist(Context, ...) sets this after a successful insert. getPlaylistItems then gives
     * that playlist order 1, so it sorts ahead of the others (order 2) in the playlist submenu.
     */
    private static long lastPlaylistSelected;

    /**
     * getFileType fills this on its first call.
     */
    private static MimeTypeMap mimeMap;

    /**
     * used to store the state of an enqueueFiles() call from the main thread if it requires waiting for a volume change
     */
    static class EnqueueState {
	Activity activity;
	int[] tids;
	String vol;
	int mode;
	boolean forceShuffle;
	boolean launch;
	Handler handler;
	int msgnum;
	String message;
	int position;

	public EnqueueState(Activity activity, int[] tids, String vol, int mode, boolean forceShuffle, boolean launch, Handler handler, int msgnum, String message, int position) {
	    this.activity = activity;
	    this.tids = tids;
	    this.vol = vol;
	    this.mode = mode;
	    this.forceShuffle = forceShuffle;
	    this.launch = launch;
	    this.handler = handler;
	    this.msgnum = msgnum;
	    this.message = message;
	    this.position = position;
	}
    }

    /**
     * Holds at most one deferred enqueue. enqueueFiles writes it and volChangeListener consumes
     * it, both under the volChangeListener lock. A second deferral before the broadcast arrives
     * replaces the first.
     */
    static EnqueueState enqueueState;

    /**
     * These are set only by init. Any method that touches them before init has run fails with a
     * NullPointerException.
     */
    private static Context context;
    private static Config config;

    private static Resources res; // the resources for the current application
    private static ContentResolver resolver;
    private static Scanner scanner;

    /**
     * getSize loads these unit strings together on its first call. A null bytesUnit is the sign
     * that they are not loaded yet.
     */
    private static String bytesUnit;
    private static String kilobytes;
    private static String megabytes;
    private static String gigabytes;

    /**
     * init builds this from the ShareURL property with "?p=" appended, so getShareUrl only has to
     * append the encoded query.
     */
    private static String shareUrl;

    /**
     * Localized placeholder names. isUnknown, checkUnknown and identify compare tag values against
     * them.
     */
    private static String unknownArtist;
    private static String unknownAlbum;
    private static String unknownGenre;
    
    /**
     * AlbumArt is initialised with the same resources and resolver before the data directories are
     * set. A missing ShareURL property throws a RuntimeException here instead of leaving shareUrl
     * null for later callers.
     */
    public static void init(Context context) {
	MusicUtils.context = context;

	res = context.getResources();
	resolver = context.getContentResolver();
	scanner = new Scanner(context);
	config = RendaDorApp.getConfig();

	AlbumArt.init(context, res, resolver);
	initDirs();

	unknownArtist = res.getString(R.string.unknown_artist_name);
	unknownAlbum = res.getString(R.string.unknown_album_name);
	unknownGenre = res.getString(R.string.unknown_genre_name);

	String s = AndroidUtil.getProperties().getProperty("ShareURL");
	if (s == null) {
	    throw new RuntimeException("Undefined prop");
	}
	// For example, a ShareURL value of X produces a base of X?p=, and the encoded share query
	// follows it.
	shareUrl = s+"?p=";
    }
    
    /**
     * Can be called again later to point album-art storage at whatever data directory
     * SdCardHandler reports at that time.
     */
    public static void initDirs() {
	AlbumArt.initDirs(SdCardHandler.getDataDir());
    }

    // Service state ////////////////////////////////////////////////////////////////////////////

    private static IRendadorPlaybackService service = null;
    /**
     * True from a successful bindService call until onServiceConnected runs. It stops checkService
     * and startService from issuing a second bind while one is pending. Guarded by serviceBinder.
     */
    private static boolean binding;
    /**
     * The only connection object. It is also the lock that guards service, binding and its own
     * listener list.
     */
    private static ServiceBinder serviceBinder = new ServiceBinder();

    public static IRendadorPlaybackService getService() {
	return service;
    }

    /**
     * Returns false both while a bind is pending and when no bind was ever started.
     */
    public static boolean isServiceStarted() {
	return (service != null);
    }

    /**
     * msg is ignored. It only labels the caller at each call site.
     */
    private static IRendadorPlaybackService checkService(String msg) {
	return checkService();
    }
    
    /**
     * Returns the bound service, or null if not yet bound; starts binding if it isn't already in progress.
     */
    public static IRendadorPlaybackService checkService() {
        synchronized (serviceBinder) {
	    IRendadorPlaybackService ret = service;
	    // The call that triggers binding still gets null. Callers must retry later or register
	    // through addListener to learn when the service arrives.
	    if (ret == null && !binding) {
		startService();
	    }
	    return ret;
	}
    }

    /**
     * initiates asynchronous service creation
     */
    public static boolean startService() {
	// startService runs first because bindService is called with flags 0, which does not create
	// the service. The started service stays up independently of this binding.
	boolean started = false;
        synchronized (serviceBinder) {
	    if (!binding && service == null) {
		Context context = MusicUtils.context;
		Intent intent = new Intent(context, MediaPlaybackService.class);
		intent.putExtra("valid", true);

		context.startService(intent);
		started = context.bindService(intent, serviceBinder, 0);
		// If bindService returns false, binding stays false, so the next checkService tries again.
		binding = started;
	    }
	}
	return started;
    }

    public static void unbindService() {
        synchronized (serviceBinder) {
	    // The field is cleared before unbinding so callers stop using the binder at once. Android
	    // does not deliver onServiceDisconnected for an explicit unbind, so listeners get no
	    // callback here.
	    service = null;
	    try {
		// Exceptions are swallowed, including the IllegalArgumentException thrown for a connection
		// that is not bound.
		context.unbindService(serviceBinder);
	    } catch (Exception e) {
	    }
	}
    }

    public static void stopService() {
        synchronized (serviceBinder) {
	    // Stops the service but leaves any existing binding registered with the context.
	    service = null;
	    try {
		context.stopService(new Intent(context, MediaPlaybackService.class));
	    } catch (Exception e) {
	    }
	}
    }

    /**
     * The listener is registered under the lock, but its callback runs outside the lock. A
     * listener added after binding hears the current service once, right away. One added while
     * binding is pending hears it later from ServiceBinder. Duplicates are not filtered, so a
     * listener added twice is called twice per event.
     */
    public static void addListener(ServiceListener listener) {
	boolean notify = false;
        if (listener != null) {
            synchronized (serviceBinder) {
                serviceBinder.addListener(listener);
		notify = (service != null);
            }
	    if (notify) {
		// notify of current service state
		try {
		    listener.onServiceConnected(service);
		} catch (Exception e) {
		    log.error("MusicUtils.addListener", e);
		}
	    }
        }
    }

    public static void removeListener(ServiceListener listener) {
        // onServiceDisconnected is sent only to a listener that was actually registered, giving it
        // a teardown call that matches its connect call.
        if (serviceBinder.removeListener(listener)) {
	    try {
		listener.onServiceDisconnected();
	    } catch (Exception e) {
		log.error("MusicUtils.removeListener:", e);
	    }
        }
    }

    /**
     * Receives the binder callbacks and passes them to the registered listeners. The listener list
     * is copied under the lock and the listeners are called after the lock is released. A listener
     * may therefore add or remove listeners from inside its callback without a deadlock or a
     * ConcurrentModificationException.
     */
    private static class ServiceBinder implements ServiceConnection {
        private ArrayList<ServiceListener> listeners = new ArrayList<ServiceListener>(3);

        public void onServiceConnected(ComponentName className, IBinder obj) {

	    // prevent possible deadlocks when multiple clients register/deregister for the service
	    ArrayList<ServiceListener> tocall = new ArrayList<ServiceListener>();
            synchronized (this) {
                // asInterface wraps the raw binder in the AIDL proxy, or returns the local object
                // when the service runs in the same process.
                service = IRendadorPlaybackService.Stub.asInterface(obj);

                binding = false;

                for (ServiceListener listener: listeners) {
                    if (listener != null) {
			tocall.add(listener);
		    }
		}
            }

	    // The album art cache is initialised before any listener is called, once the service
	    // reference is set.
	    AlbumArt.initAlbumArtCache();
	    
	    // Read once, so every listener in this round gets the same instance even if a disconnect
	    // clears the field in the meantime.
	    IRendadorPlaybackService s = service;
            for (ServiceListener listener: tocall) {
		// Callbacks run on the thread that delivers the binding callback, which for bindService is
		// the main thread.
		listener.onServiceConnected(s);
            }
        }

        public void onServiceDisconnected(ComponentName className) {

	    // prevent possible deadlocks when multiple clients register/deregister for the service
	    ArrayList<ServiceListener> tocall = new ArrayList<ServiceListener>();
            synchronized (this) {
                service = null;

                for (ServiceListener listener: listeners) {
                    if (listener != null) {
			tocall.add(listener);
		    }
		}
	    }

            for (ServiceListener listener: tocall) {
		listener.onServiceDisconnected();
            }
        }

        public void addListener(ServiceListener listener) {
            synchronized (this) {
                listeners.add(listener);
	    }
        }

        public boolean removeListener(ServiceListener listener) {
            synchronized (this) {
                // ArrayList.remove compares with equals and removes only the first match.
                boolean ret = listeners.remove(listener);
                if (!ret && Logger.shouldSelectivelyLog()) {
                    log.error("MusicUtils.removeListener: unknown listener " + listener);
		}
                return ret;
	    }
	}
    }

    // Special artist/album IDs handling /////////////////////////////////////////////////////////

    private static final int ARTIST_BITS = 32;
    /**
     * Layout of a packed artistAlbumId: the artist id in the high 32 bits, the album id in the low
     * 32.
     */
    private static final int ALBUM_BITS = (64 - ARTIST_BITS);
    /**
     * Equals 2^32 - 1, the low 32 bits all set. It is computed through a double, which is exact
     * because 2^32 fits in a double's mantissa.
     */
    private static final long ALBUM_MASK = Math.round(Math.pow(2, ALBUM_BITS) - 1);

    /** artist/album id used when server didn't supply an associated id */
    private static final int SERVER_ARTIST_ID = -2;
    /**
     * Negative pseudo artist ids go in the high half of a packed id to mark ids that carry no real
     * artist. isServerAlbumId tests for SERVER_ARTIST_ID.
     */
    public static final int PLAYLIST_ARTIST_ID = -3;
    public static final int GENRE_ARTIST_ID = -4;
    public static final int ARTIST_ARTIST_ID = -5;
    public static final int RADIO_ARTIST_ID = -6;

    /**
     * Gen artist/album id
     */
    public static long genArtistAlbumId(int artistId, int albumId) {
	// The album id is masked so a negative int cannot sign-extend over the artist bits. Example:
	// artist 5 and album 7 give (5 << 32) | 7 = 21474836487. Artist -2 and album 7 give
	// 0xFFFFFFFE00000007.
	return (((long) artistId << ARTIST_BITS) | (albumId & ALBUM_MASK));
    }

    /**
     * Extracts the artist id from a combined artist/album id
     */
    public static int getArtistId(long artistAlbumId) {
	// -1 is the "no id" sentinel and returns -1 for both parts. It is also what packing artist -1
	// with album -1 produces. The unsigned shift followed by the int cast keeps negative artists
	// intact: 0xFFFFFFFE00000007 >>> 32 is 0xFFFFFFFE, which casts to -2.
	return (artistAlbumId == -1) ? -1 : (int)(artistAlbumId >>> ARTIST_BITS);
    }
    
    /**
     * Extracts the album id from a combined artist/album id
     */
    public static int getAlbumId(long artistAlbumId) {
	// Example: 21474836487 & 0xFFFFFFFF = 7. A negative album id survives, because the cast reads
	// the low 32 bits back as a signed int.
	return (artistAlbumId == -1) ? -1 : (int)(ALBUM_MASK & artistAlbumId);
    }

    /**
     * Gen SERVER_ARTIST_ID album id
     */
    public static long genServerArtistAlbumId(int albumId) {
	return genArtistAlbumId(SERVER_ARTIST_ID, albumId);
    }
    
    /**
     * Determines if a long value encodes an album id only
     */
    public static boolean isServerAlbumId(long artistAlbumId) {
	return getArtistId(artistAlbumId) == SERVER_ARTIST_ID;
    }

    /**
     * Gen one of the special artist ids
     */
    public static long genArtistId(AlbumArtHandler.ArtType type, int id) {
	// Puts the artistId carried by the ArtType in the high half and id in the low half.
	return genArtistAlbumId(type.artistId, id);
    }
    
    /**
     * Gets the artist id and album id associated with the current song. Returns -1 if none or not available.
     */
    public static long getCurrentArtistAlbumId() {
	// Every current-track getter from here on follows the same pattern. It calls checkService,
	// which may start a bind, and keeps its default (-1 or null) when the service is unbound or a
	// RemoteException is thrown.
	long id = -1;
	IRendadorPlaybackService service = checkService("getCurrentArtistAlbumId");
        if (service != null) {
	    try {
		id = service.getArtistAlbumId();
	    } catch (RemoteException ex) {
		log.error("MusicUtils.getArtistAlbumId:", ex);
	    }
	}
	return id;
    }

    /**
     * Returns the associated artist/album associated with the current song. Returns null if none or not available.
     */
    public static String getCurrentArtistAlbum() {
	String id = null;
	IRendadorPlaybackService service = checkService("getCurrentArtistAlbum");
        if (service != null) {
	    try {
		id = service.getArtistAlbum();
	    } catch (RemoteException ex) {
		log.error("MusicUtils.getArtistAlbum:", ex);
	    }
	}
	return id;
    }

    /**
     * Not supported; always returns -1
     */
    public static int getNextArtistAlbumId(Context context) {
	return -1;
    }
    
    /**
     * Gets the artist name associated with the currently playing song
     */
    public static String getCurrentArtistName() {
	// Remote failures are swallowed without logging here and in the album, track, id and gsid
	// getters that follow.
	String ret = null;
	IRendadorPlaybackService service = checkService("getCurrentArtistName");
        if (service != null) {
            try {
		ret = service.getArtistName();
            } catch (RemoteException ex) {
            }
	}
	return ret;
    }
    
    /**
     * Gets the album name associated with the currently playing song
     */
    public static String getCurrentAlbumName() {
	String ret = null;
	IRendadorPlaybackService service = checkService("getCurrentAlbumName");
        if (service != null) {
            try {
		ret = service.getAlbumName();
            } catch (RemoteException ex) {
            }
	}
	return ret;
    }

    /**
     * Gets the track name associated with the currently playing song
     */
    public static String getCurrentTrackName() {
	String ret = null;
	IRendadorPlaybackService service = checkService("getCurrentTrackName");
        if (service != null) {
            try {
		ret = service.getTrackName();
            } catch (RemoteException ex) {
            }
	}
	return ret;
    }

    /**
     * Gets the album id associated with the currently playing song
     */
    public static long getCurrentAlbumId() {
	long id = -1;
	IRendadorPlaybackService service = checkService("getCurrentAlbumId");
        if (service != null) {
            try {
		id = service.getAlbumId();
            } catch (RemoteException ex) {
            }
	}
	return id;
    }
    
    /**
     * Gets the artist id associated with the currently playing song
     */
    public static long getCurrentArtistId() {
	long id = -1;
	IRendadorPlaybackService service = checkService("getCurrentArtistId");
        if (service != null) {
            try {
		id = service.getArtistId();
            } catch (RemoteException ex) {
            }
	}
	return id;
    }
    
    /**
     * Gets the audio id associated with the currently playing song
     */
    public static int getCurrentAudioId() {
	int id = -1;
	IRendadorPlaybackService service = checkService("getCurrentAudioId");
        if (service != null) {
            try {
		id = service.getAudioId();
            } catch (RemoteException ex) {
            }
	}
	return id;
    }

    public static long getCurrentAudioGsid() {
	// -1 when the service is unbound or the remote call fails.
	long gsid = -1;
	IRendadorPlaybackService service = checkService("getCurrentAudioGsid");
        if (service != null) {
            try {
		gsid = service.getAudioGsid();
            } catch (RemoteException ex) {
            }
	}
	return gsid;
    }

    /**
     * Determines if there is a current song loaded
     */
    public static boolean isMusicLoaded() {
	// A non-null path is the only sign that a track is loaded. While the service is still binding,
	// this also returns false.
	return getPath() != null;
    }

    /**
     * Gets the path of the currently loaded song. May be null.
     */
    public static String getPath() {
        IRendadorPlaybackService service = checkService("getPath");
	String path = null;
        if (service != null) {
            try {
		path = service.getPath();
	    } catch(RemoteException ex) {
		log.error("MusicUtils.getPath: error getting path:", ex);
            }
        }
        return path;
    }

    /**
     * Gets the db pathname of the currently loaded song. May be null.
     */
    public static String getPathname() {
        IRendadorPlaybackService service = checkService("getPathname");
	String path = null;
        if (service != null) {
            try {
		path = service.getPathname();
	    } catch(RemoteException ex) {
		log.error("MusicUtils.getPathname: error getting path:", ex);
            }
        }
        return path;
    }

    public static void requeryLocalDB(String path) {
        IRendadorPlaybackService service = checkService("requeryLocalDB");
        if (service != null) {
            try {
		service.requeryLocalDB(path);
	    } catch(RemoteException e) {
		log.error("MusicUtils.requeryLocalDB:", e);
            }
        }
	
    }
    
    /**
     * Passes the share name to the current media playback service.
     */
    public static void setShareName(String shareName) {
        IRendadorPlaybackService service = checkService("setShareName");
        if (service != null) {
            try {
		service.setShareName(shareName);
	    } catch(RemoteException ex) {
		log.error("MusicUtils.setShareName:", ex);
            }
        }
    }

    public static boolean queueContainsRemoteTracks() {
	boolean ret = false;
        IRendadorPlaybackService service = checkService("queueContainsRemoteTracks");
        if (service != null) {
            try {
		ret = service.queueContainsRemoteTracks();
            } catch (RemoteException e) {
		log.error("MusicUtils.queueContainsRemoteTracks: remote error:", e);
            }
        }
	return ret;
    }

    public static boolean isLocalRec(int tid) {
	boolean ret = false;
        IRendadorPlaybackService service = checkService("isLocalRec");
        if (service != null) {
            try {
		ret = service.isLocalRec(tid);
            } catch (RemoteException e) {
		log.error("MusicUtils.isLocalRec: remote error:", e);
            }
        }
	return ret;
    }

    /**
     * Determines if the specified gsid is for a known external track
     */
    public static boolean isExternalRec(long gsid) {
	boolean ret = false;
        IRendadorPlaybackService service = checkService("isExternalRec");
        if (service != null) {
            try {
		ret = service.isExternalRec(gsid);
            } catch (RemoteException e) {
		log.error(e);
            }
        }
	return ret;
    }

    public static void rateLocalTrack(int tid, EnumRatingValue rating) {
        IRendadorPlaybackService service = checkService("rateLocalTrack");
        if (service != null) {
            try {
		service.rateLocalTrack(tid, rating);
            } catch (RemoteException e) {
		log.error("MusicUtils.rateLocalTrack: remote error:", e);
            }
        }
    }

    public static void rateRemoteTrack(long gsid, EnumRatingValue rating) {
        IRendadorPlaybackService service = checkService("rateRemoteTrack");
        if (service != null) {
            try {
		service.rateRemoteTrack(gsid, rating);
            } catch (RemoteException e) {
		log.error("MusicUtils.rateRemoteTrack: remote error:", e);
            }
        }
    }

    public static void setQueuePosition(int index) {
        IRendadorPlaybackService service = checkService("setQueuePosition");
        if (service != null) {
            try {
		service.setQueuePosition(index);
            } catch (RemoteException e) {
		log.error("MusicUtils.setQueuePosition: error setting position:", e);
            }
        }
    }

    public static void setOrTogglePlayingTrack(int index) {
        IRendadorPlaybackService service = checkService("setOrTogglePlayingTrack");
        if (service != null) {
            try {
		service.setOrTogglePlayingTrack(index);
            } catch (RemoteException ex) {
		log.error("MusicUtils.setOrTogglePlayingTrack: remote service exception:", ex);
            }
        }
    }

    /**
     * Returns the drawable for the button's next action. After a pause it is the play icon. After
     * starting a streaming track it is stop, and after starting any other track it is pause. 0
     * means the player is buffering and nothing was toggled. -1 means unbound, or a remote failure
     * before an icon was chosen.
     */
    public static int toggleNowPlayingState() {
        IRendadorPlaybackService service = checkService("toggleNowPlayingState");
	int ret = -1;
        try {
	    if (service != null) {
		if (service.isPlaying()) {
		    service.pause();
		    ret = RendaDorR.drawable.ic_media_play;
		} else if (service.isBuffering()) {
		    ret = 0;
		} else {
		    service.play();
		    // The track type is read after play(), so it reflects what is now playing.
		    boolean external = service.getTrackType() == TrackType.STREAMING;
		    if (external) {
			ret = RendaDorR.drawable.ic_media_stop;
		    } else {
			ret = RendaDorR.drawable.ic_media_pause;
		    }
		}
            }
        } catch (RemoteException ex) {
	    log.error("MusicUtils.toggleNowPlayingState: remote service exception:", ex);
        }
	return ret;
    }

    /**
     * Uses the same icon mapping as toggleNowPlayingState without changing anything. The icon
     * shows what pressing the button would do: stop or pause while playing, play while idle.
     */
    public static int getNowPlayingState() {
        IRendadorPlaybackService service = checkService("getNowPlayingState");
	int ret = -1;
        if (service != null) {
	    try {
		if (service.isPlaying()) {
		    boolean external = service.getTrackType() == TrackType.STREAMING;
		    if (external) {
			ret = RendaDorR.drawable.ic_media_stop;
		    } else {
			ret = RendaDorR.drawable.ic_media_pause;
		    }
        	} else if (service.isBuffering()) {
		    ret = 0;
		} else {
		    ret = RendaDorR.drawable.ic_media_play;
		}
	    } catch (RemoteException ex) {
		log.error("MusicUtils.getNowPlayingState:", ex);
            }
	}
	return ret;
    }

    /**
     * Gets the current queue position, or 0 if the service is not available.
     */
    public static int getQueuePosition() {
	// The default is 0, not -1, so an unbound service looks the same as the first queue position.
	int pos = 0;
        IRendadorPlaybackService service = checkService("getQueuePosition");
        if (service != null) {
            try {
		pos = service.getQueuePosition();
            } catch (RemoteException e) {
		log.error("MusicUtils.getQueuePosition: error getting queue position:", e);
            }
        }
        return pos;
    }

    public static long getTrackPosition() {
        IRendadorPlaybackService service = checkService("getTrackPosition");
        if (service != null) {
            try {
		return service.position();
            } catch (RemoteException e) {
		log.error("MusicUtils.getTrackPosition: error getting track position:", e);
            }
        }
        return 0;
    }

    public static boolean isValidQueue() {
	boolean ret = false;
        IRendadorPlaybackService service = checkService("isValidQueue");
        if (service != null) {
            try {
		ret = service.isValidQueue();
            } catch (RemoteException ex) {
		log.error("MusicUtils.isValidQueue: remote service error:", ex);
            }
	}
	return ret;
    }

    /**
     * Reads the persisted queue string straight from preferences, so it works with no service. Any
     * non-empty value counts as a saved queue.
     */
    public static boolean isSavedQueue() {
	SharedPreferences prefs = context.getSharedPreferences(SERVICE_PREF_FILE, SERVICE_PREF_MODE);
	String s = prefs.getString(ServicePrefs.QUEUE, "");
	boolean ret = (s.length() != 0);
	return ret;
    }

    /**
     * Gets the id of the most recently loaded playlist, or -1 if not available.
     */
    public static long getPlaylistId() {
	long id = INVALID_PLAYLIST;
        IRendadorPlaybackService service = checkService("getPlaylistId");
        if (service != null) {
            try {
		id = service.getPlaylistId();
            } catch (RemoteException e) {
		log.error("MusicUtils.getPlaylistId: error getting id:", e);
            }
        }
	return id;
    }

    public static void requestArt() {
        IRendadorPlaybackService service = checkService("requestArt");
        if (service != null) {
            try {
		service.requestArt();
            } catch (RemoteException e) {
		log.error("MusicUtils.requestArt:", e);
            }
        }
    }

    public static void requestArtFromUri(int tid, long artistAlbumId, Uri uri) {
        IRendadorPlaybackService service = checkService("requestArtForUri");
        if (service != null) {
            try {
		service.requestArtFromUri(tid, artistAlbumId, uri);
            } catch (RemoteException e) {
		log.error("MusicUtils.requestArtFromUri:", e);
            }
        }
    }

    /**
     * Moves a queue item in the audio service
     */
    public static void moveQueueItem(int from, int to) {
        IRendadorPlaybackService service = checkService("moveQueueItem");
        if (service != null) {
            try {
		service.moveQueueItem(from, to);
            } catch (RemoteException e) {
		log.error("MusicUtils.moveQueueItem:", e);
            }
        }
    }

    /**
     * Gets the type of the current track. If not available, returns TrackType.NONE
     */
    public static TrackType getTrackType() {
	TrackType ret = TrackType.NONE;
        IRendadorPlaybackService service = checkService("getTrackType");
        if (service != null) {
            try {
		ret = service.getTrackType();
            } catch (RemoteException e) {
		log.error(e);
            }
        }
	return ret;
    }

    /**
     * Returns a file: scheme uri built from the path. No media-db lookup takes place.
     */
    protected static Uri getContentURIForPath(String path) {
        return Uri.fromFile(new File(path));
    }

    /**
     * Shared zero-length result returned for missing cursors. Callers get the same instance each
     * time.
     */
    private static final int[] emptyList = new int[0];

    /**
     * A null cursor gives the shared empty array. Otherwise one id is read from each of getCount
     * rows, starting at the first, and the cursor is left past the last row.
     */
    public static int[] getSongListForCursor(Cursor cursor) {
	int[] list;
        if (cursor == null) {
	    list = emptyList;
        } else {
	    int len = cursor.getCount();
	    list = new int[len];
            cursor.moveToFirst();
            // Playlist member cursors carry audio_id, where _id is the member row, so audio_id is
            // preferred. Plain media cursors fall back to _id, and a cursor with neither column
            // throws IllegalArgumentException.
            int colidx = cursor.getColumnIndex("audio_id");
            if (colidx < 0) {
                colidx = cursor.getColumnIndexOrThrow(BaseColumns._ID);
	    }
            for (int i = 0; i < len; i++) {
                list[i] = cursor.getInt(colidx);
		cursor.moveToNext();
	    }
	}
        return list;
    }

    /**
     * Returns the values of the specified column as a long array, or null if the cursor or column is missing.
     */
    public static long[] getIdListForCursor(Cursor cursor, String column) {
	// Unlike getSongListForCursor, a missing column gives null. An exception while reading returns
	// the array allocated so far, with zeros after the failing row.
	long[] list = null;
        if (cursor == null) {
	    list = null;
        } else {
	    int cnt = 0;
	    list = new long[cnt = cursor.getCount()];
	    try {
		cursor.moveToFirst();
		int colidx = cursor.getColumnIndex(column);

		if (colidx >= 0) {
		    for (int i = 0; i < cnt; i++) {
			list[i] = cursor.getLong(colidx);
			cursor.moveToNext();
		    }
		} else {
		    list = null;
		}
	    } catch (Exception e) {
		log.error("MusicUtils.getIdListForCursor:", e);
	    }
	}
	return list;
    }

    /**
     * Returns a list of mediaIDs matching specified artist
     */
    public static int[] getSongListForArtist(Context context, long id[]) {
	// id may hold several artist ids. Tracks come back ordered by album, track and path, limited
	// to music under the configured directories.
	int[] list = null;
	Cursor cursor = getCursorForArtist(context, id);
        if (cursor != null) {
	    list = getSongListForCursor(cursor);
            cursor.close();
        } else {
	    list = emptyList;
        }
	return list;
    }

    /**
     * Returns a list of mediaIDs matching specified album
     */
    public static int[] getSongListForAlbum(Context context, long[] id, boolean various) {
	// id holds packed artist/album ids. When various is true only the album halves are matched, so
	// a compilation's tracks by every artist are included.
	int[] list = null;
	Cursor cursor = getCursorForAlbum(context, id, various);
        if (cursor != null) {
	    list = getSongListForCursor(cursor);
            cursor.close();
        } else {
	    list = emptyList;
        }
	return list;
    }

    /**
     * Returns a list of mediaIDs matching specified playlist
     */
    public static int[] getSongListForPlaylist(Context context, long plid) {
	int[] list = null;
        // Reads audio_id so the result holds media ids, in the members' default play order.
        String[] ccols = new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID };
	String vol = SdCardHandler.getVolume();
	Cursor cursor = query(Audio.Playlists.Members.getContentUri(vol, plid), ccols, null, null, Audio.Playlists.Members.DEFAULT_SORT_ORDER);
        if (cursor != null) {
	    list = getSongListForCursor(cursor);
            cursor.close();
        } else {
	    list = emptyList;
        }
	return list;
    }

    /**
     * Returns a list of MediaIDs matching specified genre
     */
    public static int[] getSongListForGenre(Context context, long gid) {
	int[] list = null;
        // getSongListForCursor finds no audio_id in this projection and falls back to _id.
        String[] ccols = new String[] { Audio.Playlists.Members._ID };
	QuerySelection sel = getDirSelection(null, null, null);
	String where = null;
	String[] params = null;
	// With no configured music directories, the selection has no where clause and the genre is
	// read unfiltered.
	if (sel.where != null) {
	    where = sel.where.toString();
	    params = sel.params;
	}
        String sort = Audio.Media.ARTIST_KEY+","+Audio.Media.ALBUM_KEY+","+Audio.Media.TRACK+",_data";
	String vol = SdCardHandler.getVolume();
        Cursor cursor = query(Audio.Genres.Members.getContentUri(vol, gid), ccols, where, params, sort);
        if (cursor != null) {
	    list = getSongListForCursor(cursor);
            cursor.close();
        } else {
	    list = emptyList;
        }
	return list;
    }

    /**
     * Returns sorted array of unique concatenated artist/album ids for the specified playlist
     *
     * @param limit maximum number of ids to return
     */
    public static long[] getArtistAlbumIdsForPlaylist(long playlistId, int limit) {
	// Ids of 0 and below, including the pseudo playlists, give null without a query.
	long[] list = null;
	if (playlistId > 0) {
	    String[] cols = new String[] { Audio.Media.ARTIST_ID, Audio.Media.ALBUM_ID };
	    // Sorting by album, then artist, puts equal pairs next to each other.
	    // getArtistAlbumListForCursor relies on that, because it only compares each id with the
	    // previous one.
	    String sort = Audio.Media.ALBUM_ID + "," + Audio.Media.ARTIST_ID;
	    String vol = SdCardHandler.getVolume();
	    Cursor cursor = query(Audio.Playlists.Members.getContentUri(vol, playlistId), cols, null, null, sort);
	    list = getArtistAlbumListForCursor(cursor, limit);
	    if (cursor != null) {
		cursor.close();
	    }
	}
	return list;
    }

    /**
     * Returns sorted array of unique concatenated artist/album ids for the specified genre
     *
     * @param limit maximum number of ids to return
     */
    public static long[] getArtistAlbumIdsForGenre(long genreId, int limit) {
        String[] cols = new String[] { Audio.Media.ARTIST_ID, Audio.Media.ALBUM_ID };
	QuerySelection sel = getDirSelection(null, null, null);
	String where = null;
	String[] params = null;
	if (sel.where != null) {
	    where = sel.where.toString();
	    params = sel.params;
	}
        String sort = Audio.Media.ALBUM_ID + "," + Audio.Media.ARTIST_ID;
	String vol = SdCardHandler.getVolume();
        Cursor cursor = query(Audio.Genres.Members.getContentUri(vol, genreId), cols, where, params, sort);
	long[] list = getArtistAlbumListForCursor(cursor, limit);
	if (cursor != null) {
	    cursor.close();
	}
	return list;
    }

    /**
     * Returns sorted array of unique concatenated artist/album ids for the specified artist
     *
     * @param limit maximum number of ids to return
     */
    public static long[] getArtistAlbumIdsForArtist(long artistId, int limit) {
        String[] cols = new String[] { Audio.Media.ARTIST_ID, Audio.Media.ALBUM_ID };
	ArrayList<String> params = new ArrayList<String>(4);
        params.add(Long.toString(artistId));
	// The artist id is the first parameter, ahead of the directory patterns that getTrackSelection
	// appends to the same list. This matches the order of the placeholders in the where clause.
	QuerySelection sel = getDirSelection(null, artistWhere, params);
	String sort = MediaStore.Audio.Media.ALBUM_KEY;
	String vol = SdCardHandler.getVolume();
	Cursor cursor = query(Audio.Media.getContentUri(vol), cols, sel.where.toString(), sel.params, sort);
	long[] list = getArtistAlbumListForCursor(cursor, limit);
	if (cursor != null) {
	    cursor.close();
	}
	return list;
    }

    /**
     * Returns sorted array of unique concatenated artist/album ids for specified cursor
     */
    private static long[] getArtistAlbumListForCursor(Cursor cursor, int limit) {
	// Column 0 must be the artist id and column 1 the album id. Only consecutive repeats are
	// dropped. The array is sized min(count, limit) and trimmed to the number of ids kept, or
	// becomes null if none were kept. Example: rows (1,10), (1,10), (2,10) with limit 5 give a
	// 2-element array holding pack(1,10) and pack(2,10).
	long[] list = null;
	if (cursor != null) {
	    int cnt = cursor.getCount();
	    if (cnt > 0 && cursor.moveToFirst()) {
		list = new long[cnt > limit ? limit : cnt];
		int num = 0;
		long next = 0;
		do {
		    int artistId = cursor.getInt(0);
		    int albumId = cursor.getInt(1);
		    long id = genArtistAlbumId(artistId, albumId);
		    if (id != next) {
			next = id;
			list[num++] = id;
		    }
		    
		    // Stops as soon as limit ids are collected, which also keeps num within the array's
		    // bounds.
		    if (num >= limit) {
			break;
		    }
		    
		} while (cursor.moveToNext());
		
		if (num != list.length) {
		    if (num > 0) {
			long[] res = new long[num];
			System.arraycopy(list, 0, res, 0, num);
			list = res;
		    } else {
			list = null;
		    }
		}
	    }
	}
	
	return list;
    }

    /**
     * Takes one bound parameter, the artist id. Callers pass it through getDirSelection, which
     * adds the title and directory filters.
     */
    private static final String artistWhere = Audio.Media.ARTIST_ID + " =? AND " + Audio.Media.IS_MUSIC + "=1";
    
    public static Cursor getCursorForArtist(Context context, long[] id) {
	Cursor cursor = null;
        String[] ccols = new String[] { Audio.Media._ID };
	// The ids are written into the SQL as numbers rather than bound, for example "IN (3,8,12)". An
	// empty array gives "IN ()", which SQLite accepts and which matches nothing.
	String where = Audio.Media.ARTIST_ID + " IN (" + getCommaSeparatedValue(id) + ") AND " + Audio.Media.IS_MUSIC+ "=1";
	QuerySelection sel = getDirSelection(null, where, null);
        String sort = Audio.Media.ALBUM_KEY +","+Audio.Media.TRACK+",_data";
	String vol = SdCardHandler.getVolume();
	cursor = query(Audio.Media.getContentUri(vol), ccols, sel.where.toString(), sel.params, sort);
	return cursor;
    }

    public static Cursor getCursorForAlbum(Context context, long[] id, boolean various) {
        Cursor cursor = null;
        String[] ccols = new String[] {Audio.Media._ID};
	int cnt = id.length;
	int[] albumIds = new int[cnt];
	for (int i = 0; i < cnt; i++) {
	    albumIds[i] = getAlbumId(id[i]);
	}
        // Album and artist ids are matched as two separate sets, not as pairs. With packed ids
        // (1,10) and (2,20), a track by artist 2 on album 10 also matches unless various is true.
        String where = Audio.Media.ALBUM_ID + " IN (" + getCommaSeparatedValue(albumIds) + ") AND " + Audio.Media.IS_MUSIC+ "=1";
	if (!various) {
	    int[] artistIds = new int[cnt];
	    for (int i = 0; i < cnt; i++) {
		artistIds[i] = getArtistId(id[i]);
	    }
	    where += " AND " + Audio.Media.ARTIST_ID + " IN (" + getCommaSeparatedValue(artistIds) + ")";
	}
	QuerySelection sel = getDirSelection(null, where, null);
	String sort = Audio.Media.TRACK+",_data";
	String vol = SdCardHandler.getVolume();
	cursor = query(Audio.Media.getContentUri(vol), ccols, sel.where.toString(), sel.params, sort);
	return cursor;
    }

    public static Cursor getCursorForGenre(Context context, long id) {
	Cursor cursor = null;
        String[] ccols = new String[] { Audio.Media._ID };
	QuerySelection sel = getTrackSelection("", AndroidUtil.getMusicDirs(), null, null);
	// The directory filter comes from getMusicDirs, if any is configured. The empty keyword string
	// adds no search terms, and music-only is then required as well.
	StringBuilder where = sel.where;
	where.append(" AND ").append(Audio.Media.IS_MUSIC).append("=1");
        String sort = Audio.Media.ARTIST_KEY+","+Audio.Media.ALBUM_KEY+","+Audio.Media.TRACK+",_data";
	String vol = SdCardHandler.getVolume();
        cursor = query(Audio.Genres.Members.getContentUri(vol, id), ccols, where.toString(), sel.params, sort);
	return cursor;
    }

    /**
     * Column order for the media and genre cursors in getTrackCursor. playlistCursorCols has the
     * same first eight columns, so those positions mean the same thing in both. It then adds play
     * order and audio id.
     */
    private static final String[] trackCursorCols = new String[] {
	Audio.Media._ID, Audio.Media.TITLE, Audio.Media.ALBUM, Audio.Media.ARTIST, Audio.Media.DURATION, Audio.Media.DATA, Audio.Media.ARTIST_ID, Audio.Media.ALBUM_ID, Audio.Media.TRACK,
    };

    private static final String[] playlistCursorCols = new String[] {
	Audio.Playlists.Members._ID, Audio.Playlists.Members.TITLE, Audio.Playlists.Members.ALBUM, Audio.Playlists.Members.ARTIST, Audio.Playlists.Members.DURATION,
	Audio.Playlists.Members.DATA, Audio.Playlists.Members.ARTIST_ID, Audio.Playlists.Members.ALBUM_ID, Audio.Playlists.Members.PLAY_ORDER, Audio.Playlists.Members.AUDIO_ID,
    };

    /**
     * Picks the source in priority order. A non-zero genreId reads that genre's members. Otherwise
     * a real playlistId reads its members in play order. Otherwise the media table is read,
     * limited to recently added tracks or to the given album and artist. Zero means "not set" for
     * every id. The keyword filter from filterstring applies in every case.
     */
    public static Cursor getTrackCursor(String filterstring, long playlistId, long artistId, long albumId, long genreId) {
        Cursor ret = null;
	String dirs = null;
        boolean recentlyadded = playlistId == RECENTLY_ADDED_PLAYLIST;
        // Only a zero or recently-added playlistId turns on the music-directory filter. A real
        // playlist keeps members from any folder, and so does a genre queried with a real
        // playlistId.
        if (playlistId == 0 || recentlyadded) {
	    dirs = AndroidUtil.getMusicDirs();
	}
        QuerySelection sel = getTrackSelection(filterstring, dirs, null, null);
	StringBuilder where = sel.where;
	String sort = null;
	if (genreId != 0) {
            sort = Audio.Genres.Members.ARTIST_KEY+","+Audio.Genres.Members.ALBUM_KEY+","+Audio.Genres.Members.TRACK+",_data";
            where.append(" AND ").append(Audio.Media.IS_MUSIC).append("=1");
	    String vol = SdCardHandler.getVolume();
	    ret = query(Audio.Genres.Members.getContentUri(vol, genreId), trackCursorCols, where.toString(), sel.params, sort);
        } else if (playlistId != 0 && !recentlyadded) {
	    sort = Audio.Playlists.Members.DEFAULT_SORT_ORDER;
	    String vol = SdCardHandler.getVolume();
	    ret = query(Audio.Playlists.Members.getContentUri(vol, playlistId), playlistCursorCols, where.toString(), sel.params, sort);
	} else {
            if (recentlyadded) {
		sort = Audio.Media.ARTIST_KEY+","+Audio.Media.ALBUM_KEY+","+Audio.Media.TRACK+",_data";
		where.append(" AND ").append(getRecentlyAddedQuery());
            } else {
		sort = Audio.Media.TITLE_KEY;
		if (albumId != 0) {
		    where.append(" AND " + Audio.Media.ALBUM_ID + "='" + albumId + "'");
		    // MediaStore stores the track as disc * 1000 + track. Taking % 1000 sorts by track
		    // number alone: 1003 and 2003 both sort as 3, and _data decides between them.
		    sort = Audio.Media.TRACK+" % 1000,_data";
		}
		if (artistId != 0) {
		    where.append(" AND " + Audio.Media.ARTIST_ID + "='" + artistId + "'");
		    if (albumId == 0) {
			sort = Audio.Media.ALBUM_KEY+","+Audio.Media.TRACK+" % 1000,_data";
		    }
		}
	    }
	    where.append(" AND ").append(Audio.Media.IS_MUSIC).append("=1");
	    String vol = SdCardHandler.getVolume();
	    ret = query(Audio.Media.getContentUri(vol), trackCursorCols, where.toString(), sel.params, sort);
	}
	return ret;
    }

    /**
     * Recently added returns its localized label. Any other id is looked up on the current volume
     * and gives null when no row matches or the query fails.
     */
    public static String getPlaylistName(Context context, long plid) {
	String ret = null;
        if (plid == RECENTLY_ADDED_PLAYLIST) {
	    ret = context.getString(R.string.recentlyadded);
	} else {
            String[] ccols = new String[] { Audio.Playlists.NAME };
            String where = Audio.Playlists._ID + "=" + plid;
	    String vol = SdCardHandler.getVolume();
            Cursor cursor = query(Audio.Playlists.getContentUri(vol), ccols, where, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
		    ret = cursor.getString(0);
		}
                cursor.close();
            }
        }
	return ret;
    }

    /**
     * Returns the first genre id found for the track, or 0 if none
     */
    public static int getGenreId(int tid) {
	// When a track has several genres, the first row returned wins.
	int gid = 0;
	String[] cols = new String[] {
	    Audio.Genres._ID
	};
	Uri uri;
	String vol = SdCardHandler.getVolume();
	// API 11 and later have a helper for the per-track genres uri. Older releases build the same
	// media/<id>/genres path by hand.
	if (Build.VERSION.SDK_INT >= 11) {
	    uri = Audio.Genres.getContentUriForAudioId(vol, tid);
	} else {
	    uri = Uri.parse(Audio.Media.getContentUri(vol) + "/" + tid + "/genres");
	}
	Cursor cursor = query(uri, cols, null, null, null);
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		gid = cursor.getInt(0);
	    }
	    cursor.close();
	}
	return gid;
    }

    public static boolean playPlaylist(Context context, long plid) {
	boolean ret = false;
        if (plid == RECENTLY_ADDED_PLAYLIST) {
	    ret = playRecentlyAdded(context);
	} else {
	    int[] list = getSongListForPlaylist(context, plid);
	    if (list != null) {
		// getSongListForPlaylist never returns null, so an empty playlist still reaches playAll,
		// which shows the empty-playlist toast.
		byte card = SdCardHandler.getVolumeIndex();
		ret = playAll(context, list, -1, false, plid, Key.PLAYLIST, getPlaylistName(context, plid), true, card);
	    }
        }
	return ret;
    }

    public static boolean playGenre(Context context, long gid, String name) {
	boolean ret = false;
	int[] list = getSongListForGenre(context, gid);
	if (list != null) {
	    byte card = SdCardHandler.getVolumeIndex();
	    // The playlist id is recorded as -1, so the service keeps no stored playlist for a genre
	    // selection.
	    ret = playAll(context, list, -1, false, -1, Key.GENRE, name, true, card);
	}
	return ret;
    }

    public static boolean playRecentlyAdded(Context context) {
	// Plays the tracks added within the configured window, sorted by artist, album, track and
	// path, starting at position 0. An empty or failed query shows a toast instead.
	boolean ret = false;
	QuerySelection sel = getTrackSelection();
	StringBuilder where = sel.where;
        where.append(" AND "); 
        where.append(Audio.Media.IS_MUSIC);
        where.append("=1 AND ");
        where.append(getRecentlyAddedQuery());
        String sort = Audio.Media.ARTIST_KEY+","+Audio.Media.ALBUM_KEY+","+Audio.Media.TRACK+",_data";
	String vol = SdCardHandler.getVolume();
	String[] cols = new String[] { Audio.Media._ID };
	Cursor cursor = query(Audio.Media.getContentUri(vol), cols, where.toString(), sel.params, sort);
	if(cursor != null && cursor.getCount() != 0) {
	    ret = playAll(context, cursor, -1, 0, false, Key.PLAYLIST, context.getText(R.string.recentlyadded).toString(), true);
	} else {
	    // A duration of 0 is Toast.LENGTH_SHORT.
	    Toast.makeText(context, R.string.emptyplaylist, 0).show();
	}

        if (cursor != null) {
            cursor.close();
	}
	return ret;
    }
    
    /**
     * Renames the file for the given path if the filename or directory contains a single quote, replacing quotes with underscores.
     *
     * Returns the path to be used.
     */
    private static String checkPath(String path) {
	// Renames the file on disk, then returns its new absolute path.
	try {
	    if (path.indexOf('\'') >= 0) {
		File file = new File(path);
		String dirPath = file.getParent();
		if (dirPath != null && dirPath.indexOf('\'') >= 0) {
		    // find a directory name that doesn't exist yet
		    String repl = "";
		    String newDirPath;
		    File dir;
		    do {
			// Each round replaces every quote with one more underscore until the name is free. For
			// a directory /a/it's, it tries /a/it_s, then /a/it__s, and so on.
			repl += "_";
			newDirPath = dirPath.replace("'", repl);
			dir = new File(newDirPath);
		    } while (dir.exists());
		    // If the new directory cannot be created, the file stays in its old directory and only
		    // its name is changed.
		    if (!dir.mkdirs()) {
			dirPath = file.getParent();
			log.error("MusicUtils.checkPath: failed to mkdir " + dir.getAbsolutePath() + " - " + dir.getCanonicalPath());
		    } else {
			dirPath = newDirPath;
		    }
		}

		File newfp = null;
		String fname = file.getName();
		if (fname.indexOf('\'') >= 0) {
		    // find a file name that doesn't exist yet
		    String repl = "";
		    do {
			repl += "_";
			String newFname = fname.replace("'", repl);
			newfp = new File(dirPath, newFname);
		    } while (newfp.exists());
		} else {
		    newfp = new File(dirPath, fname);
		}

		if (!file.renameTo(newfp)) {
		    log.error("MusicUtils.checkPath: failed to rename " + file.getAbsolutePath() + " to " + newfp.getAbsolutePath());
		}
		path = newfp.getAbsolutePath();
	    }
	} catch (Exception e) {
	    log.error("MusicUtils.checkPath: path = " + path, e);
	}
	
	return path;
    }
    
    public static Uri scanFile(String path) {
	// The scanner comes from init. The returned uri may be null, which lookupFileScanning checks
	// for.
	return scanner.scanFile(path, true);
    }


    /**
     * Returns an array of metadata collections for the specified files
     *
     * @param paths files to examine
     */
    public static CoreMetaData[] getMeta(String[] paths) {
	// The result is index-aligned with paths. An entry stays null when its file is missing from
	// the media db even after a scan. An exception stops the loop, leaving later entries null.
	int len = paths.length;
	CoreMetaData[] meta = new CoreMetaData[len];
 	String[] cols = new String[] {
            AudioColumns.ARTIST, AudioColumns.ALBUM, AudioColumns.TITLE, AudioColumns.DURATION, AudioColumns.YEAR, AudioColumns.TRACK,
        };
	String[] vols = SdCardHandler.getVolumes();
	String path = null;
	try {
	    for (int i = 0; i < len; i++) {
		path = paths[i];
		String[] res = lookupFileScanning(path, cols, vols);
		if (res != null) {
		    long dur = 0;
		    // Duration and year default to 0 when the column is null or not numeric.
		    String s = res[3];
		    if (s != null) {
			try {
			    dur = Long.parseLong(s);
			} catch (NumberFormatException e) {
			}
		    }

		    int year = 0;
		    s = res[4];
		    if (s != null) {
			try {
			    year = Integer.parseInt(s);
			} catch (NumberFormatException e) {
			}
		    }

		    // Indexes follow the cols order: artist, album, title, duration, year, track.
		    // lookupFile puts the volume at index 6, which is not needed here.
		    meta[i] = new CoreMetaData(res[0], res[1], res[2], null, dur, year, cleanTracknum(res[5]), null);
		}
	    }
	} catch (Exception e) {
	    log.error("MusicUtils.getMeta: path = " + path + ":", e);
	}

	return meta;
    }
    
    /**
     * Captures the leading digits that follow any zeros and drops the rest. "03/12" becomes "3",
     * "007" becomes "7", and "0" stays "0" because the group needs at least one digit.
     */
    private static final Pattern tracknumPat = Pattern.compile("^0*(\\d+).*$");
    
    /**
     * Input that does not start with a digit, such as "A1", does not match. replaceFirst leaves it
     * unchanged, parseInt fails, and the result is 0. Null and empty also give 0.
     */
    private static int cleanTracknum(String tracknum) {
	int ret = 0;
	if (tracknum != null && tracknum.length() != 0) {
	    try {
		String s = tracknumPat.matcher(tracknum).replaceFirst("$1");
		if (s.length() != 0) {
		    ret = Integer.parseInt(s);
		}
	    } catch (Exception e) {
	    }
	}
	return ret;
    }

    /**
     * Returns the track id for the specified path
     */
    private static int getAudioIdForPath(String path) {
	// Searches only the current volume and does not scan, so a file the media db does not know
	// gives -1.
	int id = -1;
	String vol = SdCardHandler.getVolume();
	String[] res = lookupFile(path, new String[] { Audio.Media._ID }, new String[] { vol }, FileType.AUDIO);
	if (res != null) {
	    try {
		id = Integer.parseInt(res[0]);
	    } catch (Exception e) {
		log.error("MusicUtils.getAudioIdForPath:", e);
	    }
	}
	return id;
    }

    /**
     * Returns the db pathname for the specified pathname
     */
    public static String getDbPathname(String path) {
	// Returns _data as stored in the media db. It can differ from path by its mount prefix or
	// symlinks, because lookupFile also tries the /mnt, canonical and absolute spellings.
	String pathname = null;
	String[] cols = new String[] { Audio.AudioColumns.DATA };
	String[] res = lookupFileScanning(path, cols, SdCardHandler.getVolumes());
	if (res != null) {
	    pathname = res[0];
	}
	return pathname;
    }
    
    /**
     * Looks up the file in the media db; if it isn't found, scans its canonical path and looks up the resulting uri.
     *
     * @param path the path of the file in the media db
     * @param cols array of media db columns to returns
     * @param vols array of volume identifiers
     */
    private static String[] lookupFileScanning(String path, String[] cols, String[] vols) {
	String[] res = lookupFile(path, cols, vols, FileType.AUDIO);
	if (res == null) {
	    File file = new File(path);
	    try {
		// Scanning uses the canonical path. The follow-up lookup goes by the returned uri and
		// takes its volume from that uri, not from vols.
		Uri uri = scanFile(file.getCanonicalPath());
		if (uri != null) {
		    res = lookupFile(uri, cols);
		}
	    } catch (Exception e) {
		log.error("MusicUtils.lookupFileScanning: " + file.getAbsolutePath() + ":", e);
	    }
	}
	return res;
    }

    /**
     * Matches _data against every spelling of the path it can build: as given, with /mnt
     * prepended, canonical and absolute, without repeats. Volumes are tried in order and the first
     * hit wins. The result holds the requested columns followed by the volume name, so its length
     * is cols.length + 1. A null type returns null without a query.
     */
    private static String[] lookupFile(String path, String[] cols, String[] vols, FileType type) {
	String[] ret = null;
	if (type != null) {
	    StringBuilder where = new StringBuilder(Audio.Media.DATA).append("=?"); // _data
	    ArrayList<String> params = new ArrayList<String>(4);
	    params.add(path);

	    // search for the automounter path
	    if (!path.startsWith("/mnt/")) {
		where.append(dataWhere); // _data=?
		params.add("/mnt" + path);
	    }
            	    
	    File file = new File(path);
	    try {
		String s1 = file.getCanonicalPath();
		String s2 = file.getAbsolutePath(); // canonical path might not cut it
		String[] files = new String[] { s1, s2, };
		// Each " OR _data=?" appended here must pair with exactly one new parameter to keep the
		// clause and the list in step. Example: for a symlinked /sdcard/a.mp3, params end up as
		// [canonical path, /sdcard/a.mp3, /mnt/sdcard/a.mp3]. The absolute form is skipped because
		// it equals the given path.
		for (String s: files) {
		    boolean found = false;
		    for (String p: params) {
			if (p.equals(s)) {
			    found = true;
			    break;
			}
		    }
		    if (!found) {
			where.append(dataWhere); // _data=?
			// Inserted at the front. For an OR clause the order does not matter, only the count.
			params.add(0, s);
		    }
		}
	    } catch (Exception e) {
		if (Logger.shouldSelectivelyLog()) {
		    log.error("MusicUtils.lookupFile: path = " + path, e);
		}
	    }

	    try {
		int numvols = vols.length;
		// The loop stops at the first volume with a match. An exception on any volume abandons the
		// rest and returns null.
		for (int i = 0; i < numvols && ret == null; i++) {
		    String vol = vols[i];
		    Uri uri;
		    if (type == FileType.AUDIO) {
			uri = Audio.Media.getContentUri(vol);
		    } else {
			uri = Video.Media.getContentUri(vol);
		    }
		    Cursor cursor = query(uri, cols, where.toString(), params.toArray(new String[params.size()]), null);
		    if (cursor != null) {
			if (cursor.moveToFirst()) {
			    try {
				int len = cols.length;
				ret = new String[len + 1];
				for (int j = 0; j < len; j++) {
				    ret[j] = cursor.getString(j);
				}
				ret[len] = vol;
			    } catch (Exception e) {
				log.error("MusicUtils.lookupFile(" + path + "):", e);
			    }
			}
			cursor.close();
		    }
		}
	    } catch (Exception e) {
	    }
	}

	return ret;
    }

    /**
     * Looks up the specified columns for a single media db uri; the volume is appended as the last element.
     *
     * @param uri the uri of the file in the media db
     * @param cols array of media db columns to returns
     */
    private static String[] lookupFile(Uri uri, String[] cols) {
	// Requires exactly one row, otherwise the result is null. The last element is the volume
	// parsed from the uri, or an empty string when it cannot be parsed.
	String[] ret = null;
	try {
	    Cursor cursor = query(uri, cols, null, null, null);
	    if (cursor != null) {
		if (cursor.getCount() == 1) {
		    try {
			cursor.moveToFirst();
			int len = cols.length;
			ret = new String[len + 1];
			for (int i = 0; i < len; i++) {
			    ret[i] = cursor.getString(i);
			}
			String s = getVolume(uri);
			if (s == null) {
			    s = "";
			}
			ret[len] = s;
		    } catch (Exception e) {
			log.error("MusicUtils.lookupFile(" + uri + "):", e);
		    }
		}
		cursor.close();
	    }
	} catch (Exception e) {
	}
	return ret;
    }

    private static String getVolume(Uri uri) {
	String vol = null;
	String s = uri.toString();
	if (s.startsWith("content://media/")) {
	    // After the prefix check, skips MEDIA_CONTENT_LEN characters and returns the text up to
	    // the next slash. A remainder with no slash, or one that starts with a slash, gives null,
	    // which is logged.
	    s = s.substring(MediaPlaybackService.MEDIA_CONTENT_LEN);
	    int pos = s.indexOf('/');
	    if (pos > 0) {
		vol = s.substring(0, pos);
	    }
	}

	if (vol == null) {
	    log.error("MusicUtils.getVolume: bad uri " + uri);
	}

	return vol;
    }
    
    /**
     * Adds the tracks in the list to the queue and optionally starts the playback service and starts playing
     */
    public static void enqueueFiles(Activity activity, String[] paths, int mode, boolean forceShuffle, boolean launch, Handler handler, int msgnum, int position, int selectionKey, String selection) {
        // Every path is looked up, scanning if needed, and all must resolve on one volume. The
        // first problem's message is kept and blocks enqueueing, though the remaining paths are
        // still looked up. If the service is unbound, nothing happens and the handler gets no
        // message.
        IRendadorPlaybackService service = checkService("enqueueFiles");
        if (service != null) {
	    String vol = null;
	    String[] cols = new String[] { BaseColumns._ID };
	    String[] vols = SdCardHandler.getVolumes();
	    String message = null;
	    int len = paths.length;
	    int[] tids = new int[len];
	    int cnt = 0;
	    try {
		for (String path: paths) {
		    String[] data = lookupFileScanning(path, cols, vols);
		    if (data != null) {
			// data[1] is the volume, because cols has a single column and lookupFile appends the
			// volume after it.
			if (vol == null) {
			    vol = data[1];
			} else if (!vol.equals(data[1])) {
			    log.error("MusicUtils.enqueueFiles: files from multiple volumes: " + vol + " != " + data[1] + ": " + Arrays.toString(paths), StackTrace.getStackTrace(false));
			    if (message == null) {
				message = res.getString(R.string.multiple_volumes);
			    }
			}
			
			tids[cnt++] = Integer.parseInt(data[0]);
		    } else if (message == null) {
			message = res.getString(R.string.lookup_failed, path);
		    }
		}

		// enqueue only if all lookups succeeded
		if (message == null && cnt > 0) {
		    boolean enqueue = true;
		    if (cnt < tids.length) {
			int[] tids2 = new int[cnt];
			System.arraycopy(tids, 0, tids2, 0, cnt);
			tids = tids2;
		    }

		    // if adding to an empty queue, ensure that volume is current
		    if (mode == 1 || service.getQueueLength() == 0) {
			// Mode 1, which enqueue treats as a new selection to start playing, or an empty queue
			// may move the service to the files' volume. A non-empty queue on another volume is
			// refused below.
			String curvol = SdCardHandler.getVolume();
			if (!curvol.equals(vol)) {
			    // enqueue() will be called on queue reload event
			    enqueue = false;
			    // The state is stored and the receiver registered before setVolume is called, so a
			    // reload broadcast sent during the switch already finds them. The deferred enqueue
			    // then runs from volChangeListener, not here.
			    synchronized(volChangeListener) {
				enqueueState = new EnqueueState(activity, tids, vol, mode, forceShuffle, launch, handler, msgnum, message, position);

				// register to listen for queue reloaded event 
				IntentFilter f = new IntentFilter();
				f.addAction("com.rendador.music.queuereloaded");
				activity.registerReceiver(volChangeListener, f);
			    }

			    // If the switch is refused, the pending state is dropped and the receiver
			    // unregistered under the same lock. The unsupported-volume message then goes to
			    // the handler as an error.
			    if (!SdCardHandler.setVolume(vol)) {
				synchronized(volChangeListener) {
				    enqueueState = null;
				    activity.unregisterReceiver(volChangeListener);
				}
				message = res.getString(R.string.unsupported_volume, vol);
			    }
			} // else ok to enqueue below
		    } else if (!service.getVolume().equals(vol)) {
			// disallow adding entries from multiple volumes
			message = res.getString(R.string.multiple_volumes);
			enqueue = false;
		    } // else ok to enqueue below
		    
		    if (enqueue) {
			enqueue(activity, service, tids, vol, mode, forceShuffle, launch, null, 0, null, position, selectionKey, selection);
		    } 
		}

		// The handler hears here even when enqueueing was deferred. In that case it gets the track
		// count as success, and the deferred enqueue later sends its own message to the same
		// handler.
		if (handler != null) {
		    boolean error = false;
		    if (message == null) {
			message = res.getQuantityString(R.plurals.NNNtrackstoqueue, cnt, cnt);
		    } else {
			error = true;
		    }

		    Message msg = handler.obtainMessage(msgnum);
		    msg.arg1 = error ? 1 : 0;
		    msg.obj = message;
		    handler.sendMessage(msg);
		}
	    } catch (Exception e) {
		log.error("MusicUtils.enqueueFiles:", e);
	    }
	}
    }

    /**
     * Completes a deferred enqueueFiles once the queue-reloaded broadcast arrives. The state is
     * taken and cleared under the lock, so a repeated broadcast finds null and does nothing. The
     * selection is always the queue title under Key.PLAYLIST; the caller's selectionKey and
     * selection are not kept.
     */
    private static BroadcastReceiver volChangeListener = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.rendador.music.queuereloaded")) {
		    String message = null;
		    synchronized(volChangeListener) {
			EnqueueState es = enqueueState;
			if (es != null) {
			    enqueueState = null;
			    message = es.message;
			    // es.message is always null here, because any message prevents the deferral.
			    // enqueue therefore reports the track count, and no toast follows. Passing a null
			    // service makes enqueue call checkService itself.
			    enqueue(es.activity, null, es.tids, es.vol, es.mode, es.forceShuffle, es.launch, es.handler, es.msgnum, message, es.position, Key.PLAYLIST, MusicUtils.res.getString(R.string.queue_fragment_title));
			    // unregister this broadcast receiver 
			    context.unregisterReceiver(volChangeListener);
			}
		    }

		    if (message != null) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		    }
		}
	    }
	};

    /**
     * Passes stream metadata updates on to the playback service
     */
    public static ShoutCastProxyHandler.MetaListener metaListener = new ShoutCastProxyHandler.MetaListener() {
	    // Artist and title are copied as parsed, and the raw stream metadata string goes into the
	    // album field. Always returns false.
	    @Override
	    public boolean onMetaUpdate(ShoutCastProxyHandler.RadioMetaData radioMeta) {
		IRendadorPlaybackService service = checkService("setMeta");
		if (service != null) {
		    MetaData meta = new MetaData();
		    meta.setArtist(radioMeta.artist);
		    meta.setTitle(radioMeta.title);
		    meta.setAlbum(radioMeta.rawMeta);
		    try {
			service.setMeta(meta);
		    } catch (RemoteException e) {
			log.error(e);
		    }
		}
		return false;
	    }
	};

    /**
     * Shared final step of enqueueFiles and volChangeListener. It turns shuffle on if forced. For
     * mode 1 it also sets the selection, clears the playlist id and marks playback to start. Then
     * it adds tids at position on the index of vol.
     */
    static void enqueue(Activity activity, IRendadorPlaybackService service,
			int[] tids, String vol, int mode, boolean forceShuffle, boolean launch,
			Handler handler, int msgnum, String message, int position,
			int selectionKey, String selection) {
	if (service == null) {
	    service = checkService("enqueueFiles");
	}
	if (service != null) {
	    try {
                if (forceShuffle) {
		    service.setShuffleEnabled(true);
		}
		boolean play = false;
		if (mode == 1) {
        	    if (selectionKey == 0) {
			// With no explicit selection, forceShuffle picks SHUFFLE_ALL, otherwise PLAY_ALL, and
			// the title becomes the all-tracks label.
			selectionKey = forceShuffle ? Key.SHUFFLE_ALL : Key.PLAY_ALL;
			selection = res.getString(R.string.all_tracks_title);
		    }
		    service.setSelectionKey(selectionKey);
		    service.setSelection(selection);
		    service.setPlaylistId(MusicUtils.INVALID_PLAYLIST);
		    play = true;
		}
		byte volIndex = SdCardHandler.getVolumeIndex(vol);
		service.addToLocalQueue(tids, mode, volIndex, position, false);

		// When an interstitial is shown on play, it cancels both the playback activity and the
		// play() call.
		if (launch && Interstitial.showOnPlay(activity)) {
		    launch = false;
		    play = false;
		}

		// Playback is only started if the service is not already playing.
		if (play && !service.isPlaying()) {
		    service.play();
		}
		if (launch) {
		    Intent intent = new Intent(activity, MediaPlaybackActivity.class);
		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    activity.startActivity(intent);
		}

		if (handler != null) {
		    boolean error = false;
		    if (message == null) {
			int num = tids.length;
			message = res.getQuantityString(R.plurals.NNNtrackstoqueue, num, num);
		    } else {
			error = true;
		    }
		    
		    Message msg = handler.obtainMessage(msgnum, error ? 1 : 0);
		    msg.obj = message;
		    handler.sendMessage(msg);
		}
	    } catch (Exception e) {
		log.error("MusicUtils.enqueueFiles:", e);
	    }
	}
    }

    /**
     * Looks up a file uri in the media db and plays it.
     */
    public static boolean playFile(Context context, Uri uri, boolean launch) {
        // Only file: uris are handled. The path is matched without scanning, so a file missing
        // from the media db returns false. The track plays as a one-song selection on the volume
        // where it was found.
        boolean ret = false;
        if (uri != null && "file".equals(uri.getScheme())) {
	    String[] cols = new String[] { BaseColumns._ID, AudioColumns.TITLE };
	    String[] vols = SdCardHandler.getVolumes();
	    String[] res = lookupFile(uri.getPath(), cols, vols, FileType.AUDIO);
	    if (res != null) {
		try {
		    int id = Integer.parseInt(res[0]);
		    String title = res[1];
		    // Index 2 is the volume that lookupFile appends after the two requested columns.
		    String vol = res[2];
		    byte card = SdCardHandler.getVolumeIndex(vol);
		    playAll(context, new int[] { id }, 0, false, -1, Key.SONG, title, launch, card);
		    ret = true;
		} catch (Exception e) {
		    log.error("MusicUtils.playFile(" + uri + "):", e);
		}
	    }
	}
	return ret;
    }

    /** 
     * Starts the playback activity for the uri if the service is available; otherwise shows a starting message.
     */
    public static boolean playAsync(Context context, Uri uri, String title, boolean clear) {
	// The activity is started even if setting the selection failed remotely. clear adds
	// FLAG_ACTIVITY_CLEAR_TOP. The uri travels as the intent data.
	boolean ret = false;
        if (uri != null) {
	    IRendadorPlaybackService service = checkService("play");
	    if (service != null) {
		try {
		    service.setPlaylistId(MusicUtils.INVALID_PLAYLIST);
		    service.setSelectionKey(Key.SONG);
		    service.setSelection(title);
		} catch (RemoteException e) {
		    log.error("MusicUtils.playAsync:", e);
		}
            
		Intent intent = new Intent(context, MediaPlaybackActivity.class);
		if (clear) {
		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		intent.setData(uri);
		context.startActivity(intent);
		ret = true;
	    } else {
		String message = context.getString(R.string.starting_message);
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	    }
	}
	return ret;
    }

    /**
     * With the album_dirs preference on (the default), an album counts as a compilation when it
     * has more than one artist and no other album has a track directly in the same directory.
     * Example: album 10 with two artists in /m/Hits gives true, unless /m/Hits also holds a track
     * of album 11. With the preference off, or with one artist, the result is false.
     */
    public static boolean isCompilation(long id) {
	boolean ret = false;
	boolean useDirs = AndroidUtil.getBooleanPref(null, "album_dirs", true);
	try {
	    if (useDirs) {
		Uri uri = Audio.Media.getContentUri(SdCardHandler.getVolume());

		// get number of distinct artists for this album
		String[] cols = new String[] { "COUNT(DISTINCT("+Audio.Media.ARTIST_ID+"))", Audio.Media.DATA };
		String where = Audio.Media.ALBUM_ID + " = ?";
		String[] args = new String[] { Long.toString(id) };
		Cursor cursor = query(uri, cols, where, args, null);
		int cnt = 1;
		String file = null;
		if (cursor != null) {
		    if (cursor.moveToFirst()) {
			cnt = cursor.getInt(0);
			file = cursor.getString(1);
		    } else {
			log.error("MusicUtils.isCompilation: no rows");
		    }
		    cursor.close();
		} else {
		    log.error("MusicUtils.isCompilation: null count cursor");
		}

		// if more than one, determine if all within the same directory
		if (cnt > 1) {
		    char sep = File.separatorChar;
		    String dir = file.substring(0, file.lastIndexOf(sep));
		    cols = new String[] { Audio.Media.DATA };
		    where = Audio.Media.ALBUM_ID + " != ? AND " + Audio.Media.DATA + " LIKE ?";
		    // The LIKE also returns other albums' tracks in subdirectories. The exact parent
		    // comparison below ignores those.
		    args = new String[] { args[0], dir+sep+"%" };
		    cursor = query(uri, cols, where, args, null);
		    if (cursor != null) {
			cursor.moveToFirst();
			int num = cursor.getCount();
			ret = true;
			for (int i = 0; i < num; i++) {
			    file = cursor.getString(0);
			    if (dir.equals(file.substring(0, file.lastIndexOf(sep)))) {
				ret = false;
				break;
			    }
			    cursor.moveToNext();
			}
			
			cursor.close();
		    } else {
			log.error("MusicUtils.isCompilation: null data cursor");
		    }
		}
	    }
	} catch (Throwable t) {
	    log.error("MusicUtils.isCompilation:", t);
	}
	return ret;
    }

    /**
     * Each item is optional. GOTO_PLAYBACK shows only while a track is loaded, and exactly one of
     * resume and pause is visible. Both checks go through the service and may start a bind.
     */
    public static void checkNowPlayingMenu(Menu menu) {
	MenuItem item = menu.findItem(Defs.GOTO_PLAYBACK);
	if (item != null) {
	    item.setVisible(isMusicLoaded());
	}

	boolean playing = isPlaying();
	item = menu.findItem(MusicUtils.Defs.RESUME_PLAYBACK);
	if (item != null) {
	    item.setVisible(!playing);
	}

	item = menu.findItem(MusicUtils.Defs.PAUSE_PLAYBACK);
	if (item != null) {
	    item.setVisible(playing);
	}
    }

    /**
     * Building and handling the standard menus is delegated to the Config fetched in init. These
     * overloads only forward to it, with sleepTimer defaulting to false.
     */
    public static void makeStandardMenu(Activity activity, Menu menu, boolean nowPlaying, boolean library, boolean sleepTimer) {
	config.makeStandardMenu(activity, menu, nowPlaying, library, sleepTimer);
    }

    public static void makeStandardMenu(Activity activity, Menu menu, boolean nowPlaying, boolean library) {
	makeStandardMenu(activity, menu, nowPlaying, library, false);
    }

    public static boolean handleStandardMenu(MenuItem item, Activity activity, Help.Topic helpTopic) {
	return config.handleStandardMenu(item, activity, helpTopic);
    }

    
    /**
     * Same logic for the ActionBarSherlock menu types, which share no interface with the platform
     * Menu classes.
     */
    public static void checkNowPlayingMenu(com.actionbarsherlock.view.Menu menu) {
	com.actionbarsherlock.view.MenuItem item = menu.findItem(MusicUtils.Defs.GOTO_PLAYBACK);
	if (item != null) {
	    item.setVisible(isMusicLoaded());
	}

	boolean playing = isPlaying();
	item = menu.findItem(MusicUtils.Defs.RESUME_PLAYBACK);
	if (item != null) {
	    item.setVisible(!playing);
	}

	item = menu.findItem(MusicUtils.Defs.PAUSE_PLAYBACK);
	if (item != null) {
	    item.setVisible(playing);
	}
    }

    public static void makeStandardMenu(Activity activity, com.actionbarsherlock.view.Menu menu, boolean nowPlaying, boolean library, boolean sleepTimer) {
	config.makeStandardMenu(activity, menu, nowPlaying, library, sleepTimer);
    }

    public static void makeStandardMenu(Activity activity, com.actionbarsherlock.view.Menu menu, boolean nowPlaying, boolean library) {
	makeStandardMenu(activity, menu, nowPlaying, library, false);
    }

    public static boolean handleStandardMenu(com.actionbarsherlock.view.MenuItem item, Activity activity, Help.Topic helpTopic) {
	return config.handleStandardMenu(item, activity, helpTopic);
    }

    /**
     * Lists playlists with a non-empty name on the current volume, sorted by name. Each item's
     * intent carries its id under the PLAYLIST extra. An error while reading gives an empty array,
     * and the cursor is closed in every case.
     */
    private static PlaylistItem[] getPlaylistItems() {
        PlaylistItem[] items = null;
        String[] cols = new String[] { Audio.Playlists._ID, Audio.Playlists.NAME };
	String vol = SdCardHandler.getVolume();
        Cursor cur = resolver.query(Audio.Playlists.getContentUri(vol), cols, Audio.Playlists.NAME + " != ''", null, Audio.Playlists.NAME);
        if (cur != null) {
            try {
		int cnt = cur.getCount();
                items = new PlaylistItem[cnt];
                if (cnt > 0) {
                    for (int i = 0; i < cnt; i++) {
                        PlaylistItem item = new PlaylistItem();
			items[i] = item;

			cur.moveToPosition(i);
			item.id = cur.getInt(0);
			item.name = cur.getString(1);

			item.intent = new Intent();
			item.intent.putExtra(PLAYLIST, item.id);
			// Order 1 puts the playlist last added to ahead of the others, which get 2. The
			// new-playlist entry uses 0 and stays on top.
			item.order = item.id == lastPlaylistSelected ? 1 : 2;
		    }
		}
	    } catch (Exception e) {
		items = new PlaylistItem[0];
            } finally {
                cur.close();
	    }
	} else {
	    items = new PlaylistItem[0];
	}

	return items;
    }

    private static class PlaylistItem {
	private int id;
	private String name;
	private Intent intent;
	private int order; // 1 = lastPlaylistSelected, else 2
    }

    /**
     * Rebuilds the submenu from scratch. Every playlist item shares the PLAYLIST_SELECTED id, so
     * handlers must read the playlist id from the item's intent.
     */
    public static void makePlaylistMenu(Context context, SubMenu subMenu) {
        subMenu.clear();
        subMenu.add(0, Defs.NEW_PLAYLIST, 0, R.string.new_playlist);

	PlaylistItem[] items = getPlaylistItems();
        if (items != null) {
            for (PlaylistItem item: items) {
                subMenu.add(0, MusicUtils.Defs.PLAYLIST_SELECTED, item.order, item.name).setIntent(item.intent);
	    }
        }
    }

    public static void makePlaylistMenu(Context context, com.actionbarsherlock.view.SubMenu subMenu) {
        subMenu.clear();
        subMenu.add(0, Defs.NEW_PLAYLIST, 0, R.string.new_playlist);

	PlaylistItem[] items = getPlaylistItems();
        if (items != null) {
            for (PlaylistItem item: items) {
                subMenu.add(0, MusicUtils.Defs.PLAYLIST_SELECTED, item.order, item.name).setIntent(item.intent);
	    }
        }
    }

    /**
     * Deletes both the MediaStore playlist and the matching RendaDorClient record.
     */
    public static void clearPlaylist(Context context, int plid) {
        // Deletes the MediaStore playlist row, then the client's record with the same id.
        Uri ur = ContentUris.withAppendedId(Audio.Playlists.getContentUri(SdCardHandler.getVolume()), plid);
	resolver.delete(ur, null, null);
	RendaDorClient rendaDor = RendaDorClient.getInstance(context);
	rendaDor.deletePlaylist(plid);
    }

    /**
     * Removes the specified tracks from the queue (audio only), deletes their db entries and files, and returns a status message.
     */
    public static String deleteItems(Context context, int[] list, boolean audio) {
	// The ids are written into an IN list. For audio, each id found is first removed from the
	// service queue. Then the db rows are deleted and each file is removed by the path read from
	// the cursor. The count in the message is list.length, not the number of rows found.
	String message = "";
	String[] cols = new String[] { Audio.Media._ID, Audio.Media.DATA };
        StringBuilder where = new StringBuilder();
        where.append(Audio.Media._ID + " IN (");
	int len = list.length;
        for (int i = 0; i < len; i++) {
            where.append(list[i]);
	    if (i < len - 1) {
		where.append(",");
	    }
	}
        where.append(")");

        String wherestr = where.toString();
	String vol = SdCardHandler.getVolume();
	Uri uri;
	if (audio) {
	    uri = Audio.Media.getContentUri(vol);
	} else {
	    uri = Video.Media.getContentUri(vol);
	}
        Cursor c = query(uri, cols, wherestr, null, null);
        if (c != null) {
	    if (audio) {
		IRendadorPlaybackService service = checkService("deleteItems");
		if (service != null) {
		    try {
			c.moveToFirst();
			// A RemoteException ends the queue removal early, but the db and file deletion still
			// run.
			while (!c.isAfterLast()) {
			    int id = c.getInt(0);
			    service.removeLocalTrack(id);
			    c.moveToNext();
			}
		    } catch (RemoteException ex) {
		    }
		}
	    }
            
            resolver.delete(uri, wherestr, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String name = c.getString(1);
		File f = new File(name);
		try {
		    // File.delete reports failure by returning false, which is not checked. The catch only
		    // sees thrown exceptions.
		    f.delete();
		} catch (Exception e) {
		    log.error("MusicUtils.deleteItems: failed to delete file "+name, e);
                }
                c.moveToNext();
            }
            c.close();
	}
    
	notifyMediaObservers();

	if (audio) {
	    message = res.getQuantityString(R.plurals.NNNtracksdeleted, len, len);
	} else {
	    message = res.getQuantityString(R.plurals.NNNvideosdeleted, len, len);
	}

	return message;
    }
    
    /**
     * The type comes from the file extension, and an unknown extension returns false without
     * changes. Only the db row is deleted; the file stays on disk. Returns true only if exactly
     * one row went.
     */
    public static boolean deleteItem(String path) {
	boolean ret = false;
	FileType type = getFileType(path);
	if (type != null) {
	    // Get the track id and the volume the file is on
	    String[] cols = new String[] { BaseColumns._ID };
	    String[] vols = SdCardHandler.getVolumes();
	    String[] res = lookupFile(path, cols, vols, type);
	    try {
		if (res != null) {
		    String idStr = res[0];
		    int id = Integer.parseInt(idStr);
		    // res[1] is the volume that lookupFile appends after the single _ID column.
		    String vol = res[1];

		    if (type == FileType.AUDIO) {
			IRendadorPlaybackService service = checkService("deleteItem");
			if (service != null) {
			    try {
				service.removeLocalTrack(id);
			    } catch (Exception e) {}
			}
		    }

		    Uri uri;
		    if (type == FileType.AUDIO) {
			uri = Audio.Media.getContentUri(vol);
		    } else {
			uri = Video.Media.getContentUri(vol);
		    }
		    uri = ContentUris.withAppendedId(uri, id);
		    ret = (resolver.delete(uri, null, null) == 1);
		}
	    } catch (Exception e) {
		log.error("MusicUtils.deleteItem(" + path + "):", e);
	    }
	}
	return ret;
    }
    
    private static enum FileType {
	  AUDIO, VIDEO,
      }

    /**
     * Looks up the MIME type through MimeTypeMap. The extension is lower-cased with Locale.ENGLISH
     * so the default locale cannot change its letters. A type ending in "ogg", such as
     * application/ogg, counts as audio. No extension, a dot at index 0, or a trailing dot gives
     * null.
     */
    private static FileType getFileType(String path) {
	FileType ret = null;
	if (path != null) {
	    if (mimeMap == null) {
		mimeMap = MimeTypeMap.getSingleton();
	    }
	    
	    int i = path.lastIndexOf('.');
	    if (i > 0 && i < path.length()-1) {
		String ext = path.substring(i+1).toLowerCase(Locale.ENGLISH);
		String mime = mimeMap.getMimeTypeFromExtension(ext);
		if (mime != null) {
		    if (mime.startsWith("audio/") || mime.endsWith("ogg")) {
			ret = FileType.AUDIO;
		    } else if (mime.startsWith("video/")) {
			ret = FileType.VIDEO;
		    }
		}
	    }
	}
	return ret;
    }
    
    public static void notifyMediaObservers() {
	resolver.notifyChange(Uri.parse("content://media"), null);
    }

    /**
     * notifies the service to remove playlist entries with the specified track id.
     */
    public static void removeLocalTrack(int tid) {
	// Remote failures are logged without the exception detail.
	IRendadorPlaybackService service = checkService("removeLocalTrack");
	if (service != null) {
	    try {
		service.removeLocalTrack(tid);
	    } catch (RemoteException ex) {	
		log.error("MusicUtils.removeLocalTrack: remote service exception");
	    }
	}
    }
    
    /**
     * notifies the service to remove playlist entries with the specified gsid.
     */
    public static void removeRemoteTrack(long gsid) {
	IRendadorPlaybackService service = checkService("removeRemoteTrack");
	if (service != null) {
	    try {
		service.removeRemoteTrack(gsid);
	    } catch (RemoteException ex) {	
		log.error("MusicUtils.removeRemoteTrack: remote service exception");
	    }
	}
    }

    /**
     * Adds the tracks to the service queue with mode 3 on the current volume at position -1, then
     * toasts the count. Does nothing while unbound, and remote errors are ignored.
     */
    public static void addToCurrentPlaylist(Context context, int[] list) {
        IRendadorPlaybackService service = checkService("addToCurrentPlaylist");
        try {
	    if (service != null) {
		byte card = SdCardHandler.getVolumeIndex();
		service.addToLocalQueue(list, 3, card, -1, false);

		String message = res.getQuantityString(R.plurals.NNNtrackstoqueue, list.length, list.length);
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	    }
	} catch (RemoteException ex) {
	}
    }
    
    public static void addToPlaylist(String[] paths, long plid, Handler handler, int msgnum) {
	addToPlaylist(paths, plid, handler, msgnum, true);
    }
    
    /**
     * Resolves the paths, scanning if needed, to ids on the current volume only. With ignore true,
     * failed or other-volume paths are skipped and the rest are added. With ignore false, the
     * first problem stops the loop and nothing is added. The handler gets the text with arg1 1
     * when nothing was added.
     */
    public static void addToPlaylist(String[] paths, long plid, Handler handler, int msgnum, boolean ignore) {
	String vol = SdCardHandler.getVolume();
	String[] vols = SdCardHandler.getVolumes();
	String[] cols = new String[] { BaseColumns._ID };
	int len = paths.length;
	int[] ids = new int[len];
	int num = 0;
	String message = null;
	try {
	    for (String path: paths) {
		String[] data = lookupFileScanning(path, cols, vols);
		if (data != null) {
		    if (vol.equals(data[1])) {
			ids[num++] = Integer.parseInt(data[0]);
		    } else  if (message == null) {
			message = res.getString(R.string.multiple_volumes);
		    }
		} else if (message == null) {
		    message = res.getString(R.string.lookup_failed, path);
		}

		// With ignore true the loop keeps going, and the first problem message is later replaced
		// by the insert result if any id was added.
		if (message != null && !ignore) {
		    break;
		}
	    }

	    boolean error = true;
	    if ((message == null || ignore) && num > 0) {
		error = false;
		if (num < ids.length) {
		    int[] ids2 = new int[num];
		    System.arraycopy(ids, 0, ids2, 0, num);
		    ids = ids2;
		}
		// The null literal selects the Activity overload. With no activity, that overload inserts
		// directly, shows no duplicate chooser and no toast, and returns the message.
		message = addToPlaylist(null, ids, plid);
	    }

	    if (handler != null) {
		Message msg = handler.obtainMessage(msgnum);
		msg.arg1 = error ? 1 : 0;
		msg.obj = message;
		handler.sendMessage(msg);
	    }

	} catch (Exception e) {
	    log.error("MusicUtils.addToPlaylist:", e);
	}
    }
    
    /**
     * Returns the members of playListId whose audio id is among ids, still limited by the title
     * and music-directory filters. The ids are written into the SQL.
     */
    public static Cursor getDupSongCur(Activity activity, String[] cols, int[] ids, long playListId) {
	int count = ids.length;
	QuerySelection sel = MusicUtils.getTrackSelection();
	StringBuilder where = sel.where;
	where.append(" AND ").append(Audio.Playlists.Members.AUDIO_ID).append(" IN (");
	for (int i = 0; i < count; i++) {
	    where.append(ids[i]);
	    if (i < count-1) {
		where.append(",");
	    }
	}
	where.append(")");
	String vol = SdCardHandler.getVolume();
	String sort = Audio.Media.ARTIST_KEY+","+Audio.Media.ALBUM_KEY+","+Audio.Media.TRACK+",_data";
	Cursor dupCursor = query(Audio.Playlists.Members.getContentUri(vol, playListId), cols, where.toString(), sel.params, sort);
	return dupCursor;
    }
    
    /**
     * With an activity, tracks already in the playlist send the user to DupSongChooser, which
     * receives all ids, the duplicate ids and their titles. Otherwise the tracks are inserted
     * directly. Only the null-activity path returns a message.
     */
    public static String addToPlaylist(Activity activity, int[] ids, long playListId) {
	String res = null;
	if (activity == null) {
	    res = addToPlaylist((Context)activity, ids, playListId);
	} else {
	    String[] cols = new String[] { Audio.Playlists.Members.AUDIO_ID, Audio.Playlists.Members.TITLE };
	    Cursor dupCursor = getDupSongCur(activity, cols, ids, playListId);

	    if (dupCursor != null) {
		int cnt = dupCursor.getCount();
		if (cnt > 0) {
		    ArrayList<Integer> dupList = new ArrayList<Integer>(cnt);
		    String[] dupNames = new String[cnt];

		    dupCursor.moveToFirst();
		    int idx = dupCursor.getColumnIndex(Audio.Playlists.Members.AUDIO_ID);
		    int nameIdx = dupCursor.getColumnIndex(Audio.Playlists.Members.TITLE);
		    for (int i = 0; i < cnt; i++) {
			dupList.add(dupCursor.getInt(idx));
			dupNames[i] = dupCursor.getString(nameIdx);

			dupCursor.moveToNext();
		    }
		    dupCursor.close();
		    
		    Intent intent = new Intent();
		    intent.setClass(activity, DupSongChooser.class);
		    intent.putExtra("playlistId", playListId);
		    intent.putExtra("ids", ids);
		    intent.putIntegerArrayListExtra("dupids", dupList);
		    intent.putExtra("dupname", dupNames);
		    activity.startActivityForResult(intent, MusicUtils.ActivityResultCode.DUP_SONG_CHOOSER);
		} else {
		    addToPlaylist((Context)activity, ids, playListId);
		}
		dupCursor.close();
	    }
	}
	return res;
    }
    
    /**
     * Appends after the playlist's highest play_order. With a maximum of 4 and three ids, the new
     * members get 5, 6 and 7. On an empty playlist MAX yields null, which getInt reads as 0, so
     * numbering starts at 1. A failure is swallowed and returns null.
     */
    public static String addToPlaylist(Context context, int[] ids, long playlistid) {
	String message = null;
	if (ids == null) {
	    log.error("MusicUtils.addtoPlaylist: null id list");
	} else {
	    int size = ids.length;
	    ContentValues[] values = new ContentValues[size];
	    String[] cols = new String[] { "MAX("+Audio.Playlists.Members.PLAY_ORDER+")", };
	    String vol = SdCardHandler.getVolume();
	    Uri uri = Audio.Playlists.Members.getContentUri(vol, playlistid);
	    Cursor cursor = resolver.query(uri, cols, null, null, null);
	    if (cursor != null) {
		try {
		    if (cursor.moveToFirst()) {
			int base = cursor.getInt(0) + 1;
			for (int i = 0; i < size; i++) {
			    values[i] = new ContentValues();
			    values[i].put(Audio.Playlists.Members.PLAY_ORDER, Integer.valueOf(base+i));
			    values[i].put(Audio.Playlists.Members.AUDIO_ID, Integer.valueOf(ids[i]));
			}
			resolver.bulkInsert(uri, values);
			lastPlaylistSelected = playlistid;

			message = res.getQuantityString(R.plurals.NNNtrackstoplaylist, size, size);
			if (context != null) {
			    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		    }
		} catch (Exception e) {
		} finally {
		    cursor.close();
		}
	    }
	}
	return message;
    }

    /**
     * Deletes every member row whose audio id is listed, so a track that appears several times is
     * removed entirely. The message counts the ids passed, not the rows removed.
     */
    public static String removeFromPlaylist(Context context, int[] ids, long mPlaylistId) {
	String vol = SdCardHandler.getVolume();
        Uri uri = Audio.Playlists.Members.getContentUri(vol, mPlaylistId);
        StringBuilder where = new StringBuilder();
        where.append(Audio.Playlists.Members.AUDIO_ID + " IN (");
        int size = ids.length;
	int end = size -1;
        for (int i = 0; i < size; i++) {
            where.append(ids[i]);
	    if (i < end) {
		where.append(",");
	    }
	}
        where.append(")");
        resolver.delete(uri, where.toString(), null);
	String message = res.getQuantityString(R.plurals.NNNtracksfromplaylist, size, size);

	if (context != null) {
	    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	return message;
    }
    
    /**
     * Any Throwable from the provider becomes a logged null result, so every caller must handle a
     * null cursor.
     */
    public static Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        try {
	    cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Throwable e) {
	    log.error("MusicUtils.query: uri = " + uri + ":", e);
        }
        return cursor;
    }

    /**
     * formatElapsedTime writes into this shared buffer, so it is guarded by its own lock.
     */
    private static StringBuilder formatBuilder = new StringBuilder();

    /**
     * Returns a time string representing the hours, minutes, and seconds, without a leading zero.
     */
    public static String makeTimeString(long secs) {
	// formatElapsedTime pads minutes to two digits below an hour. 65 seconds gives "01:05", shown
	// as "1:05", and 5 seconds gives "0:05". From an hour up, the text already starts with the
	// hour, such as "1:01:05".
	String tmp;
	synchronized (formatBuilder) {
            tmp = DateUtils.formatElapsedTime(formatBuilder, secs);
	}
	if (tmp.length() > 1 && tmp.charAt(0) == '0') {
	    tmp = tmp.substring(1);
	}
	return tmp;
    }
    
    /**
     * Looks for a track with matching artist, title, and album
     */
    public static int findTrack(String artist, String title, String album) {
	// Requires an exact match on all three fields on the current volume. The first row wins, and
	// -1 means no match.
	int id = -1;
	String[] cols = new String[] {
	    Audio.Media._ID,
	};
	String where = Audio.Media.ARTIST + " = ? AND " + Audio.Media.TITLE + " = ? AND " + Audio.Media.ALBUM + " = ?";
	String[] params = new String[] {
	    artist, title, album,
	};
	String vol = SdCardHandler.getVolume();
	Cursor cursor = query(Audio.Media.getContentUri(vol), cols, where, params, null);
	if (cursor != null) {
	    if (cursor.getCount() != 0) {
		cursor.moveToFirst();
		id = (int) cursor.getLong(0);
	    }
	    cursor.close();
	}
	return id;
    }

    /**
     * Extra OR term used by lookupFile. Each use must come with one more parameter.
     */
    private static final String dataWhere = " OR " + Audio.Media.DATA + "=?"; // _data=?
    /**
     * Base filter for every track selection: rows with an empty title are excluded.
     */
    private static final String titleWhere = Audio.Media.TITLE + " != ''"; // title != ''

    /**
     * Selects all titled tracks in the configured music directories. Callers append further AND
     * terms to sel.where.
     */
    public static QuerySelection getTrackSelection() {
	QuerySelection sel = getTrackSelection(null, AndroidUtil.getMusicDirs(), null, null);
	return sel;
    }

    /**
     * Gets selection string and parameter list for all audio files from specified directories or all if not specified searching for specified keywords or all if not specified. This method may update the
     * params value by side effect!
     */
    public static QuerySelection getTrackSelection(String keywords, String dirs, String where, ArrayList<String> params) {
	// Builds the clause as [where AND] title != '', then one LIKE per keyword over
	// artist||album||title, then an OR group over the directories. Parameters follow in that
	// order, after any the caller supplied. Example: keywords "red hot" and dirs "/a:/b" give
	// params %red%, %hot%, /a/%, /b/%.
	StringBuilder sb;
	if (where != null) {
	    sb = new StringBuilder(where);
	    sb.append(" AND ").append(titleWhere);
	} else {
	    sb = new StringBuilder(titleWhere);
	}
        
	if (params == null) {
	    params = new ArrayList<String>();
	}

	if (keywords != null && keywords.length() != 0) {
	    // filter appropriate tracks
	    String[] searchWords = keywords.split("\\s+");
	    Collator col = Collator.getInstance();
	    col.setStrength(Collator.PRIMARY);

	    for (int i = 0; i < searchWords.length; i++) {
		// Each word may match anywhere in the concatenated text. Because there is no separator, a
		// match can also span the join between artist and album.
		params.add('%' + searchWords[i] + '%');
		sb.append(" AND ").append(Audio.Media.ARTIST).append("||").append(Audio.Media.ALBUM).append("||").append(Audio.Media.TITLE).append(" LIKE ?");
	    }
	}
            
	if (dirs != null) {
	    String qual = Audio.Media.DATA + " LIKE ?"; // _data
	    sb.append(" AND ").append("(").append(qual);
	    // dirs is colon-separated. Each entry matches every file at or below that directory.
	    String[] files = dirs.split(":");
	    params.add(files[0] + "/%");
	    qual = " OR "+qual;
	    for (int i = 1, num = files.length; i < num; i++) {
		sb.append(qual);
		params.add(files[i] + "/%");
	    }
	    sb.append(")");
	}
            
	QuerySelection sel = new QuerySelection(sb, params.toArray(new String[params.size()]));
        
	return sel;
    }

    /**
     * Falls back to the configured music directories. With none, the caller's where and params
     * pass through unchanged, without the title filter.
     */
    private static QuerySelection getDirSelection(String dirs, String where, ArrayList<String> params) {
	if (dirs == null) {
	    dirs = AndroidUtil.getMusicDirs();
	}

	QuerySelection sel;
	if (dirs != null) {
	    sel = getTrackSelection(null, dirs, where, params);
	} else {
	    sel = new QuerySelection(where, params != null ? params.toArray(new String[params.size()]) : null);
	}

	return sel;
    }

    public static String getRecentlyAddedQuery() {
	int num = AndroidUtil.getIntPref(null, "recentNum", 2);
	int unit = AndroidUtil.getIntPref(null, "recentUnits", 2);
	// recentUnits 0 means hours, 1 days, and anything else weeks. recentNum counts them. The
	// defaults of 2 and 2 give 2 weeks: 2 * 168 * 3600 = 1209600 seconds before now, compared with
	// date_added in seconds.
	int mult = unit != 0 ? unit == 1 ? 24 : 24*7 : 1;
	int secs = num * mult * 3600;
	String s = Audio.Media.DATE_ADDED+">"+(System.currentTimeMillis()/1000 - secs);
	return s;
    }
    
    /**
     * Returns only _id for all music in the music directories on the current volume. The public
     * overload below takes the projection from the caller.
     */
    private static Cursor getAllCursor(Context context, String sortOrder) {
	Cursor ret = null;
	QuerySelection sel = getTrackSelection();

	StringBuilder where = sel.where;
	where.append(" AND ").append(Audio.Media.IS_MUSIC).append("=1");
	String whereStr = where.toString();
	String vol = SdCardHandler.getVolume();
	Uri uri = Audio.Media.getContentUri(vol);
        String[] cols = new String[] { Audio.Media._ID };

	ret = query(uri, cols, whereStr, sel.params, sortOrder);
	return ret;
    }

    public static Cursor getAllCursor(Context context, String cols[], String sortOrder) {
	Cursor ret = null;
	QuerySelection sel = getTrackSelection();

	StringBuilder where = sel.where;
	where.append(" AND ").append(Audio.Media.IS_MUSIC).append("=1");
	String whereStr = where.toString();
	String vol = SdCardHandler.getVolume();
	Uri uri = Audio.Media.getContentUri(vol);
	ret = query(uri, cols, whereStr, sel.params, sortOrder);
	return ret;
    }

    /**
     * Loads all music sorted by artist, album, track and path. shuffle picks a random start and
     * forces shuffle on. The cursor is closed here after its ids are copied.
     */
    public static void shuffleAll(Context context, boolean launch) {
        Cursor cursor = getAllCursor(context, Audio.Media.ARTIST_KEY+","+Audio.Media.ALBUM_KEY+","+Audio.Media.TRACK+",_data");
	if (cursor == null || cursor.getCount() == 0) {
            String msg = context.getString(R.string.no_songs);
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	} else {
            shuffle(context, cursor, launch);
        }

	if (cursor != null) {
            cursor.close();
	}
    }

    public static void shuffleAll(Context context) {
	shuffleAll(context, true);
    }

    public static void shuffleAll(Context context, int[] ids) {
    }

    public static void shuffleAll(Context context, Cursor cursor) {
	if (cursor != null) {
            shuffle(context, cursor, true);
	}
    }
    
    /**
     * The start index is random in [0, len) and shuffle is forced on. The cursor is not closed
     * here; the caller owns it.
     */
    private static void shuffle(Context context, Cursor cursor, boolean launch) {
        cursor.getCount();
        if (cursor != null) {
	    int len = cursor.getCount();
	    if (len != 0) {
		int pos = rand.nextInt(len);
		playAll(context, cursor, -1, pos, true, Key.SHUFFLE_ALL, context.getString(R.string.all_tracks_title), launch);
		return;
	    }
	}
        String msg = context.getString(R.string.no_songs);
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void playAllSongs(Context context) {
        playAllSongs(context, getAllCursor(context, Audio.Media.TITLE_KEY));
    }

    /**
     * Starts at position 0 and closes the cursor afterwards, including when it was empty.
     */
    public static void playAllSongs(Context context, Cursor cursor) {
	if (cursor == null || cursor.getCount() == 0) {
            String msg = context.getString(R.string.no_songs);
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	} else {
            playAll(context, cursor, (long)-1, 0, false, Key.PLAY_ALL, context.getString(R.string.all_tracks_title), true);
        }
	
	if (cursor != null) {
            cursor.close();
	}
    }

    public static boolean playAll(Context context, Cursor cursor, boolean useCurPlaylist, int position, int selectionKey, String selection) {
	// useCurPlaylist keeps the service's current playlist id; otherwise -1 is recorded.
	long plid = useCurPlaylist ? getPlaylistId() : -1;
	return playAll(context, cursor, plid, position, false, selectionKey, selection, true);
    }

    public static boolean playAll(Context context, int[] list, int position, int selectionKey, String selection) {
	byte card = SdCardHandler.getVolumeIndex();
	return playAll(context, list, position, false, -1, selectionKey, selection, true, card);
    }
    public static boolean playAll(Context context, Cursor cursor, long plid, int position, boolean forceShuffle, int selectionKey, String selection, boolean launch) {
	byte card = SdCardHandler.getVolumeIndex();
	return playAll(context, getSongListForCursor(cursor), position, forceShuffle, plid, selectionKey, selection, launch, card);
    }

    private static Random rand = new Random();

    /**
     * Opens the specified tracks in the queue and plays them, optionally launching the playback activity. If the list matches the current queue
     * and position, just resumes playback. A negative position starts at a random track when shuffling, else at the first. Always returns true.
     */
    private static boolean playAll(Context context, int[] list, int position, boolean forceShuffle, long plid, int selectionKey, String selection, boolean launch, byte card) {
	// Shows the empty-playlist toast when the list is empty or the service is unbound.
	int len = list.length;
        IRendadorPlaybackService service = checkService("play");
        if (len == 0 || service == null) {
            String msg = context.getString(R.string.emptyplaylist);
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            try {
		service.setPlaylistId(plid);

		boolean shuffle;
		if (forceShuffle) {
		    service.setShuffleEnabled(true);
		    shuffle = true;
		} else {
		    shuffle = service.isShuffleEnabled();
		}

		boolean same = false;
		int id = service.getAudioId();
		int pos = service.getQueuePosition();
		// Reopening is skipped only when shuffle is off, the requested position equals the queue
		// position, the track there is the current one, and the whole queue equals list. Example:
		// queue [4,9,2] at position 1 playing 9, called with the same list and position 1, just
		// resumes.
		if (!shuffle && position != -1 && pos == position && id == list[position]) {
		    // this is the currently playing track from the list
		    int[] queue = service.getLocalQueue();
		    if (Arrays.equals(list, queue)) {
			// same playlist, play 
			service.play();
			same = true;
		    }
		}
		
		if (!same) {
		    // A negative position starts at a random index in [0, len) when shuffling, and at 0
		    // otherwise.
		    if (position < 0) {
			if (shuffle) {
			    position = rand.nextInt(len);
			} else {
			    position = 0; // play first song
			}
		    }

		    service.setSelectionKey(selectionKey);
		    service.setSelection(selection);
		    service.openLocal(list, position, card);
		    
		    // play() runs unless an interstitial is shown for an Activity context with launch set.
		    // In that case launch is cleared and the playback activity is not opened.
		    if (!(context instanceof Activity) || !launch || !Interstitial.showOnPlay((Activity)context)) {
			service.play();
		    } else {
			launch = false;
		    }
		}
	    } catch (Exception e) {
                if (Logger.shouldSelectivelyLog()) {
		    log.error(e);
		}
	    } finally {
		// Because this is in finally, the playback activity still opens after a service error when
		// launch is set.
		if (launch) {
		    startPlayback(context, null);
		}
	    }
	}
        return true;
    }
    
    public static void startPlayback(Context context, Bundle bundle) {
        Intent intent = new Intent(context, MediaPlaybackActivity.class);
	if (bundle != null) {
	    intent.putExtras(bundle);
	}
        context.startActivity(intent);
    }
    
    /**
     * Saves the queue, including the current position in the current song
     */
    public static boolean saveQueue(boolean full) {
	// true only means the remote call returned without a RemoteException.
	boolean ret = false;
        IRendadorPlaybackService service = checkService("saveQueue");
        if (service != null) {
            try {
		service.saveQueue(full);
		ret = true;
            } catch (RemoteException ex) {
		log.error("MusicUtils.saveQueue: exception from service:", ex);
	    }
        }
	return ret;
    }
    
    /**
     * Restores the saved queue in the service.
     */
    public static boolean restoreQueue() {
	boolean ret = false;
        IRendadorPlaybackService service = checkService("restoreQueue");
        if (service != null) {
            try {
		service.restoreQueue();
		ret = true;
            } catch (RemoteException ex) {
		log.error("MusicUtils.restoreQueue: exception from service:", ex);
	    }
        }
	return ret;
    }

    /**
     * Opens the specified remote tracks with shuffle and repeat turned off.
     */
    public static boolean openRemoteTracks(TrackList tracks, int pos, int selectionKey, String selection) {
	// A result of 0 from the full overload counts as success.
	return openRemoteTracks(tracks, pos, PlayableType.REMOTE_AUDIO, selectionKey, selection, true, null) == 0;
    }

    /**
     * Returns 2 while the service is unbound or on a remote error, otherwise the service's own
     * result code. 0 and 2 equal Defs.SUCCESS and Defs.ERROR. noShuffle turns shuffle off and sets
     * repeat mode 0 before opening.
     */
    public static int openRemoteTracks(TrackList tracks, int pos, IPlayableType type, int selectionKey, String selection, boolean noShuffle, QueueManager queueMgr) {
	int res = 2;
        IRendadorPlaybackService service = checkService("openRemoteTracks");
        if (service != null) {
	    try {
		service.setSelectionKey(selectionKey);
		service.setSelection(selection);

		if (noShuffle) {
		    service.setShuffleEnabled(false);
		    service.setRepeatMode(0);
		}

		res = service.openRemote(tracks, pos, type, queueMgr);
	    } catch (RemoteException ex) {
		log.error("MusicUtils.openRemoteTracks:", ex);
	    }
	}
	return res;
    }
    
    public static boolean changeRemote(TrackList tracks, PlayableType type, boolean restart) {
	boolean res = false;
        IRendadorPlaybackService service = checkService("changeRemote");
        if (service != null) {
            try {
		res = service.changeRemote(tracks, type, restart);
	    } catch (RemoteException ex) {
		log.error("MusicUtils.changeRemote:", ex);
	    }
	}
	return res;
    }
    
    /**
     * Uses the returned list as is when it is already a TrackList, otherwise wraps it. Null when
     * unbound, on failure, or when the service returns null.
     */
    public static TrackList getRemoteQueue() {
	TrackList res = null;
        IRendadorPlaybackService service = checkService("getRemoteQueue");
        if (service != null) {
            try {
		List<Track> tracks = service.getRemoteQueue();
		if (tracks instanceof TrackList) {
		    res = (TrackList)tracks;
		} else if (tracks != null) {
		    res = new TrackList(tracks);
		}
	    } catch (RemoteException ex) {
		log.error("MusicUtils.getRemoteQueue:", ex);
	    }
	}
	return res;
    }
    
    /**
     * Opens the specified url for playback asynchronously
     *
     * @param uri The url to be opened
     */
    public static boolean openAsync(String uri) {
	boolean ret = false;
        IRendadorPlaybackService service = checkService("openAsync");
        if (service != null) {
            try {
		service.openAsync(uri);
		ret = true;
            } catch (RemoteException ex) {
		log.error("MusicUtils.openAsync: exception from service:", ex);
	    }
        }
	return ret;
    }

    public static boolean play() {
	boolean ret = false;
        IRendadorPlaybackService service = checkService("play");
        if (service != null) {
            try {
		service.play();
		ret = true;
            } catch (RemoteException ex) {
		log.error("MusicUtils.play: exception from service:", ex);
	    }
        }
	return ret;
    }

    public static boolean pause() {
	boolean ret = false;
        IRendadorPlaybackService service = checkService("pause");
        if (service != null) {
            try {
		service.pause();
		ret = true;
            } catch (RemoteException ex) {
		log.error("MusicUtils.pause: exception from service:", ex);
	    }
        }
	return ret;
    }

    public static boolean togglePause() {
	boolean ret = false;
        IRendadorPlaybackService service = checkService("togglePause");
        try {
	    if (service != null) {
		// Reads the play state from the cached binder without a second checkService call.
		if (isPlaying(false)) {
		    service.pause();
		} else {
		    service.play();
		}
		ret = true;
	    }
        } catch (RemoteException ex) {
	    log.error("MusicUtils.togglePause: exception from service:", ex);
        }
	return ret;
    }

    public static void toggleShuffle() {
        IRendadorPlaybackService service = checkService("toggleShuffle");
        try {
	    if (service != null) {
		service.setShuffleEnabled(!service.isShuffleEnabled());
	    }
        } catch (RemoteException ex) {
	    log.error(ex);
        }
    }
    
    public static int toggleRepeatMode() {
	int ret = 0;
        IRendadorPlaybackService service = checkService("toggleRepeat");
        if (service != null) {
            try {
		ret = service.toggleRepeatMode();
            } catch (RemoteException ex) {
		log.error(ex);
	    }
        }
	return ret;
    }
    
    /**
     * Repeat mode 0 shows the off image and any other mode the repeat-all image. repeatSong is
     * visible only for mode 1. Any exception, including one from a null view, is logged.
     */
    public static void setRepeatButton(ImageView repeatImage, View repeatSong) {
        IRendadorPlaybackService service = checkService("setRepeatButton");
        try {
	    if (service != null) {
		int mode = service.getRepeatMode();
		int img;
		if (mode == 0) {
		    img = RendaDorR.drawable.ic_mp_repeat_off_btn;
		} else {
		    img = RendaDorR.drawable.ic_mp_repeat_all_btn;
		}
		repeatImage.setImageResource(img);
		repeatSong.setVisibility((mode == 1) ? View.VISIBLE : View.GONE);
	    }
        } catch (Exception e) {
	    log.error(e);
        }
    }
    
    public static boolean next() {
	boolean ret = false;
        IRendadorPlaybackService service = checkService("next");
        if (service != null) {
            try {
		service.next();
		ret = true;
            } catch (RemoteException ex) {
		log.error("MusicUtils.next: exception from service:", ex);
	    }
        }
	return ret;
    }

    public static boolean prev() {
	boolean ret = false;
	IRendadorPlaybackService service = checkService("prev");
        if (service != null) {
            try {
		service.prevSeek();
		ret = true;
            } catch (RemoteException ex) {
		log.error("MusicUtils.prev: exception from service:", ex);
	    }
	}
	return ret;
    }

    public static boolean fadeout(int secs) {
	boolean ret = false;
        IRendadorPlaybackService service = checkService("fadeout");
        if (service != null) {
            try {
		service.fadeout(secs);
		ret = true;
            } catch (RemoteException ex) {
		log.error("MusicUtils.fadeout:", ex);
	    }
	}
	return ret;
    }
    
    /**
     * Returns bmp if size = 0; otherwise returns a scaled bitmap to specified size (inaccuracies due to rounding)
     */
    public static Bitmap  getArtwork(int size) {
	// Because fill is false, the longer side is scaled to size. A 400x200 cover asked for size 100
	// becomes 100x50.
	Bitmap bmp = null;
        IRendadorPlaybackService service = checkService("getArtwork");
        if (service != null) {
            try {
		bmp = service.getArtwork();
		if (bmp != null && size != 0) {
		    bmp = scaleBitmap(bmp, size, false);
		}
            } catch (Exception e) {
		log.error("MusicUtils.getArtwork:", e);
	    }
	}
	return bmp;
    }

    public static boolean isPlaying() {
	return isPlaying(true);
    }

    public static boolean isPlaying(boolean checkService) {
	boolean ret = false;
        // With checkService false, only the cached binder is read, so no bind is ever started.
        IRendadorPlaybackService service = checkService ? checkService("isPlaying") : MusicUtils.service;
	if (service != null) {
            try {
		ret = service.isPlaying();
            } catch (RemoteException ex) {
		log.error("MusicUtils.isPlaying: exception from service:", ex);
	    }
	}
	
	return ret;
    }

    /**
     * Uses the service's playlistLength as the queue length, and 0 while unbound.
     */
    public static int getQueueLength() {
	int len = 0;
        IRendadorPlaybackService service = checkService("getQueueLength");
	if (service != null) {
            try {
		len = service.playlistLength();
            } catch (RemoteException ex) {
		log.error(ex);
	    }
	}
	
	return len;
    }

    public static void closeQueue(boolean saveQueue) {
        IRendadorPlaybackService service = checkService("closeQueue");
	if (service != null) {
            try {
		service.closeQueue(saveQueue);
            } catch (RemoteException ex) {
	    }
	}   
    }

    public static void clearQueue(boolean clearNowPlaying) {
        IRendadorPlaybackService service = checkService("clearQueue");
	if (service != null) {
            try {
		service.clearQueue(clearNowPlaying);
            } catch (RemoteException ex) {
	    }
	}   
    }

    /**
     * 0 when the service is unbound or the remote call fails.
     */
    public static int getQueueAndRecMode() {
        IRendadorPlaybackService service = checkService("getQueueAndRecMode");
	if (service != null) {
            try {
		return service.getQueueAndRecMode();
            } catch (RemoteException ex) {
		log.error("MusicUtils.getQueueAndRecMode: remote service exception");
	    }
	}

	return 0;
    }

    public static void stop() {
        IRendadorPlaybackService service = checkService("stop");
	if (service != null) {
            try {
		service.stop();
            } catch (Exception e) {
	    }
	}   
    }

    /**
     * Requires exactly one row, otherwise null. The track number is read as a raw integer here,
     * whereas the path overload parses it with cleanTracknum.
     */
    public static CoreMetaData getMeta(Uri uri) {
 	CoreMetaData meta = null;
        String[] cols = new String[] {
            AudioColumns.ARTIST, AudioColumns.ALBUM, AudioColumns.TITLE, AudioColumns.DURATION, AudioColumns.YEAR, AudioColumns.TRACK
        };

        Cursor cursor = resolver.query(uri, cols, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() == 1) {
		try {
		    cursor.moveToFirst();
		    meta = new CoreMetaData(cursor.getString(0), cursor.getString(1), cursor.getString(2), null, cursor.getLong(3), cursor.getInt(4), cursor.getInt(5), null);
		} catch (Exception e) {
		    log.error("MusicUtils.getMeta("+uri+"):", e);
		}
	    }
            cursor.close();
        }
        return meta;
    }
    
    /**
     * 0 when the uri is null, matches no row, or matches more than one.
     */
    public static long getDuration(Uri uri) {
        long duration = 0;
        if (uri != null) {
	    String[] col = new String[] { Audio.Media.DURATION };
	    Cursor cursor = resolver.query(uri, col, null, null, null);
	    if (cursor != null) {
		if (cursor.getCount() == 1) {
		    try {
			cursor.moveToFirst();
			duration = cursor.getLong(0);
		    } catch (Exception e) {
			log.error("MusicUtils.getDuration("+uri+"):", e);
		    }
                }
                cursor.close();
	    }
	}

	return duration;
    }
    
    /**
     * Returns the data column (pathname) of the specified uri
     */
    public static String getPathname(Uri uri) {
        // Null for a null uri, no match, several matches, or any failure.
        String path = null;
        if (uri != null) {
	    try {
		String[] col = new String[] { Audio.Media.DATA };
		Cursor cursor = resolver.query(uri, col, null, null, null);
		if (cursor != null) {
		    if (cursor.getCount() == 1) {
			try {
			    cursor.moveToFirst();
			    path = cursor.getString(0);
			} catch (Exception e) {
			    log.error("MusicUtils.getPathname("+uri+"):", e);
			}
		    }
		    cursor.close();
		}
	    } catch (Exception e) {
	    }
	}

	return path;
    }

    /**
     * Returns the content uri string of one track that has the packed artist and album ids, not a
     * file path. Null for -1 or when nothing matches.
     */
    public static String getPathForAlbum(long artistAlbumId) {
	String path = null;
        if (artistAlbumId != -1) {
            String[] col = new String[] { BaseColumns._ID };
	    String artistId = Integer.toString(getArtistId(artistAlbumId));
	    String albumId = Integer.toString(getAlbumId(artistAlbumId));
            String[] args = new String[] {artistId, albumId};
	    Uri uri = Audio.Media.getContentUri(SdCardHandler.getVolume());
	    try {
		Cursor cursor = resolver.query(uri, col, Audio.Media.ARTIST_ID+"=? AND "+Audio.Media.ALBUM_ID+"=?", args, null);
		if (cursor != null) {
		    if (cursor.getCount() != 0) {
			try {
			    cursor.moveToFirst();
			    long id = cursor.getLong(0);
			    path = ContentUris.withAppendedId(uri, id).toString();
			} catch (Exception e) {
			    log.error("MusicUtils.getFileForAlbum("+uri+"):", e);
			}
		    }
		    cursor.close();
		}
	    } catch (Exception e) {
	    }
	}
	return path;
    }

    /**
     * Returns the file for specified uri
     */
    public static File getFile(Uri uri) {
        // Null when the uri is null or has no single _data row.
        File file = null;
        if (uri != null) {
	    String path = getPathname(uri);
	    if (path != null) {
		file = new File(path);
	    }
	}

	return file;
    }

    static void setRingtone(String path) {
    }
    
    /**
     * Flags the track as ringtone and alarm and makes it the current ringtone
     */
    static void setRingtone(Context context, long id) {
	// Flags the row as ringtone and alarm first. If the provider refuses the update, nothing else
	// happens. Otherwise the row is checked to exist before the system ringtone setting is written
	// and the title is toasted.
	Uri uri = Audio.Media.getContentUri(SdCardHandler.getVolume());
	Uri ringUri = ContentUris.withAppendedId(uri, id);
	try {
	    ContentValues values = new ContentValues(2);
	    values.put(Audio.Media.IS_RINGTONE, "1");
	    values.put(Audio.Media.IS_ALARM, "1");
	    resolver.update(ringUri, values, null, null);
	} catch (UnsupportedOperationException ex) {
	    log.error("MusicUtils.setRingtone: couldn't set ringtone flag for id " + id);
	    return;
        }

	String[] cols = new String[] {
            BaseColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE };

        String where = BaseColumns._ID + "=" + id;
	Cursor cursor = query(uri, cols, where, null, null);
        try {
            if (cursor != null && cursor.getCount() == 1) {
                // make this the current ringtone
		cursor.moveToFirst();
		Settings.System.putString(resolver, Settings.System.RINGTONE, ringUri.toString());
		String message = context.getString(R.string.ringtone_set, cursor.getString(2));
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	    }
	} finally {
            if (cursor != null) {
		cursor.close();
	    }
	}
    }
	
    /**
     * Ids are resolved on the current volume without scanning. Paths that do not resolve are
     * dropped.
     */
    public static long createPlaylist(String name, List<String> paths, boolean overwrite) {
	int[] ids;
	if (paths != null) {
	    int len = paths.size();
	    ids = new int[len];
	    int num = 0;
	    for (int i = 0; i < len; i++) {
		String path = paths.get(i);
		int id = getAudioIdForPath(path);
		if (id >= 0) {
		    ids[num++] = id;
		} else {
		    // Each miss shrinks the array by one and keeps the num ids found so far, so it ends
		    // exactly as long as the number of ids found.
		    int[] ids2 = new int[ids.length-1];
		    System.arraycopy(ids, 0, ids2, 0, num);
		    ids = ids2;
		}
	    }
	} else {
	    ids = new int[0];
	}
	return createPlaylist(name, ids, overwrite, false);
    }

    private static class Playlist {
	private String name;
	private long id;
	private Playlist(String name, long id) {
	    this.name = name;
	    this.id = id;
	}
    }

    /** 
     * Creates (or overwrites, or reuses) a playlist with the specified tracks and returns its id, or a negative value on failure.
     */
    public static long createPlaylist(String name, final int[] ids, boolean overwrite, boolean reuse) {
 	// overwrite takes the id of a playlist with exactly this name, or -1 if none, and later
 	// replaces its members. Without overwrite, reuse looks for a same-named or numbered playlist
 	// holding the same tracks and leaves it untouched. Failing that, a free name such as "Mix-1"
 	// is chosen and a new playlist created.
 	ContentResolver resolver = MusicUtils.resolver;
	long id = -1;
	boolean add = true;
	if (overwrite) {
	    id = getPlaylistId(resolver, name);
	} else {
	    if (reuse) {
		Playlist pl = reusePlaylist(name, ids);
		if (pl != null) {
		    id = pl.id;
		    name = pl.name;
		    add = false;
		}
	    }

	    if (id == -1) {
		name = uniquePlaylistName(name);
	    }
	}

	// A new row is inserted when overwrite found no playlist or a fresh name was chosen. Its id is
	// read back from the inserted uri.
	if (id < 0) {
	    ContentValues values = new ContentValues(1);
	    values.put(Audio.Playlists.NAME, name);

	    String vol = SdCardHandler.getVolume();
	    Uri uri = resolver.insert(Audio.Playlists.getContentUri(vol), values);
	    id = getPlaylistId(resolver, uri);
	    if (id < 0) {
		log.error(String.format("MusicUtils.createPlaylist: error inserting name '%s' into uri '%s'", name, uri));
	    }
	}

	if (add && id >= 0) {
	    String vol = SdCardHandler.getVolume();
	    Uri uri = Audio.Playlists.Members.getContentUri(vol, id);
	    if (overwrite) {
		// The old members and the RendaDorClient record are removed before the new members are
		// inserted with play order 0 upward.
		resolver.delete(uri, null, null);
		// The old members and the client's record are removed before the new members are inserted.
		RendaDorClient rendaDor = RendaDorClient.getInstance(context);
		rendaDor.deletePlaylist(id);
	    }
	    // Members get play_order 0, 1, 2 and so on, in ids order. An empty ids array inserts
	    // nothing, and bulkInsert's 0 matches num.
	    int num = ids.length;
	    ContentValues[] values = new ContentValues[num];
	    for (int i = 0; i < num; i++) {
		values[i] = new ContentValues(2);
		values[i].put(Audio.Playlists.Members.PLAY_ORDER, Integer.valueOf(i));
		values[i].put(Audio.Playlists.Members.AUDIO_ID, Integer.valueOf(ids[i]));
	    }
		
	    int cnt = resolver.bulkInsert(uri, values);
	    if (cnt != num) {
		log.error(String.format("MusicUtils.createPlaylist: inserted %d rows out of %d", cnt, num));
	    }
	}
	return id;
    }
    
    /**
     * The first playlist with exactly this name on the current volume, or -1.
     */
    private static long getPlaylistId(ContentResolver resolver, String plname) {
	String[] cols = new String[] { Audio.Playlists._ID };
	String where = Audio.Playlists.NAME + " = ?";
	String[] plnamearr = new String[] { plname };
	String vol = SdCardHandler.getVolume();
	Cursor cur = resolver.query(Audio.Playlists.getContentUri(vol), cols, where, plnamearr, null);
	int pid = -1;
	if (cur != null) {
	    if (cur.moveToFirst()) {
		pid = cur.getInt(0);
	    }
	    cur.close();
	}
	return pid;
    }
    
    private static long getPlaylistId(ContentResolver resolver, Uri uri) {
	String[] cols = new String[] { Audio.Playlists._ID };
	Cursor cur = resolver.query(uri, cols, null, null, null);
	int pid = -1;
	if (cur != null) {
	    if (cur.moveToFirst()){
		pid = cur.getInt(0);
	    }
	    cur.close();
	}
	return pid;
    }
    
    /**
     * Sorts ids in place, so the caller's array is reordered; a new playlist is then filled in
     * sorted order. It tries name, name-1, name-2 and so on, and stops at the first that does not
     * exist (null result) or holds exactly the same tracks.
     */
    private static Playlist reusePlaylist(String name, int[] ids) {
 	ContentResolver resolver = MusicUtils.resolver;
	long id = -1;
	String plname = name;
	int i = 1;
	Arrays.sort(ids);
	while (true) {
	    id = getPlaylistId(resolver, plname);
	    if (id < 0) {
		// doesn't yet exist
		break;
	    }
	    
	    if (playlistContains(id, ids)) {
		// exists and contains same ids
		break;
	    }
	    
	    // else it exists but contains different ids, so try a new name
	    plname = name + "-" + (i++);
	}
	
	Playlist ret = null;
	if (id >= 0) {
	    ret = new Playlist(plname, id);
	}
	return ret;
    }
    
    /**
     * Compares a sorted copy of the members with ids, which the caller must already have sorted.
     * Duplicates count, so [3,1,3] matches [1,3,3] but not [1,1,3].
     */
    private static boolean playlistContains(long id, int[] ids) {
	boolean ret = false;
	int[] list = getSongListForPlaylist(context, id);
	int num1 = list.length;
	int num2 = ids.length;
	if (num1 == num2) {
	    Arrays.sort(list);
	    int num = num2;
	    for (int i = 0; i < num; i++) {
		if (list[i] != ids[i]) {
		    return ret;
		}
	    }
	    
	    ret = true;
	}
	return ret;
    }
    
    /**
     * Tries name, then name-1, name-2 and so on. With "Mix" and "Mix-1" taken, it returns "Mix-2".
     */
    private static String uniquePlaylistName(String name) {
	String plname = name;
	int i = 1;
 	ContentResolver resolver = MusicUtils.resolver;
	while (getPlaylistId(resolver, plname) >= 0) {
	    plname = name + "-" + (i++);
	}
	return plname;
    }

    /**
     * Recurses depth first. Failed deletes inside are ignored and show only when the directory
     * itself cannot be removed, giving false. A missing path also gives false.
     */
    public static boolean deleteDirectory(File path) {
	boolean ret = false;
	try {
	    if (path.exists()) {
		File[] files = path.listFiles();
		if (files != null) {
		    int num = files.length;
		    for (int i = 0; i < num; i++) {
			File f = files[i];
			if (f.isDirectory()) {
			    deleteDirectory(f);
			} else {
			    f.delete();
			}
		    }
		}
		ret = path.delete();
	    }
	} catch (Exception e) {
	}
	return ret;
    }

    /**
     * Returns the smaller of the default display's width and height, computed once.
     */
    public static int getWindowDim() {
	// Computed once and cached. Taking the smaller side makes a 480x800 display give 480 in either
	// orientation. 320 is used when there is no window manager.
	if (windowDim == -1) {
	    WindowManager wm = (WindowManager)RendaDorApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
	    if (wm != null) {
		Display d = wm.getDefaultDisplay();
		int w = d.getWidth();
		int h = d.getHeight();
		w = w < h ? w : h;
		windowDim = w;
	    } else {
		log.error("MusicUtils.getWindowDim: no window manager");
		windowDim = DEFAULT_WINDOW_DIM;
	    }
	}
	
	return windowDim;
    }

    private static int windowDim = -1;
    private static final int DEFAULT_WINDOW_DIM = 320;

    /**
     * With fill false, the longer side is scaled to size and the whole image kept. With fill true,
     * the shorter side is scaled to size and the longer one cropped to a square. Example: 400x200
     * with fill and size 100 keeps x 100 to 300, a 200x200 square, scaled by 0.5 to 100x100.
     * Portrait images are cropped from the top, since srcY stays 0.
     */
    public static Bitmap scaleBitmap(Bitmap bmp, int size, boolean fill) {
	int srcWidth = bmp.getWidth();
	int srcHeight = bmp.getHeight();
	int dstSize = 0;
	boolean wide = srcWidth > srcHeight;
	if (wide) {
	    dstSize = fill ? srcHeight : srcWidth;
	} else {
	    dstSize = fill ? srcWidth : srcHeight;
	}
	float scale = (float)size / (float)dstSize;
	// A scale of exactly 1 returns the same bitmap object, not a copy.
	if (scale != 1.0f) {
	    int srcX = 0;
	    int dstHeight = srcHeight;
	    int dstWidth = srcWidth;
	    int srcY = 0;
	    if (fill) {
		if (wide) {
		    srcX = (srcWidth - srcHeight)/2;
		    dstWidth = srcHeight;
		} else {
		    srcY = 0;
		    dstHeight = srcWidth;
		}
	    }

	    Matrix m = new Matrix();
	    m.setScale(scale, scale);

	    Bitmap ret = null;
	    int retries = 0;
	    // On OutOfMemoryError, AlbumArt.memRecover decides whether to retry, given the retry
	    // count, the source size and the scale. Any other error, or a declined retry, ends the
	    // loop with ret null, which is returned.
	    while (true) {
		try {
		    ret = Bitmap.createBitmap(bmp, srcX, srcY, dstWidth, dstHeight, m, true);
		} catch (Throwable t) {
		    if (t instanceof OutOfMemoryError) {
			++retries;
			if (AlbumArt.memRecover(t, retries, getBitmapSize(bmp), scale)) {
			    continue;
			}
		    } else {
			log.error("MusicUtils.scaleBitmap:", t);
		    }
		}
		break;
	    }
          
            bmp = ret;
	}
	return bmp;
    }
    
    /**
     * Draws b onto a new bitmap of the same size, config and density, so the copy has its own
     * pixels. Any failure, including running out of memory, returns null.
     */
    public static Bitmap copyBitmap(Bitmap b) {
	Bitmap c = null;
	if (b != null) {
	    try {
		int w = b.getWidth();
		int h = b.getHeight();
		c = Bitmap.createBitmap(w, h, b.getConfig());
		c.setDensity(b.getDensity());
                Rect r = new Rect(0, 0, w, h);
		Canvas canvas = new Canvas();
		canvas.setBitmap(c);
		canvas.drawBitmap(b, null, r, null);
		canvas.setBitmap(null);
	    } catch (Throwable t) {
		c = null;
		if (Logger.shouldSelectivelyLog()) {
		    log.error("MusicUtils.copyBitmap: size = " + b.getWidth() + "x" + b.getHeight(), t);
		}
	    }
	}
	return c;
    }

    /**
     * artistAlbumId is packed from the int-cast artist and album ids. Artist 5 and album 7 give
     * 21474836487.
     */
    public static class AudioIds {
	public int trackId;
	public long artistId;
	public long albumId;
	public long artistAlbumId;
	public long genreId;
	public AudioIds(int trackId, long artistId, long albumId, long genreId) {
	    this.trackId = trackId;
	    this.artistId = artistId;
	    this.albumId = albumId;
	    this.genreId = genreId;
	    this.artistAlbumId = genArtistAlbumId((int)artistId, (int)albumId);
	}
    };
    
    /**
     * Rebuilt from preferences, so it needs no service. A missing ARTIST_ALBUM_ID stays -1, which
     * gives artist id -1 and passes true for the argument computed from artistAlbumId == -1.
     */
    public static MetaData getSavedMetaData() {
	SharedPreferences prefs = context.getSharedPreferences(SERVICE_PREF_FILE, SERVICE_PREF_MODE);
	long artistAlbumId = prefs.getLong(ServicePrefs.ARTIST_ALBUM_ID, -1);
	MetaData meta = new MetaData(prefs.getString(ServicePrefs.ARTIST, null), prefs.getString(ServicePrefs.ALBUM, null), prefs.getString(ServicePrefs.TITLE, null),
				    getArtistId(artistAlbumId), artistAlbumId, -1, -1L, 0L, 0, 0,
				    prefs.getString(ServicePrefs.PATHNAME, null), true, artistAlbumId == -1, false, prefs.getBoolean(ServicePrefs.MISSING_TAGS, false), false);
	return meta;
    }

    public static void emailSupport(Context context, String msg) {
        emailSupport(context, msg, "RendaDor support request", false);
    }

    /**
     * Returns false without sending when no ANR trace is stored. An optional id is added to the
     * subject as [#id].
     */
    public static boolean emailTraces(Context context, String id) {
	boolean ret = false;
	String traces = AnrCatcher.getAnr();
	if (traces != null) {
	    String subject = "trace";
	    if (id != null) {
		subject += " for issue [#"+id+"]";
	    }
	    emailSupport(context, traces, subject, false);
	    ret = true;
	}

	return ret;
    }

    public static boolean emailMediaDb(Context context, String id) {
	String attachment = saveMediaDb();
	boolean ret = attachment != null;
	if (ret) {
	    String subject = "media database";
	    if (id != null) {
		subject += " for issue [#"+id+"]";
	    }
	    emailSupport(context, attachment, subject, true);
	}
	return ret;
    }

    /**
     * The local and system logs must both be written. The props file is attached only if it was
     * written, since null attachments are skipped.
     */
    public static boolean emailLog(Context context, String id) {
	String[] attachments = new String[] {
	    saveLocalLog(),
	    saveSystemLog(),
	    saveProps(),
	};

	boolean ret = attachments[0] != null && attachments[1] != null;
	if (ret) {
	    String subject = "logs";
	    if (id != null) {
		subject += " for issue [#"+id+"]";
	    }
	    emailSupport(context, attachments, subject);
	}
	return ret;
    }

    @SuppressLint("InlinedApi")
    private static void emailSupport(Context context, String[] attachments, String subject) {
	Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
	i.setType("application/gzip");
	ArrayList<Uri> uris = new ArrayList<Uri>(attachments.length);
	for (String a:  attachments) {
	    if (a != null) {
		uris.add(Uri.parse("file://"+a));
	    }
	}
	i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        emailSupport(context, i, subject);
    }

    /**
     * When attachment is true, msg is a file path sent as a gzip stream. Otherwise msg is the body
     * text, and null is sent as empty.
     */
    private static void emailSupport(Context context, String msg, String subject, boolean attachment) {
	Intent i = new Intent(Intent.ACTION_SEND);
	if (attachment) {
	    i.setType("application/gzip");
	    i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+msg));
	} else {
	    i.setType("text/plain");
	    i.putExtra(Intent.EXTRA_TEXT, msg != null ? msg : "");
	}
        emailSupport(context, i, subject);
    }

    /**
     * Adds the card-specific library id to the subject when one is stored, then opens a chooser
     * instead of a fixed mail app.
     */
    private static void emailSupport(Context context, Intent i, String subject) {
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{config.getSupportEmail()});
	String idKey = AndroidUtil.getCardSpecificPrefKey("libId");
	String id = AndroidUtil.getStringPref(null, idKey, null);
	if (id != null) {
	    subject += " for library "+id;
	}
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        context.startActivity(Intent.createChooser(i, context.getString(R.string.email_title)));
    }

    /**
     * Writes a gzipped dump of the media tables, separated by "|", into the external cache
     * directory. Returns its path, or null on failure.
     */
    private static String saveMediaDb() {
	String fname = SdCardHandler.getExternalCacheDir() + "/mediadb.txt.gz";
	try {
	    FileOutputStream fos = new FileOutputStream(fname);
	    if (!writeMediaDb(new BufferedOutputStream(new GZIPOutputStream(fos, 8192)), "|")) {
		fname = null;
	    }
        } catch (Exception e) {
	    log.error("MusicUtils.saveMediaDb:", e);
	    fname = null;
	}

	return fname;
    }

    /**
     * Gzipped logcat dump in the external cache directory, or null if it could not be written.
     */
    private static String saveSystemLog() {
	String fname = SdCardHandler.getExternalCacheDir() + "/syslog.txt.gz";
	try {
	    FileOutputStream fos = new FileOutputStream(fname);
	    BufferedOutputStream out = new BufferedOutputStream(new GZIPOutputStream(fos, 8192));
	    if (!writeLog(out)) {
		fname = null;
	    }
        } catch (Exception e) {
	    log.error("MusicUtils.saveSystemLog:", e);
	    fname = null;
	}

	return fname;
    }

    /**
     * Gzipped copy of the app's own log, or null when the logger reports failure or an exception
     * occurs.
     */
    private static String saveLocalLog() {
	String fname = SdCardHandler.getExternalCacheDir() + "/debuglog.txt.gz";
	try {
	    FileOutputStream fos = new FileOutputStream(fname);
	    BufferedOutputStream out = new BufferedOutputStream(new GZIPOutputStream(fos, 8192));
	    if (!Logger.getRootLogger().writeLocalLog(out)) {
		fname = null;
	    }
        } catch (Exception e) {
	    log.error("MusicUtils.saveLocalLog:", e);
	    fname = null;
	}

	return fname;
    }

    /**
     * Writes device properties plus the library id, version code and license status as "key =
     * value" lines. A failure while writing or closing returns null.
     */
    private static String saveProps() {
	String fname = SdCardHandler.getExternalCacheDir() + "/props.txt.gz";
        Properties props = DeviceInfo.getDeviceProps(true);
	props.put("rendador.libid", Integer.toString(AndroidUtil.getLibraryId()));
	props.put("rendador.version", Integer.toString(AndroidUtil.getVersionCode()));
	props.put("rendador.license", License.reportLicenseStatus());
        BufferedWriter out = null;
	try {
	    FileOutputStream fos = new FileOutputStream(fname);
	    BufferedOutputStream os = new BufferedOutputStream(new GZIPOutputStream(fos, 8192));
            out = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
	    Enumeration<?> keys = props.propertyNames();
	    while (keys.hasMoreElements()) {
		String key = (String)keys.nextElement();
		out.write(key+" = "+props.getProperty(key)+"\n");
            }
	} catch (Exception e) {
	    log.error("MusicUtils.saveProps:", e);
	    fname = null;
	} finally {
	    if (out != null) {
		try {
		    out.close();
		} catch (Exception e) {
		    log.error("MusicUtils.saveProps:", e);
		    fname = null;
		}
	    }
	} 

	return fname;
    }

    /**
     * Copies the logcat dump line by line: -d exits after printing the current contents, and
     * threadtime adds timestamps and thread ids. Closing out also closes the caller's stream, and
     * a failed close turns the result false.
     */
    private static boolean writeLog(OutputStream os) throws IOException {
	BufferedWriter out = null;
	boolean ret = false;
	try {
            out = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
	    Process p = Runtime.getRuntime().exec("logcat -d -v threadtime");
	    BufferedReader bufferedReader = new BufferedReader(
	    new InputStreamReader(p.getInputStream()));

	    String line;
	    String newLine = System.getProperty("line.separator");
	    while ((line = bufferedReader.readLine()) != null) {
		out.append(line);
		out.append(newLine);
	    }
	    p.destroy();
	    ret = true;
	} catch (Exception e) {
	    log.error("MusicUtils.writeLog:", e);
	} finally {
	    if (out != null) {
		try {
		    out.close();
		} catch (Exception e) {
		    log.error("MusicUtils.writeLog:", e);
		    ret = false;
		}
	    }
	}
	return ret;
    }

    /**
     * For each volume it writes media, artists, albums, genres, each genre's members, playlists,
     * each playlist's members, and video, in that order. Each table is written as its uri, a
     * header of column names, one line per row, and a blank line.
     */
    private static boolean writeMediaDb(OutputStream os, String sep) throws IOException {
	String sep2 = "\\"+sep;
	// Matches any value that contains a control character such as a newline or tab, which would
	// break the one-row-per-line layout.
	Pattern pat = Pattern.compile(".*\\p{Cntrl}.*");
	BufferedWriter out = null;
	boolean ret = false;
	try {
            out = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
	    String[] vols = SdCardHandler.getVolumes();
	    for (String vol: vols) {
		Uri pluri = Audio.Playlists.getContentUri(vol);
		Uri guri = Audio.Genres.getContentUri(vol);
		ArrayList<Uri> uris = new ArrayList<Uri>(
		    Arrays.asList(
			new Uri[] {
			    Audio.Media.getContentUri(vol),
			    Audio.Artists.getContentUri(vol),
			    Audio.Albums.getContentUri(vol),
			    guri
			}));
                
		Cursor cursor = resolver.query(guri, new String[] { BaseColumns._ID }, null, null, BaseColumns._ID);
		if (cursor != null) {
		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
			long id = cursor.getLong(0);
			uris.add(Audio.Genres.Members.getContentUri(vol, id));
			cursor.moveToNext();
		    }
		    cursor.close();
		}
                
		uris.add(pluri);
		cursor = resolver.query(pluri, new String[] { BaseColumns._ID }, null, null, BaseColumns._ID);
		if (cursor != null) {
		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
			long id = cursor.getLong(0);
			uris.add(Audio.Playlists.Members.getContentUri(vol, id));
			cursor.moveToNext();
		    }
		    cursor.close();
		}
                
		uris.add(Video.Media.getContentUri(vol));
                
		for (Uri uri: uris) {
		    out.write(uri.toString());
		    out.write("\n");
                    
		    cursor = resolver.query(uri, null, null, null, BaseColumns._ID);
		    if (cursor != null) {
			int num = cursor.getColumnCount();
			String[] cols = cursor.getColumnNames();
			for (int i = 0; i < num; i++) {
			    if (i > 0) {
				out.write(sep);
				}
			    out.write(cols[i]);
			}
			out.write("\n");
                        
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
			    for (int i = 0; i < num; i++) {
				String val = cursor.getString(i);
				// Null values and values with control characters are written as empty. The
				// separator is escaped with a backslash, so "a|b" becomes "a\|b".
				if (val == null || pat.matcher(val).matches()) {
				    val = "";
				} else {
				    val = val.replace(sep, sep2);
				}
                                
				if (i > 0) {
				    out.write(sep);
				}
				out.write(val);
			    }
			    out.write("\n");
			    cursor.moveToNext();
			}
			cursor.close();
			out.write("\n");
		    }
		}
	    }
	    
	    ret = true;
	} catch (Exception e) {
	    log.error("MusicUtils.writeMediaDb:", e);
	} finally {
	    if (out != null) {
		try {
		    out.close();
		} catch (Exception e) {
		    log.error("MusicUtils.writeMediaDb:", e);
		    ret = false;
		}
	    }
	} 

	return ret;
    }
    
    /**
     * Describes the raw ID3v1 tag, then the ID3v2 tag, as byte length and values, each followed by
     * " | ". An absent tag is written as "null". Any error returns its message instead.
     */
    public static String getFileData(String path) {
	String ret = "";
	try {
	    MyID3 mid3 = new MyID3();
	    MusicMetadataSet set = mid3.read(new File(path));
	    
	    if (set != null) {
		ID3Tag[] tags = new ID3Tag[] { set.id3v1Raw, set.id3v2Raw };
		for (ID3Tag tag: tags) {
		    if (tag == null) {
			ret += "null";
		    } else {
			ret += "len = " + tag.bytes.length + ", ";
			ret += "values = " + tag.values;
		    }
		    ret += " | ";
		}
	    }
	} catch (Throwable t) {
	    ret = t.getMessage();
	}
	return ret;
    }
    
    /**
     * Shared buffer, not synchronized. Both overloads clear it and reuse it on every call.
     */
    private static final StringBuilder builder = new StringBuilder();

    /**
     * [3, 8, 12] gives "3,8,12". Null or empty gives "".
     */
    public static String getCommaSeparatedValue(long[] ids) {
	builder.delete(0, builder.length());
	if (ids != null) {
	    int len = ids.length;
	    if (len > 0) {
		for (int i = 0; true; i++) {
		    builder.append(ids[i]);
		    if (i == len - 1) {
			break;
		    } else {
			builder.append(",");
		    }
		}
	    }
	}
	return builder.toString();
    }

    public static String getCommaSeparatedValue(int[] ids) {
	builder.delete(0, builder.length());
	if (ids != null) {
	    int len = ids.length;
	    if (len > 0) {
		for (int i = 0; true; i++) {
		    builder.append(ids[i]);
		    if (i == len - 1) {
			break;
		    } else {
			builder.append(",");
		    }
		}
	    }
	}
	return builder.toString();
    }

    /**
     * GB is 1073741824, which still fits in an int.
     */
    private static final int KB = 1024;
    private static final int MB = KB*KB;
    private static final int GB = MB*KB;
    
    /**
     * Sizes at or above each power of 1024 are divided with one decimal place, rounded half up.
     * 1536 gives 1.5 with the kilobyte unit, and 1048575 gives 1024.0 kilobytes because it is just
     * below MB.
     */
    public static String getSize(long size) {
	if (bytesUnit == null) {
	    bytesUnit = context.getString(R.string.bytes);
	    gigabytes = context.getString(R.string.giga_bytes);
	    megabytes = context.getString(R.string.mega_bytes);
	    kilobytes = context.getString(R.string.kilo_bytes);
	}
	String s;
	if (size >= GB) {
	    BigDecimal d1 = new BigDecimal(size);
	    BigDecimal d2 = d1.divide(new BigDecimal(GB), 1, BigDecimal.ROUND_HALF_UP);
	    s = d2.toString() + gigabytes;
	} else if (size >= MB) {
	    BigDecimal d1 = new BigDecimal(size);
	    BigDecimal d2 = d1.divide(new BigDecimal(MB), 1, BigDecimal.ROUND_HALF_UP);
	    s = d2.toString() + megabytes;
	} else if (size >= KB) {
	    BigDecimal d1 = new BigDecimal(size);
	    BigDecimal d2 = d1.divide(new BigDecimal(KB), 1, BigDecimal.ROUND_HALF_UP);
	    s = d2.toString() + kilobytes;
	} else {
	    s = Long.toString(size) + bytesUnit;
	}
	
	return s;
    }

    /**
     * Looks up the track, artist and album ids for the specified path.
     */
    public static AudioIds getAudioIds(String path) {
	// Scans the file if needed. genreId is always 0. A non-numeric artist or album value is logged
	// and gives null.
	AudioIds ids = null;
	String[] cols = new String[] { BaseColumns._ID, AudioColumns.ARTIST_ID, AudioColumns.ALBUM_ID, };
	String[] vols = SdCardHandler.getVolumes();
	try {
	    String[] res = lookupFileScanning(path, cols, vols);
	    if (res != null && res[0] != null) {
		int trackId = Integer.parseInt(res[0]);
		int artistId = Integer.parseInt(res[1]);
		int albumId = Integer.parseInt(res[2]);
		ids = new AudioIds(trackId, artistId, albumId, 0);
	    }
	} catch (Exception e) {
	    log.error("MusicUtils.getAudioIds: path = " + path + ":", e);
	}
	return ids;
    }

    /**
     * Looks up the track, artist and album ids for the specified uri.
     */
    public static AudioIds getAudioIds(Uri uri) {
	// Requires exactly one row. Errors are swallowed and give null.
	AudioIds ids = null;
	String[] cols = new String[] { BaseColumns._ID, AudioColumns.ARTIST_ID, AudioColumns.ALBUM_ID, };
	try {
	    Cursor cursor = query(uri, cols, null, null, null);
	    if (cursor != null) {
		if (cursor.getCount() == 1) {
		    cursor.moveToFirst();
		    int trackId = cursor.getInt(0);
		    int artistId = cursor.getInt(1);
		    int albumId = cursor.getInt(2);
		    ids = new AudioIds(trackId, artistId, albumId, 0);
		}
		cursor.close();
	    }
	} catch (Exception e) {
	}
	return ids;
    }
    
    /**
     * A missing fname or meta is taken from the current track in the service. When both are
     * available and the file type is supported, the localized unknown artist and album
     * placeholders in the caller's meta are set to null before SongIdentifier starts. A result is
     * requested only when requestCode is not -1.
     */
    public static void identify(String fname, CoreMetaData meta, Activity activity, int requestCode) {
	if (fname == null || meta == null) {
            IRendadorPlaybackService service = checkService("identify");
	    if (service != null) {
		try {
		    if (fname == null) {
			fname = service.getPathname();
		    }
                    
		    if (meta == null) {
			meta = new CoreMetaData(service.getMeta().getCore());
		    }
		} catch (RemoteException e) {
		}
	    }
	}
        
	if (fname != null && meta != null) {
	    if (SongIdentifier.isSupported(fname)) {
		if (MusicUtils.unknownArtist.equals(meta.getArtist())) {
		    meta.setArtist(null);
		}
                
		if (MusicUtils.unknownAlbum.equals(meta.getAlbum())) {
		    meta.setAlbum(null);
		}
                
		Intent intent = new Intent(activity, SongIdentifier.class);
		intent.putExtra("fname", fname);
		intent.putExtra("meta", meta);
		if (requestCode != -1) {
		    activity.startActivityForResult(intent, requestCode);
		} else {
		    activity.startActivity(intent);
		}
            } else {
                Toast.makeText(activity, res.getString(R.string.identify_unsupported), Toast.LENGTH_LONG).show();
            }
	}
    }

    /**
     * Adds the tracks that have a location to playable and returns the index in playable of the first one at or after followPosition,
     * else of the last one before it, or -1 if none.
     */
    public static int playable(TrackList tracks, TrackList playable, int followPosition) {
	// playable is appended to, not cleared. Example: tracks [A, B (no location), C, D] with
	// followPosition 2 add A, C, D at 0, 1, 2 and return 1, for C. With followPosition 9, all come
	// before it, so the last one, 2, is returned.
	int ret1 = -1;
	int j = 0;
	int ret2 = -1;
	int i = 0;
	for (int num = tracks.size(); i < num; i++) {
	    Track t = tracks.get(i);
	    if (t.getLocation() != null) {
		playable.add(t);
		
		if (i < followPosition) {
		    ret2 = j;
		} else if (ret1 == -1) {
		    ret1 = j;
		}
		
		j++;
	    }
	}
	
	if (ret1 == -1) {
	    ret1 = ret2;
	}
	return ret1;
    }
    
    public static String getUnknownArtist() {
	return unknownArtist;
    }
    
    public static String getUnknownAlbum() {
	return unknownAlbum;
    }
    
    /**
     * Return true if argument is considered to be an invalid artist or album name
     */
    public static boolean isUnknown(String text, boolean artist, boolean convertUnknown) {
	// Null, empty and "<unknown>" always count as unknown. With convertUnknown, the localized
	// placeholder also counts: the artist one when artist is true, the album one otherwise.
	boolean ret = text == null || text.length() == 0 || text.equals(UNKNOWN_STRING) || 
	    (convertUnknown && text.equals(artist ? unknownArtist : unknownAlbum));
	return ret;
    }
    
    /**
     * If artist or album is unspecified sets it to unknownArtist or unknownAlbum. If genre is undefined sets it to unknownGenre.
     */
    public static String checkUnknown(String text, int type) {
	// Checks only the literal forms, because convertUnknown is false. Any type other than ARTIST
	// or ALBUM gets the genre placeholder.
	if (isUnknown(text, false, false)) {
	    if (type == Key.ARTIST) {
		text = unknownArtist;
	    } else if (type == Key.ALBUM) {
		text = unknownAlbum;
	    } else {
		text = unknownGenre;
	    }
	}
	return text;
    }

    /**
     * Creates a url for sharing a track with its primary metadata (artist, album, track title, and id).
     */
    private static String getShareUrl(String artist, String album, String title, long id) {
	// An unknown artist or album becomes empty, and the title is used as given. The whole query is
	// encoded as a single value after ?p=, so its & and = signs are escaped too.
	String q = "ar="+ (isUnknown(artist, true, true) ? "" : artist) +
	    "&al="+ (isUnknown(album, false, true) ? "" : album) +
	    "&ti="+ title +
	    "&id="+ id;
	String url = shareUrl + Uri.encode(q);
	return url;
    }

    public static ShareData getShareData(Playable pe, long gsid) {
	String artist = (String)pe.getMetaData(PlayableMetaType.ARTIST);
	String album = (String)pe.getMetaData(PlayableMetaType.ALBUM);
	String title = (String)pe.getMetaData(PlayableMetaType.TITLE);
	return getShareData(artist, album, title, gsid);
    }
    
    public static ShareData getShareData(String artist, String album, String title, long gsid) {
	String link = getShareUrl(artist, album, title, gsid);
	
	// The "by artist" phrase is left out when the artist is unknown.
	String s = isUnknown(artist, true, true) ? "" : context.getString(R.string.share_message_by, artist);
	String msg = context.getString(R.string.share_message, title, s, link);
	ShareData data = new ShareData(msg, link, true);
	return data;
    }

    public static CharSequence getNowPlayingTitle() {
	String selection;
	// Reads the selection from MediaPlaybackService's static getters, not through the binder. A
	// playlist selection takes its title from the config instead.
	if (MediaPlaybackService.getSelectionKey() == Key.PLAYLIST) {
	    selection = RendaDorApp.getConfig().getNowPlayingTitle().toString();
	} else {
	    selection = MediaPlaybackService.getSelection();
	}
	return res.getString(R.string.local_music_title, selection);
    }

    private static final Runtime runtime = Runtime.getRuntime();
    
    /**
     * Java heap free, total and max, then native heap free, allocated and size, all in bytes.
     */
    public static String getMemString() {
	String s = "vm: " + runtime.freeMemory() + " / " + runtime.totalMemory() + " / " + runtime.maxMemory() + ", " +
	    "native: " + Debug.getNativeHeapFreeSize() + " / " + Debug.getNativeHeapAllocatedSize() + " / " + Debug.getNativeHeapSize();
	return s;
    }
    
    /**
     * Pixel bytes, as row stride times height. A 100x50 ARGB_8888 bitmap has 400-byte rows, giving
     * 400 * 50 = 20000.
     */
    public static int getBitmapSize(Bitmap b) {
	return b == null ? 0 : b.getRowBytes()*b.getHeight();
    }
}
