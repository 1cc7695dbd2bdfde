/*
 * Runs the radio and external-music actions on a dedicated background looper and hands results
 * back to the UI. Public methods build a request object (StationReq, SearchReq, NextTrackReq, or a
 * ServerReq wrapper) and post it as a message. handleMessage makes the blocking server call on the
 * worker thread. Results that need UI work are posted to mainThreadHandler or run through
 * runOnUiThread, then reported through Listener or TrackListener. Station playback first passes a
 * user check, and requests waiting on a login are parked in workerReqs until loginComplete resumes
 * them. As a QueueManager it also refills the session queue when playback runs low, throttled by
 * the time of the last rating.
 */
package com.rendador.rhapsody.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.rendador.Config;
import com.rendador.RendaDorApp;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.data.Artist;
import com.rendador.log.Logger;
import com.rendador.music.MediaPlaybackActivity;
import com.rendador.music.MusicUtils;
import com.rendador.music.QueueManager;
import com.rendador.musicobject.EnumRatingValue;
import com.rendador.playable.PlayableType;
import com.rendador.playable.SessionRec;
import com.rendador.rhapsody.data.Playlist;
import com.rendador.rhapsody.data.RhapsodyTrack;
import com.rendador.rhapsody.data.RhapsodyUser;
import com.rendador.rhapsody.data.Station;
import com.rendador.rhapsody.net.RhapsodyServer;
import com.rendador.rhapsody.net.RhapsodyUrlManager;
import com.rendador.rhapsody.ui.ArtistHub;
import com.rendador.rhapsody.ui.IdleTimeout;
import com.rendador.rhapsody.ui.LoginPrompt;
import com.rendador.rhapsody.ui.UpsellPrompt;
import com.rendador.ui.RendaDorActivity;
import com.rendador.ui.RendaDorActivityHelper;
import com.rendador.ui.data.Track;
import com.rendador.ui.data.TrackList;
import com.rendador.util.Server;
import com.rendador.util.Worker;
import com.rendador.widget.OKPrompt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A Handler bound to the worker looper, so every message it receives is processed one at a time
 * off the main thread; the single instance comes from getInstance.
 */
public class RhapsodyWorker extends android.os.Handler implements QueueManager {
    private static final Logger log = Logger.getRootLogger();
    
    /**
     * Key prefixes applied by ensurePrefix; they must stay lower case because only the key, not
     * the prefix, is lower-cased before the comparison.
     */
    public static final String ARTIST_PREFIX = "art.";

    public static final String ALBUM_PREFIX = "alb.";

    public static final String TRACK_PREFIX = "tra.";

    public static final String STATION_PREFIX = "ps.";

    /**
     * Delay in milliseconds between attempts of a failed favorites change; with MAX_TRIES a change
     * is attempted at most five times, 30 s apart.
     */
    private static final long RETRY_DELAY = 30000;

    /**
     * Counts the first attempt too: retryMessage increments tries before comparing, so failures at
     * tries 1 to 4 are re-sent and the fifth failure ends the request.
     */
    private static final int MAX_TRIES = 5;

    /**
     * Queue length below which onNext refreshes at once, ignoring MIN_QUEUE_CHECK_INTERVAL.
     */
    private static final int CRITICAL_QUEUE_LENGTH = 4;

    /**
     * Queue length below which onNext considers a refresh at all.
     */
    private static final int MIN_QUEUE_LENGTH = 10;

    /**
     * Minimum gap in uptime milliseconds after lastRatedTime before a non-critical refresh may be
     * sent.
     */
    private static final long MIN_QUEUE_CHECK_INTERVAL = 30000;

    /**
     * Result limit passed to getStations for both artist and song searches.
     */
    private static final int MAX_ARTIST_SEARCH = 20;

    /**
     * Sole instance, built in the static block with its own Worker thread.
     */
    private static final RhapsodyWorker instance;
    
    /**
     * Message codes; all but MSG_PLAY_STATION are handled by this worker, while MSG_PLAY_STATION
     * is only handled by mainThreadHandler.
     */
    private static final int MSG_PLAY_RHAPSODY_STATION = 1;
    private static final int MSG_GET_NEXT_STATION_TRACK = 2;
    private static final int MSG_ADD_TO_FAVORITES = 3;
    private static final int MSG_ADD_PLAYLIST = 4;
    private static final int MSG_REFRESH_QUEUE = 5;
    private static final int MSG_PLAY_CUSTOM_STATION = 6;
    private static final int MSG_PLAY_STATION = 7;
    private static final int MSG_REMOVE_FROM_FAVORITES = 8;
    private static final int MSG_SEARCH = 9;

    /**
     * Intent actions and extra keys for the external app in RHAP_APP_PACKAGE; launchRhapsody
     * checks that some activity resolves the intent before starting it.
     */
    private static final String RHAP_PLAY_ARTIST = "com.rhapsody.intents.PLAY_ARTIST_TOPTRACKS";

    private static final String RHAP_VIEW_ARTIST = "com.rhapsody.intents.VIEW_ARTIST_PAGE";

    private static final String RHAP_PLAY_TRACK = "com.rhapsody.intents.PLAY_TRACK";

