/*
 * Keeps one process-wide client for the recommendation manager service. It binds the service,
 * registers itself as the service's callback, and caches recommendation lists per playlist. The
 * request methods loop on checkManager, which blocks under mgrLock until the service is bound and
 * reports it has started, and they retry while the manager answers WAIT. Recommendations come from
 * the manager through getRecs, which fetches on a low-priority thread, into updateRecs. updateRecs
 * compares the current playlist's tracks with the previous ones, passes them to the playback
 * service and reports counts to Handler listeners. Service callbacks mark playlists as stale or
 * deleted and pass on the network state.
 */
package com.rendador;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.rendador.android.Analytics;
import com.rendador.android.AndroidUtil;
import com.rendador.android.IRendaDorClient;
import com.rendador.android.RendaDorAndroidService;
import com.rendador.android.RendaDorBinder;
import com.rendador.android.RendaDorService;
import com.rendador.data.RecList;
import com.rendador.data.RecSet;
import com.rendador.external.android.IdResult;
import com.rendador.external.android.LibraryStatus;
import com.rendador.external.android.LibraryStatusResult;
import com.rendador.external.android.Playlist;
import com.rendador.external.android.PlaylistContents;
import com.rendador.external.android.PlaylistRecommendation;
import com.rendador.external.android.RecResult;
import com.rendador.external.android.Recommendation;
import com.rendador.external.android.Result;
import com.rendador.log.Logger;
import com.rendador.music.IRendadorPlaybackService;
import com.rendador.music.MusicUtils;
import com.rendador.musicobject.EnumRatingValue;
import com.rendador.ui.data.RecTrack;
import com.rendador.ui.data.RecTrackList;
import com.rendador.util.LowPriThread;
import com.rendador.util.Parameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Extends the service's callback stub, so the bound manager calls onNewRecs, onPlaylistDeleted,
 * onNetworkChange and managerMessage on this single instance.
 */
public class RendaDorClient extends IRendaDorClient.Stub {
    private static final Logger log = Logger.getRootLogger();

    /**
     * Milliseconds that recover waits on mgrLock on each try before it checks the manager again.
     */
    private static final int RECOVER_WAIT = 1000;
    /**
     * Number of recover tries between direct status polls; with RECOVER_WAIT at 1000 ms, the
     * manager is polled about every 5 seconds while it is bound but not started.
     */
    private static final int CHECK_MGR_WAIT = 5;
    private static final boolean LOCAL_SERVICE = true;

    /**
     * Message.what values sent to listener Handlers; each is an offset from MSGBASE.
     */
    public static final int MSGBASE = 1000;
    public static final int NEW_RECS = MSGBASE;
    public static final int SONG_RATED = MSGBASE + 1;
    public static final int PLAYLIST_DELETED = MSGBASE + 3;
    public static final int NETWORK_CHANGE = MSGBASE + 4;
    public static final int LOCAL_SONG_RATED_REMOVE = MSGBASE + 6;
    public static final int REMOTE_SONG_RATED_REMOVE = MSGBASE + 6;

    public enum RecFilter { LOCAL, EXTERNAL, ALL, NONE };

    /**
     * Counts of recommendation changes for the current playlist after an update.
     */
    public class RecChanges {
        public int numLocalAdded;
        public int numLocalRemoved;
        public int numExternalAdded;
        public int numExternalRemoved;
        public int numLocalRecs;
        public int numExternalRecs;
    }

    /**
     * Recommendation sets per playlist; every mutation in this class happens while mgrLock is
     * held.
     */
    private RecList recList;
    /**
     * Process-wide switch read by updateRecs. It starts from the config and the recommendations
     * preference, and setRecsEnabled changes it without saving the preference.
     */
    private static boolean recsEnabled;
    /**
     * Mirrors the noSpace preference; getLibraryStatus changes it under spaceLock and writes the
     * preference only when the value changes.
     */
    private static boolean noSpace;
    private static Object spaceLock = new Object();
    private Context context;
    private ArrayList<Handler> listeners;
    /**
     * Playlist ids the manager has reported new recommendations for. An entry makes getRecs
     * refetch instead of using cachedRecs, and the entry is removed after a successful fetch.
     */
    private HashMap<Long,Boolean> newRecs;
    /**
     * Playlist ids whose fetch thread has registered itself; getRecs starts no new fetch for an id
     * while it is present.
     */
    private HashMap<Long,Boolean> getRecsRunning;
    /**
     * Last recommendation list fetched for each playlist; getRecs replays it through updateRecs
     * when no refetch is needed.
     */
    private HashMap<Long,List<PlaylistRecommendation>> cachedRecs;

