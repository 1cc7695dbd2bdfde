package com.rendador.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.rendador.RendaDorApp;
import com.rendador.RendaDorClient;
import com.rendador.android.AndroidUtil;
import com.rendador.android.SdCardHandler;
import com.rendador.appwidget.SMWidgetManager;
import com.rendador.appwidget.WidgetManager;
import com.rendador.basic.R;
import com.rendador.data.MetaData;
import com.rendador.data.ShareData;
import com.rendador.info.InfoManager;
import com.rendador.info.SongInfo;
import com.rendador.log.Logger;
import com.rendador.metering.MeteringWorker;
import com.rendador.musicobject.EnumRatingValue;
import com.rendador.playable.IPlayableType;
import com.rendador.playable.LocalPlayableFactory;
import com.rendador.playable.Playable;
import com.rendador.playable.PlayableFactory;
import com.rendador.playable.PlayableType;
import com.rendador.playable.RecPlayable;
import com.rendador.playable.RemoteAudioPlayable;
import com.rendador.playable.RemotePlayable;
import com.rendador.playable.SessionRec;
import com.rendador.playable.TrackType;
import com.rendador.policy.MusicPolicy;
import com.rendador.resolver.ResolveHandler;
import com.rendador.social.Event;
import com.rendador.social.SocialServer;
import com.rendador.streaming.StreamProxy;
import com.rendador.ui.data.RecTrack;
import com.rendador.ui.data.RecTrackList;
import com.rendador.ui.data.Track;
import com.rendador.ui.data.TrackList;
import com.rendador.util.Worker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The playback service. It keeps the play queue (local media store tracks and remote tracks), the
 * shuffle order and repeat mode, plays the current entry through AudioTrackPlayer (MusicDecoder
 * PCM into AudioTrack) or, for formats that player doesn't take, MultiPlayer, and tells everyone
 * about changes: IMusicListeners, com.rendador.music.* broadcasts, the widgets, the media button
 * and lock screen handler. The queue and modes are kept in the "RendaDor" prefs and come back when
 * the service is created again. Clients in the app process bind and get the local
 * IRendadorPlaybackService (see Stub); receivers and widgets send the com.rendador.basic.mps.*
 * start actions with extra "valid".
 */
public class MediaPlaybackService extends Service
{
    private static final Logger log = Logger.getRootLogger();

    /** Length of "content://media/", the prefix of media store Uris. */
    public static final int MEDIA_CONTENT_LEN = 16;

    /** Events given to MeteringWorker for remote tracks. */
    public static enum PlaybackEvent { INIT, OPEN, PLAY, PAUSE, STOP }

    private static final String ACTION_PREFIX = "com.rendador.basic.mps.";
    private static final String BROADCAST_PREFIX = "com.rendador.music.";
    private static final String SCROBBLE_ACTION = "net.jjc1138.android.scrobbler.action.MUSIC_STATUS";

    // messages from the players (AudioTrackPlayer and MultiPlayer use these numbers)
    private static final int MSG_COMPLETED = 1;
    private static final int MSG_PLAYER_ERROR = 3;
    private static final int MSG_OPENED = 15;
    private static final int MSG_SEEK_DONE = 25;
    // own messages
    private static final int MSG_FADE = 30;
    private static final int MSG_RESOLVED = 31;
    private static final int MSG_ART = 32;
    private static final int MSG_INFO = 33;
    private static final int MSG_IDLE_STOP = 34;
    private static final int MSG_META = 35;

    private static final long FADE_STEP_MS = 100;
    private static final long IDLE_STOP_DELAY = 60000;
    private static final long PREV_RESTART_MS = 3000;
    private static final long SKIP_DISLIKE_MS = 30000;
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    private static final int REPEAT_NONE = 0;
    private static final int REPEAT_SONG = 1;
    private static final int REPEAT_ALL = 2;

    // shared state read statically by screens and widgets
    private static int selectionKey = MusicUtils.Key.UNKNOWN;
    private static String selection;
    private static boolean recsEnabled = true;
    private static boolean likeRatingEnabled = true;
    private static boolean dislikeRatingEnabled = false;
    private static boolean scrobblingEnabled = false;

    private final Object lock = new Object();
    private final ArrayList<Playable> queue = new ArrayList<Playable>();
    private int pos = -1;
    private int[] order = new int[0];
    private int orderPos = -1;
    private final Random random = new Random();
    private boolean shuffle;
    private int repeatMode = REPEAT_NONE;
    private long playlistId = MusicUtils.INVALID_PLAYLIST;
    private byte card = -1;
    /** The storage the queue was restored for: after a storage change its queue is saved under it. */
    private int queueCardId;
    private int recMode = MusicUtils.RecMode.LOCAL;
    private QueueManager queueMgr;
    private String shareName;

    /** Local queue kept aside while the external recommendations play (now playing mode 1). */
    private ArrayList<Playable> savedLocalQueue;
    private int savedLocalPos = -1;
    private RecTrackList recs;
    private long recsPlid = -1;

    /** A file or stream opened by path with no queue entry (openfile, openAsync). */
    private String oneShotPath;

    private AudioPlayer player;
    private AudioTrackPlayer trackPlayer;
    private MultiPlayer multiPlayer;
    private String dataSource;
    private boolean playing;
    private boolean buffering;
    private boolean playWhenReady;
    private long playStartTime;
    private long pendingSeek = -1;

    private MetaData meta;
    private SongInfo info;
    private Bitmap artwork;
    private boolean artPending;

    private float fadeVolume = 1f;
    private float fadeStep;

    private final ArrayList<IMusicListener> listeners = new ArrayList<IMusicListener>();

    private PowerManager.WakeLock wakeLock;
    private Worker worker;
    private Handler workerHandler;
    private ResolveHandler resolveHandler;
    private MetaHandler metaHandler;
    private AlbumArtHandler artHandler;
    private InfoManager infoManager;
    private MediaHandler mediaHandler;
    private boolean foreground;
    private boolean bound;
    private int startId;

    // Static members ///////////////////////////////////////////////////////////////////////////

    public static int getSelectionKey()
    {
        return selectionKey;
    }

    public static String getSelection()
    {
        return selection;
    }

    public static boolean isRecsEnabled()
    {
        return recsEnabled;
    }

    public static void setRecsEnabled(boolean enabled)
    {
        recsEnabled = enabled;
    }

    /** Implied LIKE for a recommendation that plays to its end. */
    public static void setLikeRatingEnabled(boolean enabled)
    {
        likeRatingEnabled = enabled;
    }

    /** Implied DISLIKE for a recommendation skipped within its first 30 s. */
    public static void setDislikeRatingEnabled(boolean enabled)
    {
        dislikeRatingEnabled = enabled;
    }

    /** Sends play state to the installed scrobbler app. */
    public static void setScrobblingEnabled(boolean enabled)
    {
        scrobblingEnabled = enabled;
    }

    /** The "enable_eq" setting of the equalizer screen. */
    public static boolean isEqEnabled()
    {
        return AndroidUtil.getBooleanPref(null, "enable_eq", false);
    }

    /**
     * The service can keep its notification while paused ("persistent_notifications" setting);
     * this build always offers it.
     */
    public static boolean arePersistentNotificationsEnabled()
    {
        return true;
    }

    // Life cycle ///////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate()
    {
        super.onCreate();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wakeLock.setReferenceCounted(false);

        recsEnabled = AndroidUtil.getBooleanPref(null, "recommendations", true);
        likeRatingEnabled = AndroidUtil.getBooleanPref(null, "auto_like_ratings", true);
        dislikeRatingEnabled = AndroidUtil.getBooleanPref(null, "auto_dislike_ratings", false);
        scrobblingEnabled = AndroidUtil.getBooleanPref(null, "scrobble", false);

        worker = new Worker("PlaybackWorker");
        workerHandler = new Handler(worker.getLooper());
        resolveHandler = new ResolveHandler(worker, handler, MSG_RESOLVED);
        metaHandler = new MetaHandler(worker, handler, MSG_META);
        artHandler = AlbumArtHandler.get(this, handler, MSG_ART, 0, false);
        infoManager = new InfoManager(handler, MSG_INFO, RendaDorClient.getInstance(this));

        mediaHandler = new MediaHandler(this);
        mediaHandler.init();

        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_SCREEN_OFF);
        f.addAction("com.rendador.intent.action.REMOUNT");
        registerReceiver(receiver, f);
        AndroidUtil.registerPrefsListener(prefsListener);