    private static final String RHAP_PLAY_PLAYLIST = "com.rhapsody.intents.PLAY_PLAYLIST";

    private static final String RHAP_EXTRA_ARTISTID = "artistid";
    
    private static final String RHAP_EXTRA_TRACKID = "trackid";

    private static final String RHAP_EXTRA_PLAYLISTID = "playlistid";

    private static final String RHAP_EXTRA_NAME = "name";

    /**
     * Looked up in launchRhapsody to choose between the update prompt and the get-app prompt.
     */
    private static final String RHAP_APP_PACKAGE = "com.rhapsody";
    
    static {
        instance = new RhapsodyWorker(new Worker("RhapsodyWorker"));       
    }

    /**
     * Used by checkUser for the blocking status recheck, so the caller's thread is not held.
     */
    private final ExecutorService threadPool;
    
    private final RhapsodyServer rhapServer;

    private final Server server;

    private final RhapsodyUser user;
    
    private final Config config;
    
    /**
     * Requests parked while a login prompt is open, keyed by StationReq.id; synchronized because
     * it is filled from the caller's or the UI thread and drained in loginComplete.
     */
    private final Map<Integer, StationReq> workerReqs;
    
    /**
     * Uptime in milliseconds of the last rating or queue refresh; onNext measures
     * MIN_QUEUE_CHECK_INTERVAL from it.
     */
    private long lastRatedTime;

