/*
 * Now-playing screen that gets the playback service through MusicUtils, reads the current
 * selection and track state from it, and mirrors playback in its views: title line, artwork,
 * progress and seek bar, and play, skip, rating, favorite, share and buy controls. Service music
 * events, recommendation-client messages and library-status updates arrive on other threads or
 * callbacks and are all funneled into one Handler, so views are only touched on the UI thread. The
 * order of calls matters. onCreate fixes the layout from the selection key and reuses a cached
 * view per orientation. onStart derives seek and subscriber state before wiring the views. The
 * service-connected callback starts the progress refresh loop. onStop and onDestroy undo the
 * registrations. One-shot playback of a single file or URL opened by intent keeps its own metadata
 * and artwork outside the service queue.
 */
package com.rendador.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.SubMenu;
import com.rendador.Config;
import com.rendador.RendaDorApp;
import com.rendador.RendaDorClient;
import com.rendador.ServiceListener;
import com.rendador.StatusListener;
import com.rendador.ads.Interstitial;
import com.rendador.android.Analytics;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.data.Artist;
import com.rendador.data.CoreMetaData;
import com.rendador.data.MetaData;
import com.rendador.data.ShareData;
import com.rendador.external.android.LibraryStatus;
import com.rendador.help.Help;
import com.rendador.info.MediaInfoActivity;
import com.rendador.info.SongInfo;
import com.rendador.log.Logger;
import com.rendador.metadata.SongIdentifier;
import com.rendador.musicobject.EnumRatingValue;
import com.rendador.playable.SessionRec;
import com.rendador.playable.TrackType;
import com.rendador.radio.Station;
import com.rendador.rhapsody.data.RhapsodyTrack;
import com.rendador.rhapsody.data.RhapsodyUser;
import com.rendador.rhapsody.net.RhapsodyServer;
import com.rendador.rhapsody.ui.ArtistHub;
import com.rendador.rhapsody.ui.HistoryActivity;
import com.rendador.rhapsody.ui.PlayerProgressBarDrawable;
import com.rendador.rhapsody.ui.UpsellPrompt;
import com.rendador.rhapsody.util.RhapsodyWorker;
import com.rendador.theme.RendaDorTheme;
import com.rendador.ui.RendaDorActivity;
import com.rendador.ui.data.Source;
import com.rendador.ui.data.Track;
import com.rendador.update.Update;
import com.rendador.util.LowPriThread;
import com.rendador.util.Server;
import com.rendador.util.Web;
import com.rendador.widget.OKPrompt;
import com.rendador.widget.PromptReminderDialog;
import com.rendador.widget.ShareChooser;
import com.rendador.widget.TagEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashSet;
import java.util.List;
import java.util.TimerTask;

public class MediaPlaybackActivity extends RendaDorActivity implements MusicUtils.Defs {
    
    /**
     * Chooses the player layout for each kind of selection and caches one inflated view per
     * orientation. The fields belong to enum constants, so the cache outlives a single activity
     * instance and a recreated activity (for example after rotation) can reuse the view. A player
     * that is closed drops the cache, so its views do not keep it alive.
     */
    public enum Layout {
        
        /**
         * LOCAL, SESSION and RADIO share one resource but are separate constants, so each keeps
         * its own cached portrait and landscape views.
         */
        LOCAL(RendaDorR.layout.audio_player),
        SESSION(RendaDorR.layout.audio_player),
        RADIO(RendaDorR.layout.audio_player),
        STREAMING(RendaDorR.layout.audio_player_stream);
        
        /**
         * Resource id inflated by newLayout; fixed per constant at class load.
         */
        private int layoutRes;
        /**
         * Cached root views, one per orientation slot; null until newLayout fills them or after
         * clear().
         */
        private View landscape;
        private View portrait;
        
        private Layout(int layout) {
            layoutRes = layout;
        }
        
        /**
         * Any orientation other than portrait, including undefined or square, reads the landscape
         * slot. Returns null when nothing has been inflated for that slot yet, which onCreate
         * treats as the signal to inflate.
         */
        private View getLayout(int orientation) {
            return (orientation == Configuration.ORIENTATION_PORTRAIT) ? portrait : landscape;
        }
        
        /**
         * Inflates with a null parent so the view starts detached and can be handed to
         * setContentView; the new view replaces whatever the matching slot held before.
         */
        private View newLayout(int orientation, Activity act) {
            LayoutInflater li = act.getLayoutInflater();
            View view = li.inflate(layoutRes, null);
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                portrait = view;
            } else {
                landscape = view;
            }
            return view;
        }
        
        /**
         * Empties both slots of every constant. onCreate calls it when the theme changed, because
         * cached views were inflated under the old theme, and onDestroy calls it when the activity
         * is finishing.
         */
        private static void clear() {
            for (Layout layout : values()) {
                layout.landscape = null;
                layout.portrait = null;
            }
        }
        