        restoreQueueLocked(false);
        MeteringWorker.getInstance().onEvent(PlaybackEvent.INIT, null, 0);
    }

    @Override
    public void onDestroy()
    {
        synchronized (lock)
        {
            saveQueueLocked(true);
            stopLocked(true);
            if (trackPlayer != null)
            {
                trackPlayer.release();
                trackPlayer = null;
            }
            if (multiPlayer != null)
            {
                multiPlayer.release();
                multiPlayer = null;
            }
            player = null;
        }
        handler.removeCallbacksAndMessages(null);
        try { unregisterReceiver(receiver); } catch (Exception e) { }
        AndroidUtil.unregisterPrefsListener(prefsListener);
        artHandler.quit();
        worker.quit();
        mediaHandler.setRemoteEnabled(false);
        wakeLock.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        bound = true;
        handler.removeMessages(MSG_IDLE_STOP);
        return binder;
    }

    @Override
    public void onRebind(Intent intent)
    {
        bound = true;
        handler.removeMessages(MSG_IDLE_STOP);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        bound = false;
        saveQueue(true);
        scheduleIdleStop();
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        this.startId = startId;
        handler.removeMessages(MSG_IDLE_STOP);
        if (intent != null && intent.getBooleanExtra("valid", false))
        {
            handleCommand(intent);
        }
        scheduleIdleStop();
        return START_STICKY;
    }

    private void handleCommand(Intent intent)
    {
        String action = intent.getAction();
        if (action == null)
        {
            return;
        }
        if ("refreshevents".equals(action))
        {
            refreshEvents(intent.getIntExtra("no_of_events", 0));
            return;
        }
        if (!action.startsWith(ACTION_PREFIX))
        {
            return;
        }
        String cmd = action.substring(ACTION_PREFIX.length());
        if ("togglePause".equals(cmd))
        {
            if (isPlaying())
            {
                pause();
            }
            else
            {
                play();
            }
        }
        else if ("pause".equals(cmd))
        {
            pause();
        }
        else if ("play".equals(cmd))
        {
            play();
        }
        else if ("stop".equals(cmd))
        {
            stop();
        }
        else if ("next".equals(cmd))
        {
            next(true);
        }
        else if ("prev".equals(cmd))
        {
            prev();
        }
        else if ("toggleShuffle".equals(cmd))
        {
            setShuffleEnabled(!isShuffleEnabled());
        }
        else if ("toggleRepeat".equals(cmd))
        {
            toggleRepeatMode();
        }
        else if ("rateLike".equals(cmd))
        {
            rateCurrentTrack(EnumRatingValue.LIKE);
        }
        else if ("rateDislike".equals(cmd))
        {
            rateCurrentTrack(EnumRatingValue.DISLIKE);
        }
        else if ("widgetUpdate".equals(cmd))
        {
            WidgetManager.getInstance().performUpdate(this, intent.getStringExtra("wtype"),
                    intent.getIntArrayExtra("ids"), MusicUtils.MediaEvent.UPDATE, getMeta());
        }
    }

    /** Stops the service a while after the last client left while nothing plays. */
    private void scheduleIdleStop()
    {
        handler.removeMessages(MSG_IDLE_STOP);
        if (!bound && !playing && !buffering)
        {
            handler.sendEmptyMessageDelayed(MSG_IDLE_STOP, IDLE_STOP_DELAY);
        }
    }

    // Transport ////////////////////////////////////////////////////////////////////////////////

    public void play()
    {
        synchronized (lock)
        {
            fadeStep = 0;
            if (player != null && player.isInitialized())
            {
                player.setVolume(1f);
                fadeVolume = 1f;
                player.start();
                if (!playing)
                {
                    playing = true;
                    playStartTime = System.currentTimeMillis();
                    meter(PlaybackEvent.PLAY);
                    onPlayStateChanged();
                }
            }
            else if (buffering)
            {
                playWhenReady = true;
            }
            else if (currentPlayable() != null || oneShotPath != null)
            {
                openCurrentLocked(true);
            }
        }
    }

    public void pause()
    {
        synchronized (lock)
        {
            playWhenReady = false;
            fadeStep = 0;
            if (playing)
            {
                if (player != null)
                {
                    player.pause();
                }
                playing = false;
                meter(PlaybackEvent.PAUSE);
                onPlayStateChanged();
                saveQueueLocked(false);
            }
        }
    }

    public void stop()
    {
        synchronized (lock)
        {
            stopLocked(true);
            onPlayStateChanged();
        }
    }

    private void stopLocked(boolean closePlayer)
    {
        boolean was = playing || buffering;
        playing = false;
        buffering = false;
        playWhenReady = false;
        fadeStep = 0;
        if (player != null && closePlayer)
        {
            player.stop();
        }
        dataSource = null;
        Playable p = currentPlayable();
        if (p != null)
        {
            p.close();
        }
        if (was)
        {
            meter(PlaybackEvent.STOP);
        }
    }

    /** Position in ms of the current track. */
    public long position()
    {
        synchronized (lock)
        {
            if (player != null && player.isInitialized())
            {
                return player.position();
            }
            return pendingSeek > 0 ? pendingSeek : 0;
        }
    }

    public long duration()
    {
        synchronized (lock)
        {
            if (player != null && player.isInitialized() && player.hasDuration())
            {
                return player.duration();
            }
            return meta != null ? meta.getDuration() : 0;
        }
    }

    public long seek(long to)
    {
        synchronized (lock)
        {
            if (player != null && player.isInitialized())
            {
                long d = player.duration();
                if (to < 0)
                {
                    to = 0;
                }
                if (d > 0 && to > d)
                {
                    to = d;
                }
                long res = player.seek(to);
                onPlayStateChanged();
                return res;
            }
            pendingSeek = to;
            return to;
        }
    }

    public boolean isPlaying()
    {
        return playing;
    }

    public boolean isBuffering()
    {
        return buffering;
    }

    public boolean isRemote()
    {
        Playable p = currentPlayable();
        return p != null && !p.isLocal();
    }

    /** User or widget "next": an implied dislike for a recommendation skipped early. */
    private void next(boolean user)
    {
        synchronized (lock)
        {
            Playable p = currentPlayable();
            // the playable's policy may refuse a skip (Rhapsody's DMCA skip limits)
            if (user && p != null && !p.allowed(MusicPolicy.Action.NEXT))
            {
                return;
            }
            if (user && p instanceof RecPlayable && dislikeRatingEnabled && playing
                    && System.currentTimeMillis() - playStartTime < SKIP_DISLIKE_MS
                    && !((RecPlayable) p).isRated())
            {
                rateRec((RecPlayable) p, EnumRatingValue.DISLIKE, true);
            }
            if (p != null)
            {
                // A playable that fetches its own next track (stations) stays in place and later
                // calls playCurrent or asyncOpenFailed.
                MusicUtils.MediaEvent ev = p.nextTrack();
                if (ev != null)
                {
                    stopLocked(true);
                    buffering = true;
                    playWhenReady = true;
                    notifyChange(ev);
                    return;
                }
            }
            int nextPos = nextPosition(true);
            if (nextPos < 0)
            {
                // End of the queue: back to its start, paused.
                stopLocked(true);
                if (!queue.isEmpty())
                {
                    setPositionLocked(shuffle ? order[0] : 0);
                    notifyChange(MusicUtils.MediaEvent.META_CHANGED);
                }
                onPlayStateChanged();
                return;
            }
            setPositionLocked(nextPos);
            openCurrentLocked(true);
        }
    }

    public void next()
    {
        next(true);
    }

    public void prev()
    {
        synchronized (lock)
        {
            Playable cur = currentPlayable();
            if (cur != null && !cur.allowed(MusicPolicy.Action.PREV))
            {
                return;
            }
            int p = prevPosition();
            if (p < 0)
            {
                seek(0);
                return;
            }
            setPositionLocked(p);
            openCurrentLocked(true);
        }
    }

    /** Back to the start of the track when past its first seconds, else to the previous one. */
    public void prevSeek()
    {
        if (position() > PREV_RESTART_MS)
        {
            seek(0);
        }
        else
        {
            prev();
        }
    }

    /** Lowers the volume to nothing over secs seconds, then pauses (sleep timer). */
    public void fadeout(int secs)
    {
        synchronized (lock)
        {
            if (!playing || secs <= 0)
            {
                pause();
                return;
            }
            fadeVolume = 1f;
            fadeStep = FADE_STEP_MS / (secs * 1000f);
            handler.removeMessages(MSG_FADE);
            handler.sendEmptyMessageDelayed(MSG_FADE, FADE_STEP_MS);
        }
    }

    private void fadeTick()
    {
        synchronized (lock)
        {
            if (fadeStep <= 0 || player == null)
            {
                return;
            }
            fadeVolume -= fadeStep;
            if (fadeVolume <= 0)
            {
                pause();
                fadeVolume = 1f;
                player.setVolume(1f);
                return;
            }
            player.setVolume(fadeVolume);
            handler.sendEmptyMessageDelayed(MSG_FADE, FADE_STEP_MS);
        }
    }

    // Queue order ////////////////////////////////////////////////////////////////////////////

    /**
     * The queue index after the current one in play order, -1 at the end. Repeat-all wraps (with a
     * new shuffle order); advance moves the shuffle cursor.
     */
    private int nextPosition(boolean advance)
    {
        int n = queue.size();
        if (n == 0)
        {
            return -1;
        }
        if (shuffle)
        {
            int op = orderPos + 1;
            if (op >= order.length)
            {
                if (repeatMode != REPEAT_ALL)
                {
                    return -1;
                }
                if (advance)
                {
                    reshuffle(-1);
                }
                op = 0;
            }
            if (advance)
            {
                orderPos = op;
            }
            return order[op];
        }
        int p = pos + 1;
        if (p >= n)
        {
            if (repeatMode != REPEAT_ALL)
            {
                return -1;
            }
            p = 0;
        }
        return p;
    }

    private int prevPosition()
    {
        int n = queue.size();
        if (n == 0)
        {
            return -1;
        }
        if (shuffle)
        {
            if (orderPos > 0)
            {
                return order[--orderPos];
            }
            if (repeatMode == REPEAT_ALL)
            {
                orderPos = order.length - 1;
                return order[orderPos];
            }
            return -1;
        }
        if (pos > 0)
        {
            return pos - 1;
        }
        return repeatMode == REPEAT_ALL ? n - 1 : -1;
    }

    /** A new random play order; first (a queue index or -1) plays first. */
    private void reshuffle(int first)
    {
        int n = queue.size();
        ArrayList<Integer> idx = new ArrayList<Integer>(n);
        for (int i = 0; i < n; i++)
        {
            if (i != first)
            {
                idx.add(i);
            }
        }
        Collections.shuffle(idx, random);
        if (first >= 0 && first < n)
        {
            idx.add(0, first);
        }
        order = new int[idx.size()];
        for (int i = 0; i < order.length; i++)
        {
            order[i] = idx.get(i);
        }
        orderPos = 0;
    }

    private void setPositionLocked(int p)
    {
        pos = p;
        if (shuffle)
        {
            for (int i = 0; i < order.length; i++)
            {
                if (order[i] == p)
                {
                    orderPos = i;
                    break;
                }
            }
        }
    }

    /** After the queue changed: a fresh play order starting at the current entry. */
    private void queueChangedLocked()
    {
        if (pos >= queue.size())
        {
            pos = queue.size() - 1;
        }
        if (shuffle)
        {
            reshuffle(pos);
        }
        else
        {
            order = new int[0];
            orderPos = -1;
        }
    }

    private Playable currentPlayable()
    {
        synchronized (lock)
        {
            return (pos >= 0 && pos < queue.size()) ? queue.get(pos) : null;
        }
    }

    // Opening ////////////////////////////////////////////////////////////////////////////////

    /**
     * Opens the current entry in a player. Local files open at once; remote ones go through their
     * resolver and proxy on the worker and finish in MSG_OPENED. An entry that can't be opened is
     * skipped (each entry tried once).
     */
    private void openCurrentLocked(boolean play)
    {
        handler.removeMessages(MSG_FADE);
        fadeStep = 0;
        int tries = Math.max(1, queue.size());
        while (tries-- > 0)
        {
            stopLocked(true);
            info = null;
            Playable p = currentPlayable();
            String path;
            if (p == null)
            {
                path = oneShotPath;
                if (path == null)
                {
                    return;
                }
            }
            else
            {
                Uri uri = p.getPlayableUri();
                path = null;
                if (uri != null)
                {
                    path = p.isLocal() ? (String) p.getMetaData(PlayableMetaType.DATA) : uri.toString();
                }
            }
            if (path == null || path.length() == 0)
            {
                int n = nextPosition(true);
                if (n < 0 || n == pos)
                {
                    notifyChange(MusicUtils.MediaEvent.STOPPED);
                    return;
                }
                setPositionLocked(n);
                continue;
            }
            // the playable's policy may refuse another song (Rhapsody's play limit)
            if (p != null && !p.allowed(MusicPolicy.Action.PLAY_SONG))
            {
                notifyChange(MusicUtils.MediaEvent.STOPPED);
                return;
            }
            meta = buildMeta(p, path);
            meter(PlaybackEvent.OPEN);
            if (p != null && !p.isLocal() || path.startsWith("http"))
            {
                buffering = true;
                playWhenReady = play;
                notifyChange(MusicUtils.MediaEvent.META_CHANGED);
                notifyChange(MusicUtils.MediaEvent.ASYNC_OPEN_STARTED);
                if (p instanceof RemotePlayable)
                {
                    RemotePlayable rp = (RemotePlayable) p;
                    resolveHandler.request(rp.getResolver(), rp.getTrack(), path, rp.getRemoteGsid(),
                            rp.getProxy(), true);
                }
                else
                {
                    openAsyncPath(path, null);
                }
                if (queueMgr != null && p != null)
                {
                    try
                    {
                        queueMgr.onNext(queue.size() - pos - 1, p.getTrack());
                    }
                    catch (Exception e)
                    {
                        log.error("MediaPlaybackService.openCurrent: queue manager:", e);
                    }
                }
                requestArtLocked();
                return;
            }
            if (openPlayer(p, path))
            {
                dataSource = path;
                applyEq();
                if (pendingSeek > 0)
                {
                    player.seek(pendingSeek);
                }
                pendingSeek = -1;
                notifyChange(MusicUtils.MediaEvent.META_CHANGED);
                requestArtLocked();
                requestMeta(p);
                if (play)
                {
                    play();
                }
                else
                {
                    onPlayStateChanged();
                }
                return;
            }
            log.error("MediaPlaybackService.openCurrent: can't open " + path);
            int n = nextPosition(true);
            if (n < 0 || n == pos || p == null)
            {
                notifyChange(MusicUtils.MediaEvent.STOPPED);
                return;
            }
            setPositionLocked(n);
        }
    }

    /** The player for a source: AudioTrackPlayer by default, MultiPlayer for other formats. */
    private AudioPlayer choosePlayer(Playable p, String path)
    {
        AudioTrackPlayer at = getTrackPlayer();
        if (RendaDorApp.getConfig().useAudioTrackPlayer()
                && at.isMediaFormatSupported(p != null ? p.getMediaFormat() : null, path))
        {
            return at;
        }
        return getMultiPlayer();
    }

    private boolean openPlayer(Playable p, String path)
    {
        AudioPlayer chosen = choosePlayer(p, path);
        switchPlayer(chosen);
        if (chosen.setDataSource(path))
        {
            return true;
        }
        // AudioTrackPlayer knows the extension but the decoder can't read it (AAC): MultiPlayer.
        if (chosen == trackPlayer)
        {
            AudioPlayer mp = getMultiPlayer();
            switchPlayer(mp);
            return mp.setDataSource(path);
        }
        return false;
    }

    private void openAsyncPath(final String path, final Playable p)
    {
        final AudioPlayer chosen = choosePlayer(p, path);
        switchPlayer(chosen);
        dataSource = path;
        workerHandler.post(new Runnable() {
            public void run() {
                chosen.setDataSourceAsync(path);
            }
        });
    }

    private void switchPlayer(AudioPlayer next)
    {
        if (player != null && player != next)
        {
            player.stop();
        }
        player = next;
        if (next == multiPlayer)
        {
            // the platform's player plays it: the equalizer can't reach it
            Equalizer.unsupportedFile();
        }
    }

    private AudioTrackPlayer getTrackPlayer()
    {
        if (trackPlayer == null)
        {
            trackPlayer = new AudioTrackPlayer(wakeLock, handler);
        }
        return trackPlayer;
    }

    private MultiPlayer getMultiPlayer()
    {
        if (multiPlayer == null)
        {
            multiPlayer = new MultiPlayer(this, wakeLock, handler);
        }
        return multiPlayer;
    }

    private void applyEq()
    {
        try
        {
            if (player != null && player.hasEQ())
            {
                if (isEqEnabled())
                {
                    Equalizer.set(player, dataSource, binder.getArtistAlbum());
                }
                else
                {
                    Equalizer.reset(player);
                }
            }
        }
        catch (Exception e)
        {
            log.error("MediaPlaybackService.applyEq:", e);
        }
    }

    private void requestMeta(Playable p)
    {
        if (p != null && p.isLocal() && meta != null && meta.isMissingTags())
        {
            metaHandler.requestMeta(new MetaHandler.MetaRequest(p.getLocalTrackId(), meta.getArtist(),
                    meta.getAlbum(), meta.getTitle()));
        }
    }

    private MetaData buildMeta(Playable p, String path)
    {
        if (p == null)
        {
            // A one-shot file keeps what the opener set with setMeta.
            MetaData m = meta != null ? meta : new MetaData();
            m.setPathname(path);
            return m;
        }
        if (p.isLocal())
        {
            String artist = str(p.getMetaData(PlayableMetaType.ARTIST));
            String album = str(p.getMetaData(PlayableMetaType.ALBUM));
            String title = str(p.getMetaData(PlayableMetaType.TITLE));
            int artistId = num(p.getMetaData(PlayableMetaType.ARTIST_ID));
            int albumId = num(p.getMetaData(PlayableMetaType.ALBUM_ID));
            Object d = p.getMetaData(PlayableMetaType.DURATION);
            long dur = (d instanceof Number) ? ((Number) d).longValue() : 0;
            boolean missing = MusicUtils.isUnknown(artist, true, false) || MusicUtils.isUnknown(album, false, false);
            return new MetaData(artist, album, title, artistId,
                    MusicUtils.genArtistAlbumId(artistId, albumId), p.getLocalTrackId(), -1L, dur,
                    num(p.getMetaData(PlayableMetaType.YEAR)), num(p.getMetaData(PlayableMetaType.TRACKNUM)),
                    path, true, false, false, missing, false);
        }
        Track t = p.getTrack();
        MetaData m;
        if (t != null)
        {
            m = new MetaData(t.getArtist(), t.getAlbum(), t.getTitle(), -1, -1L, -1, t.getGsid(),
                    t.getDuration() * 1000L, t.getYear(), t.getTracknum(), path, true, false,
                    p.getTrackType() == TrackType.STREAMING, false, true);
        }
        else
        {
            m = new MetaData();
            m.setPathname(path);
        }
        return p.setMetaData(m);
    }

    private static String str(Object o)
    {
        return (o == null) ? null : o.toString();
    }

    private static int num(Object o)
    {
        return (o instanceof Number) ? ((Number) o).intValue() : -1;
    }

    /** Called by a playable that fetched its next track itself (stations). */
    public void playCurrent()
    {
        synchronized (lock)
        {
            openCurrentLocked(true);
        }
    }

    /** The asynchronous open of the current entry failed; with skip, the next entry is tried. */
    public void asyncOpenFailed(boolean skip)
    {
        synchronized (lock)
        {
            buffering = false;
            playWhenReady = false;
            pendingSeek = -1;
            notifyChange(MusicUtils.MediaEvent.ASYNC_OPEN_FAILED);
            if (skip)
            {
                int n = nextPosition(true);
                if (n >= 0 && n != pos)
                {
                    setPositionLocked(n);
                    openCurrentLocked(true);
                    return;
                }
            }
            onPlayStateChanged();
        }
    }

    private void onResolved(ResolveHandler.ResolveRequest req)
    {
        synchronized (lock)
        {
            Playable p = currentPlayable();
            if (p == null || !buffering || p.getTrack() != req.track)
            {
                return; // stale
            }
            switch (req.result)
            {
                case NEXT:
                    asyncOpenFailed(true);
                    break;
                case STOP:
                    asyncOpenFailed(false);
                    break;
                default:
                    StreamProxy proxy = req.proxy;
                    String url = (proxy != null) ? proxy.open(req.url) : req.url;
                    if (url == null)
                    {
                        asyncOpenFailed(true);
                    }
                    else
                    {
                        openAsyncPath(url, p);
                    }
                    break;
            }
        }
    }

    private void onOpened(Message msg)
    {
        synchronized (lock)
        {
            if (msg.obj == null || !msg.obj.equals(dataSource) || !buffering)
            {
                return; // stale
            }
            if (msg.arg1 == 0)
            {
                if (player == trackPlayer && trackPlayer != null)
                {
                    // The decoder can't read it (AAC and the like): MultiPlayer tries.
                    final AudioPlayer mp = getMultiPlayer();
                    switchPlayer(mp);
                    final String path = dataSource;
                    workerHandler.post(new Runnable() {
                        public void run() {
                            mp.setDataSourceAsync(path);
                        }
                    });
                    return;
                }
                buffering = false;
                asyncOpenFailed(true);
                return;
            }
            buffering = false;
            applyEq();
            if (pendingSeek > 0)
            {
                player.seek(pendingSeek);
            }
            pendingSeek = -1;
            notifyChange(MusicUtils.MediaEvent.ASYNC_OPEN_SUCCEEDED);
            if (playWhenReady)
            {
                playWhenReady = false;
                play();
            }
            else
            {
                onPlayStateChanged();
            }
        }
    }

    private void onCompleted(Message msg)
    {
        synchronized (lock)
        {
            if (msg.obj != null && !msg.obj.equals(dataSource))
            {
                return; // stale
            }
            Playable p = currentPlayable();
            if (p instanceof RecPlayable && likeRatingEnabled && !((RecPlayable) p).isRated())
            {
                rateRec((RecPlayable) p, EnumRatingValue.LIKE, true);
            }
            if (p != null)
            {
                p.markPlayed(true);
            }
            notifyChange(MusicUtils.MediaEvent.PLAYBACK_COMPLETE);
            if (repeatMode == REPEAT_SONG && (p != null || oneShotPath != null))
            {
                openCurrentLocked(true);
                return;
            }
            if (p == null)
            {
                stopLocked(true);
                onPlayStateChanged();
                return;
            }
            next(false);
        }
    }

    // Queue operations ////////////////////////////////////////////////////////////////////////

    private void replaceQueueLocked(List<Playable> entries, int position)
    {
        closeEntries();
        queue.clear();
        queue.addAll(entries);
        oneShotPath = null;
        pos = queue.isEmpty() ? -1 : Math.max(0, Math.min(position, queue.size() - 1));
        queueChangedLocked();
        notifyChange(MusicUtils.MediaEvent.QUEUE_CHANGED);
    }

    private void closeEntries()
    {
        for (Playable p : queue)
        {
            if (p != null && !p.isLocal())
            {
                p.close();
            }
        }
    }

    private ArrayList<Playable> localEntries(int[] list, byte vol)
    {
        ArrayList<Playable> l = new ArrayList<Playable>(list.length);
        for (int id : list)
        {
            l.add(LocalPlayableFactory.getInstance(id, vol));
        }
        return l;
    }

    public void openLocal(int[] list, int position, byte vol)
    {
        synchronized (lock)
        {
            card = vol;
            recMode = MusicUtils.RecMode.LOCAL;
            savedLocalQueue = null;
            queueMgr = null;
            // -1: from the start, or anywhere when shuffling.
            int start = position;
            if (start < 0)
            {
                start = (shuffle && list.length > 0) ? random.nextInt(list.length) : 0;
            }
            replaceQueueLocked(localEntries(list, vol), start);
            openCurrentLocked(true);
            saveQueueLocked(true);
        }
    }

    /**
     * mode 1 replaces the queue (and plays from position), 2 inserts after the current entry, 3
     * appends. With force, mode 1 reopens even a queue equal to the list.
     */
    public void addToLocalQueue(int[] list, int mode, byte vol, int position, boolean force)
    {
        synchronized (lock)
        {
            if (list == null || list.length == 0)
            {
                return;
            }
            if (mode == 1 || queue.isEmpty())
            {
                if (!force && mode == 1 && Arrays.equals(list, getLocalQueue()) && position >= 0 && position == pos)
                {
                    return;
                }
                boolean wasEmpty = queue.isEmpty();
                card = vol;
                recMode = MusicUtils.RecMode.LOCAL;
                int start = position >= 0 ? position : (shuffle ? random.nextInt(list.length) : 0);
                replaceQueueLocked(localEntries(list, vol), start);
                if (mode == 1)
                {
                    openCurrentLocked(false);
                }
                else if (wasEmpty)
                {
                    openCurrentLocked(false);
                }
            }
            else
            {
                int at = (mode == 2) ? pos + 1 : queue.size();
                queue.addAll(at, localEntries(list, vol));
                if (shuffle)
                {
                    // New entries join the part of the order not yet played.
                    int[] o = new int[order.length + list.length];
                    int k = 0;
                    for (int i : order)
                    {
                        o[k++] = (i >= at) ? i + list.length : i;
                    }
                    ArrayList<Integer> added = new ArrayList<Integer>();
                    for (int i = 0; i < list.length; i++)
                    {
                        added.add(at + i);
                    }
                    Collections.shuffle(added, random);
                    for (int a : added)
                    {
                        o[k++] = a;
                    }
                    order = o;
                }
                notifyChange(MusicUtils.MediaEvent.QUEUE_CHANGED);
            }
            saveQueueLocked(true);
        }
    }

    public int openRemote(TrackList tracks, int position, IPlayableType type, QueueManager qm)
    {
        synchronized (lock)
        {
            if (tracks == null || tracks.isEmpty())
            {
                return MusicUtils.Defs.ERROR;
            }
            ArrayList<Playable> l = new ArrayList<Playable>(tracks.size());
            try
            {
                for (Track t : tracks)
                {
                    l.add(RemoteAudioPlayable.RemotePlayableFactory.getInstance(type, t, this));
                }
            }
            catch (Exception e)
            {
                log.error("MediaPlaybackService.openRemote:", e);
                return MusicUtils.Defs.ERROR;
            }
            queueMgr = qm;
            recMode = MusicUtils.RecMode.NONE;
            savedLocalQueue = null;
            replaceQueueLocked(l, position);
            // a station's tracks select its skip counter in the playable's policy
            Playable first = currentPlayable();
            if (first != null && first.getTrack() != null && first.getTrack().getSource() != null)
            {
                first.allowed(MusicPolicy.Action.PLAY_STATION);
            }
            openCurrentLocked(true);
            return MusicUtils.Defs.SUCCESS;
        }
    }

    /**
     * New tracks for a remote queue (a session's recommendations): with restart the queue is
     * replaced and played from its start, else the entries after the current one are replaced.
     */
    public boolean changeRemote(TrackList tracks, PlayableType type, boolean restart)
    {
        synchronized (lock)
        {
            if (tracks == null)
            {
                return false;
            }
            ArrayList<Playable> l = new ArrayList<Playable>(tracks.size());
            for (Track t : tracks)
            {
                l.add(RemoteAudioPlayable.RemotePlayableFactory.getInstance(type, t, this));
            }
            if (restart || queue.isEmpty())
            {
                replaceQueueLocked(l, 0);
                openCurrentLocked(true);
                return true;
            }
            while (queue.size() > pos + 1)
            {
                Playable old = queue.remove(queue.size() - 1);
                old.close();
            }
            queue.addAll(l);
            queueChangedLocked();
            notifyChange(MusicUtils.MediaEvent.QUEUE_CHANGED);
            return true;
        }
    }

    public List<Track> getRemoteQueue()
    {
        synchronized (lock)
        {
            TrackList l = new TrackList(queue.size());
            for (Playable p : queue)
            {
                if (!p.isLocal() && p.getTrack() != null)
                {
                    l.add(p.getTrack());
                }
            }
            return l;
        }
    }

    /**
     * New recommendations. Returns the recommendation now playing when it is not among them, so
     * the caller keeps it in the new set; else null.
     */
    public RecTrack updateRecs(RecTrackList newRecs, long plid)
    {
        synchronized (lock)
        {
            recs = newRecs;
            recsPlid = plid;
            Playable p = currentPlayable();
            if (p instanceof RecPlayable && newRecs != null)
            {
                long recid = ((RecPlayable) p).getRecid();
                for (RecTrack t : newRecs)
                {
                    if (t.getRecId() == recid)
                    {
                        return null;
                    }
                }
                Track t = p.getTrack();
                if (t instanceof RecTrack)
                {
                    return (RecTrack) t;
                }
            }
            return null;
        }
    }

    /** Opens and plays a file by path (one-shot, no queue). */
    public void openfile(String path)
    {
        synchronized (lock)
        {
            closeEntries();
            queue.clear();
            pos = -1;
            queueChangedLocked();
            oneShotPath = path;
            recMode = MusicUtils.RecMode.NONE;
            openCurrentLocked(true);
        }
    }

    /** Opens and plays a stream or file asynchronously (one-shot, no queue). */
    public void openAsync(String uri)
    {
        openfile(uri);
    }

    public int[] getLocalQueue()
    {
        synchronized (lock)
        {
            int n = 0;
            for (Playable p : queue)
            {
                if (p.isLocal())
                {
                    n++;
                }
            }
            int[] ids = new int[n];
            n = 0;
            for (Playable p : queue)
            {
                if (p.isLocal())
                {
                    ids[n++] = p.getLocalTrackId();
                }
            }
            return ids;
        }
    }

    public int getQueuePosition()
    {
        return pos;
    }

    public void setQueuePosition(int p)
    {
        synchronized (lock)
        {
            if (p < 0 || p >= queue.size())
            {
                return;
            }
            setPositionLocked(p);
            openCurrentLocked(true);
        }
    }

    /** The entry now playing toggles play/pause; another entry starts playing. */
    public void setOrTogglePlayingTrack(int p)
    {
        if (p == pos && (player != null && player.isInitialized() || buffering))
        {
            if (isPlaying())
            {
                pause();
            }
            else
            {
                play();
            }
        }
        else
        {
            setQueuePosition(p);
        }
    }

    public int getQueueLength()
    {
        return queue.size();
    }

    public int playlistLength()
    {
        return queue.size();
    }

    public void moveQueueItem(int from, int to)
    {
        synchronized (lock)
        {
            int n = queue.size();
            if (from < 0 || from >= n || to < 0 || to >= n || from == to)
            {
                return;
            }
            Playable p = queue.remove(from);
            queue.add(to, p);
            if (pos == from)
            {
                pos = to;
            }
            else if (from < pos && to >= pos)
            {
                pos--;
            }
            else if (from > pos && to <= pos)
            {
                pos++;
            }
            queueChangedLocked();
            notifyChange(MusicUtils.MediaEvent.QUEUE_CHANGED);
        }
    }

    public void removeLocalTrack(int tid)
    {
        removeEntries(tid, -1);
    }

    public void removeRemoteTrack(long gsid)
    {
        removeEntries(-1, gsid);
    }

    private void removeEntries(int tid, long gsid)
    {
        synchronized (lock)
        {
            boolean current = false;
            boolean changed = false;
            for (int i = queue.size() - 1; i >= 0; i--)
            {
                Playable p = queue.get(i);
                boolean match = (tid >= 0) ? (p.isLocal() && p.getLocalTrackId() == tid)
                        : (!p.isLocal() && p.getRemoteGsid() == gsid);
                if (match)
                {
                    queue.remove(i);
                    if (!p.isLocal())
                    {
                        p.close();
                    }
                    changed = true;
                    if (i == pos)
                    {
                        current = true;
                    }
                    else if (i < pos)
                    {
                        pos--;
                    }
                }
            }
            if (!changed)
            {
                return;
            }
            if (queue.isEmpty())
            {
                pos = -1;
                stopLocked(true);
                queueChangedLocked();
                notifyChange(MusicUtils.MediaEvent.QUEUE_CHANGED);
                onPlayStateChanged();
                return;
            }
            if (pos >= queue.size())
            {
                pos = (repeatMode == REPEAT_ALL) ? 0 : queue.size() - 1;
            }
            queueChangedLocked();
            notifyChange(MusicUtils.MediaEvent.QUEUE_CHANGED);
            if (current)
            {
                boolean was = playing || buffering;
                openCurrentLocked(was);
            }
            saveQueueLocked(true);
        }
    }

    public void saveQueue(boolean full)
    {
        synchronized (lock)
        {
            saveQueueLocked(full);
        }
    }

    /**
     * Writes the play state to the service prefs; with full also the queue (persistable entries
     * only, in their record format).
     */
    private void saveQueueLocked(boolean full)
    {
        if (recMode == MusicUtils.RecMode.EXTERNAL && savedLocalQueue != null)
        {
            return; // the local queue is kept aside, unchanged since it was saved
        }
        SharedPreferences prefs = getSharedPreferences(MusicUtils.SERVICE_PREF_FILE, MusicUtils.SERVICE_PREF_MODE);
        SharedPreferences.Editor ed = prefs.edit();
        int savedPos = -1;
        if (full)
        {
            StringBuilder sb = new StringBuilder(queue.size() * 8);
            int n = 0;
            for (int i = 0; i < queue.size(); i++)
            {
                Playable p = queue.get(i);
                if (p.isPersistable())
                {
                    if (i == pos)
                    {
                        savedPos = n;
                    }
                    p.persistToBuffer(sb);
                    n++;
                }
            }
            ed.putString(MusicUtils.ServicePrefs.QUEUE, sb.toString());
            ed.putInt(MusicUtils.ServicePrefs.CARDID, queueCardId);
            ed.putInt(MusicUtils.ServicePrefs.CUR_ID, savedPos);
        }
        else
        {
            int n = 0;
            for (int i = 0; i < queue.size() && i <= pos; i++)
            {
                if (queue.get(i).isPersistable())
                {
                    if (i == pos)
                    {
                        savedPos = n;
                    }
                    n++;
                }
            }
            ed.putInt(MusicUtils.ServicePrefs.CUR_ID, savedPos);
        }
        ed.putLong(MusicUtils.ServicePrefs.SEEKPOS, position());
        ed.putBoolean(MusicUtils.ServicePrefs.SHUFFLE, shuffle);
        ed.putInt(MusicUtils.ServicePrefs.REPEATMODE, repeatMode);
        ed.putInt(MusicUtils.ServicePrefs.SELECTION_KEY, selectionKey);
        ed.putString(MusicUtils.ServicePrefs.SELECTION, selection);
        ed.putLong(MusicUtils.ServicePrefs.PLAYLIST_ID, playlistId);
        MetaData m = meta;
        if (m != null && savedPos >= 0)
        {
            ed.putString(MusicUtils.ServicePrefs.ARTIST, m.getArtist());
            ed.putString(MusicUtils.ServicePrefs.ALBUM, m.getAlbum());
            ed.putString(MusicUtils.ServicePrefs.TITLE, m.getTitle());
            ed.putString(MusicUtils.ServicePrefs.PATHNAME, m.getPathname());
            ed.putLong(MusicUtils.ServicePrefs.ARTIST_ALBUM_ID, m.getArtistAlbumId());
            ed.putBoolean(MusicUtils.ServicePrefs.MISSING_TAGS, m.isMissingTags());
        }
        ed.commit();
    }

    public void restoreQueue()
    {
        synchronized (lock)
        {
            restoreQueueLocked(true);
        }
    }

    /**
     * Reads the saved queue back (when it was saved for the storage now in use), with its position,
     * seek point and modes; the current entry is opened paused. Sends QUEUE_RELOADED.
     */
    private void restoreQueueLocked(boolean notify)
    {
        SharedPreferences prefs = getSharedPreferences(MusicUtils.SERVICE_PREF_FILE, MusicUtils.SERVICE_PREF_MODE);
        shuffle = prefs.getBoolean(MusicUtils.ServicePrefs.SHUFFLE, false);
        repeatMode = prefs.getInt(MusicUtils.ServicePrefs.REPEATMODE, REPEAT_NONE);
        selectionKey = prefs.getInt(MusicUtils.ServicePrefs.SELECTION_KEY, MusicUtils.Key.UNKNOWN);
        selection = prefs.getString(MusicUtils.ServicePrefs.SELECTION, null);
        playlistId = prefs.getLong(MusicUtils.ServicePrefs.PLAYLIST_ID, MusicUtils.INVALID_PLAYLIST);
        String q = prefs.getString(MusicUtils.ServicePrefs.QUEUE, "");
        int cardId = prefs.getInt(MusicUtils.ServicePrefs.CARDID, -1);
        queueCardId = SdCardHandler.getCardId();
        ArrayList<Playable> l = new ArrayList<Playable>();
        if (q.length() > 0 && cardId == queueCardId)
        {
            for (String rec : q.split(";"))
            {
                if (rec.length() == 0)
                {
                    continue;
                }
                Playable p = PlayableFactory.createFromRecord(rec);
                if (p != null)
                {
                    l.add(p);
                }
            }
        }
        int p = prefs.getInt(MusicUtils.ServicePrefs.CUR_ID, 0);
        stopLocked(true);
        recMode = MusicUtils.RecMode.LOCAL;
        replaceQueueLocked(l, p);
        if (!l.isEmpty())
        {
            card = l.get(0).getVolumeID();
            long seekpos = prefs.getLong(MusicUtils.ServicePrefs.SEEKPOS, 0);
            pendingSeek = seekpos > 0 ? seekpos : -1;
            openCurrentLocked(false);
        }
        if (notify)
        {
            notifyChange(MusicUtils.MediaEvent.QUEUE_RELOADED);
        }
    }

    /** Stops playback and empties the queue (saved first when save is set). */
    public void closeQueue(boolean save)
    {
        synchronized (lock)
        {
            if (save)
            {
                saveQueueLocked(true);
            }
            stopLocked(true);
            closeEntries();
            queue.clear();
            pos = -1;
            oneShotPath = null;
            queueChangedLocked();
            meta = null;
            notifyChange(MusicUtils.MediaEvent.QUEUE_CLOSED);
            onPlayStateChanged();
        }
    }

    /**
     * Empties the queue. Without clearNowPlaying the entry now playing stays, as the only one.
     */
    public void clearQueue(boolean clearNowPlaying)
    {
        synchronized (lock)
        {
            Playable cur = currentPlayable();
            if (clearNowPlaying || cur == null)
            {
                stopLocked(true);
                closeEntries();
                queue.clear();
                pos = -1;
                meta = null;
            }
            else
            {
                queue.remove(pos);
                closeEntries();
                queue.clear();
                queue.add(cur);
                pos = 0;
            }
            queueChangedLocked();
            notifyChange(MusicUtils.MediaEvent.QUEUE_CHANGED);
            onPlayStateChanged();
            saveQueueLocked(true);
        }
    }

    public boolean isValidQueue()
    {
        return !queue.isEmpty() || oneShotPath != null;
    }

    public boolean queueContainsRemoteTracks()
    {
        synchronized (lock)
        {
            for (Playable p : queue)
            {
                if (!p.isLocal())
                {
                    return true;
                }
            }
            return false;
        }
    }

    public int getQueueAndRecMode()
    {
        return recMode;
    }

    /**
     * Mode 1 plays the external recommendations (the local queue is kept aside); mode 0 brings the
     * local queue back.
     */
    public void setNowPlayingMode(int mode)
    {
        synchronized (lock)
        {
            if (mode == recMode)
            {
                return;
            }
            if (mode == MusicUtils.RecMode.EXTERNAL)
            {
                RecTrackList ext = RendaDorClient.getInstance(this).getExternalRecs();
                if (ext == null || ext.isEmpty())
                {
                    return;
                }
                saveQueueLocked(true);
                stopLocked(true);
                savedLocalQueue = new ArrayList<Playable>(queue);
                savedLocalPos = pos;
                queue.clear();
                ArrayList<Playable> l = new ArrayList<Playable>(ext.size());
                for (RecTrack t : ext)
                {
                    l.add(RemoteAudioPlayable.RemotePlayableFactory.getInstance(t, recsPlid));
                }
                recMode = mode;
                replaceQueueLocked(l, 0);
                openCurrentLocked(true);
            }
            else if (mode == MusicUtils.RecMode.LOCAL)
            {
                stopLocked(true);
                recMode = mode;
                if (savedLocalQueue != null)
                {
                    ArrayList<Playable> l = savedLocalQueue;
                    savedLocalQueue = null;
                    replaceQueueLocked(l, savedLocalPos);
                    openCurrentLocked(true);
                }
            }
            else
            {
                recMode = mode;
            }
        }
    }

    /** The media store volume the queue's tracks are on. */
    public String getVolume()
    {
        return card >= 0 ? SdCardHandler.getVolume(card) : SdCardHandler.getVolume();
    }

    /** A file's tags changed: the metadata of the current track is read again if it is that file. */
    public void requeryLocalDB(String path)
    {
        synchronized (lock)
        {
            Playable p = currentPlayable();
            if (p != null && p.isLocal() && (path == null || path.equals(dataSource)
                    || path.equals(String.valueOf(p.getPlayableUri()))))
            {
                p.fillMetadata();
                meta = buildMeta(p, dataSource);
                notifyChange(MusicUtils.MediaEvent.META_CHANGED);
            }
        }
    }

    // Modes ////////////////////////////////////////////////////////////////////////////////////

    public boolean isShuffleEnabled()
    {
        return shuffle;
    }

    public void setShuffleEnabled(boolean enabled)
    {
        synchronized (lock)
        {
            if (shuffle == enabled)
            {
                return;
            }
            shuffle = enabled;
            queueChangedLocked();
            saveQueueLocked(false);
            notifyChange(MusicUtils.MediaEvent.UPDATE);
        }
    }

    public int getRepeatMode()
    {
        return repeatMode;
    }

    public void setRepeatMode(int mode)
    {
        synchronized (lock)
        {
            repeatMode = mode;
            saveQueueLocked(false);
            notifyChange(MusicUtils.MediaEvent.UPDATE);
        }
    }

    /** Off, then repeat all, then repeat the song, then off again. Returns the new mode. */
    public int toggleRepeatMode()
    {
        int mode = (repeatMode == REPEAT_NONE) ? REPEAT_ALL : (repeatMode == REPEAT_ALL) ? REPEAT_SONG : REPEAT_NONE;
        setRepeatMode(mode);
        return mode;
    }

    public void setSelection(String sel)
    {
        selection = sel;
    }

    public void setSelectionKey(int key)
    {
        selectionKey = key;
    }

    public long getPlaylistId()
    {
        return playlistId;
    }

    public void setPlaylistId(long plid)
    {
        playlistId = plid;
    }

    // Current track ////////////////////////////////////////////////////////////////////////////

    public Track getTrack()
    {
        Playable p = currentPlayable();
        return p != null ? p.getTrack() : null;
    }

    public MetaData getMeta()
    {
        return meta;
    }

    /**
     * New metadata from the opener of a one-shot file or a stream's titles. A remote entry takes it
     * over; a local entry keeps its own.
     */
    public void setMeta(MetaData m)
    {
        synchronized (lock)
        {
            Playable p = currentPlayable();
            if (p != null)
            {
                if (p.isLocal())
                {
                    return;
                }
                m = p.setMetaData(m);
            }
            if (meta != null && m.getPathname() == null)
            {
                m.setPathname(meta.getPathname());
            }
            meta = m;
            notifyChange(MusicUtils.MediaEvent.META_CHANGED);
        }
    }

    public Bitmap getArtwork()
    {
        Bitmap b = artwork;
        return b != null ? b : AlbumArt.getDefaultArtwork();
    }

    private void requestArtLocked()
    {
        artwork = null;
        Playable p = currentPlayable();
        AlbumArtHandler.ArtRequest req = (p != null) ? p.getArtRequest() : null;
        if (req != null)
        {
            artPending = true;
            artHandler.requestAlbumArt(req, true);
            notifyChange(MusicUtils.MediaEvent.ART_REQUESTED);
        }
        else
        {
            artPending = false;
            notifyChange(MusicUtils.MediaEvent.ALBUM_ART);
        }
    }

    private void onArt(AlbumArtHandler.ArtResponse resp)
    {
        synchronized (lock)
        {
            Playable p = currentPlayable();
            if (p == null || resp.request.trackId != p.getLocalTrackId() && p.isLocal())
            {
                return; // for an earlier track
            }
            artPending = false;
            artwork = (resp.result == AlbumArtHandler.ResultCode.NORMAL) ? resp.bitmap : null;
            notifyChange(MusicUtils.MediaEvent.ALBUM_ART);
        }
    }

    /** Art the user picked (a link or file) for a track; shown at once when it is the current one. */
    public void requestArtFromUri(final int tid, final long artistAlbumId, final Uri uri)
    {
        workerHandler.post(new Runnable() {
            public void run() {
                Bitmap bmp = null;
                try
                {
                    bmp = AlbumArt.getArtFromNet(artistAlbumId, uri, false, true, false);
                }
                catch (Exception e)
                {
                    log.error("MediaPlaybackService.requestArtFromUri: " + uri, e);
                }
                AlbumArt.invalidateAlbumArtCache(tid, artistAlbumId);
                synchronized (lock)
                {
                    Playable p = currentPlayable();
                    if (bmp != null && p != null && p.getLocalTrackId() == tid)
                    {
                        artwork = bmp;
                        artPending = false;
                        notifyChange(MusicUtils.MediaEvent.ALBUM_ART);
                    }
                }
            }
        });
    }

    public SongInfo requestInfo()
    {
        synchronized (lock)
        {
            Playable p = currentPlayable();
            if (p == null)
            {
                return null;
            }
            if (info != null && p.isCurrentInfo(info))
            {
                return info;
            }
            info = p.requestInfo(infoManager);
            return info;
        }
    }

    private void onInfo(SongInfo si)
    {
        synchronized (lock)
        {
            Playable p = currentPlayable();
            if (si != null && p != null && p.isCurrentInfo(si))
            {
                info = si;
                notifyChange(MusicUtils.MediaEvent.SONG_INFO);
            }
        }
    }

    // Ratings //////////////////////////////////////////////////////////////////////////////////

    public void rateCurrentTrack(EnumRatingValue rating)
    {
        Playable p = currentPlayable();
        if (p instanceof RecPlayable)
        {
            rateRec((RecPlayable) p, rating, false);
        }
        else if (p != null && p.isLocal())
        {
            RendaDorClient.getInstance(this).rateLocalTrack(p.getLocalTrackId(), -1, -1, -1, rating, false);
        }
        notifyChange(MusicUtils.MediaEvent.UPDATE);
    }

    /**
     * Rates a queued recommendation. A manager recommendation's rating goes on to the manager with
     * its playlist, recommendation and alternate ids, from the main thread (callers may hold lock,
     * which the client's own lock must not wait behind); a session rec sends its own.
     */
    private void rateRec(final RecPlayable p, final EnumRatingValue rating, final boolean implied)
    {
        p.rateTrack(rating, implied);
        if (p instanceof SessionRec)
        {
            return;
        }
        final RendaDorClient client = RendaDorClient.getInstance(this);
        handler.post(new Runnable()
        {
            public void run()
            {
                if (p.isLocal())
                {
                    client.rateLocalTrack(p.getLocalTrackId(), p.getPlid(), p.getRecid(), p.getAltid(), rating,
                            implied);
                }
                else
                {
                    client.rateRemoteTrack((RecTrack) p.getTrack(), p.getPlid(), rating, implied);
                }
            }
        });
    }

    public void rateLocalTrack(int tid, EnumRatingValue rating)
    {
        synchronized (lock)
        {
            for (Playable p : queue)
            {
                if (p.isLocal() && p.getLocalTrackId() == tid && p instanceof RecPlayable)
                {
                    rateRec((RecPlayable) p, rating, false);
                    return;
                }
            }
        }
        RendaDorClient.getInstance(this).rateLocalTrack(tid, -1, -1, -1, rating, false);
    }

    public void rateRemoteTrack(long gsid, EnumRatingValue rating)
    {
        synchronized (lock)
        {
            for (Playable p : queue)
            {
                if (!p.isLocal() && p.getRemoteGsid() == gsid && p instanceof RecPlayable)
                {
                    rateRec((RecPlayable) p, rating, false);
                    return;
                }
            }
        }
        log.error("MediaPlaybackService.rateRemoteTrack: no queued recommendation with gsid " + gsid);
    }

    // Notification of changes /////////////////////////////////////////////////////////////////

    private void onPlayStateChanged()
    {
        notifyChange(MusicUtils.MediaEvent.PLAYSTATE_CHANGED);
        updateNotification();
        scrobble();
        scheduleIdleStop();
    }

    /**
     * Tells listeners, widgets and the media handler about an event, and sends the matching
     * com.rendador.music.* broadcast.
     */
    private void notifyChange(MusicUtils.MediaEvent event)
    {
        MetaData m = meta;
        SongInfo si = (event == MusicUtils.MediaEvent.SONG_INFO) ? info : null;
        IMusicListener[] ls;
        synchronized (listeners)
        {
            ls = listeners.toArray(new IMusicListener[listeners.size()]);
        }
        for (IMusicListener l : ls)
        {
            try
            {
                l.onMusicEvent(event.ordinal(), m, si);
            }
            catch (Exception e)
            {
                log.error("MediaPlaybackService.notifyChange: dropping listener " + l, e);
                synchronized (listeners)
                {
                    listeners.remove(l);
                }
            }
        }

        String b = null;
        switch (event)
        {
            case META_CHANGED: b = "metachanged"; break;
            case QUEUE_RELOADED: b = "queuereloaded"; break;
            case QUEUE_CLOSED: b = "queueclosed"; break;
            case PLAYBACK_COMPLETE: b = "playbackcomplete"; break;
            case ASYNC_OPEN_STARTED: b = "asyncopenstarted"; break;
            case ASYNC_OPEN_SUCCEEDED:
            case ASYNC_OPEN_FAILED: b = "asyncopencomplete"; break;
            default: break;
        }
        if (b != null)
        {
            Intent i = new Intent(BROADCAST_PREFIX + b);
            if (event == MusicUtils.MediaEvent.ASYNC_OPEN_FAILED)
            {
                i.putExtra("result", 1);
            }
            else if (event == MusicUtils.MediaEvent.PLAYBACK_COMPLETE)
            {
                i.putExtra("result", 0);
            }
            if (m != null)
            {
                i.putExtra("artist", m.getArtist());
                i.putExtra("album", m.getAlbum());
                i.putExtra("track", m.getTitle());
            }
            sendBroadcast(i);
        }

        try
        {
            WidgetManager.getInstance().notifyChange(this, event, m);
        }
        catch (Exception e)
        {
            log.error("MediaPlaybackService.notifyChange: widgets:", e);
        }
        if (m != null || event == MusicUtils.MediaEvent.PLAYSTATE_CHANGED)
        {
            mediaHandler.update(event, m);
        }
    }

    private void meter(PlaybackEvent ev)
    {
        Playable p = currentPlayable();
        Track t = (p != null) ? p.getTrack() : null;
        if (t != null)
        {
            long at = (player != null && player.isInitialized()) ? player.position() : 0;
            MeteringWorker.getInstance().onEvent(ev, t, at);
        }
    }

    private void scrobble()
    {
        if (!scrobblingEnabled)
        {
            return;
        }
        Playable p = currentPlayable();
        if (p != null && p.isLocal())
        {
            Intent i = new Intent(SCROBBLE_ACTION);
            i.putExtra("playing", playing);
            i.putExtra("id", p.getLocalTrackId());
            sendBroadcast(i);
        }
    }

    /**
     * While playing the service is in the foreground with a now-playing notification; paused it
     * keeps the notification only with the "persistent_notifications" setting.
     */
    private void updateNotification()
    {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        boolean show = playing || buffering
                || (meta != null && AndroidUtil.getBooleanPref(null, "persistent_notifications", false));
        if (!show || meta == null)
        {
            if (foreground)
            {
                stopForeground(true);
                foreground = false;
            }
            nm.cancel(NOTIFICATION_ID);
            return;
        }
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26)
        {
            if (nm.getNotificationChannel(CHANNEL_ID) == null)
            {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
            b = new Notification.Builder(this, CHANNEL_ID);
        }
        else
        {
            b = new Notification.Builder(this);
        }
        Intent open = new Intent(this, MediaPlaybackActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        b.setSmallIcon(getApplicationInfo().icon)
            .setContentTitle(meta.getTitle())
            .setContentText(meta.getArtist())
            .setOngoing(playing)
            .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        Notification n = b.build();
        if (playing || buffering)
        {
            startForeground(NOTIFICATION_ID, n);
            foreground = true;
        }
        else
        {
            if (foreground)
            {
                stopForeground(false);
                foreground = false;
            }
            nm.notify(NOTIFICATION_ID, n);
        }
    }

    /** Fetches the social events for the "events" widgets and hands them to SMWidgetManager. */
    private void refreshEvents(final int count)
    {
        if (count <= 0)
        {
            return;
        }
        workerHandler.post(new Runnable() {
            public void run() {
                ArrayList<Bitmap> images = new ArrayList<Bitmap>(count);
                ArrayList<String> messages = new ArrayList<String>(count);
                String err = null;
                SocialServer.EventResponse resp = null;
                try
                {
                    resp = SocialServer.getSocialServer().getDashboard(count);
                }
                catch (Exception e)
                {
                    log.error("MediaPlaybackService.refreshEvents:", e);
                }
                if (resp == null || resp.events == null)
                {
                    err = getString(R.string.server_error);
                }
                else
                {
                    for (Event e : resp.events)
                    {
                        if (messages.size() >= count)
                        {
                            break;
                        }
                        Bitmap bmp = null;
                        String url = e.getImageURLSmall();
                        if (url != null)
                        {
                            try
                            {
                                bmp = AlbumArt.getImageFromNet(Uri.parse(url));
                            }
                            catch (Exception ex)
                            {
                                // the event is shown without its image
                            }
                        }
                        images.add(bmp);
                        messages.add(e.getMessage());
                    }
                }
                SMWidgetManager.performUpdate(MediaPlaybackService.this, images, messages, null, err);
            }
        });
    }

    // Handlers and receivers //////////////////////////////////////////////////////////////////

    private final Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_COMPLETED:
                    onCompleted(msg);
                    break;
                case MSG_PLAYER_ERROR:
                    synchronized (lock)
                    {
                        // The media server died: reopen where we were.
                        if (msg.obj != null && msg.obj.equals(dataSource))
                        {
                            boolean was = playing;
                            pendingSeek = position();
                            openCurrentLocked(was);
                        }
                    }
                    break;
                case MSG_OPENED:
                    onOpened(msg);
                    break;
                case MSG_SEEK_DONE:
                    notifyChange(MusicUtils.MediaEvent.UPDATE);
                    break;
                case MSG_FADE:
                    fadeTick();
                    break;
                case MSG_RESOLVED:
                    onResolved((ResolveHandler.ResolveRequest) msg.obj);
                    break;
                case MSG_ART:
                    onArt((AlbumArtHandler.ArtResponse) msg.obj);
                    break;
                case MSG_INFO:
                    onInfo((SongInfo) msg.obj);
                    break;
                case MSG_IDLE_STOP:
                    if (!bound && !playing && !buffering)
                    {
                        saveQueue(true);
                        stopSelf(startId);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action))
            {
                if (AndroidUtil.getBooleanPref(null, "lock_widget", false)
                        && (playing || !AndroidUtil.getBooleanPref(null, "lock_widget_playing", false))
                        && isValidQueue())
                {
                    LockWidget.startActivity(MediaPlaybackService.this);
                }
            }
            else if ("com.rendador.intent.action.REMOUNT".equals(action))
            {
                // The storage in use changed: its own saved queue comes back.
                synchronized (lock)
                {
                    saveQueueLocked(true);
                    restoreQueueLocked(true);
                }
            }
        }
    };

    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener =
        new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
        {
            if ("remote_control".equals(key))
            {
                mediaHandler.setRemoteEnabled(prefs.getBoolean(key, true));
            }
            else if ("enable_eq".equals(key))
            {
                synchronized (lock)
                {
                    applyEq();
                }
            }
        }
    };

    // Binder ///////////////////////////////////////////////////////////////////////////////////

    private final IRendadorPlaybackService.Stub binder = new IRendadorPlaybackService.Stub()
    {
        public void play() { MediaPlaybackService.this.play(); }
        public void pause() { MediaPlaybackService.this.pause(); }
        public void stop() { MediaPlaybackService.this.stop(); }
        public void next() { MediaPlaybackService.this.next(true); }
        public void prev() { MediaPlaybackService.this.prev(); }
        public void prevSeek() { MediaPlaybackService.this.prevSeek(); }
        public void fadeout(int secs) { MediaPlaybackService.this.fadeout(secs); }
        public long seek(long p) { return MediaPlaybackService.this.seek(p); }
        public long position() { return MediaPlaybackService.this.position(); }
        public long duration() { return MediaPlaybackService.this.duration(); }
        public boolean isPlaying() { return MediaPlaybackService.this.isPlaying(); }
        public boolean isBuffering() { return MediaPlaybackService.this.isBuffering(); }

        public void openLocal(int[] list, int p, byte vol) { MediaPlaybackService.this.openLocal(list, p, vol); }
        public void addToLocalQueue(int[] list, int mode, byte vol, int p, boolean force) {
            MediaPlaybackService.this.addToLocalQueue(list, mode, vol, p, force);
        }
        public int openRemote(TrackList t, int p, IPlayableType type, QueueManager qm) {
            return MediaPlaybackService.this.openRemote(t, p, type, qm);
        }
        public boolean changeRemote(TrackList t, PlayableType type, boolean restart) {
            return MediaPlaybackService.this.changeRemote(t, type, restart);
        }
        public List<Track> getRemoteQueue() { return MediaPlaybackService.this.getRemoteQueue(); }
        public RecTrack updateRecs(RecTrackList r, long plid) { return MediaPlaybackService.this.updateRecs(r, plid); }
        public void openfile(String path) { MediaPlaybackService.this.openfile(path); }
        public void openAsync(String uri) { MediaPlaybackService.this.openAsync(uri); }
        public int[] getLocalQueue() { return MediaPlaybackService.this.getLocalQueue(); }
        public int getQueuePosition() { return MediaPlaybackService.this.getQueuePosition(); }
        public void setQueuePosition(int p) { MediaPlaybackService.this.setQueuePosition(p); }
        public void setOrTogglePlayingTrack(int p) { MediaPlaybackService.this.setOrTogglePlayingTrack(p); }
        public int getQueueLength() { return MediaPlaybackService.this.getQueueLength(); }
        public int playlistLength() { return MediaPlaybackService.this.playlistLength(); }
        public void moveQueueItem(int from, int to) { MediaPlaybackService.this.moveQueueItem(from, to); }
        public void removeLocalTrack(int tid) { MediaPlaybackService.this.removeLocalTrack(tid); }
        public void removeRemoteTrack(long gsid) { MediaPlaybackService.this.removeRemoteTrack(gsid); }
        public void saveQueue(boolean full) { MediaPlaybackService.this.saveQueue(full); }
        public void restoreQueue() { MediaPlaybackService.this.restoreQueue(); }
        public void closeQueue(boolean save) { MediaPlaybackService.this.closeQueue(save); }
        public void clearQueue(boolean now) { MediaPlaybackService.this.clearQueue(now); }
        public boolean isValidQueue() { return MediaPlaybackService.this.isValidQueue(); }
        public boolean queueContainsRemoteTracks() { return MediaPlaybackService.this.queueContainsRemoteTracks(); }
        public int getQueueAndRecMode() { return MediaPlaybackService.this.getQueueAndRecMode(); }
        public void setNowPlayingMode(int mode) { MediaPlaybackService.this.setNowPlayingMode(mode); }
        public String getVolume() { return MediaPlaybackService.this.getVolume(); }
        public void requeryLocalDB(String path) { MediaPlaybackService.this.requeryLocalDB(path); }

        public boolean isShuffleEnabled() { return shuffle; }
        public void setShuffleEnabled(boolean e) { MediaPlaybackService.this.setShuffleEnabled(e); }
        public int getRepeatMode() { return repeatMode; }
        public void setRepeatMode(int m) { MediaPlaybackService.this.setRepeatMode(m); }
        public int toggleRepeatMode() { return MediaPlaybackService.this.toggleRepeatMode(); }
        public int getSelectionKey() { return selectionKey; }
        public void setSelectionKey(int k) { selectionKey = k; }
        public void setSelection(String s) { selection = s; }
        public long getPlaylistId() { return playlistId; }
        public void setPlaylistId(long plid) { playlistId = plid; }
        public void setShareName(String name) { shareName = name; }

        public int getAudioId() {
            Playable p = currentPlayable();
            return p != null ? p.getLocalTrackId() : -1;
        }
        public long getAudioGsid() {
            Playable p = currentPlayable();
            return p != null ? p.getRemoteGsid() : (meta != null ? meta.getGsid() : -1);
        }
        public int getLocalTrackId() { return getAudioId(); }
        public int getArtistId() {
            MetaData m = meta;
            return m != null ? MusicUtils.getArtistId(m.getArtistAlbumId()) : -1;
        }
        public long getAlbumId() {
            Playable p = currentPlayable();
            return (p != null && p.isLocal()) ? num(p.getMetaData(PlayableMetaType.ALBUM_ID)) : -1;
        }
        public long getArtistAlbumId() {
            MetaData m = meta;
            return m != null ? m.getArtistAlbumId() : -1;
        }
        public String getArtistName() { MetaData m = meta; return m != null ? m.getArtist() : null; }
        public String getAlbumName() { MetaData m = meta; return m != null ? m.getAlbum() : null; }
        public String getTrackName() { MetaData m = meta; return m != null ? m.getTitle() : null; }
        public String getArtistAlbum() {
            Playable p = currentPlayable();
            String s = (p != null) ? p.getArtistAlbum() : null;
            if (s == null && meta != null)
            {
                s = meta.getArtist() + " - " + meta.getAlbum();
            }
            return s;
        }
        /** The source the player opened (a file path, stream or proxy URL). */
        public String getPath() { return dataSource; }
        /** The track's file path, or its URL for a remote track. */
        public String getPathname() { MetaData m = meta; return m != null ? m.getPathname() : null; }
        public TrackType getTrackType() {
            Playable p = currentPlayable();
            return p != null ? p.getTrackType() : (oneShotPath != null ? TrackType.LOCAL : TrackType.NONE);
        }
        public Track getTrack() { return MediaPlaybackService.this.getTrack(); }
        public MetaData getMeta() { return meta; }
        public void setMeta(MetaData m) { MediaPlaybackService.this.setMeta(m); }
        public ShareData getShareData() {
            Playable p = currentPlayable();
            ShareData d = (p != null) ? p.getShareData(MediaPlaybackService.this) : null;
            if (d == null && shareName != null && meta != null)
            {
                d = MusicUtils.getShareData(shareName, null, meta.getTitle(), meta.getGsid());
            }
            return d;
        }
        public SongInfo requestInfo() { return MediaPlaybackService.this.requestInfo(); }
        public boolean isRec() {
            Playable p = currentPlayable();
            return p != null && p.isRec();
        }
        public boolean isLocalRec(int tid) {
            synchronized (lock)
            {
                for (Playable p : queue)
                {
                    if (p.isRec() && p.isLocal() && p.getLocalTrackId() == tid)
                    {
                        return true;
                    }
                }
                return false;
            }
        }
        public boolean isExternalRec(long gsid) {
            synchronized (lock)
            {
                for (Playable p : queue)
                {
                    if (p.isRec() && !p.isLocal() && p.getRemoteGsid() == gsid)
                    {
                        return true;
                    }
                }
                return false;
            }
        }

        public Bitmap getArtwork() { return MediaPlaybackService.this.getArtwork(); }
        public boolean isArtPending() { return artPending; }
        public void requestArt() { synchronized (lock) { requestArtLocked(); } }
        public void requestArtFromUri(int tid, long aaid, Uri uri) { MediaPlaybackService.this.requestArtFromUri(tid, aaid, uri); }

        public void rateCurrentTrack(EnumRatingValue r) { MediaPlaybackService.this.rateCurrentTrack(r); }
        public void rateLocalTrack(int tid, EnumRatingValue r) { MediaPlaybackService.this.rateLocalTrack(tid, r); }
        public void rateRemoteTrack(long gsid, EnumRatingValue r) { MediaPlaybackService.this.rateRemoteTrack(gsid, r); }

        public boolean canEQ() { AudioPlayer p = player; return p != null && p.hasEQ(); }
        public void initEQ(float[] cfs, float q) { AudioPlayer p = player; if (p != null) p.initEQ(cfs, q); }
        public void setEQ(float[] eq) { AudioPlayer p = player; if (p != null) p.setEQ(eq); }
        public void setGain(float gain) { AudioPlayer p = player; if (p != null) p.setGain(gain); }
        public int getClipped() { AudioPlayer p = player; return p != null ? p.getClipped() : 0; }
        public void resetClipped() { AudioPlayer p = player; if (p != null) p.resetClipped(); }

        public void addMusicListener(IMusicListener l) {
            if (l != null)
            {
                synchronized (listeners)
                {
                    if (!listeners.contains(l))
                    {
                        listeners.add(l);
                    }
                }
            }
        }
        public void removeMusicListener(IMusicListener l) {
            synchronized (listeners)
            {
                listeners.remove(l);
            }
        }
    };
}
