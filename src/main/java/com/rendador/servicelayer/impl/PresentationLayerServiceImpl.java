/*
 * Bridges GUI calls to the service layer: rating and tag-change events go to the playlist and
 * track services inside a database transaction, playback requests go to the source service, and
 * recommendations are gathered per playlist. Each transactional write locks on the DatabaseManager
 * class, begins a transaction and runs the call. It then commits if the call returned normally or
 * rolls back if it threw. The last started song and its play handle are remembered so a later
 * pause can stop it. The time of the last refer-a-friend prompt is loaded from the properties at
 * construction and written back to the property file those properties name whenever it changes.
 */
package com.rendador.servicelayer.impl;

import com.pelmevan.util.StackTrace;
import com.rendador.derby.DatabaseManager;
import com.rendador.derby.UncheckedSQLException;
import com.rendador.musicobject.EnumRatingValue;
import com.rendador.musicobject.Library;
import com.rendador.musicobject.Playlist;
import com.rendador.musicobject.RatingSong;
import com.rendador.musicobject.Recommendation;
import com.rendador.musicobject.Track;
import com.rendador.musicobject.Wishlist;
import com.rendador.osspecific.RendaDorIPC;
import com.rendador.servicelayer.GlobalSongService;
import com.rendador.servicelayer.LibraryService;
import com.rendador.servicelayer.PlaylistService;
import com.rendador.servicelayer.PresentationLayerService;
import com.rendador.servicelayer.RecommendationService;
import com.rendador.servicelayer.SourceService;
import com.rendador.servicelayer.StopService;
import com.rendador.servicelayer.TrackService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class PresentationLayerServiceImpl extends BaseServiceImpl implements PresentationLayerService {
    /**
     * Property key under which the last refer-a-friend prompt time is kept, in epoch milliseconds.
     */
    private static final String REFER_FRIEND_TIME = "com.rendador.lastReferPromptTime";
    private static final float TWO = 2.0f;
    /**
     * One week in milliseconds (7 × 24 × 60 × 60 × 1000), the minimum gap between two prompts.
     */
    private static final long ONEWEEK = 604800000L;
    /**
     * Five minutes in milliseconds; a playlist's last rating must be at least this recent for a
     * prompt.
     */
    private static final long FIVEMINUTES = 1000 * 60 * 5 ;

    private PlaylistService          playService;
    private   GlobalSongService      gsService;
    private   SourceService          sourceService;
    private   RecommendationService  recoService;
    private   RendaDorIPC             map;

    /**
     * Global song id of the last song started by playSong; pauseSong only acts when given this id.
     */
    private long currentTrack;
    /**
     * Handle returned by the source service for the last playback, passed back to stopPlaying on
     * pause.
     */
    private long playIdentifier;

    private Properties props;

    /**
     * Long.MIN_VALUE means no prompt was ever recorded, so the one-week check passes at once.
     */
    private long lastPromptTime = Long.MIN_VALUE;

    private LibraryService libSvc;
    private TrackService trkSvc;
    private StopService stopService;

    public PresentationLayerServiceImpl(PlaylistService playService, GlobalSongService gsService, 
                                 SourceService sourceService, RendaDorIPC map, Properties props, 
                                 RecommendationService recoService, LibraryService libSvc, 
                                 TrackService trkSvc, StopService stopService) {
        super();
        this.playService = playService;
        this.gsService = gsService;
        this.sourceService = sourceService;
        this.recoService = recoService;
        this.map = map;
        this.props = props;

        this.libSvc = libSvc;
        this.trkSvc = trkSvc;
        
        // Must run after props is assigned, since loadLastPromptTime reads that field.
        lastPromptTime = loadLastPromptTime();
        
        this.stopService = stopService;
    }

    /**
     * The checked SQLException from starting a transaction is rethrown unchecked, so callers need
     * no throws clause.
     */
    protected void beginTransaction() {
        try {
            DatabaseManager.beginTransaction();
        }
        catch(java.sql.SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Ends the transaction opened by beginTransaction; callers pass true only once their work has
     * returned normally.
     */
    private void commitOrRollback(boolean worked) {
        try {
            if(worked) {
                DatabaseManager.commitTransaction();
            }
            else {
                DatabaseManager.rollbackTransaction();
            }
        }
        catch(java.sql.SQLException e) {
            throw new UncheckedSQLException(e);
        }
    }

    public void deleteRating(long plid, long trackId) {
    }

    public void processUserRating(long plid, EnumRatingValue rating, long recoId, long recoAltId, boolean onAlternate) {
        // For this playlist id the rating runs with no transaction and without the DatabaseManager
        // lock, and any exception it throws is discarded.
        if(plid == -200L) {
            try {
                playService.processUserRating(plid, rating, recoId, recoAltId, onAlternate);
            } 
            catch(Exception e) {
                // ignore
            }
        }
        else {
            boolean worked = false;
            // Locking on DatabaseManager.class serializes this transaction with the other methods
            // here that lock the same object.
            synchronized (DatabaseManager.class) {
                beginTransaction();
                try {
                    playService.processUserRating(plid, rating, recoId, recoAltId, onAlternate);
                    // Set only after the call returns; if it throws, worked stays false, so the
                    // finally block rolls back while the exception still propagates.
                    worked = true;
                }
                finally {
                    commitOrRollback(worked);
                }
            }
        }
    }

    public void processTagModified(String trackPath, String trackName, String albumName, String albumArtist, String trackArtist, int trackNo, String genre, float duration) {
        // Same pattern as processUserRating: commit on a normal return, roll back when the track
        // service throws.
        boolean work = false;
        synchronized (DatabaseManager.class) {
            beginTransaction();
            try {
                trkSvc.processTagModified(trackPath, trackName, albumName, albumArtist, trackArtist, trackNo, genre, duration);
                work = true;
            }
            finally {
                commitOrRollback(work);
            }
        }
    }

    public Library getLibraryStatus() {
        return libSvc.getLibrary(); 
    }

    /**
     * A non-negative plid gives a map with at most that one playlist, or an empty map if it is not
     * found; any negative plid collects the recommendations of every playlist.
     */
    public HashMap<Playlist, List<Recommendation>> getRecommendations(long plid) {
        HashMap<Playlist, List<Recommendation>> playRecos = new HashMap<Playlist, List<Recommendation>>();
        if(plid >= 0) {
            com.rendador.musicobject.Playlist play =  playService.getPlaylistById(plid);
            if(play != null) {
                playRecos.put(play, play.getRecommendation());
            }
        }
        else {
            for(com.rendador.musicobject.Playlist play : playService.getPlaylists()) {
                playRecos.put(play, play.getRecommendation());
            }
        }
        return playRecos;
    }

    /**
     * Always returns a new empty map.
     */
    public HashMap<Playlist, List<RatingSong>> getRatings() {
        HashMap<Playlist, List<RatingSong>> playRecos = new HashMap<Playlist, List<RatingSong>>();
        return playRecos;
    }

    public HashMap<Playlist, List<Wishlist>> getWishlist() {
        HashMap<Playlist, List<Wishlist>> playRecos = new HashMap<Playlist, List<Wishlist>>();
        return playRecos;
    }

    /**
     * A local track for the song is preferred; otherwise the audition URL of the song's first
     * global song source is played. If neither exists, nothing plays and currentTrack and
     * playIdentifier keep their earlier values.
     */
    public void playSong(long gsid) {
        Track t = trkSvc.findByGlobalSongId(gsid);
        if(t != null) {
            currentTrack = gsid;
            playIdentifier = sourceService.playTrack(t.getSourceId());
        }
        else {
            com.rendador.musicobject.GlobalSong gs = gsService.getSong(gsid);
            if(gs != null) {
                // An empty source list gives null, so no URL playback is started.
                com.rendador.musicobject.GlobalSongSource gss = gs.getGlobalSongSources().isEmpty() ? null :
                    (com.rendador.musicobject.GlobalSongSource)gs.getGlobalSongSources().get(0);
                if(gss != null) {
                    currentTrack = gsid;
                    playIdentifier = sourceService.playURL(gss.getAuditionUrl());
                }
            }
        }
    }

    public void pauseSong(long gsid) {
        // A pause for any other song id is ignored.
        if(currentTrack == gsid) {
            sourceService.stopPlaying(playIdentifier);
        }
    }

    /**
     * Scans all playlists for plid, keeping the last match, then returns the id of the first
     * wishlist entry for gsid; logs and returns -1 when either is missing.
     */
    protected long getWishlistIdFromPlidSongId(long plid, long gsid) {
        Playlist myPlaylist = null;
        for(com.rendador.musicobject.Playlist play : playService.getPlaylists()) {
            if(play.getId() == plid) {
                myPlaylist = play;
            }
        }
        if(myPlaylist != null) {
            for(Wishlist w : myPlaylist.getWishList()) {
                if(w.getGlobalSongId() == gsid) {
                    return w.getId();
                }
            }
        }
        lgr.error("Could not find wid" + StackTrace.getStackTrace());
        return -1;
    }

    public void addToShoppingCart(long plid, long wid) {
    }

    public void deleteFromShoppingCart(long plid, long cartid) {
    }

    public void deleteFromWishlist(long plid, long gsid) {
    }

    /**
     * A non-null handle must parse as a decimal int, or a RuntimeException is thrown before the
     * location is looked at; a null handle or a null location leaves that setting unchanged.
     */
    public void attachGui(String id /*unused*/, String handle, String iTunesloc) {
        if ( handle != null ) {
            int hwnd = 0;
            try {
                hwnd = Integer.parseInt(handle);
            }
            catch(NumberFormatException x) {
                throw new RuntimeException("Invalid handle parameter '" + handle + "'", x);
            }
            map.setHandle(hwnd);
        }

        // only accept an iTunes location that points to an existing file
        if ( iTunesloc != null ) {
            File f = new File(iTunesloc);
            if ( f.exists() && f.isFile() ) {
                sourceService.updateItunesFileLocation(iTunesloc);
            }
        }
    }

    public void buySong(long gsid) {
    }

    /**
     * Opens and at once commits an empty transaction under the DatabaseManager lock; seedtype is
     * not read.
     */
    public void createVirtualPlaylist(long seedtype) {
        synchronized (DatabaseManager.class) {
            beginTransaction();
            boolean good = true;
            commitOrRollback(good);
        }
    }

    /**
     * The GUI handle is always reset; the stop service is called only when appId equals STOP,
     * ignoring case.
     */
    public void detachGUI(String appId) {
        map.resetHandle();
        if ( "STOP".equalsIgnoreCase(appId) ) {
            stopService.stop();
        }
    }
    
    
    /**
     * Example: with lastPromptTime at Long.MIN_VALUE the week check passes, and a playlist with
     * high score 1.5 rated two minutes ago triggers the prompt and stores the current time, so no
     * prompt follows for a week. A playlist never rated keeps lastRatingTime at Long.MIN_VALUE and
     * never qualifies.
     */
    protected boolean isUserPromptToReferAfriendNeeded() {
        boolean prompt = false; 
        
        // Prompt when ONEWEEK has passed since the last prompt and some playlist
        // has a high score of at most TWO and was rated within the last FIVEMINUTES.
        
        Collection<RecommendationService.RecoStats> stats = recoService.getRecoStats();
        long time = System.currentTimeMillis();
        if ( lastPromptTime + ONEWEEK  <= time ) {
            for(RecommendationService.RecoStats stat:stats ) {
                long lastRateTime = stat.getLastUserRatingTime();
                if ( stat.getHighScore() <= TWO &&
                     lastRateTime + FIVEMINUTES  >= time ) {
                    // Recording the time here is what suppresses further prompts for the next
                    // week.
                    storeLastPromptTime(time);
                    prompt = true;
                    break;
                }
            }
        }
        
        return prompt;
    }

    /**
     * A missing or non-numeric property yields Long.MIN_VALUE.
     */
    protected long loadLastPromptTime() {
        long time = Long.MIN_VALUE;
        String propTime = props.getProperty(REFER_FRIEND_TIME);
        if ( propTime != null ) {
            try {
                time = Long.parseLong(propTime);
            }
            catch(NumberFormatException ex) {}
        } 
        return time;
    }
    
    /**
     * Updates the in-memory time, then rewrites the file named by com.rendador.mzpropfile: the
     * file is loaded into a fresh Properties, the prompt key is set and the whole set is stored
     * back, so the file's other keys are kept.
     */
    protected void storeLastPromptTime(long time) {
        lastPromptTime = time;
        
        // write to disk...
        String propFile = props.getProperty("com.rendador.mzpropfile");
        if ( propFile == null ) {
            lgr.error("Property file not found" + StackTrace.getStackTrace());
        }
        else {
            // This local Properties shadows the field, so the field's values are not changed by
            // the file write.
            Properties props = new Properties();
            FileInputStream is = null;
            FileOutputStream os = null;
            try {
                is = new FileInputStream(propFile);
                props.load(is);
                props.put(REFER_FRIEND_TIME, time + "");
                // The output stream is opened only after loading, since opening it first would
                // truncate the file before it is read.
                os = new FileOutputStream(propFile);
                props.store(os, "Empty placeholder");
            }
            catch(FileNotFoundException ex) {
                lgr.error("Why was property file not found");
            }
            catch(IOException ex) {}
            finally {
                // Each stream is closed in its own try, so a failed close of one still lets the
                // other close; close errors are ignored.
                if ( is != null ) {
                    try { is.close(); } catch(IOException ex) {}
                }
                if ( os != null ) {
                    try { os.close(); } catch(IOException ex) {}
                }
            }
        }
    
    }
}