    /**
     * Receives finished StationReq objects on the main thread, turns the result into a message id
     * and reports it; RESTART and any result not listed fall to playStation, so playback starts on
     * the UI thread.
     */
    private final Handler mainThreadHandler = new Handler(Looper
            .getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_PLAY_STATION:
                StationReq req = (StationReq) msg.obj;
                Server.RecResult result = req.result;
                int msgid;
                switch (result) {
                case ERROR:
                    msgid = R.string.server_data_error;
                    break;
                case NO_TRACKS:
                    msgid = R.string.radio_no_station;
                    break;
                // Zero means no message, because for session and network errors the worker already
                // showed a prompt through checkSessionError or checkNetwork.
                case SESSION_ERROR:
                    msgid = 0;
                    break;
                case NETWORK_ERROR:
                    msgid = 0;
                    break;
                default:
                    msgid = playStation(req.activity, req.tracks);
                    break;
                }
                req.listener.onComplete(msgid);
                break;
            }
        }
    };

    @SuppressLint("UseSparseArrays")
    private RhapsodyWorker(Worker worker) {
        super(worker.getLooper());
        this.rhapServer = RhapsodyServer.getInstance();
        this.threadPool = RendaDorActivity.getThreadPool();
        this.server = Server.getInstance();
        this.user = RhapsodyUser.getInstance();
        this.config = RendaDorApp.getConfig();
        this.workerReqs = Collections.synchronizedMap(new HashMap<Integer, StationReq>());
    }

    public static RhapsodyWorker getInstance() {
        return instance;
    }

    /**
     * Runs on the worker thread, so the blocking server calls here never touch the UI directly;
     * each case decodes its own request type from msg.obj.
     */
    @Override
    public void handleMessage(Message msg) {
        RhapsodyTrack track;
        Station station;
        StationReq req;
        switch (msg.what) {
        case MSG_PLAY_RHAPSODY_STATION:
            req = (StationReq) msg.obj;
            track = rhapServer.getNextStationTrack(req.station);
            // A null track means no answer; checkNetwork, which prompts if offline, separates a
            // server error from a network error.
            if (track == null) {
                boolean networkOK = checkNetwork(req.activity, true, false);
                req.result = networkOK ? Server.RecResult.ERROR : Server.RecResult.NETWORK_ERROR;
            } else if (checkSessionError(track, req.activity)) {
                req.result = Server.RecResult.SESSION_ERROR;
            } else {
                // The request gets a one-track list and RESTART, which sends it to the default
                // branch of mainThreadHandler and so into playStation.
                req.tracks = new TrackList(1);
                req.tracks.add(track);
                req.result = Server.RecResult.RESTART;
            }
            // Hands the request back to the main thread, where mainThreadHandler reports it.
            mainThreadHandler.sendMessage(Message.obtain(mainThreadHandler,
                    MSG_PLAY_STATION, req));
            break;
        case MSG_GET_NEXT_STATION_TRACK:
            NextTrackReq trackReq = (NextTrackReq) msg.obj;
            // Any failure reaches the listener as null; checkNetwork gets no activity, so its
            // offline prompt falls back to the top activity.
            track = rhapServer.getNextStationTrack(trackReq.station);
            if (track == null) {
                checkNetwork(null, true, false);
            } else if (checkSessionError(track, null)) {
                track = null;
            }
            // Called on the worker thread, not the main thread.
            trackReq.listener.trackReady(track);
            break;
        case MSG_ADD_TO_FAVORITES:
            ServerReq favReq = (ServerReq) msg.obj;
            // The payload sits in the wrapped original message: obj holds the track id and arg1
            // holds the FavoritesList ordinal set by addToFavorites.
            String trackId = (String) favReq.msg.obj;
            RhapsodyServer.FavoritesList list = RhapsodyServer.FavoritesList.values()[favReq.msg.arg1];
            // A failed change is re-queued until ServerReq.maxTries is reached; after that it is
            // dropped without notice.
            if (!rhapServer.addTrackToFavorites(trackId, list)) {
                retryMessage(favReq);
                break;
            }
            break;

        case MSG_ADD_PLAYLIST:
            // Records a played vendor station as a playlist on the app server; playStation posts
            // this after playback starts without error.
            station = (Station) msg.obj;
            server.addPlaylist(station.getType(), Server.Vendor.RHAPSODY, station
                    .getStationId(), station.getName());

            break;
        case MSG_REFRESH_QUEUE:
            Track _track = (Track) msg.obj;
            // Asks the server for fresh session recommendations for the current track's key and
            // source; the last flag is true for non-subscribers.
            Server.RecResponse resp = server
                    .rateSessionPlaylist((List) null, null,
                                         _track.getIdkey(), _track.getSource(),
                                         !user.isSubscriber());
            Server.RecResult result = resp.result;
            // On ERROR or NO_TRACKS the queue is left as it is; reload is passed to changeRemote
            // as true only for RESTART.
            if (result != Server.RecResult.ERROR
                    && result != Server.RecResult.NO_TRACKS) {
                boolean reload = result == Server.RecResult.RESTART;
                if (MusicUtils.changeRemote(resp.tracks,
                        PlayableType.SESSION_REC, reload)) {
                    // Listeners are notified only when changeRemote reports a change.
                    SessionRec.notifyNewRecs(0);
                }
            }
            break;

        case MSG_PLAY_CUSTOM_STATION:
            req = (StationReq) msg.obj;
            // Custom stations are created on the app server; an ERROR while offline becomes
            // NETWORK_ERROR after the offline prompt, so mainThreadHandler shows no second
            // message.
            resp = server.createStation(req.station, Server.Vendor.RHAPSODY, !user.isSubscriber());
            if ((resp.result == Server.RecResult.ERROR) && !checkNetwork(req.activity, true, false)) {
                req.result = Server.RecResult.NETWORK_ERROR;
            } else {
                req.result = resp.result;
            }
            // Tracks are stored even on failure; mainThreadHandler only uses them in its default
            // branch.
            req.tracks = resp.tracks;
            mainThreadHandler.sendMessage(Message.obtain(mainThreadHandler,
                    MSG_PLAY_STATION, req));
            break;

        case MSG_REMOVE_FROM_FAVORITES:
            ServerReq remFavReq = (ServerReq) msg.obj;           
            String remTrackId = (String) remFavReq.msg.obj;
            // Decoded like MSG_ADD_TO_FAVORITES and retried the same way.
            RhapsodyServer.FavoritesList remList = RhapsodyServer.FavoritesList.values()[remFavReq.msg.arg1];
            if (!rhapServer.removeTrackFromFavorites(remTrackId, remList)) {
                retryMessage(remFavReq);
                break;
            }
            break;
        case MSG_SEARCH:
            SearchReq searchReq = (SearchReq) msg.obj;
            // The station query runs here on the worker; searchStation then moves the handling of
            // the result to the UI thread.
            searchStation(searchReq);
            break;
        }
    }
    
    /**
     * Wraps the caller's message in a ServerReq and sends a new message that carries it; the
     * original message is never sent and only holds what, obj and arg1.
     */
    private void sendMessageWithRetry(Message msg) {
        ServerReq req = new ServerReq(msg, MAX_TRIES, RETRY_DELAY);
        sendMessage(Message.obtain(this, msg.what, req));
    }
    
    /**
     * Example: with MAX_TRIES 5, the first failure makes tries 1 and re-sends after RETRY_DELAY;
     * the fifth failure makes tries 5, which is not below 5, so the request is dropped.
     */
    private void retryMessage(ServerReq req) {
        if (++req.tries < req.maxTries) {
            sendMessageDelayed(Message.obtain(this, req.msg.what, req), req.retryDelay);
        }        
    }
    
    /**
     * Runs on the main thread from mainThreadHandler; tracks must be non-empty and the first
     * track's source must be a Station, or the cast fails.
     */
    private int playStation(Activity activity, TrackList tracks) {
        Station station = (Station) tracks.get(0).getSource();
        // Selection key 13 is used for VENDOR_STATION and 12 for the other station types;
        // playTracksInApp tests for the same 13 to pick the playable type.
        int selectionKey = station.getType() == Server.PlaylistType.VENDOR_STATION ?
                13 : 12;
        int msg = playTracks(activity, tracks, false, selectionKey, station.getTitle(), -1);
        // Playback is not on demand here, so a nonzero msg can only be playback_failed; the write
        // is posted through instance so the server call stays off the main thread.
        if ((selectionKey == 13) && (msg == 0)) {
            // only vendor stations are stored
            instance.sendMessage(Message.obtain(instance, MSG_ADD_PLAYLIST, station));
        } 
        return msg;
    }

    /**
     * Builds the request first so its id can carry it through a login; if the user is not VALID,
     * checkUser starts the login path and loginComplete resumes playback later.
     */
    public void createAndPlayStation(Activity activity, Station station, Listener listener) {
        StationReq req = new StationReq(activity, listener, station);
        if (checkUser(activity, req, true) == RhapsodyUser.UserStatus.VALID) {
            createAndPlayStation(req);
        }
    }
    
    private void createAndPlayStation(StationReq req) {
        // Starts the idle timer for each station request; vendor stations then go through
        // RhapsodyServer, and the others go through the app server's createStation.
        RendaDorActivityHelper.startIdleTimeout();
        int msgType = req.station.getType() == Server.PlaylistType.VENDOR_STATION ? 
                MSG_PLAY_RHAPSODY_STATION : MSG_PLAY_CUSTOM_STATION;
        sendMessage(Message.obtain(this, msgType, req));
    }
    
    /**
     * Artist searches set artistHub, so a chosen artist opens ArtistHub instead of starting a
     * station.
     */
    public void searchArtist(Activity activity, String searchName, Listener listener) {
        SearchReq req = new SearchReq(activity, Server.PlaylistType.ARTIST_STATION,
                searchName, listener, true);
        sendMessage(Message.obtain(this, MSG_SEARCH, req));
    }

    /**
     * Searches of the given type that start a station once one is selected.
     */
    public void searchStation(Activity activity, Server.PlaylistType type, String searchName, 
            Listener listener) {
        SearchReq req = new SearchReq(activity, type, searchName, listener, false);
        sendMessage(Message.obtain(this, MSG_SEARCH, req));
    }
    
    /**
     * Runs on the worker thread from MSG_SEARCH; all listener calls and dialogs are posted to the
     * activity's UI thread. A null list gives server_data_error, zero stations give a no-match
     * string chosen by type, one station is used directly, and two or more open stationPrompt.
     */
    private void searchStation(final SearchReq req) {
        final Activity activity = req.activity;
        final String searchName = req.name;
        final Listener listener = req.listener;
        final List<Station> stations = rhapServer.getStations(req.type, searchName, MAX_ARTIST_SEARCH);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (stations != null) {
                    int num = stations.size(); 
                    if (num == 1) {
                        if (req.artistHub) {
                            launchArtistHub(activity, stations.get(0), req.listener);
                        } else {
                            createAndPlayStation(activity, stations.get(0), listener);
                        }
                    } else if (num == 0) {
                        boolean artStation = req.type == Server.PlaylistType.ARTIST_STATION;
                        listener.onComplete(artStation ? R.string.radio_no_matching_artists :
                                R.string.radio_no_matching_songs);
                    } else {
                        stationPrompt(req, stations);
                    }
                } else {
                    listener.onComplete(R.string.server_data_error);
                }
            }
        });
    }
    
    /**
     * Builds an Artist from the station id and name, passes it under the extra key tlaArtist, then
     * reports 0 because there is nothing else to show.
     */
    protected void launchArtistHub(final Activity activity, Station station, final Listener listener) {
        Intent intent = new Intent(activity, ArtistHub.class);
        Artist artist = new Artist(station.getStationId(), station.getName());
        intent.putExtra("tlaArtist", artist);
        activity.startActivity(intent);
        listener.onComplete(0);
    }

    /**
     * setCancelable(false) leaves the Cancel button and a list tap as the ways out; Cancel reports
     * 0 to the listener.
     */
    private void stationPrompt(final SearchReq req, final List<Station> stations) {
        final Activity activity = req.activity;
        final boolean artStation = req.type == Server.PlaylistType.ARTIST_STATION;
        AlertDialog.Builder bldr = new AlertDialog.Builder(activity);
        bldr.setTitle(artStation ? R.string.radio_artist_prompt_title : R.string.radio_song_prompt_title);
        bldr.setCancelable(false);
        bldr.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                req.listener.onComplete(0);
            }               
        });
        LayoutInflater factory = activity.getLayoutInflater();
        View layout;
        layout = factory.inflate(RendaDorR.layout.list_dialog, null);
        bldr.setView(layout);
        TextView message = (TextView) layout.findViewById(R.id.message);
        message.setText(activity.getString(R.string.radio_match_prompt_msg, req.name));
        
        // Artist rows show only the name; song rows add the station description in a second view,
        // and the from and to arrays match by index.
        int layoutId;  
        String[] from;
        int[] to;
        if (artStation) {
            layoutId = RendaDorR.layout.play_list_single_item;
            from = new String[] {"name"};
            to = new int[] {R.id.image_list_item_primary};
        } else {
            layoutId = RendaDorR.layout.play_list_item;
            from = new String[] {"name", "desc"};
            to = new int[] {R.id.image_list_item_primary, R.id.image_list_item_aux1};
        }        
        final int num = stations.size();
        // Each row map uses the keys in from, and a row's list position equals its index in
        // stations, which the click handler relies on.
        ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String,String>>(num);
        for (int x = 0; x < num; x++) {
            Station station = stations.get(x);
            HashMap<String, String> item = new HashMap<String, String>(2);
            item.put("name", station.getName());
            if (!artStation)
                item.put("desc", station.getDesc());
            items.add(item);
        }
        
        SimpleAdapter adapter = new SimpleAdapter(activity,
                items, layoutId, from, to);
        ListView list = (ListView) layout.findViewById(R.id.list);
        list.setAdapter(adapter);
        
        // Created before the click listener is set, so the listener can dismiss it.
        final Dialog dialog = bldr.create();
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                dialog.dismiss();
                // Guards the index into stations; a position outside it only closes the dialog.
                if (position >= 0 && position < num) {
                    if (req.artistHub) {
                        launchArtistHub(activity, stations.get(position), req.listener);
                    } else {
                        createAndPlayStation(activity, stations.get(position), req.listener);
                    }
                }
            }                                   
        });
        dialog.show();
    }

    /**
     * Removes any pending next-track request first, so only the latest call runs and the listener
     * of a removed request is never called.
     */
    public void getNextStationTrack(Station station, boolean queue, long delay, TrackListener listener) {
        removeMessages(MSG_GET_NEXT_STATION_TRACK);
        NextTrackReq req = new NextTrackReq(station, listener);
        sendMessageDelayed(Message.obtain(this, MSG_GET_NEXT_STATION_TRACK, req), delay);
    }
    
    /**
     * Returns a string id to show, or 0. Example: on-demand play by a non-subscriber shows the
     * upsell for the first track and returns 0, while play that is not on demand always goes
     * in-app whatever the subscription.
     */
    public int playTracks(Activity activity, TrackList tracks,
            boolean onDemand, int selectionKey, String selection, int requestCode) {
        int msg = 0;
        if (onDemand) {
            if (user.isSubscriber()) {
                if (config.playRhapsodyTracksInApp()) {
                    msg = playTracksInApp(activity, tracks, selectionKey, selection);
                } else {
                    playTracksInRhapsody(activity, tracks);
                }
            } else if (tracks != null && tracks.size() != 0)  {
                Track track = tracks.get(0);
                UpsellPrompt.show(activity, track, requestCode);
            }
        } else {
            msg = playTracksInApp(activity, tracks, selectionKey, selection);
        }
        return msg;
    }
    
    /**
     * Key 13 plays as a STATION with no queue manager; other keys play as SESSION_REC with this
     * worker as queue manager, so its onNext can refill the queue. Result 2 maps to
     * playback_failed, 0 opens the playback screen, and other values return 0 without opening it.
     */
    private int playTracksInApp(Activity activity, TrackList tracks,
            int selectionKey, String selection) {
        
        QueueManager qm = null;
        PlayableType ptype;
        if (selectionKey == 13) {
            ptype = PlayableType.STATION;
        } else {
            ptype = PlayableType.SESSION_REC;
            qm = this;
        }
        int result = MusicUtils.openRemoteTracks(tracks, 0, ptype,
                selectionKey, selection, true, qm);
        int msg = 0;
        if (result == 2) {
            msg = R.string.playback_failed;
        } else {
            if (result == 0) {
                Intent intent = new Intent(activity, MediaPlaybackActivity.class);
                // CLEAR_TOP brings an existing playback screen in the task to the front instead of
                // stacking another one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
        }
        return msg;
    }
    

    /**
     * Only the first track's id is sent to the external app.
     */
    private void playTracksInRhapsody(Activity activity, TrackList tracks) {
        Intent intent = new Intent(RHAP_PLAY_TRACK);
        intent.putExtra(RHAP_EXTRA_TRACKID, tracks.get(0).getId());
        launchRhapsody(activity, intent);
    }

    /**
     * Subscribers are sent to the external app only when the config does not ask for in-app play;
     * non-subscribers see the upsell for this artist.
     */
    public void playArtistTopTracks(Activity activity, Artist artist, int requestCode) {
        if (user.isSubscriber()) {
            if (!config.playRhapsodyTracksInApp()) {
                playArtistTopTracksInRhapsody(activity, artist);
            }
        } else {
            UpsellPrompt.show(activity, artist, requestCode);
        }
    }
    
    private void playArtistTopTracksInRhapsody(Activity activity, Artist artist) {
        Intent intent = new Intent(RHAP_PLAY_ARTIST);
        intent.putExtra(RHAP_EXTRA_ARTISTID, artist.getArtistId());
        launchRhapsody(activity, intent);
    }
    
    /**
     * Same split as playArtistTopTracks, with a general on-demand upsell for non-subscribers.
     */
    public void playPlaylist(Activity activity, Playlist playlist, int requestCode) {
        if (user.isSubscriber()) {
            if (!config.playRhapsodyTracksInApp()) {
                playPlaylistInRhapsody(activity, playlist);
            }          
        } else {
            UpsellPrompt.show(activity, UpsellPrompt.UpsellType.ON_DEMAND_SONGS, requestCode);
        }
    }
    
    private void playPlaylistInRhapsody(Activity activity, Playlist playlist) {
        Intent intent = new Intent(RHAP_PLAY_PLAYLIST);
        intent.putExtra(RHAP_EXTRA_PLAYLISTID, playlist.getId());
        launchRhapsody(activity, intent);
    }

    /**
     * Identifies the artist by id when an Artist is given, and otherwise by name.
     */
    public void showArtistInRhapsody(Activity activity, Artist artist, String artistName) {
        Intent intent = new Intent(RHAP_VIEW_ARTIST);
        if (artist != null)
            intent.putExtra(RHAP_EXTRA_ARTISTID, artist.getArtistId());
        else
            intent.putExtra(RHAP_EXTRA_NAME, artistName);
        launchRhapsody(activity, intent);
    }
    
    /**
     * Returns true only when some activity resolves the intent, after which promptAndLaunch may
     * ask first. Otherwise it checks whether the package is installed, treating
     * NameNotFoundException as not installed, and offers an update or a download instead.
     */
    private boolean launchRhapsody(Activity activity, Intent intent) {
        PackageManager pm = activity.getPackageManager();
        boolean result = true;
        try {
            ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null) {
                promptAndLaunch(activity, intent);
                return result;
            }
        } catch (Exception x) {
            log
            .error(getClass(), "launchRhapsody: intent = " + intent, x);
        }
        boolean installed = false;
        try {
            activity.getPackageManager().getPackageInfo(RHAP_APP_PACKAGE, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException x) {
            // not installed
        } catch (Exception x) {
            log.error(getClass(), "launchRhapsody: intent = " + intent, x);
        }
        installPrompt(activity, installed);
        return false;
    }

    private void promptAndLaunch(final Activity activity, final Intent intent) {
        // A stored false in rhapLaunch skips the dialog; it is only written when the user ticks
        // the box and confirms with OK.
        boolean promptOK = AndroidUtil.getBooleanPref(null, "rhapLaunch", true);
        if (promptOK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = activity.getLayoutInflater();
            final View layout = inflater.inflate(RendaDorR.layout.rhapsody_launch_prompt, null);
            final CheckBox dontPrompt = (CheckBox) layout.findViewById(R.id.dontPrompt);
            // Adds 6 dp of left padding to the check box, rounded to pixels: density 1.5 gives
            // (int)(9.0 + 0.5) = 9, and density 2 gives 12.
            float dens = activity.getResources().getDisplayMetrics().density;
            int offset = (int)(6 * dens + 0.5f);
            int left = dontPrompt.getPaddingLeft(); 
            int top = dontPrompt.getPaddingTop(); 
            int right = dontPrompt.getPaddingRight(); 
            int bottom = dontPrompt.getPaddingBottom(); 
            dontPrompt.setPadding(left + offset, top, right, bottom);
            builder.setView(layout);
            builder.setCancelable(true);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Local playback is paused before control moves to the external app.
                    MusicUtils.pause();
                    activity.startActivity(intent);
                    if (dontPrompt.isChecked())
                        AndroidUtil.setBooleanPref(null, "rhapLaunch", false);
               
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * An installed package that cannot resolve the intent gets the update wording, and a missing
     * one gets the get-app wording; in both cases launchInstall opens the URL from config.
     */
    private void installPrompt(Activity activity, boolean installed) {
        int title;
        int message;
        if (installed) {
            title = R.string.radio_update_app_title;
            message = R.string.radio_update_app_message;
        } else {
            title = R.string.radio_get_app_title;
            message = R.string.radio_get_app_message;
        }
        OKPrompt.show(activity, title, message,
                  -1, title, launchInstall, 0, null, true);
    }

    /**
     * Started from the application context, which is not an activity, so FLAG_ACTIVITY_NEW_TASK is
     * required.
     */
    private final DialogInterface.OnClickListener launchInstall = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(config.getRhapsodyAppUrl()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            RendaDorApp.getInstance().startActivity(intent);
        }
    };
    
    /**
     * Public form for callers without a station; after a successful login, loginComplete reports 0
     * to the listener.
     */
    public RhapsodyUser.UserStatus checkUser(final Activity activity, 
            Listener listener, boolean prompt) {
        StationReq req = new StationReq(activity, listener, null);
        return checkUser(activity, req, prompt);
    }
    
    /**
     * Returns the status read before any background recheck. For CHECKING it rechecks on the
     * thread pool and prompts on the UI thread only if the fresh status is not VALID; any other
     * status that is not VALID prompts or reports at once on the caller's thread.
     */
    private RhapsodyUser.UserStatus checkUser(final Activity activity, 
            final StationReq req, final boolean prompt) {
        final RhapsodyUser.UserStatus status = user.getStatus(false);
        if (status != RhapsodyUser.UserStatus.VALID) {
            if (status == RhapsodyUser.UserStatus.CHECKING) {
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        final RhapsodyUser.UserStatus status = user.getStatus(true);
                        if (status != RhapsodyUser.UserStatus.VALID) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    promptOrReturn(activity, req, status, prompt);
                                }
                            });
                        }
                    }
                });
            } else {
                promptOrReturn(activity, req, status, prompt);
            }
        }
        return status;
    }

    private void promptOrReturn(final Activity activity, final StationReq req, 
            final RhapsodyUser.UserStatus status, final boolean prompt) {
        // The request is parked before the prompt so loginComplete can find it by id; the customer
        // path follows the station type and defaults to android_radio_other.
        if (prompt) { 
            workerReqs.put(req.id, req);
            RhapsodyUrlManager.CustomerPath cpath = RhapsodyUrlManager.CustomerPath.android_radio_other;
            if (req.station != null) {
                Server.PlaylistType type = req.station.getType();
                if (type == Server.PlaylistType.VENDOR_STATION) {
                    cpath = RhapsodyUrlManager.CustomerPath.android_radio_rhapsody;
                } else if (type == Server.PlaylistType.ARTIST_STATION) { 
                    cpath = RhapsodyUrlManager.CustomerPath.android_radio_artist;
                } else if (type == Server.PlaylistType.SONG_STATION) {
                    cpath = RhapsodyUrlManager.CustomerPath.android_radio_song;
                }
            }
            LoginPrompt.show(activity, req, false, cpath);
        } else {
            // Without a prompt, the failure is reported as radio_invalid_user when a listener is
            // present.
            if (req.listener != null) {
                req.listener.onComplete(RendaDorR.string.radio_invalid_user); 
            }
        }
    }
    
    /**
     * Removing the entry means each parked request is resumed once, and an unknown or repeated id
     * is only logged. A successful login replays the station request, while a plain user check
     * reports 0.
     */
    public void loginComplete(int id, String error) {
        StationReq req = workerReqs.remove(id);
        if (req != null) {
            if (error == null) {
                if (req.station != null)
                    createAndPlayStation(req);
                else
                    req.listener.onComplete(0);
            } else {
                req.listener.onComplete(RendaDorR.string.radio_invalid_user);
            }
        } else {
            log.error(getClass(), "loginComplete: invalid req id " + id +
                    ", reqs = " + workerReqs);
        }
    }
    
    public void onTrackRated(RhapsodyTrack track, EnumRatingValue rating,
            boolean implied) {
        // A rating resets the refresh clock and drops any queued refresh, so onNext waits
        // MIN_QUEUE_CHECK_INTERVAL again unless the queue turns critical.
        removeMessages(MSG_REFRESH_QUEUE);
        lastRatedTime = SystemClock.uptimeMillis();
    }
    
    public void addToFavorites(Activity act, String trackId, RhapsodyServer.FavoritesList list) {
        // The list travels as its ordinal in arg1 and is turned back into a FavoritesList with
        // values() in handleMessage.
        Message msg = Message.obtain(this, MSG_ADD_TO_FAVORITES, trackId);
        msg.arg1 = list.ordinal();
        sendMessageWithRetry(msg);
        if (act != null) {
            // The toast is limited by a counter stored in the pref rateMsgFave. Example: with max
            // 3 it shows while the counter is 0, 1 and 2, then stays silent; a max of 0 or a null
            // activity shows none.
            int max = config.getMaxShowRateMessage();
            if (max > 0) {
                int num = AndroidUtil.getIntPref(null, "rateMsgFave", 0);
                if (num < max) {
                    Toast.makeText(act, R.string.radio_msg_favorited,
                            Toast.LENGTH_SHORT).show();
                    AndroidUtil.setIntPref(null, "rateMsgFave", num + 1);
                }
            }
        }
    }
    
    public void removeFromFavorites(String trackId, RhapsodyServer.FavoritesList list) {
        Message msg = Message.obtain(this, MSG_REMOVE_FROM_FAVORITES, trackId);
        msg.arg1 = list.ordinal();
        sendMessageWithRetry(msg);
    }
    

    /**
     * Example: a last rating at 100000 ms and now at 120000 give an interval of 10000, so a
     * refresh goes out only if fewer than 4 tracks remain; at 131000 the interval is -1000, and
     * any length under 10 triggers it.
     */
    @Override
    public void onNext(int queueLen, Track track) {
        if (queueLen < MIN_QUEUE_LENGTH && !hasMessages(MSG_REFRESH_QUEUE)) {
            long now = SystemClock.uptimeMillis();
            long interval = lastRatedTime + MIN_QUEUE_CHECK_INTERVAL - now;
            if (interval < 0 || queueLen < CRITICAL_QUEUE_LENGTH) {
                // Stamping now spaces the next non-critical refresh by another interval, and the
                // hasMessages test above keeps a second refresh from queuing while this one is
                // pending.
                lastRatedTime = now;
                sendMessage(Message.obtain(this, MSG_REFRESH_QUEUE, track));
            }
        }
    }


    /**
     * Lower-cases the key with Locale.US only for the test, so the returned key keeps its case.
     * Example: 123 with art. becomes art.123, while ART.123 is returned unchanged. The key must
     * not be null.
     */
    public static String ensurePrefix(String key, String prefix) {
        if (!key.toLowerCase(Locale.US).startsWith(prefix)) {
            key = prefix + key;
        }
        return key;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }    
    
    /**
     * Returns whether a network is present, and shows the no-network dialog only when there is
     * none and prompt is set. It falls back to the top activity when none is given and does
     * nothing if there is none. The dialog is posted to the UI thread because the worker thread
     * calls this, and finish closes the activity on OK.
     */
    public static boolean checkNetwork(final Activity activityParam, final boolean prompt, final boolean finish) {
        boolean hasNet = AndroidUtil.hasNetwork();
        if (!hasNet && prompt) {
            Activity activity = activityParam;
            if (activity == null)
                activity = RendaDorActivityHelper.getTopActivity();
            
            if (activity != null) {
                final Activity act = activity;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (finish)
                                    act.finish();
                                dialog.dismiss();
                            }
                        }; 
                        OKPrompt.show(act, R.string.no_network_title,
                                R.string.no_network_message, android.R.drawable.ic_dialog_alert, 0,
                                listener, -1, null, true);                        
                    }
                });
            }
        }
        return hasNet;
    }
    
    /**
     * Compares by identity against RhapsodyServer's sentinel tracks, so only those exact objects
     * match; each sentinel shows its own prompt and yields true.
     */
    public boolean checkSessionError(RhapsodyTrack track, Activity activity) {
        boolean result = false;
        if (track == RhapsodyServer.INACTIVE_SESSION_RESULT) {
            IdleTimeout.getInstance().showInactivePrompt(activity);
            result = true;
        } else if (track == RhapsodyServer.INVALID_SESSION_RESULT) {
            invalidSessionPrompt(activity);
            result = true;
        } else if (track == RhapsodyServer.SECURITY_FAILURE_RESULT) {
            invalidAccountPrompt(activity);
            result = true;
        }
        return result;
    }
     
    /**
     * OK, through sessionListener, resets the server session; a null activity falls back to the
     * top one, and the prompt is skipped if there is none.
     */
    public void invalidSessionPrompt(Activity activity) {
        if (activity == null)
            activity = RendaDorActivityHelper.getTopActivity();
        
        if (activity != null) {
            final Activity act = activity;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    OKPrompt.show(act, R.string.radio_invalid_title,
                            R.string.radio_invalid_msg, -1, 0, sessionListener, -1, 
                            null, true);                        
                }
            });
        }
    }

    /**
     * OK opens LoginPrompt with a null request and the android_radio_other path; the activity
     * fallback works as in invalidSessionPrompt.
     */
    public void invalidAccountPrompt(Activity activity) {
        if (activity == null)
            activity = RendaDorActivityHelper.getTopActivity();
        
        if (activity != null) {
            final Activity act = activity;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    DialogInterface.OnClickListener accountListener =
                        new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            LoginPrompt.show(act, null, true, 
                                    RhapsodyUrlManager.CustomerPath.android_radio_other);
                        }                
                    };                    
                    OKPrompt.show(act, R.string.radio_security_title,
                            R.string.radio_security_msg, -1, 0, accountListener, -1, 
                            null, true);                        
                }
            });
        }
    }
    
    private final DialogInterface.OnClickListener sessionListener = 
        new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            rhapServer.resetSession();
            dialog.dismiss();
        }                
    };    

    /**
     * Carries a wrapped message through its retries; tries is only changed in retryMessage on the
     * worker thread.
     */
    private static class ServerReq  {
        private final Message msg;
        private final int maxTries;
        private final long retryDelay;
        private int tries;
        private ServerReq(Message msg, int maxTries, long retryDelay) {
            this.msg = msg;
            this.maxTries = maxTries;
            this.retryDelay = retryDelay;
        }
 
        @Override
        public String toString() {
            return super.toString() + ": tries = " + tries + ", max = " + maxTries + ", msg = " + msg;
        }       
    }
    
    
    /**
     * Search request passed from the caller to the worker and then on to the UI thread, with all
     * fields final.
     */
    private static class SearchReq {
        private final Activity activity;
        private final Server.PlaylistType type;
        private final String name;
        private final Listener listener;
        private final boolean artistHub;
        
        private SearchReq(Activity activity, Server.PlaylistType type, String name, Listener listener, boolean artistHub) {
            this.activity = activity;
            this.type = type;
            this.name = name;
            this.listener = listener;
            this.artistHub = artistHub;
        }        
    }
    
    /**
     * Built on the caller's thread, filled with tracks and result on the worker, and read by
     * mainThreadHandler after being posted; the message hand-off orders these steps.
     */
    public static class StationReq {
        private final Activity activity;
        private final Listener listener;
        public final Station station;
        public final int id;
        private TrackList tracks;
        private Server.RecResult result;
        
        /**
         * Shared by all requests, so ids are unique in the process starting at 1; they are the
         * keys of workerReqs.
         */
        private static AtomicInteger reqId = new AtomicInteger();
        
        private StationReq(Activity activity, Listener listener, Station station) {
            this.activity = activity;
            this.listener = listener;
            this.station = station;
            id = reqId.incrementAndGet();
        }

        @Override
        public String toString() {
            return super.toString() + ": id = " + id + ", activity = " + activity + ", station = " + station;
        }       
    }
    
    /**
     * Request for one next track; the listener gets null when none can be had.
     */
    private static class NextTrackReq {
        private final Station station;
        private final TrackListener listener;
        
        public NextTrackReq(Station station, TrackListener listener) {
            this.station = station;
            this.listener = listener;
        }        
    }
    
    /**
     * msgid is a string resource id to show, or 0 when there is nothing to show.
     */
    public interface Listener {
        public void onComplete(int msgid);
    }

    /**
     * Called on the worker thread with the next track, or with null.
     */
    public interface TrackListener {
        public void trackReady(RhapsodyTrack track);        
    }
}