        /**
         * Keys 12 and 13 are the same keys that getCreateState turns into isSession and isStation,
         * 11 is isRadio, and 10 picks the stream layout. Every other key, including the one-shot
         * key 8 and the local keys up to 7, falls to LOCAL.
         */
        private static Layout getLayoutType(int selectionKey) {
            Layout layout;
            switch (selectionKey) {
            case 12:
            case 13:
                layout = SESSION;
                break;
            case 11:
                layout = RADIO;
                break;
            case 10:
                layout = STREAMING;
                break;
            default:
                layout = LOCAL;
                break;
            }
            return layout;
        }
    }

    /**
     * Pairs the metadata and song info delivered with one music event so both can ride in a single
     * Message.obj from the listener thread to the handler.
     */
    private static class MediaData {
        
        private SongInfo info;
        private MetaData meta;
        
        public MediaData(MetaData meta, SongInfo info) {
            this.meta = meta;
            this.info = info;
        }
    }

    /**
     * Background worker that is listed in workers from construction until process() ends, so the
     * progress dialog's cancel can reach every worker in flight. process() must check canceled before
     * posting a result, as share() does.
     */
    private static abstract class ShareWorker extends LowPriThread {
        
        /**
         * Guarded by synchronizing on the list itself; shared by all workers of all activity
         * instances because it is static.
         */
        private static ArrayList<ShareWorker> workers = new ArrayList<ShareWorker>(2);
        
        protected abstract void process();
        
        /**
         * Registration happens at construction, before start(), so a cancel issued while the
         * thread is still starting up still reaches it.
         */
        protected ShareWorker() {
            synchronized (workers) {
                workers.add(this);
            }
        }
        
        /**
         * process() runs first and the worker deregisters only afterwards, so cancelWorkers can
         * see it for the whole time its work is in progress.
         */
        @Override
        public void run() {
            process();
            synchronized (workers) {
                workers.remove(this);
            }
        }
        
        /**
         * Calls cancel() on every listed worker and then empties the list; each worker's own
         * remove at the end of run() then finds nothing and does no harm.
         */
        private static void cancelWorkers() {
            synchronized (workers) {
                for (ShareWorker worker : workers) {
                    worker.cancel();
                }
                workers.clear();
            }
        }
    }

    private static final Logger log = Logger.getRootLogger();
    
    /**
     * Id of the managed spinner dialog shown by share, the jump button and song-station launch;
     * every path that finishes that work closes it through safeDismissDialog.
     */
    private static final int DIALOG_PROGRESS = 1;
    
    /**
     * onStart offers the rate-the-app dialog once the stored play count exceeds this, so at 41
     * plays, and then clears the showRate preference so it never appears again.
     */
    private static final int RATE_THRESHOLD = 40;
    
    /**
     * Bundle keys shared by onSaveInstanceState and setConfig; INTENT_META is also read from the
     * launch intent's extras in checkOneShot.
     */
    private static final String INTENT_ART_PATH = "artpath";
    private static final String INTENT_META     = "meta";
    private static final String INTENT_RECS_FETCHED = "recs";
    
    /**
     * Used both as the options-menu item id and as the request code, so onActivityResult can match
     * the tag editor's result by the same value.
     */
    private static final int EDIT_TAGS  = 102;

    /**
     * Also used as a menu item id; RETRY_ART is a menu id only.
     */
    private static final int USE_AS_RINGTONE    = 100;
    private static final int RETRY_ART          = 101;
    
    /**
     * Milliseconds each status line stays up before setStatus rotates to the next one.
     */
    private static final int STATUS_DELAY = 5000;
    
    /**
     * Local handler message codes; codes 1000 and up are reserved for RendaDorClient and handled
     * in their own section of handleMessage.
     */
    private static final int MSG_REFRESH      = 1;
    private static final int MSG_QUIT         = 2;
    private static final int MSG_GET_RECS     = 3;
    private static final int MSG_STATUS       = 4;
    private static final int MSG_UNTAGGED_SONG= 5;
    private static final int MSG_ALBUM_PROGRESS = 6;
    private static final int MSG_INIT         = 7;
    private static final int MSG_SHARE        = 8;
    private static final int MSG_MEDIA_EVENT  = 9;
    private static final int MSG_MESSAGE      = 10;
    
    /**
     * Static so it survives across instances; onCreate compares it with the current theme to
     * decide whether the cached Layout views are still usable.
     */
    private static RendaDorTheme.Theme mainTheme = null;
    
    /**
     * Static set of track gsids favorited from this screen; it drives the fave button's selected
     * and disabled state and is cleared when the Rhapsody user resets or changes.
     */
    private static final HashSet<Long> favorited = new HashSet<Long>();
    
    // menu items that are rebuilt each time the options menu is prepared
    private static final int[] dynamicMenuItems = {31, 58, 102, 101, 10, 1, 24, 30, 27, 28, 100};
    
    private RendaDorApp app = RendaDorApp.getInstance();
    private Activity activity = this;
    
    private final Config config = RendaDorApp.getConfig();
    /**
     * Read once per instance; when false, setStatus never shows any status text.
     */
    private final boolean hasStatus = config.hasPlayerStatus();
    
    private ColorStateList songInfoColor;
    private ColorStateList songInfoColorUnidentified;
    
    /**
     * Reused buffer and formatter for format(): the builder is cleared before each call so strings
     * don't accumulate.
     */
    private StringBuilder formatsb = new StringBuilder();
    private Formatter format = new Formatter(formatsb);
    
    private ArrayList<TimerTask> timerTasks = new ArrayList<TimerTask>(5);
    
    private String artworkPath;
    /**
     * Set from the service in getCreateState; setMode writes 0 (setMode(true)) or 1
     * (setMode(false)), and checkOneShot writes 2. Value 2 suppresses recommendation fetches and
     * rec-change toasts.
     */
    private int recMode;
    private boolean trackIsRec;
    private boolean trackIsFave;
    private boolean hasProgress;
    private boolean visible;
    private boolean recsEnabled;
    /**
     * Starts at -1 so the first setProgress always pushes a value to the seek bar; later calls
     * only touch the bar when the position changed.
     */
    private int lastProgress = -1;
    /**
     * Track length in milliseconds from the last metadata; setProgress shows a blank time while it
     * is zero or negative.
     */
    private long duration;
    private Bitmap curArt;
    private Bitmap defaultArt;
    private boolean seekEnabled;
    private boolean localMode;
    private boolean isRadio;
    private boolean isSession;
    private boolean isStation;
    private boolean subscriber;
    private String unknownArtist;
    private String unknownAlbum;
    private boolean mgrStarted;
    private LibraryStatus lastLibStatus;
    private boolean libLoaded;
    private final GestureDetector gestureDetector = new GestureDetector(RendaDorApp.getInstance(),
            new ArtGestureDetector());
    private boolean oneShot;
    private int orientation;
    /**
     * Horizontal swipe distance in pixels needed by ArtGestureDetector; zero until the first
     * layout pass sets it.
     */
    private int minSwipe;
    private boolean unidentified;
    private boolean canIdentify;
    private MetaData oneShotMeta;
    private boolean inited;
    private Layout layoutType;
    private boolean streaming;
    private boolean remote;
    private List<String> status;
    private List<String> lastStatus;
    private int statusIndex;
    private boolean statusOff;
    /**
     * Position captured on the first repeat event of a scan; scanBackward and scanForward add or
     * subtract the growing offset from it.
     */
    private long startSeekPos = 0;
    /**
     * Throttle marker for seeks. Touch seeking stores an elapsedRealtime timestamp here, while
     * scanning stores the last offset that triggered a seek; both reset it to zero when a gesture
     * starts.
     */
    private long lastSeekEventTime;
    private boolean userSeeking;
    /**
     * Position a seek is heading for, or -1 when none is pending; setProgress shows it instead of
     * the real position until playback gets within 1500 ms of it.
     */
    private long seekTarget = -1;
    private boolean recsFetched;
    private boolean canEQ;
    /**
     * Set by checkService in onCreate and onNewIntent and again by onServiceConnected; many
     * methods copy it to a local before use.
     */
    private IRendadorPlaybackService service = null;
    
    private TextView artistName;
    private TextView trackName;
    
    private View progressView;
    private View playProgress;
    private TextView currentTime;
    private TextView totalTime;
    private SeekBar progressBar;
    
    private ImageView queueButton;
    private ImageView faveButton;
    private ImageView infoButton;
    
    private View repeatOrLikeButton;
    private ImageView repeatOrLikeImage;
    private View repeatSong;
    private ImageView shuffleOrDislikeButton;
    
    private TextView jumpText;
    private TextView newMusicButton;
    
    private ImageView menuButton;
    private View shareButton;
    private View buyButton;
    private View songInfo;
    private String selection;
    private int selectionKey;
    private ShareData shareData;
    
    private View albumArtProgress;
    private ImageView album;
    private String curArtist;
    private String curAlbum;
    private String curPath;
    /**
     * -1 until the first metadata arrives; used as the id for deletion and art-cache invalidation.
     */
    private int curAudioId = -1;
    private long curGsid;
    private String curTitle;
    private TrackType trackType;
    /**
     * Target edge in pixels passed to scaleBitmap for every artwork bitmap shown.
     */
    private int albumArtSize;
    private RendaDorClient rendaDor;
    /**
     * rendaDorLock guards rendaDor against onDestroy closing it while a delayed MSG_GET_RECS runs;
     * recLock serialises recMode changes with rec-change handling.
     */
    private Object rendaDorLock = new Object();
    private Object recLock = new Object();
    
    /**
     * Per-instance latch so the untagged-song prompt is considered at most once per activity, on
     * top of the persistent showUntagged preference.
     */
    private boolean showUntaggedDialog = true;
    
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // Zeroing the timestamp lets the first drag event seek immediately instead of waiting
            // out the 250 ms throttle.
            lastSeekEventTime = 0;
            userSeeking = true;
            // For remote tracks the bar only records the target while dragging, so setProgress
            // keeps showing the finger position instead of jumping back to the stream position.
            if (remote) {
                seekTarget = bar.getProgress();
            }
        }
        
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromtouch) {
            // Ignores changes made by setProgress itself, which are not from touch, so the refresh
            // loop never triggers seeks.
            if (fromtouch) {
                if (remote) {
                    seekTarget = progress;
                } else {
                    long now = SystemClock.elapsedRealtime();
                    // Local tracks seek live while dragging but at most once per 250 ms; for
                    // example, events at 0, 100 and 300 ms issue seeks only at 0 and 300.
                    if ((now - lastSeekEventTime) > 250) {
                        lastSeekEventTime = now;
                        seek(progress);
                    }
                }
            }
        }
        
        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // Always issues a final seek at release, so the last position is honoured even when
            // the throttle skipped it, and remote tracks do their only seek here.
            userSeeking = false;
            seek(bar.getProgress());
        }
    };
    
    private OnClickListener songInfoListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Order matters: an unidentified track that can be identified goes to identification
            // first; otherwise the context menu opens only if artist or album is known, and a
            // fully unknown local track just gets the untagged toast.
            if (unidentified && canIdentify) {
                identify();
            } else if (!unknownArtist.equals(curArtist) || !unknownAlbum.equals(curAlbum)) {
                openContextMenu(songInfo);
            } else if (trackType == TrackType.LOCAL) {
                showToast(R.string.untagged, true);
            }
        }
    };
    
    private OnClickListener menuListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            openContextMenu(menuButton);
        }
    };
    
    private OnClickListener shareListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            share();
        }
    };
    
    private OnClickListener buyListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The URL lives in the button's tag, which checkInfo sets from song info and
            // handleMediaEvent clears on metadata changes.
            String buyUrl = (String) buyButton.getTag();
            if (buyUrl == null || buyUrl.length() == 0) {
                log.error("MediaPlaybackActivity.buyListener: no buyUrl");
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(buyUrl));
                    startActivity(intent);
                    // Logged only after startActivity returned, so a failed launch is not counted
                    // as a click.
                    Analytics.event("BuyClick", "BuyUrl", buyUrl);
                } catch(Exception e) {
                    log.error("MediaPlaybackActivity.buyListener", e);
                }
            }
        }
    };
    
    private OnClickListener queueListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the track browser in edit mode on the playlist id -3, with that value passed
            // as is.
            Intent i = new Intent(Intent.ACTION_EDIT).
                    setClass(activity, TrackBrowserActivity.class).
                    putExtra("playlist", -3L);
            startActivity(i);
        }
    };
    
    private OnClickListener statusClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // statusOff keeps the line hidden through later setStatus calls until onStart calls
            // clearStatus.
            statusView.setVisibility(View.GONE);
            statusOff = true;
        }
    };
    
    private OnClickListener shuffleOrDislikeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The left button has three roles: station favorite toggle on radio, dislike for
            // recommended tracks, and shuffle otherwise.
            if (isRadio) {
                try {
                    // The flag is flipped before the remote calls, and the button's selected state
                    // follows it even when the source turns out not to be a Station.
                    boolean fave = !trackIsFave;
                    trackIsFave = fave;
                    Track track = service.getTrack();
                    Source source = track.getSource();
                    if (source instanceof Station) {
                        int msg;
                        if (fave) {
                            ((Station)source).addToFavorites();
                            msg = R.string.fave_station_added;
                        } else {
                            ((Station)source).removeFromFavorites();
                            msg = R.string.fave_station_removed;
                        }
                        showToast(msg);
                    }
                    shuffleOrDislikeButton.setSelected(fave);
                } catch (Exception e) {
                    log.error(getClass(), e);
                }
            } else if (trackIsRec) {
                rate(v, EnumRatingValue.DISLIKE, "Dislike");
            } else {
                // false means no toast; the button image itself shows the new shuffle state.
                toggleShuffle(false);
            }
        }
    };
    
    private OnClickListener repeatOrLikeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The right button rates Like for recommended tracks and cycles the repeat mode
            // otherwise, silently.
            if (trackIsRec) {
                rate(v, EnumRatingValue.LIKE, "Like");
            } else {
                toggleRepeatMode(false);
            }
        }
    };
    
    private OnClickListener jumpListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Non-subscribers see an upsell prompt. In local mode subscribers get an artist
            // search, with the spinner closed by stationListener; otherwise they go straight to
            // the artist hub for the current track.
            if (subscriber) {
                if (localMode) {
                    showDialog(DIALOG_PROGRESS);
                    RhapsodyWorker worker = RhapsodyWorker.getInstance();
                    worker.searchArtist(activity, curArtist, stationListener);
                } else {
                    launchArtistHub();
                }
            } else {
                UpsellPrompt.show(MediaPlaybackActivity.this, UpsellPrompt.UpsellType.PLAYER_JUMP, -1);
            }
        }
    };
    
    private OnClickListener faveListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            favorite();
        }
    };
    
    private OnClickListener infoListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            launchInfo();
        }
    };
    
    private OnClickListener eqListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The try also covers a launch failure of the equalizer screen, which is
                // swallowed.
                if (canEQ) {
                    Intent intent = new Intent(activity, Equalizer.class);
                    startActivity(intent);                    
                } else {
                    showToast(R.string.eq_not_supported, true);
                }
            } catch (Exception ex) {
                // not supported
            }
        }
    };
    
    private OnClickListener newMusicListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles between library and recommendation modes: recMode 1 or 2 goes back to local
            // (0), and 0 switches to 1; for example a one-shot screen in mode 2 lands in local
            // mode.
            boolean toLocal = (recMode == 2)
                           || (recMode == 1);
            setMode(toLocal);
            if (!toLocal) {
                Analytics.event("NewMusic");
            }
        }
    };
    
    private OnClickListener playListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            doPauseResume();
        }
    };
    
    private OnClickListener prevListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (service != null) {
                try {
                    // Within the first 2000 ms of a track the button goes to the previous track;
                    // later it restarts the current one, so 1500 ms goes back while 5000 ms seeks
                    // to 0 and plays.
                    if (service.position() < 2000) {
                        prev();
                    } else {
                        service.seek(0);
                        service.play();
                    }
                } catch (RemoteException ex) {
                }
            }
        }
    };
    
    private OnClickListener nextListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            next();
        }
    };
    
    private RepeatingImageButton.RepeatListener rewListener = new RepeatingImageButton.RepeatListener() {
        @Override
        public void onRepeat(View v, long howlong, int repcnt) {
            // Passes the repeat count and hold time through; a negative count makes the scan
            // methods force a seek.
            scanBackward(repcnt, howlong);
        }
    };
    
    private RepeatingImageButton.RepeatListener ffwdListener = new RepeatingImageButton.RepeatListener() {
        @Override
        public void onRepeat(View v, long howlong, int repcnt) {
            scanForward(repcnt, howlong);
        }
    };
    
    private final View.OnTouchListener progressTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // Forwards touches on the whole progress area to the seek bar, so the user does not
            // have to hit the thin bar itself.
            return progressBar.dispatchTouchEvent(event);
        }
    };
    
    private BroadcastReceiver sessionListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A zero result means there is nothing to report; any other value is a string resource
            // id handed to MSG_MESSAGE, which closes the spinner and shows it.
            int msg = intent.getIntExtra("result", 0);
            if (msg != 0) {
                handler.sendMessage(Message.obtain(handler, MSG_MESSAGE, msg, 0));
            }
        }
    };
    
    private final RhapsodyWorker.Listener stationListener = new RhapsodyWorker.Listener() {
        @Override
        public void onComplete(int msgid) {
            safeDismissDialog(DIALOG_PROGRESS);
            // The spinner always closes, but a zero result and the invalid-user result show no
            // toast.
            if (msgid == 0 || msgid == RendaDorR.string.radio_invalid_user) {
                return;
            }
            showToast(msgid);
        }
    };
    
    private final RhapsodyUser.UserListener userListener = new RhapsodyUser.UserListener() {
        @Override
        public void onUserReset() {
            // The favorites set is keyed only by gsid, not by account, so it is emptied whenever
            // the user identity changes.
            favorited.clear();
        }
        @Override
        public void onUserChanged(String username) {
            favorited.clear();
        }
    };
    
    private ServiceListener serviceListener = new ServiceListener() {
        @Override
        public void onServiceConnected(IRendadorPlaybackService svc) {
            service = svc;
            try {
                // A service without a valid queue has nothing to show, so the screen closes at
                // once.
                if (!svc.isValidQueue()) {
                    finish();
                    return;
                }
                // Paired with removeMusicListener in onStop; onStart re-adds serviceListener, so
                // every start registers again.
                svc.addMusicListener(musicListener);
                if (!oneShot) {
                    // One-shot artwork is loaded by getOneShotArtwork instead; passing null while
                    // art is pending shows the spinner.
                    setArtwork(svc.isArtPending() ? null : svc.getArtwork());
                }
            } catch (RemoteException ex) {
                log.error("MediaPlaybackActivity.onServiceConnected: service error:", ex);
            }
            
            // Requests recommendations after a one-second delay unless one is already queued or
            // the screen is in mode 2.
            if ((recMode != 2)
                    && !handler.hasMessages(MSG_GET_RECS)) {
                handler.sendMessageDelayed(handler.obtainMessage(MSG_GET_RECS), 1000);
            }
            
            // Repeat, shuffle, queue and info stay disabled for one-shot playback, which has no
            // queue or rating context.
            boolean enabled = !oneShot;
            if (repeatOrLikeButton != null) {
                repeatOrLikeButton.setEnabled(enabled);
            }
            if (shuffleOrDislikeButton != null) {
                shuffleOrDislikeButton.setEnabled(enabled);
            }
            if (queueButton != null) {
                queueButton.setEnabled(enabled);
            }
            if (infoButton != null) {
                infoButton.setEnabled(enabled);
            }
            
            updateStatus();
            setNewMusicButton();
            setPauseButtonImage();
            setNextButtonState();
            setFaveButtonState();
            // Starts the refresh loop; setProgress returns the delay to the next second boundary,
            // or -1 when there is no progress bar.
            queueNextRefresh(setProgress());
        }
        
        @Override
        public void onServiceDisconnected() {
        }
    };

    /**
     * Created on the main thread during construction, so every message runs on the UI thread.
     * Messages 1000 and up come from RendaDorClient, which received this handler in initRendaDor.
     */
    private final Handler handler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH:
                    // Each refresh schedules the next one, so the loop runs until setProgress
                    // returns a negative delay or onStop removes the pending message.
                    queueNextRefresh(setProgress());
                    break;
                case MSG_QUIT: {
                    // Non-cancelable dialog; its only button closes the activity.
                    new AlertDialog.Builder(activity).
                            setTitle(R.string.service_start_error_title).
                            setMessage(R.string.service_start_error_msg).
                            setPositiveButton(R.string.service_start_error_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                    }
                            }).
                            setCancelable(false).
                            show();
                    break;
                }
                case MSG_GET_RECS:
                    // Checked again on delivery because recommendations may have been turned off
                    // during the delay. The lock guards against onDestroy nulling rendaDor.
                    if (MediaPlaybackService.isRecsEnabled()) {
                        synchronized (rendaDorLock) {
                            if (rendaDor != null){
                                rendaDor.getRecs(MediaPlaybackActivity.this, true);
                            }
                        }
                    }
                    break;
                case MSG_STATUS:
                    // A null list means the rotation timer fired and setStatus should advance to
                    // the next line; a non-null list replaces the lines.
                    List<String> status = (List<String>) msg.obj;
                    setStatus(status);
                    break;
                case MSG_UNTAGGED_SONG:
                    // Shown at most once per activity and, through the preference, at most once
                    // overall.
                    if (showUntaggedDialog) {
                        if (AndroidUtil.getBooleanPref(activity, "showUntagged", true)) {
                            PromptReminderDialog.createOKDialog(
                                    activity, 
                                    R.string.untagged_title, 
                                    R.string.untagged_message).show();
                            AndroidUtil.setBooleanPref(activity, "showUntagged", false);
                        }
                        showUntaggedDialog = false;
                    }
                    break;
                case MSG_ALBUM_PROGRESS:
                    showAlbumProgress(true);
                    break;
                case MSG_INIT:
                    // At most one tip per start: the overlay tip the first time, then on a later
                    // start the lyrics tip, the latter only when the layout has an info button.
                    if (config.doTips()) {
                        if (AndroidUtil.getBooleanPref(null, "tipOverlayNew", true)) {
                            AndroidUtil.setBooleanPref(null, "tipOverlayNew", false);
                            OKPrompt.show(activity, R.string.tip_title, R.string.tip_overlay, 
                                    android.R.drawable.ic_dialog_info);
                        } else if ((infoButton != null)
                                && AndroidUtil.getBooleanPref(null, "tipLyrics", true)) {
                            AndroidUtil.setBooleanPref(null, "tipLyrics", false);
                            OKPrompt.show(activity, R.string.tip_title, R.string.tip_lyrics, 
                                    android.R.drawable.ic_dialog_info);
                        }
                    }
                    break;
                case MSG_MEDIA_EVENT:
                    // arg1 carries the enum ordinal set in musicListener, so both sides must use
                    // the same MediaEvent order.
                    MusicUtils.MediaEvent event = MusicUtils.MediaEvent.values()[msg.arg1];
                    handleMediaEvent(event, (MediaData)msg.obj);
                    break;
                case MSG_SHARE: {
                    ShareData data = (ShareData)msg.obj;
                    // The share worker posts null only when data was null; otherwise the shortened
                    // or original URL is offered.
                    safeDismissDialog(DIALOG_PROGRESS);
                    if (data != null) {
                        ShareChooser.show(getSupportActionBar().getThemedContext(), data.getMsg(), data.getUrl());
                    }
                    break;
                }
                case MSG_MESSAGE:
                    safeDismissDialog(DIALOG_PROGRESS);
                    int msgid = msg.arg1;
                    if (msgid != 0) {
                        showToast(msgid);
                    }
                    break;
                /*
                 * RendaDor client messages
                 */
                case 1000:
                    // Any rec-change message proves the manager runs, which getStatus uses to drop
                    // the starting line.
                    mgrStarted = true;
                    if (MediaPlaybackService.isRecsEnabled() && recMode != 2) {
                        synchronized (recLock) {
                            RendaDorClient.RecChanges changes = (RendaDorClient.RecChanges)msg.obj;
                            if (changes != null) {
                                if (visible) {
                                    int numAdded, numRemoved;
                                    // Mode 0 reports library recommendation counts, any other mode
                                    // reports external ones.
                                    if (recMode == 0) {
                                        numAdded = changes.numLocalAdded;
                                        numRemoved = changes.numLocalRemoved;
                                    } else {
                                        numAdded = changes.numExternalAdded;
                                        numRemoved = changes.numExternalRemoved;
                                    }
                                    CharSequence notify = null;
                                    // The first message after start reports the total, for example
                                    // 3 recommendations; later messages report additions, with
                                    // singular wording for exactly 1, or just updated when only
                                    // removals happened.
                                    if (!recsFetched) {
                                        int num = changes.numLocalRecs;
                                        if (num > 0) {
                                            notify = format(
                                                getText(R.string.recs_current).toString(),
                                                num, 
                                                getText((num == 1) ? R.string.recommendation 
                                                                   : R.string.recommendations).toString());
                                        }
                                    } else if (numAdded > 0) {
                                        notify = format(
                                            getText(R.string.recs_added).toString(),
                                            numAdded, 
                                            getText((numAdded == 1) ? R.string.recommendation 
                                                                    : R.string.recommendations).toString());
                                    } else if (numRemoved > 0) {
                                        notify = getText(R.string.recs_updated);
                                    }
                                    if (notify != null) {
                                        showToast(notify, true);
                                    }
                                    setNewMusicButton();
                                }
                                updateStatus();
                            }
                            setRatingButtons();
                            // Set after the first message, and saved and restored across
                            // recreation, so later messages report deltas instead of the total
                            // again.
                            recsFetched = true;
                        }
                    }
                    break;
                case 1001:
                    synchronized (recLock) {
                        setRatingButtons();
                        if (visible) {
                            // Any true result toasts cart-added in mode 1 and playlist-added
                            // otherwise; false means the song was removed.
                            Boolean liked = (Boolean) msg.obj;
                            CharSequence text;
                            if (liked) {
                                text = getText((recMode == 1) 
                                        ? R.string.cart_added : R.string.playlist_added);
                            } else {
                                text = getText(R.string.song_removed);
                            }
                            showToast(text);
                            updateStatus();
                        }
                    }
                    break;
                // Playlist deleted; the screen closes even when not visible, and the toast appears
                // only when visible.
                case 1003:
                    if (visible) {
                        showToast(getText(R.string.playlist_deleted_message));
                    }
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
    
    private IMusicListener.Stub musicListener = new IMusicListener.Stub() {
        @Override
        public void onMusicEvent(int event, MetaData meta, SongInfo info) throws RemoteException {
            // Wraps the event in a handler message so its handling runs on the UI thread
            // regardless of which thread the service calls on.
            Message msg = Message.obtain(handler, MSG_MEDIA_EVENT, new MediaData(meta, info));
            msg.arg1 = event;
            handler.sendMessage(msg);
        }
    };
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Without a service, PlaybackWaitActivity is started with this intent and state and this
        // instance finishes; inited stays false so onDestroy skips cleanup.
        if (!checkService(icicle)) {
            finish();
            return;
        }
        
        // Must run before the layout is chosen, because selectionKey decides the Layout constant.
        getCreateState();
        Intent intent = null;
        boolean isLaunch = false;
        // A restored instance reads one-shot state from the bundle; only a fresh create inspects
        // the intent, and only ACTION_MAIN counts as an app launch.
        if (icicle != null) {
            setConfig(icicle);
        } else {
            intent = getIntent();
            if (intent != null) {
                isLaunch = Intent.ACTION_MAIN.equals(intent.getAction());
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        layoutType = Layout.getLayoutType(selectionKey);

        Resources res = getResources();
        orientation = res.getConfiguration().orientation;
        
        View mainView = null;
        RendaDorTheme.Theme curTheme = RendaDorTheme.getTheme();
        // A cached view is reused only if the theme is unchanged; otherwise every cached view is
        // dropped and the current theme recorded.
        if (mainTheme == curTheme) {
            mainView = layoutType.getLayout(orientation);
        } else {
            Layout.clear();
            mainTheme = curTheme;
        }
        boolean newLayout = (mainView == null);
        
        if (newLayout) {
            mainView = layoutType.newLayout(orientation, this);
        } else {
            // A reused view still hangs in the previous activity's hierarchy; it has to be
            // detached first, since setContentView rejects a view that already has a parent.
            ViewGroup vg = (ViewGroup) mainView.getParent();
            vg.removeView(mainView);
        }

        setContentView(mainView);
        
        defaultArt = AlbumArt.getDefaultArtwork();
        album = (ImageView)findViewById(R.id.album);
        // Clears any image left in a reused view until artwork arrives.
        album.setImageDrawable(null);
        
        progressView = findViewById(R.id.progressView);
        albumArtProgress = findViewById(R.id.albumArtProgress);
        
        artistName = (TextView)findViewById(R.id.artistname);
        trackName = (TextView)findViewById(R.id.trackname);
        
        statusView = (TextView)findViewById(R.id.status);
        statusView.setOnClickListener(statusClickListener);
        
        prevButton = (RepeatingImageButton)findViewById(R.id.prev);

        playButton = (ImageView) findViewById(R.id.play);
        playButton.requestFocus();
        playButton.setOnClickListener(playListener);
        playProgress = findViewById(R.id.playProgress);
        if (playProgress != null) {
            playProgress.setOnClickListener(playListener);
        }
        
        nextButton = (RepeatingImageButton)findViewById(R.id.next);
        nextButton.setOnClickListener(nextListener);
        
        songInfo = findViewById(R.id.songInfo);
        // Alert colour marks unidentified songs in updateTrackInfo; the grey list is the normal
        // colour.
        songInfoColorUnidentified = res.getColorStateList(RendaDorR.drawable.text_color_alert);
        songInfoColor = res.getColorStateList(RendaDorR.drawable.text_entry_grey_cl);
        
        menuButton = (ImageView)findViewById(R.id.menu);
        if (menuButton != null) {
            registerForContextMenu(menuButton);
            menuButton.setOnClickListener(menuListener);
        }
        queueButton = (ImageView)findViewById(R.id.curplaylist);

        jumpText = (TextView)findViewById(R.id.jumpText);
        if (jumpText != null) {
            jumpText.setOnClickListener(jumpListener);
        }
        faveButton = (ImageView)findViewById(R.id.favorite);
        
        buyButton = findViewById(R.id.buyBtn);
        if (buyButton != null) {
            buyButton.setOnClickListener(buyListener);
        }
        
        shuffleOrDislikeButton = (ImageView) findViewById(R.id.shuffleOrDislike);
        if (shuffleOrDislikeButton != null) {
            shuffleOrDislikeButton.setOnClickListener(shuffleOrDislikeListener);
            // On radio the left button shows a heart, since its listener toggles station
            // favorites.
            if (isRadio) {
                shuffleOrDislikeButton.setImageResource(RendaDorR.drawable.ic_rate_love_rhap);
            }
        }
        repeatOrLikeButton = findViewById(R.id.repeatOrLike);
        if (repeatOrLikeButton != null) {
            repeatOrLikeImage = (ImageView)findViewById(R.id.repeatImage);
            repeatSong = findViewById(R.id.repeatSong);
            if (isRadio) {
                // Radio has no repeat or like, so the button is hidden and no listener is
                // attached.
                repeatOrLikeButton.setVisibility(View.INVISIBLE);
            } else {
                repeatOrLikeButton.setOnClickListener(repeatOrLikeListener);
            }
        }
        
        infoButton = (ImageView)findViewById(R.id.infoBtn);
        if (infoButton != null) {
            infoButton.setOnClickListener(infoListener);
        }
        shareButton = findViewById(R.id.share);
        if (shareButton != null) {
            shareButton.setOnClickListener(shareListener);
        }

        if (newMusicButton != null) {
            newMusicButton.setOnClickListener(newMusicListener);
        }
        
        config.initHeader(this);
        
        albumArtSize = MusicUtils.getWindowDim();
        unknownArtist = getString(R.string.unknown_artist_name);
        unknownAlbum = getString(R.string.unknown_album_name);
        
        // Creates the recommendation client with this handler so its 1000-range messages arrive
        // here, and registers for library status.
        initRendaDor();
        
        if (isLaunch) {
            Interstitial.showOnLaunch(this);
        }
        
        // Paired with removeListener in onDestroy.
        user = RhapsodyUser.getInstance();
        user.addListener(userListener);
        
        // once laid out, square the album area in landscape and derive the swipe threshold from its width
        final View albumProgress = findViewById(R.id.albumProgress);
        
        ViewTreeObserver vto = albumProgress.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
            // Kept so the listener can remove itself later.
            final ViewTreeObserver.OnGlobalLayoutListener listener = this;
            
            public void onGlobalLayout() {
                // In landscape the album area is made square from its measured height.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ViewGroup.LayoutParams params = albumProgress.getLayoutParams();
                    params.width = params.height = albumProgress.getHeight();
                }
                // For example a 600-pixel-wide album area needs a 210-pixel swipe.
                minSwipe = (int)(0.35f * albumProgress.getWidth());
                
                // remove the listener
                Handler handler = new Handler();
                // Removal is posted rather than done inside the callback, so it runs after the
                // current layout dispatch; until then later passes may recompute the values.
                handler.post(new Runnable() {
                    public void run() {
                        albumProgress.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
                    }
                });
            }
        });
        
        // Only a fresh create has an intent here, so one-shot playback is not restarted on
        // recreation.
        if (intent != null) {
            checkOneShot(intent);
        }
        // Marks a complete create; onDestroy releases the timer tasks, client and listeners only
        // when this is set.
        inited = true;
    }

    /**
     * Called from every onStart after getStartState, since it relies on seekEnabled and
     * subscriber. It wires the controls that depend on track and selection state.
     */
    private void initView() {
        if (progressView != null) {
            // Streams have no timeline, so the progress area is hidden and hasProgress stays
            // false, which turns setProgress into a no-op.
            if (streaming) {
                progressView.setVisibility(View.GONE);
            } else {
                hasProgress = true;
                progressView.setVisibility(View.VISIBLE);
                progressView.setOnTouchListener(progressTouchListener);
                currentTime = (TextView) findViewById(R.id.currenttime);
                totalTime = (TextView) findViewById(R.id.totaltime);
                progressBar = (SeekBar) findViewById(R.id.seekProgress);
                progressBar.setProgressDrawable(
                    new PlayerProgressBarDrawable(progressBar));
                // Without seeking, the bar only displays position and takes no touches.
                if (seekEnabled) {
                    progressBar.setClickable(true);
                    progressBar.setEnabled(true);
                    progressBar.setOnSeekBarChangeListener(seekListener);
                } else {
                    progressBar.setClickable(false);
                    progressBar.setEnabled(false);
                }
            }
        }
        
        // With seeking, prev and next also scan when held, repeating every 260 ms; without
        // seeking, prev is disabled and no scan listeners are attached.
        if (seekEnabled) {
            prevButton.setEnabled(true);
            prevButton.setOnClickListener(prevListener);
            prevButton.setRepeatListener(rewListener, 260);
            nextButton.setRepeatListener(ffwdListener, 260);
        } else {
            prevButton.setEnabled(false);
        }
        // Local mode shows the queue button and, if configured, a song-info context menu; the fave
        // button is for stations only.
        if (localMode) {
            if (config.hasPlayerSongContext()) {
                registerForContextMenu(songInfo);
                songInfo.setOnClickListener(songInfoListener);
                songInfo.setFocusable(true);
            }
            if (queueButton != null) {
                queueButton.setVisibility(View.VISIBLE);
                queueButton.setOnClickListener(queueListener);
                queueButton.setImageResource(RendaDorR.drawable.ic_mp_current_playlist);
            }
            if (faveButton != null) {
                faveButton.setVisibility(View.INVISIBLE);
            }
        } else {
            songInfo.setClickable(false);
            songInfo.setFocusable(false);
            if (queueButton != null) {
                queueButton.setVisibility(View.GONE);
            }
            if (faveButton != null) {
                if (isStation) {
                    faveButton.setOnClickListener(faveListener);
                } else {
                    faveButton.setVisibility(View.INVISIBLE);
                }
            }
        }
        // Subscribers and free users see different jump labels; the listener branches the same
        // way.
        if (jumpText != null) {
            jumpText.setText( subscriber
                            ? R.string.radio_player_jump_sub
                            : R.string.radio_player_jump_free);
        }
        if (selection != null) {
            setTitleText(config.getNowPlayingTitle());
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret;
        // The spinner's cancel button and back press both dismiss it and cancel every running
        // share worker.
        if (id == DIALOG_PROGRESS) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int button) {
                    di.dismiss();
                    ShareWorker.cancelWorkers();
                }
            };
            ret = getProgressDialog(R.string.processing, listener);
        } else {
            ret = super.onCreateDialog(id);
        }
        return ret;
    }

    /**
     * Back or outside cancel also goes to the same listener, with button 0, so both ways of
     * leaving run the same cleanup.
     */
    private ProgressDialog getProgressDialog(int msg, final DialogInterface.OnClickListener listener) {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage(getString(msg));
        pd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), listener);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                listener.onClick(di, 0);
            }
        });
        return pd;
    }
    
    /**
     * dismissDialog throws for a dialog that was never shown, so callers may close the spinner
     * whether or not it is up.
     */
    private void safeDismissDialog(int id) {
        try {
            dismissDialog(id);
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * The pressed button is disabled first; setRatingButtons at the end re-enables buttons based
     * on the new rating.
     */
    private void rate(
            View view,
            EnumRatingValue rating,
            String anaData) {
        view.setEnabled(false);
        if (service != null) {
            try {
                service.rateCurrentTrack(rating);
                // show the rate station message a few times, then don't do this anymore
                if (isSession || isStation) {
                    int max = config.getMaxShowRateMessage();
                    if (max > 0) {
                        // Counted separately per rating and context; for example a Like in a
                        // session uses key rateMsgLIKEtrue, and with max 3 the toast appears for
                        // the first three such ratings.
                        String key = "rateMsg" + rating.name() + isSession;
                        int num = AndroidUtil.getIntPref(null, key, 0);
                        if (num < max) {
                            showToast(isSession
                                            ? (rating.isPositive()
                                                    ? R.string.rate_msg_session_like
                                                    : R.string.rate_msg_session_dislike)
                                            : (rating.isPositive()
                                                    ? R.string.rate_msg_station_like
                                                    : R.string.rate_msg_station_dislike));
                            AndroidUtil.setIntPref(null, key, num + 1);
                        }
                    }
                }
            } catch (RemoteException e) {
                log.error(e);
            }
            // Logged whenever a service exists, even if the remote call failed.
            Analytics.event("NowPlayingRating", "Rating", anaData);
        }
        setRatingButtons();
    }
    
    private void launchInfo() {
        Intent intent = new Intent(activity, MediaInfoActivity.class);
        startActivity(intent);                    
    }
       
    private void prev() {
        if (service != null) {
            try {
                service.prev();
            } catch (RemoteException ex) {
            }
        }
    }
    
    private void next() {
        if (service != null) {
            try {
                service.next();
            } catch (RemoteException ex) {
            }
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Clearing visible first suppresses toasts and visible-only handler work while stopped.
        visible = false;
        if (service != null) {
            try {
                service.removeMusicListener(musicListener);
            } catch (Exception ex) {
            }
        }
        // Stops the progress loop and status rotation; onServiceConnected and setStatus restart
        // them.
        handler.removeMessages(MSG_REFRESH);
        handler.removeMessages(MSG_STATUS);
        try {
            unregisterReceiver(sessionListener);
        } catch (Exception ex) {
        }
        MusicUtils.removeListener(serviceListener);
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle outcicle) {
        // One-shot metadata and art path are not kept by the service queue, so they go in the
        // bundle for setConfig to restore.
        if (oneShot) {
            outcicle.putString(INTENT_ART_PATH, artworkPath);
            outcicle.putParcelable(INTENT_META, oneShotMeta);
        }
        outcicle.putBoolean(INTENT_RECS_FETCHED, recsFetched);
        super.onSaveInstanceState(outcicle);
    }

    /**
     * Copies the service's mode and selection into fields; when the service is null or fails, the
     * previous flags stay as they were. For example key 13 sets isStation, picks the SESSION
     * layout and clears localMode.
     */
    private void getCreateState() {
        try {
            IRendadorPlaybackService svc = service;
            if (svc != null) {
                recMode = svc.getQueueAndRecMode();
                selectionKey = MediaPlaybackService.getSelectionKey();
                selection = MediaPlaybackService.getSelection();
                oneShot = (selectionKey == 8);
                isRadio = (selectionKey == 11);
                isSession = (selectionKey == 12);
                isStation = (selectionKey == 13);
                localMode = (selectionKey <= 7);
            } else {
                log.error("MediaPlaybackActivity.getState: null service");
            }
        } catch (Exception ex) {
            log.error("MediaPlaybackActivity.getState:", ex);
        }
        getTrackState();
    }
    
    /**
     * Seeking is off for radio and sessions, and for stations unless the user subscribes; for
     * example a subscriber on a station can seek, a free user cannot.
     */
    private void getStartState() {
        subscriber = user.isSubscriber();
        seekEnabled = !isRadio && !isSession && (!isStation || subscriber);
    }

    /**
     * Refreshes type, EQ support and share data; any type other than LOCAL counts as remote,
     * including a null type when the service was unavailable.
     */
    private void getTrackState() {
        IRendadorPlaybackService svc = service;
        if (svc != null) {
            try {
                trackType = svc.getTrackType();
                canEQ = svc.canEQ();
                shareData = svc.getShareData();
            } catch (Exception ex) {
                if (Logger.shouldSelectivelyLog()) {
                    log.error("MediaPlaybackActivity.getTrackState:", ex);
                }
            }
        } else {
            if (Logger.shouldSelectivelyLog()) {
                log.error("MediaPlaybackActivity.getTrackState: null service");
            }
        }
        streaming = (trackType == TrackType.STREAMING);
        remote = (trackType != TrackType.LOCAL);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Resetting clears a status the user dismissed in a previous visit.
        clearStatus();
        getStartState();
        initView();
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        f.addAction("com.rendador.intent.action.REMOUNT");
        f.addDataScheme("file");
        IntentFilter f1 = new IntentFilter();
        f1.addAction(SessionRec.NEW_RECS);
        // Registers for new-recommendation broadcasts; onStop unregisters and ignores failure if
        // registration never happened.
        registerReceiver(sessionListener, f1);

        MusicUtils.addListener(serviceListener);

        // The service-less path in onCreate has already called finish, so nothing more is set up.
        if (isFinishing()) {
            return;
        }
        if (AndroidUtil.getBooleanPref(this, "showRate", true)) {
            if (AndroidUtil.getIntPref(this, "playCount", 0) > RATE_THRESHOLD) {
                Update.createRateDialog(this).show();
                AndroidUtil.setBooleanPref(this, "showRate", false);
            }
        }

        // Swipe gestures on the artwork are on by default and can be turned off by preference.
        if (AndroidUtil.getBooleanPref(null, "enable_gestures", true)) {
            album.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
            album.setEnabled(true);
        } else {
            album.setOnTouchListener(null);
        }

        // Tips are posted rather than shown directly, so they run after visible is set and the
        // window is up.
        handler.sendEmptyMessage(MSG_INIT);
        visible = true;
    }
    
    /**
     * A changed layout type or a new data URI cannot be applied in place: the layout is fixed at
     * creation and one-shot URIs are only handled in onCreate, so the activity restarts with the
     * new intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (!checkService(null)) {
            finish();
            return;
        }
        getCreateState();
        Layout newType = Layout.getLayoutType(selectionKey);
        if ((newType != layoutType) || ((intent != null) && (intent.getData() != null))) {
            finish();
            startActivity((intent == null) ? new Intent(this, MediaPlaybackActivity.class) : intent);
            return;
        }
        setIntent(intent);
        if (intent != null) {
            setConfig(intent.getExtras());
        }
    }
    
    /**
     * Sends the original intent and saved state along so the wait screen can hand them back once
     * the service is up.
     */
    private boolean checkService(Bundle state) {
        service = MusicUtils.checkService();
        if (service == null) {
            Intent intent = new Intent(this, PlaybackWaitActivity.class);
            intent.putExtra("intent", getIntent());
            intent.putExtra("state", state);
            startActivity(intent);
            return false;
        }
        return true;
    }
    
    @Override
    public void startActivityForResult (Intent intent, int requestCode) {
    	// Every request started from this screen is tagged so the started activity can tell where
    	// it came from.
    	intent.putExtra("launchedByMPA", true);
    	super.startActivityForResult(intent, requestCode);
    }
    
    // called on the containing activity
    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode) {
        // Nothing is started; the child's extras only update the one-shot and recs-fetched state.
        if (intent != null) {
            setConfig(intent.getExtras());
        }
    }
    
    /**
     * A bundle missing a key leaves the art path and metadata null and recsFetched false.
     */
    private void setConfig(Bundle bundle) {
        if (bundle != null) {
            artworkPath = bundle.getString(INTENT_ART_PATH);
            oneShotMeta = bundle.getParcelable(INTENT_META);
            recsFetched = bundle.getBoolean(INTENT_RECS_FETCHED);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Track info and buttons are re-read on every resume, since the track may have changed
        // while paused.
        updateTrackInfo();
        setPauseButtonImage();
        setNextButtonState();
        setFaveButtonState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The layout cache is kept across rotation-driven recreation and dropped only when the
        // screen truly closes.
        if (isFinishing()) {
            Layout.clear();
        }
        if (inited) {
            synchronized (timerTasks) {
                for (TimerTask task : timerTasks) {
                    task.cancel();
                }
            }
            // Same lock as MSG_GET_RECS, so a pending recommendation request cannot use the client
            // while it is being closed.
            synchronized (rendaDorLock) {
                if (rendaDor != null) {
                    rendaDor.close(handler);
                    rendaDor = null;
                }
            }
            app.removeStatusListener(statusListener);
            user.removeListener(userListener);
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(curTitle);
        // Browse items for artist and album appear only when that value is known.
        if (view == songInfo) {
            if (!unknownArtist.equals(curArtist)) {
                menu.add(0, 27, 0, R.string.menu_from_artist);
            }
            if (!unknownAlbum.equals(curAlbum)) {
                menu.add(0, 28, 0, R.string.menu_from_album);
            }
        } else if (view == menuButton) {
            boolean startStation = true; 
            if (isSession) {
                try {
                    // In sessions the song-station item is hidden for tracks whose type is 1.
                    startStation = (service.getTrack().getType() != 1);
                } catch (Exception ex) {
                    log.error(ex);
                }
            }
            if (startStation) {
                menu.add(0, 61, 0, R.string.radio_context_song_station);
            }
            if (isSession || isStation) {
                menu.add(0, 63, 0, R.string.radio_context_love_fave);
                menu.add(0, 64, 0, R.string.radio_context_more_by_artist);
                menu.add(0, 65, 0, R.string.radio_context_history);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case 61:
                launchSongStation();
                handled = true;
                break;
            case 27:
                showByArtist();
                handled = true;
                break;
            case 28:
                showByAlbum();
                handled = true;
                break;
            case 65:
                launchHistory();
                handled = true;
                break;
            case 64:
                launchArtistHub();
                handled = true;
                break;
            case 63:
                favorite();
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onContextItemSelected(item);
    }
    
    /**
     * In local mode it searches stations by the current title; otherwise only a Rhapsody track can
     * seed a station. The spinner shows while the worker runs and stationListener closes it.
     */
    private void launchSongStation() {
        try {
            RhapsodyWorker worker = RhapsodyWorker.getInstance();
            if (localMode) {
                showDialog(DIALOG_PROGRESS);
                worker.searchStation(this, Server.PlaylistType.SONG_STATION, curTitle, stationListener);
            } else {
                Track track = service.getTrack();
                if (track instanceof RhapsodyTrack) {
                    showDialog(DIALOG_PROGRESS);
                    com.rendador.rhapsody.data.Station station =
                            new com.rendador.rhapsody.data.Station((RhapsodyTrack)track);
                    worker.createAndPlayStation(this, station, stationListener);
                } else {
                    log.error(getClass(), "launchSongStation: for non-Rhapsody track " + track);
                }
            }
        } catch (Exception ex) {
            log.error(ex);
        }
    }
    
    /**
     * Only Rhapsody tracks with a vendor artist id open the hub; anything else does nothing.
     */
    private void launchArtistHub() {
        try {
            Track track = service.getTrack();
            if (track instanceof RhapsodyTrack) {
                String artistId = track.getVendorArtistId();
                if (artistId != null) {
                    Intent intent = new Intent(this, ArtistHub.class);
                    intent.putExtra("tlaArtist", new Artist(artistId, track.getArtist()));
                    startActivity(intent);
                }
            }
        } catch (Exception ex) {
            log.error(ex);
        }
    }
    
    private void launchHistory() {
        Intent intent = new Intent(this, HistoryActivity.class);
        intent.putExtra("blaTitle", getString(R.string.radio_menu_history));
        startActivity(intent);
    }
    
    /**
     * The gsid is recorded locally whatever the track type, and the button state is then
     * refreshed.
     */
    private void favorite() {
        try {
            Track track = service.getTrack();
            if (track instanceof RhapsodyTrack) {
                RhapsodyWorker worker = RhapsodyWorker.getInstance();
                worker.addToFavorites(this, track.getId(), RhapsodyServer.FavoritesList.LOVE);
            }
            favorited.add(track.getGsid());
        } catch (Exception ignore) {
        }
        setFaveButtonState();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MusicUtils.makeStandardMenu(this, menu, false, true, false);
        // A view-queue action bar item stands in for the queue button when the layout has none,
        // except for key 11.
        if ((selectionKey != 11) && (queueButton == null)) {
            menu.add(0, 13, 0, R.string.view_queue).
                     setIcon(RendaDorR.drawable.ic_action_list).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        int order = 1;
        menu.add(0, 39, order++, R.string.eq_menu).
                 setIcon(RendaDorR.drawable.ic_action_eq).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (!isRadio) {
            // Shuffle and repeat move into the menu only for recommended tracks, where their
            // on-screen buttons become like and dislike; they are removed again when the track is
            // not a recommendation.
            boolean inMenu = (menu.findItem(32) != null);
            if (trackIsRec) {
                if (!inMenu) {
                    menu.add(0, 32, order++, R.string.shuffle_menu).
                             setIcon(RendaDorR.drawable.ic_action_shuffle).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    menu.add(0, 33, order++, R.string.repeat_menu).
                             setIcon(RendaDorR.drawable.ic_action_repeat).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            } else {
                if (inMenu) {
                    menu.removeItem(32);
                    menu.removeItem(33);
                }
            }
        }
        // The recommendation toggle item uses the title and enabled state last computed by
        // setNewMusicButton.
        if (recsEnabled) {
            menu.add(0, 66, order++, recsTitle).
                     setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Dynamic items are removed first and then re-added to match the current state, so
        // repeated preparation never duplicates them.
        for (int item : dynamicMenuItems) {
            menu.removeItem(item);
        }
        if (config.doFullMenu()) {
            int order = 200;
            menu.add(0, 58, order++, R.string.sleep_timer).
                    setIcon(R.drawable.ic_menu_timer);
            // The share item is added only when data exists and the layout has no share button.
            if ((shareData != null) && (shareButton == null)) {
                menu.add(0, 24, 4, R.string.share_item).
                         setIcon(RendaDorR.drawable.ic_action_share).
                         setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            // Library editing items apply only to queue playback in mode 0, not to one-shot
            // playback or recommendation mode.
            if (!oneShot && (recMode == 0)) {
                if (canIdentify) {
                    menu.add(0, 30, order++, R.string.identify).
                            setIcon(RendaDorR.drawable.ic_menu_search);
                }
                menu.add(0, EDIT_TAGS, order++, R.string.edit_tags).
                        setIcon(RendaDorR.drawable.ic_menu_tags);
                menu.add(0, RETRY_ART, order++, R.string.retry_art).
                        setIcon(RendaDorR.drawable.ic_menu_artwork);
                SubMenu sub = menu.addSubMenu(0, 1, order++, R.string.add_to_playlist_menu).
                                   setIcon(RendaDorR.drawable.ic_menu_add);
                MusicUtils.makePlaylistMenu(this, sub);
                menu.add(0, 10, order++, R.string.delete_item).
                        setIcon(RendaDorR.drawable.ic_menu_delete);
                if (AndroidUtil.hasTelephony()) {
                    menu.add(0, USE_AS_RINGTONE, order++, R.string.ringtone_menu_short).
                            setIcon(RendaDorR.drawable.ic_menu_set_as_ringtone);
                }
                menu.add(0, 27, order++, R.string.menu_by_artist);
                menu.add(0, 28, order++, R.string.menu_by_album);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        Help.Topic helpTopic;
        // Help opens the external-playback topic in mode 1 and the general one otherwise.
        if (recMode == 1) {
            helpTopic = Help.Topic.PLAYBACK_EXT;
        } else {
            helpTopic = Help.Topic.PLAYBACK;
        }
        if (MusicUtils.handleStandardMenu(item, this, helpTopic)) {
            return true;
        }
        boolean handled = false;
        switch (item.getItemId()) {
            // Adds the current track to the playlist id carried in the menu item's intent.
            case 3:
                int[] list = new int[1];
                list[0] = MusicUtils.getCurrentAudioId();
                int playlist = item.getIntent().getIntExtra("playlist", 0);
                MusicUtils.addToPlaylist(this, list, playlist);
                handled = true;
                break;
            // The new playlist's id comes back in onActivityResult under request code 4.
            case 4:
                Intent intent = new Intent();
                intent.setClass(this, CreatePlaylist.class);
                startActivityForResult(intent, 4);
                handled = true;
                break;
            case 27:
                showByArtist();
                handled = true;
                break;
            case 28:
                showByAlbum();
                handled = true;
                break;
            case 66:
                // Reuses the button listeners with a null view, which they do not read.
                newMusicListener.onClick(null);
                handled = true;
                break;
            case 13:
                queueListener.onClick(null);
                handled = true;
                break;
            case 30:
                identify();
                handled = true;
                break;
            case USE_AS_RINGTONE:
                if (service != null) {
                    try {
                        MusicUtils.setRingtone(this, service.getAudioId());
                    } catch (RemoteException ex) {

                    }
                }
                handled = true;
                break;
                
            case 39:
                eqListener.onClick(null);
                handled = true;
                break;
                
            // Hands the current track to DeleteItems; on success onActivityResult rates the
            // deleted track.
            case 10:
                list = new int[1];
                list[0] = curAudioId;
                Bundle b = new Bundle();
                b.putString("description", curTitle);
                b.putInt("type", 0);
                b.putIntArray("items", list);
                intent = new Intent();
                intent.setClass(this, DeleteItems.class);
                intent.putExtras(b);
                startActivityForResult(intent, 10);
                handled = true;
                break;
                
            case 32:
                toggleShuffle(trackIsRec);
                handled = true;
                break;
                
            case 33:
                toggleRepeatMode(trackIsRec);
                handled = true;
                break;
                
            // Shows the spinner, drops the cached art for this track and asks the service to fetch
            // again; the result arrives as an ALBUM_ART event.
            case RETRY_ART:
                setArtwork(null);
                AlbumArt.invalidateAlbumArtCache(curAudioId);
                MusicUtils.requestArt();
                handled = true;
                break;
                
            case EDIT_TAGS:
                intent = new Intent();
                intent.setClass(this, TagEditor.class);
                intent.putExtra("id", MusicUtils.getCurrentAudioId());
                startActivityForResult(intent, EDIT_TAGS);
                handled = true;
                break;
                
            case 24:
                share();
                handled = true;
                break;
        }
        return handled;
    }

    private void showByArtist() {
        Intent intent = new Intent(this, TrackBrowserActivity.class);
        intent.putExtra("artist", MusicUtils.getCurrentArtistId());
        startActivity(intent);
    }

    private void showByAlbum() {
        long id = MusicUtils.getCurrentAlbumId();
        Intent intent = new Intent(this, TrackBrowserActivity.class);
        intent.putExtra("album", id);
        // For compilations the artist filter is left out so the whole album is listed.
        if (!MusicUtils.isCompilation(id)) {
            intent.putExtra("artist", MusicUtils.getCurrentArtistId());
        }
        startActivity(intent);
    }
    
    private void share() {
        final ShareData data = shareData;
        if (data != null) {
            // Long URLs are shortened off the UI thread behind the spinner; if shortening fails
            // the original URL is shared. The data object is updated in place, and it is the same
            // object that shareData holds.
            if (data.isLongUrl()) {
                showDialog(DIALOG_PROGRESS);
                new ShareWorker() {
                    @Override
                    protected void process() {
                        String newUrl = Web.shortenUrl(data.getUrl());
                        // A canceled worker posts nothing, so cancelling the spinner also
                        // suppresses the chooser.
                        if (!canceled) {
                            if (newUrl != null) {
                                String oldUrl = data.getUrl();
                                data.setUrl(newUrl);
                                data.setMsg(data.getMsg().replace(oldUrl, newUrl));
                            }
                            handler.sendMessage(Message.obtain(handler, MSG_SHARE, data));
                        }
                    }
                }.start();
            } else {
                ShareChooser.show(getSupportActionBar().getThemedContext(), data.getMsg(), data.getUrl());
            }
        }
    }

    private void identify() {
        // One-shot playback passes its own core metadata, since the track is not in the library.
        MusicUtils.identify(
            null,
            oneShot ? new CoreMetaData(oneShotMeta.getCore()) : null,
            activity,
            -1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != RESULT_OK) {
            return;
        }
        
        switch (requestCode) {
            
            // After a successful delete the track is also rated NOT_HERE so recommendations drop
            // it; this needs the client, the result intent and the service.
            case 10:
                if (resultCode == RESULT_OK) {
                    RendaDorClient rendaDor = this.rendaDor;
                    if (rendaDor != null) { 
                        if (intent != null && service != null) {
                            int[] items = intent.getIntArrayExtra("items");
                            if (items != null && items.length != 0) {
                                int id = items[0];
                                try {
                                    service.rateLocalTrack(id, EnumRatingValue.NOT_HERE);
                                } catch (RemoteException e) {
                                    log.error("MediaPlaybackActivity.onActivityResult: remote exception making rating");
                                }
                            }
                        }
                    }
                }
                break;
                
            case EDIT_TAGS:
                updateTrackInfo();
                break;
            
            case 4:
                // The new playlist id is the last path segment of the returned action URI; for
                // example a URI ending in 7 adds the current track to playlist 7.
                Uri uri = Uri.parse(intent.getAction());
                if (uri != null) {
                    int[] list = new int[1];
                    list[0] = MusicUtils.getCurrentAudioId();
                    int playlist = Integer.parseInt(uri.getLastPathSegment());
                    MusicUtils.addToPlaylist(this, list, playlist);
                }
                break;
                
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
                doPauseResume();
                handled = true;
                break;
                
            case KeyEvent.KEYCODE_S:
                toggleShuffle(trackIsRec);
                handled = true;
                break;
                
            case KeyEvent.KEYCODE_R:
                toggleRepeatMode(trackIsRec);
                handled = true;
                break;
                
            case KeyEvent.KEYCODE_BACK:
                // In mode 1 Back switches to local playback instead of leaving the screen.
                if (recMode == 1) {
                    setMode(true);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
    /**
     * The offset grows with hold time: under 5000 ms it is 10 times the hold, after that 50000
     * plus 40 times the excess. For example 2000 ms gives 20 s and 7000 ms gives 130 s.
     */
    private void scanBackward(int repcnt, long delta) {
        if (service == null) {
            return;
        }
        try {
            if (repcnt == 0) { // first event
                startSeekPos = service.position();
                lastSeekEventTime = 0;
            } else {
                long l = (delta < 5000) ? delta * 10 : 50000 + (delta - 5000) * 40;
                long newpos = startSeekPos - l;
                // Crossing the start goes to the previous track and carries the excess into it;
                // for example start 3000, offset 20000 and a 180000 previous track give position
                // 163000.
                if (newpos < 0) {
                    service.prev();
                    long duration = service.duration();
                    startSeekPos += duration;
                    newpos += duration;
                }
                // Seeks fire only when the offset has grown more than 250 past the last seek, or
                // on the final event; remote tracks seek only on the final event and otherwise
                // just move the displayed target.
                if (((l - lastSeekEventTime) > 250) || (repcnt < 0)){
                    if (!remote || repcnt < 0) {
                        seek(newpos);
                    }
                    lastSeekEventTime = l;
                }
                seekTarget = newpos;
                setProgress();
            }
        } catch (RemoteException ex) {
        }
    }
    
    /**
     * Same offset curve as scanBackward, running forward from the captured start position.
     */
    private void scanForward(int repcnt, long delta) {
        if (service == null) {
            return;
        }
        try {
            if (repcnt == 0) { // first event
                startSeekPos = service.position();
                lastSeekEventTime = 0;
            } else {
                long l = (delta < 5000) ? delta * 10 : 50000 + (delta - 5000) * 40;
                long newpos = startSeekPos + l; 
                long duration = service.duration();
                // Passing the end skips to the next track and subtracts this track's length from
                // both values; for example start 170000 with offset 20000 on a 180000 track lands
                // at 10000 in the next one.
                if (newpos >= duration) {
                    service.next();
                    startSeekPos -= duration;
                    newpos -= duration;
                }
                if (((l - lastSeekEventTime) > 250) || (repcnt < 0)){
                    if (!remote || repcnt < 0) {
                        seek(newpos);
                    }
                    lastSeekEventTime = l;
                }
                seekTarget = newpos;
                setProgress();
            }
        } catch (RemoteException ex) {
        }
    }

    /**
     * Records the target first so setProgress shows it until playback reaches it; remote seeks
     * usually buffer, so the play button is refreshed to show the spinner.
     */
    private void seek(long pos) {
        IRendadorPlaybackService svc = service;
        if (svc != null) {
            seekTarget = pos;
            try {
                svc.seek(pos);
            } catch (Exception ignore) {
            }
            if (remote) {
                setPauseButtonImage();
            }
        }
    }
    
    /**
     * Ends a seek gesture so setProgress goes back to the real position.
     */
    private void seekStopped() {
        userSeeking = false;
        seekTarget = -1;
    }
    
    private void doPauseResume() {
        try {
            IRendadorPlaybackService svc = service;
            if (svc != null) {
                // A remote track that is buffering and not playing is stopped, which cancels
                // buffering; otherwise play and pause toggle.
                if (remote && svc.isBuffering()) {
                    if (!svc.isPlaying()) {
                        svc.stop();    // cancel progress
                    }
                } else {
                    if (svc.isPlaying()) {
                        svc.pause();
                    } else {
                        svc.play();
                    }
                }
                setProgress();
                setPauseButtonImage();
            }
        } catch (RemoteException ex) {
        }
    }
    
    private void toggleShuffle(boolean notify) {
        IRendadorPlaybackService service = this.service;
        try {
            if ((service != null)) {
                boolean enable = !service.isShuffleEnabled();
                service.setShuffleEnabled(enable);
                setShuffleButtonImage(enable);
                if (notify) {
                    showToast(enable ? R.string.shuffle_on : R.string.shuffle_off);
                }
            }
        } catch (RemoteException ex) {
        }
    }

    private void toggleRepeatMode(boolean notify) {
        // The service returns the new mode; 2 announces repeat all, 1 repeat song and any other
        // value off.
        int mode = MusicUtils.toggleRepeatMode();
        if (notify) {
            showToast((mode == 2) ? R.string.repeat_all : 
                    (mode == 1) ? R.string.repeat_song :
                    R.string.repeat_off);
        }
    }
    
    private void showToast(int resid) {
        showToast(getText(resid), false);
    }
    
    private void showToast(CharSequence msg) {
        showToast(msg, false);
    }
    
    private void showToast(int resid, boolean isLong) {
        showToast(getText(resid), isLong);
    }
    
    /**
     * One shared toast so rapid messages replace each other instead of queueing.
     */
    private Toast toast;
    
    /**
     * Messages are dropped while not visible, so background events never toast.
     */
    private void showToast(CharSequence msg, boolean isLong) {
        if (!visible) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(msg);
        toast.setDuration(isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
    }
    
    /**
     * Handles a URI opened from outside. file and content URIs are local; if MusicUtils.playFile
     * takes the URI nothing more happens here. Any other scheme is treated as remote, with
     * optional metadata in the intent.
     */
    private void checkOneShot(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            String uripath = uri.toString();
            if ((uripath == null) || (uripath.length() <= 0)) {
                return;
            }
            MetaData meta = null;
            String path = null;
            String artworkPath = null;
            boolean local = false;
            boolean file = false;
            String scheme = uri.getScheme();
            file= ContentResolver.SCHEME_FILE.equals(scheme);
            local = file || ContentResolver.SCHEME_CONTENT.equals(scheme);
            
            if (local) {
                if (MusicUtils.playFile(this, uri, false)) {
                    // all set
                } else if (file) {
                    // File URIs use their path for playback and for embedded art; content URIs
                    // play by their full string.
                    path = uri.getPath();
                    artworkPath = path;
                } else {
                    path = uripath;
                }
            } else {
                path = uri.toString();
                meta = intent.<MetaData>getParcelableExtra(INTENT_META);
                if (meta != null) {
                    artworkPath = meta.getArtworkUrl();
                }
            }
            
            if (path != null) {
                // Without given metadata a placeholder is built with unknown artist and album; the
                // title is the file name for file URIs and the unknown-song string otherwise.
                if (meta == null) {
                    File f = new File(path);
                    meta = new MetaData(
                                    unknownArtist,
                                    unknownAlbum,
                                    file
                                          ? f.getName() 
                                          : getString(R.string.unknown_song_name),
                                        -1,
                                        -1L,
                            -1, -1L, 0L, 0, 0,
                            path, true, true, true);
                }
                this.oneShotMeta = meta;
                // Mode 2 and the oneShot flag take the screen out of queue behaviour: no
                // recommendation fetches, disabled queue controls, and closing at playback end.
                recMode = 2;
                oneShot = true;

                try {
                    IRendadorPlaybackService svc = service;
                    svc.setMeta(meta);
                    svc.setSelection(meta.getTitle());
                    svc.setPlaylistId(-1);
                    // Local files open synchronously so the duration can be read at once; remote
                    // URIs open asynchronously and get their duration from the
                    // ASYNC_OPEN_SUCCEEDED event.
                    if (local) {
                        svc.openfile(path);
                        svc.play();
                        meta.setDuration(svc.duration());
                    } else {
                        svc.openAsync(path);
                    }
                } catch (Exception ex) {
                    showToast(R.string.playback_failed, true);
                }
                
                this.artworkPath = artworkPath;
                getOneShotArtwork();
            }
        }
    }
    
    /**
     * With no art path the default art shows at once; otherwise the spinner shows while a
     * background thread fetches art (URLs starting with http, which includes https) or extracts it
     * from the file, using the default art when that fails.
     */
    private void getOneShotArtwork() {
        final String artworkPath = this.artworkPath;
        if (artworkPath == null) {
            setArtwork(defaultArt);
        } else {
            setArtwork(null);
            new LowPriThread() {
                @Override
                public void run() {
                    Bitmap art = null;
                    try {
                        if (artworkPath.startsWith("http")) {
                            art = AlbumArt.getArtFromNet(Uri.parse(artworkPath));
                        } else {
                            art = AlbumArt.extractArtwork(artworkPath);
                        }
                    } catch (Exception e) {
                    }
                    
                    if (art == null) {
                        art = defaultArt;
                    }
                    final Bitmap bmp = art;
                    // The bitmap is applied on the UI thread since the view may only be touched
                    // there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setArtwork(bmp);
                        }
                    });
                }
            }.start();
        }
    }
    
    private void setRepeatButtonImage() {
        // While the button rates, its image is left alone; setRatingButtons draws the like icon
        // instead.
        if ((repeatOrLikeButton != null) && !trackIsRec) {
            MusicUtils.setRepeatButton(repeatOrLikeImage, repeatSong);
        }
    }
    
    private void setShuffleButtonImage() {
        try {
            setShuffleButtonImage(service.isShuffleEnabled());
        } catch (Exception ignore) {
        }
    }
    
    private void setShuffleButtonImage(boolean enabled) {
        if ((shuffleOrDislikeButton != null) && !trackIsRec) {
            // One-shot playback always shows shuffle off, whatever the service reports.
            int resid = (enabled && !oneShot) ? RendaDorR.drawable.ic_mp_shuffle_on_btn : RendaDorR.drawable.ic_mp_shuffle_off_btn;
            shuffleOrDislikeButton.setImageResource(resid);
        }
    }
    
    private TextView statusView;
    private ImageView playButton;
    private RepeatingImageButton prevButton;
    private RepeatingImageButton nextButton;
    
    private RhapsodyUser user;
    
    private void setPauseButtonImage() {
        try {
            IRendadorPlaybackService svc = service;
            // Remote buffering swaps the play button for a spinner; any failure, including a null
            // service, leaves the button as it was.
            if ((playProgress != null) && remote && svc.isBuffering()) {
                playProgress.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
            } else {
                int resid;
                if (svc.isPlaying()) {
                    // A playing stream shows stop instead of pause, because it cannot be paused.
                    resid = (streaming) ? RendaDorR.drawable.ic_media_stop : RendaDorR.drawable.ic_media_pause;
                } else {
                    resid = RendaDorR.drawable.ic_media_play;
                }
                
                playButton.setImageResource(resid);
                playButton.setVisibility(View.VISIBLE);
                if (playProgress != null) {
                    playProgress.setVisibility(View.GONE);
                }
            }
        } catch (Exception ignore) {
        }
    }
    
    private void setNextButtonState() {
        // Skip is only offered in local mode and on stations.
        nextButton.setEnabled(localMode || isStation);
    }
    
    private void setFaveButtonState() {
        if (faveButton != null) {
            boolean faved = favorited.contains(curGsid);
            faveButton.setSelected(faved);
            // Once favorited, the button is disabled, so unfavoriting is not possible from here.
            faveButton.setEnabled(!faved);
        }
    }
    
    /**
     * Removing pending refreshes before sending keeps one refresh in flight; a negative delay ends
     * the loop.
     */
    private void queueNextRefresh(long delay) {
        if (delay >= 0) {
            Message msg = handler.obtainMessage(MSG_REFRESH);
            handler.removeMessages(MSG_REFRESH);
            handler.sendMessageDelayed(msg, delay);
        }
    }
    
    private long setProgress() {
        long delay = -1;
        if (hasProgress && (service != null)) {
        	try {
        		long curpos = service.position();
                long seekTarget = this.seekTarget;
        		// The seek target is shown while playback is still 1500 ms or more away from it,
        		// or while a remote drag is in progress; once within range the seek ends. For
        		// example target 60000 with position 59200 ends the seek and shows 59200.
        		if (((seekTarget >= 0) && (Math.abs(curpos - seekTarget) >= 1500))
        				|| (remote && userSeeking)) {
        		    curpos = seekTarget;
                } else if (seekTarget >= 0) {
                    seekStopped();
        		}
        		if ((curpos < 0) || (duration <= 0)) {
        			currentTime.setText(R.string.duration_blank);
        			progressBar.setProgress(0);
        		} else {
        			currentTime.setText(MusicUtils.makeTimeString(curpos / 1000));
	    			int progress = (int)curpos;
	    			if (lastProgress != progress) {
		    			lastProgress = progress;
	        			progressBar.setProgress(progress);
	    			}
        		}
        		// Schedules the next refresh on the next whole-second boundary; for example
        		// position 12345 gives 655 ms. A failure retries after a full second.
        		delay = 1000 - (curpos % 1000);
        	} catch (Exception ex) {
                if (Logger.shouldSelectivelyLog()) {
                    log.error(ex);
                }
        		delay = 1000;
        	}
        }
        return delay;
    }
    
    
    private void showAlbumProgress(boolean showProgress) {
        if (showProgress) {
            album.setVisibility(View.INVISIBLE);
            albumArtProgress.setVisibility(View.VISIBLE);
        } else {
            albumArtProgress.setVisibility(View.GONE);
            album.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null means art is on its way: the default image goes under a spinner. A bitmap already shown
     * is not scaled again.
     */
    private void setArtwork(Bitmap bm) {
        if (bm == null) {
            clearArtwork();
            showAlbumProgress(true);
        } else {
            if (bm != curArt) {
                curArt = bm;
                album.setImageBitmap(MusicUtils.scaleBitmap(bm, albumArtSize, false));
            }
            showAlbumProgress(false);
        }
    }
    
    private void clearArtwork() {
        if (curArt != defaultArt) {
            curArt = defaultArt;
            album.setImageBitmap(defaultArt);
        }
    }

    /**
     * Play-state, queue-change and metadata events break out of the switch to the full refresh at
     * the end; every other event returns after its own handling.
     */
    private void handleMediaEvent(MusicUtils.MediaEvent event, MediaData data) {
        switch (event) {
            case PLAYSTATE_CHANGED:
            case QUEUE_CHANGED:
                break;
                
            case META_CHANGED:
                // A new track invalidates the old buy URL; the info request answers with a later
                // SONG_INFO event.
                if (buyButton != null) {
                    buyButton.setTag(null);
                    try {
                        service.requestInfo();
                    } catch (Exception ex) {
                        log.error(ex);
                    }
                }
                break;
                
            case PLAYBACK_COMPLETE:
                // One-shot screens close when their single item finishes.
                if (oneShot) {
                    finish();
                    return;
                }
                setPauseButtonImage();
                setNextButtonState();
                seekStopped();
                return;
                
            case QUEUE_RELOADED:
                if (visible) {
                    try {
                        // Restoring a queue also refreshes the one-shot duration, since it may
                        // have been unknown when playback started.
                        if (oneShotMeta != null) {
                            IRendadorPlaybackService svc = service;
                            if (svc != null) {
                                oneShotMeta.setDuration(service.duration());
                            }
                        }
                        updateTrackInfo();
                        queueNextRefresh(setProgress());
                        setPauseButtonImage();
                        setNextButtonState();
                        setFaveButtonState();
                    } catch (Exception ex) {
                        log.error(ex);
                    }
                }
                return;
                
            case QUEUE_CLOSED:
                // In mode 1 a closed queue drops back to local mode when visible; in other modes
                // there is nothing left to show and the screen closes.
                if (recMode == 1) {
                    if (visible) {
                        setMode(true, true);
                    }
                } else {
                    finish();
                }
                return;
                
            case ASYNC_OPEN_STARTED:
                seekStopped();
                setPauseButtonImage();
                return;
                
            case ASYNC_OPEN_SUCCEEDED:
                setPauseButtonImage();
                if (oneShotMeta != null) {
                    oneShotMeta.setDuration(data.meta.getDuration());
                }
                return;
                
            case ASYNC_OPEN_FAILED:
                setPauseButtonImage();
                if (visible) {
                    showToast(getString(R.string.server_song_error), true);
                }
                return;
                
            case ART_REQUESTED:
                setArtwork(null);
                return;
                
            case ALBUM_ART:
                try {
                    setArtwork(service.getArtwork());
                } catch (RemoteException ex) {
                    log.error(ex);
                }
                return;
            
            case SONG_INFO:
                checkInfo(data.info);
                return;
                
            case STOPPED:
                finish();
                return;
                
            default:
                return;
        }
        // The full refresh uses the event's metadata, which these three events are expected to
        // carry.
        MetaData meta = data.meta;
        
        updateTrackInfo(meta);
        seekStopped();
        setPauseButtonImage();
        setNextButtonState();
        setFaveButtonState();
        queueNextRefresh(setProgress());
        // The default-art flag resets the image right away instead of waiting for an art event.
        if (meta.isDefaultArt()) {
            clearArtwork();
        }
    }

    /**
     * Rebuilds the text lines and progress limits from one metadata object. Local tracks missing
     * tags that can be identified show as unidentified in the alert colour and queue the untagged
     * prompt; otherwise the line shows the artist, or the album when the artist is null, and is
     * hidden when both are null.
     */
    private void updateTrackInfo(MetaData meta) {
        getTrackState();
        
        if (shareButton != null) {
            shareButton.setEnabled(shareData != null);
        }
        
        duration = meta.getDuration();
        if (hasProgress) {
            // Durations are truncated to int for the bar, which shares the millisecond scale with
            // setProgress.
            int dur = (int)duration;
            progressBar.setMax(dur);
            totalTime.setText(MusicUtils.makeTimeString(dur / 1000));
        }
        curAudioId = (int)meta.getTrackId();
        curGsid = meta.getGsid();
        curPath = meta.getPathname();
        setRatingButtons();
        String artistAlbum;
        boolean showIdentify = false;
        if (config.doIdentify()) {
            if (trackType == TrackType.LOCAL) {
                unidentified = meta.isMissingTags();
                canIdentify = (curPath != null) && SongIdentifier.isSupported(curPath);
                showIdentify = unidentified && canIdentify;
            }
        }
        if (showIdentify) {
            curArtist = unknownArtist;
            curAlbum = unknownAlbum;
            artistAlbum = getString(R.string.unidentified_song);
        } else {
            curArtist = meta.getArtist();
            curAlbum = meta.getAlbum();
            if (curArtist == null) {
                if (curAlbum == null) {
                    artistName.setVisibility(View.GONE);
                    artistAlbum = null;
                } else {
                    artistAlbum = curAlbum;
                }
            } else {
                artistAlbum = curArtist;
            }
        }
        curTitle = meta.getTitle();
        if (artistAlbum != null) {
            artistName.setVisibility(View.VISIBLE);
            artistName.setText(artistAlbum);
        }
        trackName.setText(curTitle);
        ColorStateList color;
        if (showIdentify) {
            color = songInfoColorUnidentified;
            handler.sendMessage(handler.obtainMessage(MSG_UNTAGGED_SONG));
        } else {
            color = songInfoColor;
        }
        artistName.setTextColor(color);
        // Refreshes the buy button from its stored tag, and invalidating the menu makes
        // onPrepareOptionsMenu pick up the new identify and share state.
        checkInfo(null);
        invalidateOptionsMenu();
    }
    
    /**
     * One-shot playback reads its stored metadata; otherwise metadata and song info come from the
     * service. The buy tag is cleared before checkInfo, so without fresh info the buy button ends
     * up disabled.
     */
    private void updateTrackInfo() {
        MetaData meta = null;
        SongInfo info = null;
        if (oneShot) {
            meta = oneShotMeta;
        } else {
            IRendadorPlaybackService s = service;
            if (s != null) {
                try {
                    meta = s.getMeta();
                    info = s.requestInfo();
                } catch (RemoteException ex) {
                    log.error("MediaPlaybackActivity.updateTrackInfo: service error: ", ex);
                }
            }
        }
        if (meta != null) {
            updateTrackInfo(meta);
        }
        if (buyButton != null) {
            buyButton.setTag(null);
        }
        checkInfo(info);
    }
    
    private void checkInfo(SongInfo info) {
        if (buyButton != null) {
            // Buy appears only on radio or in mode 1; without new info the stored tag is reused.
            // It stays visible but is disabled with no URL, an unidentified song or an unknown
            // artist.
            if (!isRadio && (recMode != 1)) {
                buyButton.setVisibility(View.GONE);
            } else {
                String buyUrl;
                if (info == null) {
                    buyUrl = (String)buyButton.getTag();
                } else {
                    buyUrl = info.getBuyURL();
                }
                boolean visible = !((buyUrl == null) || (buyUrl.length() == 0)
                        || unidentified || (unknownArtist.equals(curArtist)));
                buyButton.setEnabled(visible);
                buyButton.setTag(buyUrl);
                buyButton.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Returns a fresh String from the shared builder, so results from earlier calls stay valid.
     */
    private String format(String fmt, Object... objs) {
        formatsb.setLength(0);
        format.format(fmt, objs);
        return format.toString();
    }
    
    /**
     * Takes the client only if none exists, under the same lock as onDestroy's release.
     */
    private void initRendaDor() {
        libLoaded = app.isLibLoaded();
        synchronized (rendaDorLock) {
            if (rendaDor == null) {
                rendaDor = RendaDorClient.getInstance(this, handler);
            }
        }
        app.addStatusListener(statusListener);
    }
    
    /**
     * String id for the recommendation toggle, computed in setNewMusicButton and read in
     * onCreateOptionsMenu.
     */
    private int recsTitle;
    
    private void setRatingButtons() {
        if ((shuffleOrDislikeButton != null) && (service != null)) {
            try {
                Track track = service.getTrack();
                if (track != null) {
                    if (isRadio) {
                        Source source = track.getSource();
                        if (source instanceof Station) {
                            boolean fave = ((Station)source).isInFavorites();
                            trackIsFave = fave;
                            shuffleOrDislikeButton.setSelected(fave);
                        } else {
                            log.error(getClass(), "setRatingButtons: isRadio but track isn't a station: " + track);
                        }
                    } else {
                        Server.TrackRating rating;
                        // Session and station tracks are always rated; queue tracks only when the
                        // service marks them as recommendations.
                        boolean trackIsRec = isSession || isStation || service.isRec();
                        boolean disEnable = false;
                        boolean repEnable = false;
                        boolean disSelected = false;
                        boolean repSelected = false;
                        if (trackIsRec) {
                            rating = track.getRating();
                            // An implied rating enables both buttons with none selected; a
                            // positive one selects like and leaves only dislike active, a negative
                            // one the reverse, and a neutral one enables both.
                            if (rating.implied) {
                                disEnable = true;
                                repEnable = true;
                            } else {
                                EnumRatingValue ratingValue = rating.rating;
                                if (ratingValue.isPositive()) {
                                    repSelected = true;
                                    disEnable = true;
                                } else if (ratingValue.isNegative()) {
                                    disSelected = true;
                                    repEnable = true;
                                } else {
                                    repEnable = true;
                                    disEnable = true;
                                }
                            }
                        }
                        // A change in rec status rebuilds the menu, since onCreateOptionsMenu adds
                        // or removes shuffle and repeat based on it.
                        boolean changing = (this.trackIsRec != trackIsRec);
                        this.trackIsRec = trackIsRec;
                        if (trackIsRec) {
                            repeatOrLikeImage.setImageResource(RendaDorR.drawable.ic_rate_like);
                            repeatSong.setVisibility(View.GONE);
                            repeatOrLikeButton.setEnabled(repEnable);
                            repeatOrLikeButton.setSelected(repSelected);
                            shuffleOrDislikeButton.setImageResource(RendaDorR.drawable.ic_rate_dislike);
                            shuffleOrDislikeButton.setEnabled(disEnable);
                            shuffleOrDislikeButton.setSelected(disSelected);
                        } else {
                            setShuffleButtonImage();
                            setRepeatButtonImage();
                        }
                        if (changing) {
                            invalidateOptionsMenu();
                        }
                    }
                } else {
                    // Without a track the buttons go back to shuffle and repeat.
                    this.trackIsRec = false;
                    setShuffleButtonImage();
                    setRepeatButtonImage();
                }
            } catch (Exception ex) {
                log.error(getClass(), "setRatingButtons", ex);
            }
        }
    }
    
    private void setMode(boolean toLocal) {
        setMode(toLocal, false);
    }
    
    private void setMode(boolean toLocal, boolean force) {
        // recLock keeps the mode change from interleaving with rec-change handling, which reads
        // recMode under the same lock.
        synchronized(recLock) {
            recMode = (toLocal ? 0 : 1);
            try {
                service.setNowPlayingMode(recMode);
            } catch (RemoteException ex) {
                log.error(ex);
            }
        }
        setNewMusicButton();
    }
    
    private void setNewMusicButton() {
        boolean local = (recMode == 0);
        // The title names the mode the button switches to. It is enabled only in local mode, and
        // from mode 0 only when recommendations are on and the client has external ones.
        recsTitle = local ? R.string.new_music : R.string.local_music;
        recsEnabled = localMode &&
                          (!local || 
                              (MediaPlaybackService.isRecsEnabled()
                                   && rendaDor.haveExternalRecs()));
        if (newMusicButton != null) {
            newMusicButton.setText(recsTitle);
            newMusicButton.setEnabled(recsEnabled);
        } else {
            invalidateOptionsMenu();
        }
    }
    
    private void clearStatus() {
        statusView.setText("");
        statusOff = false;
    }
    
    /**
     * A null argument advances the rotation; a list replaces the lines. With several lines each
     * shows for STATUS_DELAY and wraps to the start, so three lines cycle every 15 s.
     */
    private void setStatus(List<String> newStatus) {
        if (newStatus == null) {
            statusIndex++;
        } else {
            status = newStatus;
        }
        String msg = null;
        if (hasStatus && (status != null)) {
            int len = status.size();
            if (len != 0) {
                if (statusIndex >= len) {
                    statusIndex = 0;
                }

                msg = status.get(statusIndex);
                if (len > 1) {
                    handler.removeMessages(MSG_STATUS);
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_STATUS, null), STATUS_DELAY);
                }
            }
        }
        if ((msg != null) && !statusOff) {
            statusView.setText(status.get(statusIndex));
            statusView.setVisibility(View.VISIBLE);
        } else {
            statusView.setVisibility(View.GONE);
        }
    }
    
    private void updateStatus() {
        // Synchronized on the handler like statusListener, since both read and write the library
        // status fields.
        synchronized (handler) {
            setStatus(getStatus(lastLibStatus, libLoaded));
        }
    }
    
    /**
     * Returns a progress line only while some songs are unresolved; for example 120 of 500 fills
     * the format with 120 and 500.
     */
    private String getAnalyzingStatus(LibraryStatus stat, int resid) {
        String msg = null;
        int numSongs = stat.getTotalSongCount();
        int numResolved = stat.getGsidReceivedCount();
        if (numResolved < numSongs) {
            msg = format(getString(resid), numResolved, numSongs);
        }
        return msg;
    }
    
    private List<String> getStatus(LibraryStatus libstat, boolean loaded) {
        ArrayList<String> status = new ArrayList<String>(4);
        // Asks the client directly until a 1000 message or this check has shown the manager
        // running.
        if (!mgrStarted && (rendaDor != null)) {
            mgrStarted = rendaDor.isManagerStarted();
        }
        if (!mgrStarted) {
            status.add(getString(R.string.starting));
        } else {
            if (!loaded && (libstat != null)) {
                status.add(getAnalyzingStatus(libstat, R.string.analyzing_short));
            }
        }
        return status;
    }
    
    private StatusListener statusListener = new StatusListener() {
        
        @Override
        public void onStatusUpdate(LibraryStatus stat, boolean loaded) {
            // Posts only when the computed lines differ in content from the last ones posted, so
            // repeated identical updates cause no redraw.
            synchronized(handler) {
                libLoaded = loaded;
                lastLibStatus = stat;
                List<String> newStatus = getStatus(stat, loaded);
                if (!newStatus.equals(lastStatus)) {
                    lastStatus = newStatus;
                    handler.sendMessage(handler.obtainMessage(MSG_STATUS, newStatus));
                }
            }
        }
    };
    
    private class ArtGestureDetector extends GestureDetector.SimpleOnGestureListener {
            
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                float diff = (e1.getX() - e2.getX());
                if (diff > minSwipe) { // leftSwipe
                    album.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                            HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                    next();
                } else if (-diff > minSwipe) { // rightSwipe
                    album.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                            HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                    prev();
                }
                return true;
            }
            return true;
        }
        
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down keeps the gesture's later events coming from the touch
            // listener, without which a fling would never be detected.
            return true;
        }
    }
}