    private RendaDorService mgr;
    private ServiceConnection mgrConn;
    private Intent mgrIntent;
    /**
     * True from bindService until the STARTED message arrives or the manager is unbound; while
     * true, startManager and checkManager do not bind again.
     */
    private boolean mgrStarting;
    /**
     * Whether the manager has reported it is ready. It starts true, and checkManager clears it
     * when a call answers WAIT, which makes recover block until the manager reports started again.
     */
    private boolean mgrStarted = true;
    /**
     * Guards the binding fields and the recommendation caches; it is also the monitor that recover
     * waits on and that connection events notify.
     */
    private Object mgrLock = new Object();
    /**
     * Set by onNetworkChange when the service reports a value of zero.
     */
    private boolean networkDown;

    private static RendaDorClient instance;

    static {
        // Reads the saved flags once when the class loads; recommendations are on only if the
        // config allows local recs and the recommendations preference (default true) is set.
        Config config = RendaDorApp.getConfig();
        noSpace = AndroidUtil.getBooleanPref(null, "noSpace", false);
        recsEnabled = config.doLocalRecs() && AndroidUtil.getBooleanPref(null, "recommendations", true);
    }

    public static RendaDorClient getInstance(Context context) {
        return getInstance(context, null);
    }

    /**
     * Creates the singleton on first use under the class lock. A non-null listener is added on
     * every call, so passing the same Handler twice registers it twice, and close must then be
     * called once for each registration.
     */
    public static RendaDorClient getInstance(Context context, Handler listener) {
        synchronized (RendaDorClient.class) {
            if (instance == null) {
                instance = new RendaDorClient(context);
            }
        }
        if (listener != null) {
            instance.addListener(listener);
        }
        return instance;
    }

    public static void setRecsEnabled(boolean enabled) {
        recsEnabled = enabled;
    }

    private RendaDorClient(Context context) {
        // Keeps an Application context, falling back to the app singleton, because this static
        // instance outlives any one caller.
        this.context = context instanceof Application ? context : RendaDorApp.getInstance();
        listeners = new ArrayList<Handler>(3);
        recList = new RecList();
        newRecs = new HashMap<Long, Boolean>();
        getRecsRunning = new HashMap<Long,Boolean>();
        cachedRecs = new HashMap<Long, List<PlaylistRecommendation>>();
    }

    /**
     * Receives bind results; the binder is cast to the in-process RendaDorBinder to reach the
     * service object directly.
     */
    private class ManagerConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName classname, IBinder obj) {
            synchronized (mgrLock) {
                mgr = ((RendaDorBinder)obj).getService();
                try {
                    // Registration runs before waiters are woken, so callbacks are in place before
                    // any request is sent; a failure ends in a RuntimeException.
                    mgr.registerCallback(RendaDorClient.this);
                } catch (RemoteException e) {
                    log.error("RendaDorClient.onServiceConnected: error registering: ", e);
                    throw new RuntimeException("RendaDorClient.onServiceConnected: error registering: " + e);
                }
            }
            synchronized (mgrLock) {
                // Wakes threads blocked in recover. They return at once if mgrStarted is still
                // true; otherwise they keep waiting for the STARTED message or a successful status
                // poll.
                mgrLock.notifyAll();
            }
        }

        /**
         * Drops the binding and discards all cached recommendations and fetch markers; the next
         * request binds again through checkManager.
         */
        public void onServiceDisconnected(ComponentName classname) {
            synchronized (mgrLock) {
                unbindManager();
                clearState();
            }
        }
    }

    /**
     * Binds the service only when it is neither bound nor binding and returns the bindService
     * result; otherwise it does nothing and returns true.
     */
    public boolean startManager() {
        boolean ret = true;
        synchronized (mgrLock) {
            if (mgr == null && !mgrStarting) {
                mgrIntent = new Intent(context, RendaDorAndroidService.class);
                mgrConn = new ManagerConnection();
                ret = context.bindService(mgrIntent, mgrConn, Context.BIND_AUTO_CREATE);
                mgrStarting = true;
            }
        }
        return ret;
    }

    /**
     * Unbinds first so the callback is unregistered, then stops the service only if this client
     * ever started binding it.
     */
    public void stopManager() {
        unbindManager();
        if (mgrIntent != null) {
            context.stopService(mgrIntent);
        }
    }

    /**
     * Reached from the manager's STARTED message or a successful status poll in recover; wakes
     * every waiter so it can recheck its loop condition.
     */
    private void managerStarted() {
        synchronized (mgrLock) {
            mgrStarted = true;
            mgrStarting = false;
            mgrLock.notifyAll();
        }
    }

    private void clearState() {
        cachedRecs.clear();
        newRecs.clear();
        getRecsRunning.clear();
        recList.clear();
    }

    /**
     * Only detaches the listener; the service binding stays in place.
     */
    public void close(Handler listener) {
        if (listener != null) {
            removeListener(listener);
        }
    }

    /**
     * Unregisters the callback, unbinds, and resets the flags so the next checkManager starts a
     * fresh bind. IllegalArgumentException, which Android throws for a connection that is not
     * bound, is ignored. Waiters are notified even when nothing was bound, so they recheck their
     * conditions.
     */
    private void unbindManager() {
        synchronized(mgrLock) {
            if (mgr != null) {
                unregisterManager();
                try {
                    context.unbindService(mgrConn);
                } catch (IllegalArgumentException e) {
                } catch (Exception e) {
                    log.error("RendaDorClient.unbindManager: error unbinding service:", e);
                }
                mgr = null;
                mgrStarted = true;
                mgrStarting = false;
            }
            mgrLock.notifyAll();
        }
    }

    private void unregisterManager() {
        if (mgr != null) {
            try {
                mgr.unregisterCallback(this);
            } catch (RemoteException e) {
                log.error("RendaDorClient.unregisterManager:", e);
            }
        }
    }

    private void addListener(Handler listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    private void removeListener(Handler listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Gate for every retry loop: returns true once the manager can be used, blocking in recover
     * when needed. status is the previous answer, null on the first pass. Example: when bound,
     * with mgrStarted true and status null, it returns at once. A WAIT status clears mgrStarted,
     * so the next pass blocks until the manager reports started. When unbound, it starts a bind
     * and then waits.
     */
    private boolean checkManager(Result.Status status) {
        boolean notStarted = true;
        boolean ret = false;
        synchronized (mgrLock) {
            if (mgr == null) {
                if (!mgrStarting) {
                    startManager();
                }
            }
            else if (status == Result.Status.WAIT) {
                mgrStarted = false;
            }
            else if (mgrStarted) {
                notStarted = false;
            }
        }
        if (notStarted) {
            if (!recover()) {
                log.error("RendaDorClient.checkManager: recovery failed");
            }
            else {
                ret = true;
            }
        }
        else {
            ret = true;
        }
        return ret;
    }

    /**
     * Blocks under mgrLock until the manager is bound and mgrStarted is true. wait releases the
     * lock, so connection callbacks and managerMessage can run in the meantime. An interrupt falls
     * back to a plain sleep of the same length.
     */
    private boolean recover() {
        boolean ret = false;
        synchronized (mgrLock) {
            int tries = 0;
            while (mgrStarted == false || mgr == null) {
                try {
                    mgrLock.wait(RECOVER_WAIT);
                } catch (InterruptedException e) {
                    try {
                        Thread.sleep(RECOVER_WAIT);
                    } catch (InterruptedException e1) {
                    }
                }
                // Polls only on every CHECK_MGR_WAIT-th try (tries 5, 10, 15 and so on) and only
                // while bound but not started; any error from the poll is ignored and waiting
                // resumes.
                if (++tries > 0 && mgr != null && !mgrStarted && tries % CHECK_MGR_WAIT == 0) {
                    // check the mgr because we don't get the started message if we
                    // miss it (one reason might be connecting to an existing service
                    // on startup).
                    try {
                        Result res = mgr.getManagerStatus();
                        if (res.getStatus() == Result.Status.SUCCESS) {
                            managerStarted();
                        }
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
        ret = true;
        return ret;
    }

    /**
     * Applies a fetched list to recList and reports how the current playlist's recommendations
     * changed. Returns null when recommendations are off, when there is no current playlist
     * (negative id), or when the playlist had no set before or after. recList is still updated in
     * the last two cases.
     */
    private RecChanges updateRecs(List<PlaylistRecommendation> plrecs) {
        RecChanges ret = null;
        if (!recsEnabled) {
            ret = null;
        }

        else {
                synchronized  (mgrLock) {
                // The old tracks and recommendations are captured before update, so they can be
                // compared with the new set and used to restore a track further on.
                long plid = (long)MusicUtils.getPlaylistId();
                RecSet oldRecSet = recList.getRecSetBySourceId(plid);
                RecTrackList oldtracks = null;
                List<Recommendation> oldPlrecs = null;
                if (oldRecSet != null) {
                    oldtracks = oldRecSet.getTracks();
                    oldPlrecs = oldRecSet.getPlrecs();
                } else {
                    oldtracks = new RecTrackList(0);
                }
                recList.update(plrecs);
                if (plid >= 0) {
                    RecSet newRecSet = recList.getRecSetBySourceId(plid);
                    if (oldRecSet == null && newRecSet == null) {
                    }
                    else {
                        RecTrackList newtracks = null;
                        if (newRecSet == null) {
                            newtracks = new RecTrackList(0);
                        } else {
                            newtracks = newRecSet.getTracks();
                        }
                        ret = new RecChanges();
                        if (newRecSet != null) {
                            ret.numLocalRecs = newRecSet.getLocalCount();
                            ret.numExternalRecs = newRecSet.getExternalCount();
                        }
                        // Added/removed counts
                        for (RecTrack oldtr : oldtracks) {
                            if (!newtracks.contains(oldtr)) {
                                if (oldtr.isLocal()) {
                                    ret.numLocalRemoved++;
                                }
                                else {
                                    ret.numExternalRemoved++;
                                }
                            }
                        }
                        for (RecTrack newtr : newtracks) {
                            if (!oldtracks.contains(newtr)) {
                                if (newtr.isLocal()) {
                                    ret.numLocalAdded++;
                                }
                                else {
                                    ret.numExternalAdded++;
                                }
                            }
                        }
                        IRendadorPlaybackService mps = MusicUtils.getService();
                        if (mps != null) {
                            try {
                                // Passes the new track list to the playback service with the new
                                // set's playlist id, or the old set's id when the new set is gone.
                                // For a non-null returned track, its Recommendation is looked up
                                // among the old ones by rec id and inserted into the new set.
                                RecTrack recar = mps.updateRecs(newtracks, (newRecSet != null ? newRecSet : oldRecSet).getPlaylistId());
                                if (recar != null && newRecSet != null) {
                                    Recommendation plrec = RecSet.getPlrecByRecId(oldPlrecs, recar.getRecId());
                                    if (plrec != null) {
                                        recList.insert(newRecSet, plrec);
                                    }
                                    else {
                                        log.error("RendaDorClient.updateRecs: unable to find old plrec for tid " + recar);
                                    }
                                }
                            } catch (RemoteException e) {
                                log.error("RendaDorClient.updateRecs: exception from service: ", e);
                            }
                        }
                        else {
                            log.error("RendaDorClient.updateRecs: null playback service");
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Refreshes the current playlist's recommendations without forcing a manager fetch.
     */
    public void getRecs(final Context context, final boolean forceNotify) {
        getRecs(context, forceNotify, -1, false);
    }

    /**
     * id -1 means the current playlist, and the call returns when none is selected. A fetch thread
     * starts when guaranteed is set, when the playlist is flagged in newRecs, or when nothing is
     * cached, unless a fetch for it is already running. Otherwise the cached list is applied again
     * on the calling thread. With forceNotify, a call that starts a fetch notifies once now with
     * null changes and again when the fetch applies a non-empty list.
     */
    public void getRecs(final Context context, final boolean forceNotify, long id, boolean guaranteed) {
        final long plid = (id == -1) ? (long)MusicUtils.getPlaylistId() : id;
        if (id == -1 && plid < 0) {
            return;
        }
        RecChanges changes = null;
        try {
            synchronized (mgrLock) {
                List<PlaylistRecommendation> plrecs;
                if (guaranteed || newRecs.containsKey(plid) || (plrecs = cachedRecs.get(plid)) == null) {
                    if (!getRecsRunning.containsKey(plid)) {
                        // -1 is sent when guaranteed is set or no set exists yet; otherwise the
                        // existing set's update time goes with the request.
                        final long rectime = guaranteed ? -1 : recList.getRecSetBySourceId(plid) == null ?
                                -1 : recList.getRecSetBySourceId(plid).getTimeUpdated();
                            new LowPriThread() {
                                    @Override
                                        public void run() {
                                        RecChanges changes = null;
                                        List<PlaylistRecommendation> plrecs = null;
                                        // The whole fetch holds mgrLock; checkManager may wait
                                        // inside it, and waiting releases the lock.
                                        synchronized (mgrLock) {
                                            getRecsRunning.put(plid, true);
                                            Result.Status status = null;
                                            // Retries while the manager answers anything other
                                            // than SUCCESS or ERROR; an exception ends the
                                            // attempt.
                                            while (checkManager(status)) {
                                                try {
                                                    RecResult rres = mgr.getRecommendations(rectime, plid);
                                                    status = rres.getResult().getStatus();
                                                    if (status == Result.Status.SUCCESS) {
                                                        if ((plrecs = rres.getRecs()) != null) {
                                                            if (plrecs.size() == 0) {
                                                                log.error("RendaDorClient.getRecs.run: got zero-length rec list");
                                                                plrecs = null;
                                                            }
                                                            else {
                                                                // The final element of the returned list is dropped
                                                                // before the list is applied and cached.
                                                                plrecs.remove(plrecs.size() - 1);
                                                                changes = updateRecs(plrecs);
                                                                // Caching and clearing the newRecs flag happen only
                                                                // after a non-empty success, so a failed fetch
                                                                // leaves the playlist flagged and the next getRecs
                                                                // tries again.
                                                                cachedRecs.put(plid, plrecs);
                                                                newRecs.remove(plid);
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    else if (status == Result.Status.ERROR) {
                                                        break;
                                                    }
                                                } catch (Exception e) {
                                                    log.error("RendaDorClient.updateRecs: exception from mgr.getRecs: ", e);
                                                    break;
                                                }
                                            }
                                            // Cleared on each exit from the loop, so later calls
                                            // can fetch this playlist again.
                                            getRecsRunning.remove(plid);
                                        }
                                        // Notifies outside mgrLock, and only when a list was
                                        // applied.
                                        if (plrecs != null && (forceNotify || changes != null)) {
                                            notifyListeners(NEW_RECS, changes);
                                        }
                                    }
                            }.start();
                        }
                }
                else {
                    changes = updateRecs(plrecs);
                }
            }
        }
        finally {
            if (forceNotify || changes != null) {
                notifyListeners(NEW_RECS, changes);
            }
        }
    }

    private void notifyListeners(int msgid, Object msg) {
        notifyListeners(msgid, 0, 0, msg);
    }

    /**
     * Posts one Message per listener. msgid becomes Message.what, what becomes arg1 and arg1
     * becomes arg2, so NETWORK_CHANGE carries its value in arg1. The listeners lock is held while
     * sending.
     */
    private void notifyListeners(int msgid, int what, int arg1, Object msg) {
        synchronized (listeners) {
            for (Handler listener : listeners) {
                listener.sendMessage(Message.obtain(listener, msgid, what, arg1, msg));
            }
        }
    }

    /**
     *  Sends the rating to the manager and removes the rated track from the current recommendations.
     */

    public void rateLocalTrack(int tid, long plid, long recid, long altid, EnumRatingValue rating, boolean implied) {
        synchronized  (mgrLock) {
            rate(plid, recid, altid, rating, implied);
            // tid is looked up only in the current playlist's set; a matching track takes the new
            // rating and is removed from that set.
            RecTrack rt = getRecBySourceId(tid);
            if (rt != null) {
                rt.setRating(rating, implied);
                RecSet rs = getCurrentRecSet();
                if (rs != null)
                    rs.removeTrack(rt);
            }
        }
        // The message object is Boolean true for LIKE or LOVE and false for any other rating.
        notifyListeners(SONG_RATED, rating == EnumRatingValue.LIKE ||  rating == EnumRatingValue.LOVE);
    }

    /**
     * Same flow as rateLocalTrack, but the track is matched by gsid in the current set and removed
     * from whichever set recList reports as holding it.
     */
    public void rateRemoteTrack(RecTrack ratee, long plid, EnumRatingValue rating, boolean implied) {
        synchronized  (mgrLock) {
            rate(plid, ratee.getRecId(), ratee.getAltId(), rating, implied);
            RecTrack rt = getRecByGsid(ratee.getGsid());
            if (rt != null) {
                rt.setRating(rating, implied);
                RecSet rs = recList.getRecSet(rt);
                if (rs != null)
                    rs.removeTrack(rt);
            }
        }
        notifyListeners(SONG_RATED, rating == EnumRatingValue.LIKE ||  rating == EnumRatingValue.LOVE);
    }

    /**
     * UNKNOWN ratings are dropped with no request, counter change or analytics event. Otherwise
     * the manager call runs on a background thread that repeats while the answer is WAIT, and the
     * caller returns at once.
     */
    public void rate(final long plid, final long recid, final long altid, final EnumRatingValue rating, final boolean implied) {
        synchronized  (mgrLock) {
            if (rating != EnumRatingValue.UNKNOWN) {
                new LowPriThread() {
                    public void run() {
                        Result.Status status = null;
                        while (checkManager(status)) {
                            try {
                                Result res = mgr.rateSong(plid, rating.getIntValue(), recid, altid, implied);
                                status = res.getStatus();
                                if (status == Result.Status.WAIT) {
                                    continue;
                                }
                                break;
                            } catch (Exception e) {
                                log.error("RendaDorClient.rate: exception from mgr.rateSong: ", e);
                                break;
                            }
                        }
                        if (status == Result.Status.SUCCESS) {
                        }
                        else if (status == Result.Status.ERROR) {
                        }
                    }
                }.start();
                // The playCount preference goes up by one on the calling thread for each rating,
                // without waiting for the manager's result.
                int numRated = AndroidUtil.getIntPref(null, "playCount", 0);
                AndroidUtil.setIntPref(null, "playCount", ++numRated);
                Analytics.event("Rating");
            }
        }
    }

    /**
     * Blocking query that may wait in checkManager until the manager is ready. It returns the
     * status only on SUCCESS and null otherwise. SUCCESS clears the saved noSpace flag and ENOSPC
     * sets it; each writes the preference only on a change.
     */
    public LibraryStatus getLibraryStatus(Context context) {
        LibraryStatus ret = null;
        LibraryStatusResult res = null;
        Result.Status status = null;
        while (checkManager(status)) {
            try {
                res = mgr.getLibraryStatus();
                status = res.getResult().getStatus();
                if (status == Result.Status.WAIT) {
                    continue;
                }
                break;
            } catch (Exception e) {
                log.error("RendaDorClient.getLibraryStatus: exception from mgr.getLibraryStatus:", e);
                break;
            }
        }
        if (status == Result.Status.SUCCESS) {
            ret = res.getStatus();
            synchronized (spaceLock) {
                if (noSpace)
                    AndroidUtil.setBooleanPref(null, "noSpace", noSpace = false);
            }
        }
        else if (status == Result.Status.ERROR) {
        }
        else if (status == Result.Status.ENOSPC) {
            synchronized (spaceLock) {
                if (!noSpace)
                    AndroidUtil.setBooleanPref(null, "noSpace", noSpace = true);
            }
        }
        return ret;
    }

    /**
     * Runs the blocking query on a low-priority thread and posts the result, which may be null, to
     * listener with msgid as its what.
     */
    public void getLibraryStatus(final Context context, final Handler listener, final int msgid) {
        try {
            new LowPriThread() {
                public void run() {
                    final LibraryStatus ls = getLibraryStatus(context);
                    if (listener != null) {
                        listener.sendMessage(listener.obtainMessage(msgid, ls));
                    }
                }
            }.start();
        }
        catch (Exception e) {
            log.error("RendaDorClient.getLibraryStatus exception:", e);
        }
    }

    /**
     * Returns null when no library status is available; otherwise whatever Parameters returns for
     * name.
     */
    public String getLibParameter(Context context, String name) {
        String ret = null;
        Parameters params = getLibParameters(context);
        if (params != null) {
            ret = params.getParameter(name);
        }
        return ret;
    }

    /**
     * Each call queries the manager again through getLibraryStatus and wraps the returned
     * parameters in a new Parameters object.
     */
    public Parameters getLibParameters(Context context) {
        Parameters ret = null;
        LibraryStatus lstat = getLibraryStatus(context);
        if (lstat != null) {
            ret = new Parameters(lstat.getParameters());
        }
        return ret;
    }

    /*** RecList Interface *********************************/

    public RecTrack getRecBySourceId(int tid) {
        // Looks only in the current playlist's set; returns null when there is no set or the track
        // is not in it.
        RecTrack ret = null;
        synchronized  (mgrLock) {
            RecSet recSet = getCurrentRecSet();
            ret = recSet == null ? null : recSet.getTrackBySourceId(tid);
        }
        return ret;
    }

    public RecTrack getRecByLocation(String location) {
        RecTrack ret = null;
        synchronized  (mgrLock) {
            RecSet recSet = getCurrentRecSet();
            if (recSet != null && location != null) {
                ret = recSet.getTrackByLocation(location);
            }
        }
        return ret;
    }

    public RecTrack getRecByGsid(long gsid) {
        RecTrack ret = null;
        synchronized  (mgrLock) {
            RecSet recSet = getCurrentRecSet();
            // -1 is treated as no gsid and gives null without a lookup.
            if (recSet != null && gsid != -1) {
                ret = recSet.getTrackByGsid(gsid);
            }
        }
        return ret;
    }

    /**
     * Maps local track ids to global ids in one manager call. Any status other than SUCCESS or
     * ERROR is retried; ERROR or an exception gives null.
     */
    public long[] getGsids(int[] tids) {
        long[] ret = null;
        Result.Status status = null;
        while (checkManager(status)) {
            try {
                IdResult res = mgr.getGlobalSongIds(tids);
                status = res.getResult().getStatus();
                if (status == Result.Status.SUCCESS) {
                    ret = res.getIds();
                }
                else if (status == Result.Status.ERROR) {
                }
                else {
                    continue;
                }
                break;
            }
            catch (Exception e) {
                log.error("RendaDorClient.getGsids: exception from mgr.getGlobalSongIds: ", e);
                break;
            }
        }
        return ret;
    }

    /**
     * Returns -1 when the lookup gives null; otherwise the first entry of the returned array.
     */
    public long getGsid(int tid) {
        long ret = -1;
        long[] gsids = getGsids(new int[] { tid });
        if (gsids != null) {
            ret = gsids[0];
        }
        return ret;
    }

    /**
     * Sends edited tags for the file at location, with the track number as a string; returns true
     * only when the manager answers SUCCESS.
     */
    public boolean updateTags(String location, String title, String album, String artist, int track, int year, String genre, long duration) {
        boolean ret = false;
        Result.Status status = null;
        while (checkManager(status)) {
            try {
                Result res = mgr.updateTags(location, title, album, artist, Integer
                        .toString(track), year, genre, duration);
                status = res.getStatus();
                if (status == Result.Status.SUCCESS) {
                    ret = true;
                }
                else if (status == Result.Status.ERROR) {
                }
                else {
                    continue;
                }
                break;
            }
            catch (Exception e) {
                log.error("RendaDorClient.updateTags:", e);
                break;
            }
        }
        return ret;
    }

    /**
     * Returns an empty array, never null.
     */
    public Playlist[] getDeletedPlaylists() {
        Playlist[] ret = null;
        ret = new Playlist[] { };
        return ret;
    }

    public PlaylistContents getPlaylistContents(long plid) {
        PlaylistContents ret = null;
        return ret;
    }

    /**
     * True when tid is among the current playlist's recommendations.
     */
    public boolean isRec(int tid) {
        return getRecBySourceId(tid) != null;
    }

    /**
     * Takes no lock itself; every caller in this class calls it while holding mgrLock.
     */
    public RecSet getCurrentRecSet() {
        return recList.getRecSetBySourceId(MusicUtils.getPlaylistId());
    }

    /**
     * Builds a new list of the tracks whose locality matches local; the list is empty, not null,
     * when there is no current set.
     */
    private RecTrackList getTracks(boolean local) {
        RecTrackList tracks = new RecTrackList();
        synchronized (mgrLock) {
            RecSet recSet = getCurrentRecSet();
            if (recSet != null) {
                RecTrackList tracklist = recSet.getTracks();
                for (RecTrack track : tracklist) {
                    if (track.isLocal() == local) {
                        tracks.add(track);
                    }
                }
            }
        }
        return tracks;
    }

    /**
     * Unlike the count methods, returns null when there is no current set.
     */
    public List<Integer> getTrackIds() {
        synchronized (mgrLock) {
            RecSet recSet = getCurrentRecSet();
            return recSet == null ? null : recSet.getSourceIds();
        }
    }

    public RecTrackList getExternalRecs() {
        return getTracks(false);
    }

    public RecTrackList getLocalRecs() {
        return getTracks(true);
    }

    public int getCartCount() {
        return 0;
    }

    public int getLocalCount() {
        synchronized (mgrLock) {
            RecSet recSet = getCurrentRecSet();
            return recSet == null ? 0 : recSet.getLocalCount();
        }
    }

    public int getExternalCount() {
        synchronized (mgrLock) {
            RecSet recSet = getCurrentRecSet();
            return recSet == null ? 0 : recSet.getExternalCount();
        }
    }

    public int getRecCount() {
        synchronized (mgrLock) {
            RecSet recSet = getCurrentRecSet();
            return recSet == null ? 0 : recSet.getCount();
        }
    }

    public boolean haveExternalRecs() {
        return getExternalCount() != 0 ;
    }

    /**
     * Removes the track with this gsid from the current set and returns it, or returns null if it
     * is not there.
     */
    public RecTrack invalidRec(long gsid) {
        RecTrack ret;
        synchronized (mgrLock) {
            ret = getRecByGsid(gsid);
            if (ret != null) {
                RecSet recSet = getCurrentRecSet();
                if (recSet != null) {
                    recSet.removeTrack(ret);
                }
            }
        }
        return ret;
    }

    /**
     * Acts only on the STARTED message, which marks the manager ready and wakes recover.
     */
    public void managerMessage(String msg) {
        if (msg.equals("com.rendador.android.STARTED")) {
            managerStarted();
        }
    }

    /**
     * null sets the factor to 0; a value that cannot be parsed is logged and leaves the factor
     * unchanged.
     */
    public void setSurpriseFactor(String val) {
        synchronized (mgrLock) {
            float ival = 0;
            try {
                ival = val == null ? 0 : Float.parseFloat(val);
                recList.setSurpriseFactor(ival);
            }
            catch (NumberFormatException e) {
                log.error("RendaDorClient.setSurpriseFactor: invalid float value " + val, e);
            }
        }
    }

    /**
     * -1 clears every cache, invalidates the whole list and returns null. Any other id clears that
     * playlist's cache entry and flag and invalidates its set, returning the set or null if there
     * is none.
     */
    public RecSet clearRecs(long sourceId) {
        RecSet ret = null;
        synchronized (mgrLock) {
            if (sourceId == -1) {
                cachedRecs.clear();
                newRecs.clear();
                recList.invalidate();
            }
            else {
                cachedRecs.remove(sourceId);
                newRecs.remove(sourceId);
                if ((ret = recList.getRecSetBySourceId(sourceId)) != null) {
                    ret.invalidate();
                }
            }
        }
        return ret;
    }

    /**
     * Invalidates and then removes the playlist's set; listeners get PLAYLIST_DELETED only when it
     * is the current playlist. With -1, every set is invalidated but none is removed.
     */
    public void deletePlaylist(long sourceId) {
        synchronized (mgrLock) {
            RecSet recSet = clearRecs(sourceId);
            if (recSet != null) {
                if (!recList.remove(recSet)) {
                    log.error("RendaDorClient.deletePlaylist: error removing recSet " + recSet);
                }
            }
        }
        long plid = (long)MusicUtils.getPlaylistId();
        if (sourceId == plid) {
            notifyListeners(PLAYLIST_DELETED, null);
        }
    }

    public boolean isNetworkDown() {
        return networkDown;
    }

    /**
     * Asks the service directly, without checkManager's waiting; returns false when unbound or
     * when the call throws.
     */
    public boolean isManagerStarted() {
        boolean ret = false;
        if (mgr != null) {
            try {
                Result res = mgr.getManagerStatus();
                ret = (res.getStatus() == Result.Status.SUCCESS);
            }
            catch (Exception e) {
                log.error("RendaDorClient.isManagerStarted:", e);
            }
        }
        return ret;
    }

    /*** IRendaDorClient.Stub interface */

    /**
     * Service callback with the playlists that have new recommendations; refetches them if the current playlist is among them.
     */
    public void onNewRecs(List sourceIds) throws RemoteException {
        synchronized (mgrLock) {
            long plid = (long)MusicUtils.getPlaylistId();
            boolean updatePl = false;
            Boolean bool = Boolean.TRUE;
            for (Long source : ((List<Long>)sourceIds)) {
                // Every reported id is flagged, so its next getRecs call refetches even if it is
                // not the current playlist.
                newRecs.put(source, bool);
                // The Long unboxes, so the comparison with plid is by value.
                if (source == plid) {
                    updatePl = true;
                }
            }
            if (updatePl) {
                // Non-forced fetch: listeners get NEW_RECS only if the fetch applies a list and
                // updateRecs returns a change record.
                getRecs(this.context, false, plid, false);
             }
        }
    }

    /*
     * Service callback with the playlists that have been deleted; drops their recommendations.
     */
    public void onPlaylistDeleted(List sourceIds) throws RemoteException {
        synchronized (mgrLock) {
            MusicUtils.getPlaylistId();
            for (Long source : ((List<Long>)sourceIds)) {
                // deletePlaylist takes mgrLock again, which works because Java monitors are
                // reentrant.
                this.deletePlaylist(source);
            }
        }
    }

    /**
     * A value of 0 marks the network down and any other value marks it up; listeners receive the
     * raw value in arg1.
     */
    public void onNetworkChange(int val) throws RemoteException {
        networkDown = (val == 0);
        notifyListeners(NETWORK_CHANGE, val, 0, null);
    }

    /**
     * Static read of the flag that getLibraryStatus maintains; it does not query the manager.
     */
    public static boolean isNoSpace() {
        return noSpace;
    }
}
