/*
 * Answers IPC queries from Android clients by reading the service-layer objects and wrapping each
 * answer in a status-carrying result, and pushes change notifications back to the registered
 * client. Queries depend on setStarter and on the services given by setServices. While the manager
 * is absent or still starting, each query or update returns the WAIT or ERROR status from
 * getManagerStatus unchanged. getRecommendations keeps recCache, a per-playlist copy of the last
 * converted recommendations, which clearCache empties. startQprocessor creates the publisher
 * thread, which drains events into publishEventInternal until stopQprocessor queues a null-event
 * sentinel and joins it.
 */
package com.rendador.android;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.rendador.ManagerStarter;
import com.rendador.external.android.IdResult;
import com.rendador.external.android.KeyValuePair;
import com.rendador.external.android.LibraryStatus;
import com.rendador.external.android.LibraryStatusResult;
import com.rendador.external.android.PlaylistRecommendation;
import com.rendador.external.android.RecResult;
import com.rendador.external.android.Recommendation;
import com.rendador.external.android.Result;
import com.rendador.external.android.SongSpec;
import com.rendador.external.android.SongSpecResult;
import com.rendador.musicobject.EnumLibraryStatus;
import com.rendador.musicobject.EnumPlaylistType;
import com.rendador.musicobject.EnumRatingValue;
import com.rendador.musicobject.GlobalSong;
import com.rendador.musicobject.GlobalSongSource;
import com.rendador.musicobject.Playlist;
import com.rendador.musicobject.RecoAlternate;
import com.rendador.musicobject.Track;
import com.rendador.osspecific.RendaDorIPC;
import com.rendador.servicelayer.GlobalSongService;
import com.rendador.servicelayer.LibraryService;
import com.rendador.servicelayer.PlaylistService;
import com.rendador.servicelayer.PresentationLayerService;
import com.rendador.servicelayer.TrackService;
import com.rendador.util.LowPriThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Bridges the service layer to the RendaDor IPC interface. Each public query first checks the
 * manager status and hands back WAIT or ERROR without touching the services, and client events go
 * through a bounded queue to one low-priority publisher thread.
 */
public class AndroidPresentationService implements RendaDorService, RecommendCache {
    private static final com.rendador.log.Logger log = com.rendador.log.Logger
            .getRootLogger();

    /**
     * These shared Result instances are returned as they are, and the methods here compare
     * statuses with == against them, so getManagerStatus must hand back these exact objects rather
     * than new ones.
     */
    protected static final Result ERROR_RESULT = new Result(
            Result.Status.ERROR);

    protected static final Result SUCCESS_RESULT = new Result(
            Result.Status.SUCCESS);

    protected static final Result WAIT_RESULT = new Result(Result.Status.WAIT);
    
    /**
     * Returned by getLibraryStatus when the library service reports no status.
     */
    protected static final Result ENOSPC_RESULT = new Result(Result.Status.ENOSPC);
    
    
    /**
     * Created with 128 slots by startQprocessor and null until then, so publishEvent and
     * stopQprocessor depend on that call having run.
     */
    protected LinkedBlockingQueue<MzIpcEvent> blockingQueue;

    /**
     * The publisher thread running QueueProcessor; stopQprocessor joins it.
     */
    Thread queueThread;

    /**
     * Last converted recommendation lists per source-user playlist, reused by getRecommendations
     * when nothing newer has arrived; every access locks the map itself.
     */
    private HashMap<Playlist, List<Recommendation>> recCache = new HashMap<Playlist, List<Recommendation>>();

    private PresentationLayerService pres;

    private TrackService trkSvc;

    private GlobalSongService gsSvc;

    private PlaylistService playSvc;
    
    private LibraryService libSvc;

    private ManagerStarter starter;

    /**
     * Holds at most the one client from the latest registerCallback, and is null until a client
     * registers.
     */
    private RemoteCallbackList<IRendaDorClient> clients;
    
    /**
     * Set by stopWebService and read by QueueProcessor to stop draining; startQprocessor and
     * setServices reset it.
     */
    protected boolean isShuttingDown = false;
    protected AndroidPresentationService() {
        // Hands this instance to AndroidUtil as its RecommendCache, the object whose clearCache
        // empties recCache.
        AndroidUtil.setCacheCleaner(this);
    }

    /* (non-Javadoc)
     * @see com.rendador.android.RendaDorService#rateSong(long, int, long, long, boolean)
     */
    public Result rateSong(long plid, int value,
        long itemId, long recoAltId, boolean doSkip)
            throws RemoteException {
        Result managerStatus = SUCCESS_RESULT;
        try {
            managerStatus = getManagerStatus();
            if (managerStatus == SUCCESS_RESULT) {
                // An integer that maps to UNKNOWN is rejected with ERROR before pres is called, so
                // pres never receives an unknown rating.
                EnumRatingValue rating = EnumRatingValue.fromIntValue(value);
                if (rating == EnumRatingValue.UNKNOWN) {
                    managerStatus = ERROR_RESULT;
                } else {
                    pres.processUserRating(plid, rating, itemId, recoAltId,
                            doSkip);
                    managerStatus = SUCCESS_RESULT;
                }
            }
        } catch (Exception e) {
            // Any exception from the status check or from pres is logged and turned into ERROR
            // instead of reaching the remote caller.
            log.error(
                    "AndroidPresentationService.rateSong: exception:", e);
            managerStatus = ERROR_RESULT;
        }
        return managerStatus;
    }

    /**
     * Accepts a song path when no music directories are configured (null or empty array), or when
     * the path starts with one of them. For example, /sdcard/Music/a.mp3 passes with
     * {"/sdcard/Music"} but fails with {"/sdcard/Podcasts"}. The test is a plain string prefix, so
     * /sdcard/Music2/b.mp3 also passes for /sdcard/Music.
     */
    protected boolean isValidMusicDir(String songdir, String[] musicDirs) {
        boolean valid = true;
        if (musicDirs != null && musicDirs.length != 0) {
            for (String dir : musicDirs) {
                if (songdir.startsWith(dir)) {
                    return valid;
                }
            }
            return false;
        }
        return valid;
    }

    /**
     * After this, the next getRecommendations call rebuilds a playlist's list only if its newest
     * timeReceived exceeds lastTime; otherwise it finds no cache entry and returns nothing for
     * that playlist.
     */
    public void clearCache() {
        synchronized (recCache) {
            recCache.clear();
        }
    }

    /* (non-Javadoc)
     * @see com.rendador.android.RendaDorService#getRecommendations(long, long)
     */
    public RecResult getRecommendations(long lastTime, long sourceId) {
        ArrayList<PlaylistRecommendation> destPlrecs = new ArrayList<PlaylistRecommendation>();
        RecResult result = null;
        try {
            // A WAIT or ERROR status is passed through with an empty list and without the null end
            // marker.
            Result res = getManagerStatus();
            if (res != SUCCESS_RESULT) {
                result = new RecResult(res, destPlrecs);
            } else {
                // The sourceId is matched as a string against the playlist's source id; an unknown
                // id yields SUCCESS with a list holding only the null end marker.
                Playlist play = playSvc.getPlaylistBySourceId(Long.toString(sourceId));
                if (play != null) {
                    long plid = play.getId();
                    // pres returns recommendations grouped by playlist, and only SOURCE_USER
                    // playlists below are converted.
                    HashMap<Playlist, List<com.rendador.musicobject.Recommendation>> srcRecs = pres.getRecommendations(plid);
                    for (Playlist pl : srcRecs.keySet()) {
                        if (pl.getPlaylistType() == EnumPlaylistType.SOURCE_USER) {
                            List<com.rendador.musicobject.Recommendation> srcPlrecs = srcRecs.get(pl);
                            // Finds the newest timeReceived in this playlist's recommendations;
                            // for an empty list it stays 0.
                            long lastReceived = 0;
                            for (com.rendador.musicobject.Recommendation recommendation : srcPlrecs) {
                                long pltime = recommendation
                                        .getTimeReceived();
                                if (pltime > lastReceived) {
                                    lastReceived = pltime;
                                }
                            }
                            List<Recommendation> destRecs = null;
                            // Rebuilds only when something arrived after the caller's lastTime.
                            // With lastTime 100 and times 90 and 120, lastReceived is 120, so the
                            // list is rebuilt and cached; with times 90 and 100 the cached list is
                            // used instead.
                            if (lastReceived > lastTime) {
                                destRecs = new ArrayList<Recommendation>();
                                String[] musicDirs = AndroidUtil
                                        .getMusicDirsFromPref();
                                for (com.rendador.musicobject.Recommendation plrec : srcPlrecs) {
                                    ArrayList<RecoAlternate> alts = plrec
                                            .getAlternates();
                                    // Recommendations without alternates are skipped.
                                    if (alts == null || alts.size() == 0) {
                                        continue;
                                    }
                                    // Only the first alternate decides filtering. If it is local
                                    // and its first source's audition URL lies outside the
                                    // configured music dirs, the whole recommendation is dropped;
                                    // a local alternate with no sources is kept.
                                    RecoAlternate alt = alts.get(0);
                                    if (alt.isLocal()) {
                                        ArrayList<GlobalSongSource> sources = alt
                                                .getGlobalSong()
                                                .getGlobalSongSources();
                                        if (sources != null && sources.size() > 0) {
                                            String songLocation = sources
                                                    .get(0).getAuditionUrl();
                                            if (!isValidMusicDir(
                                                    songLocation, musicDirs)) {
                                                continue;
                                            }
                                        }
                                    }
                                    Recommendation rec = new Recommendation(
                                            plrec, trkSvc);
                                    destRecs.add(rec);
                                }
                                // The cache is overwritten even when every recommendation was
                                // filtered out, so an empty list then replaces the older entry.
                                synchronized (recCache) {
                                    recCache.put(pl, destRecs);
                                }
                            } else {
                                List<Recommendation> l;
                                synchronized (recCache) {
                                    l = recCache.get(pl);
                                }
                                if (l != null)
                                    destRecs = l;
                            }
                            // Playlists whose list is empty or missing are left out of the result.
                            if (destRecs != null && destRecs.size() != 0) {
                                PlaylistRecommendation plRec = new PlaylistRecommendation(
                                        pl, destRecs);
                                destPlrecs.add(plRec);
                            }
                        }
                    }
                }
                // put a null entry at end to mark the end of the list
                destPlrecs.add(null);
                result = new RecResult(SUCCESS_RESULT, destPlrecs);
            }
        } catch (Exception e) {
            log.error(
                    "AndroidPresentationService.getRecommendations: exception:", e);
            // On failure the list filled so far is returned together with ERROR.
            result = new RecResult(ERROR_RESULT, destPlrecs);
        }
        return result;
    }
    
    /* (non-Javadoc)
     * @see com.rendador.android.RendaDorService#getGlobalSongIds(int[])
     */

    public IdResult getGlobalSongIds(int sourceIds[]) {
        IdResult result = null;

        try {
            Result resr = getManagerStatus();
            if (resr == SUCCESS_RESULT) {
                // The output array lines up with sourceIds index by index; a null array throws,
                // and the catch turns that into ERROR.
                final int num = sourceIds.length;
                long[] gsids = new long[num];

                Track track;
                GlobalSong gs;
                int sourceId;
                for (int i = 0; i < num; i++) {
                    sourceId = sourceIds[i];
                    gs = null;
                    track = trkSvc.locateByAndroidSourceId(sourceId);
                    if (track != null) {
                        gs = gsSvc.getSong(track.getGlobalSongId());
                    }

                    // -1 marks a source id with no track or no global song; e.g. ids {5, 9} where
                    // only 5 resolves, to gsid 42, give {42, -1}.
                    gsids[i] = (gs == null) ? -1 : gs.getGsid();
                }

                result = new IdResult(SUCCESS_RESULT, gsids);
            } else {
                // A non-success status comes back with an empty array rather than one sized to the
                // input.
                result = new IdResult(resr, new long[0]);
            }
        } catch (Exception e) {
            log
                    .error(
                            "AndroidPresentationService.getGlobalSongIds: exception:",
                            e);
            result = new IdResult(ERROR_RESULT, new long[0]);
        }

        return result;
    }

    public LibraryStatusResult getLibraryStatus() {
        LibraryStatusResult result = null;
        Result resr = getManagerStatus();
        if (resr != SUCCESS_RESULT) {
            result = new LibraryStatusResult(resr, new LibraryStatus());
        } else {
            LibraryService lib = libSvc;
            LibraryStatus libStatus = new LibraryStatus();
            // A null library status is reported as ENOSPC with an empty LibraryStatus; otherwise
            // the counts, the server id and the server parameters are copied over.
            EnumLibraryStatus stat = lib.getLibraryStatus();
            if (stat != null) {
                libStatus.setLibraryStatus(stat.toString());
                libStatus.setGsidReceivedCount(lib.getGsidReceivedCount());
                libStatus.setPlaylistsWithMoreThanThreeSongsCount(lib.getPlaylistWithMoreThanThreeSongCount());
                libStatus.setTotalSongCount(lib.getTotalSongCount());
                libStatus.setResolvedSongsCount(lib.getResolvedSongCount());
                libStatus.setUserPlaylistCount(lib.getUserPlaylistCount());
                libStatus.setLibId(lib.getLibrary().getServerId());
                
                Map<String,String> serverP = lib.getServerParameters();
                // Server parameters are flattened into key/value pairs in the map's iteration
                // order.
                ArrayList<KeyValuePair> kvp = new ArrayList<KeyValuePair>();
                for (String key : serverP.keySet()) {
                    kvp.add(new KeyValuePair(key, serverP.get(key)));
                }
                libStatus.setParameters(kvp);
                result = new LibraryStatusResult(SUCCESS_RESULT, libStatus);
            } else {
                result = new LibraryStatusResult(ENOSPC_RESULT, new LibraryStatus());
            }
        }
        return result;
    }

    public SongSpecResult getGlobalSong(int sourceId) {
        SongSpecResult res = null;

        try {
            Result resr = getManagerStatus();
            if (resr != SUCCESS_RESULT) {
                res = new SongSpecResult(resr, new SongSpec());
            } else {
                // If no track matches sourceId or its global song is missing, res stays null and
                // null is returned even though the manager is ready.
                Track track = trkSvc.locateByAndroidSourceId(sourceId);
                if (track != null) {
                    GlobalSong gs = gsSvc.getSong(track.getGlobalSongId());
                    if (gs != null) {
                        // Whether the song is local is taken from the song itself.
                        SongSpec ss = new SongSpec(gs, gs.isLocal());
                        res = new SongSpecResult(SUCCESS_RESULT, ss);
                    }
                }
            }
        } catch (Exception e) {
            log.error(
                    "AndroidPresentationService.getGlobalSong: exception:", e);
            res = new SongSpecResult(ERROR_RESULT, new SongSpec());
        }

        return res;
    }
    
    /**
     * Each registration kills the previous callback list and starts a new one holding only this
     * client, so one client at a time receives events; a null client leaves the list as it was.
     * SUCCESS is returned either way.
     */
    public Result registerCallback(IRendaDorClient client) throws RemoteException {
        if(client != null){
            if(clients != null) {
                clients.kill();
            }
            clients = new RemoteCallbackList<IRendaDorClient>();
            clients.register(client);
        }
        return SUCCESS_RESULT;
    }
    
    /**
     * Nothing happens when the client is null or no client was ever registered.
     */
    public Result unregisterCallback(IRendaDorClient client) throws RemoteException {
        if(client != null && clients != null){
            clients.unregister(client);
        }
        return SUCCESS_RESULT;
    }

    /* (non-Javadoc)
     * @see com.rendador.android.RendaDorService#getManagerStatus()
     */

    public Result getManagerStatus() {
        Result result = SUCCESS_RESULT;
        // Without a starter the manager is treated as not yet available, so callers get WAIT.
        if(starter == null){
            result = WAIT_RESULT;
        }else{
            ManagerStarter.Status lStatus = starter.getManagerStatus();
            // NOTSTARTED maps to ERROR, STARTING to WAIT and any other status to SUCCESS; the
            // shared constants are returned so the == checks in the callers work.
            result = (lStatus == ManagerStarter.Status.NOTSTARTED) ? ERROR_RESULT
                    : (lStatus == ManagerStarter.Status.STARTING) ? WAIT_RESULT
                            : SUCCESS_RESULT;
        }
        return result;
    }

    /**
     * Until this is called, getManagerStatus returns WAIT.
     */
    public void setStarter(ManagerStarter st) {
        starter = st;
    }

    public void setServices(PresentationLayerService presentation,
            TrackService trkSvc, GlobalSongService gsSvc,
            PlaylistService playSvc, LibraryService libs) {
        // Clears the shutdown flag set by stopWebService, then installs the services that every
        // query calls into.
        isShuttingDown = false;
        this.pres = presentation;
        this.trkSvc = trkSvc;
        this.gsSvc = gsSvc;
        this.playSvc = playSvc;
        this.libSvc = libs;
     }
    
    /**
     * Decodes the event payload and broadcasts it to the registered client; nothing happens when
     * no client has registered.
     */
    protected void publishEventInternal(MzIpcEvent ipcEv) {
      RendaDorIPC.RendadorIPCEvent event = ipcEv.event;
      Object o = ipcEv.o;
        if(clients != null)  {
            ArrayList<Long> idlist = null;
            // For recommendation and deletion events the payload is one id string or a list of id
            // strings, parsed into Longs; any other payload leaves idlist null.
            if (event != RendaDorIPC.RendadorIPCEvent.NetworkChange) {
                String id = null; // only used to see where we get the

                // number exception
                try {
                    if (o instanceof String) {
                        idlist = new ArrayList<Long>(1);
                        id = (String) o;
                        idlist.add(Long.valueOf(Long.parseLong(id)));
                    } else if (o instanceof List) {
                        List<String> ids = (List<String>) o;
                        int num = ids.size();
                        idlist = new ArrayList<Long>(num);
                        for (int i = 0; i < num; i++) {
                            id = ids.get(i);
                            idlist.add(Long.valueOf(Long.parseLong(id)));
                        }
                    }
                } catch (NumberFormatException nfe) {
                    // A bad id is logged and parsing stops there, so idlist keeps the ids parsed
                    // before it, or stays empty for a single bad string.
                    log
                            .error("AndroidPresentationService.publishEvent: error parsing "
                                    + id);
                }
            }
            
            // beginBroadcast and finishBroadcast must be paired, and the count returned fixes how
            // many clients are visited.
            RemoteCallbackList<IRendaDorClient> cbs = clients;
            int num = cbs.beginBroadcast();
            IRendaDorClient client = null;
            for (int i = 0; i < num; i++) {
                try {
                    client = cbs.getBroadcastItem(i);
                    // No event kinds other than these three reach clients.
                    if (event == RendaDorIPC.RendadorIPCEvent.NewRecos) {
                        client.onNewRecs(idlist);
                    } else if (event == RendaDorIPC.RendadorIPCEvent.PlaylistDeleted) {
                        client.onPlaylistDeleted(idlist);
                    } else if (event == RendaDorIPC.RendadorIPCEvent.NetworkChange) {
                        // A NetworkChange payload must be an Integer holding the state.
                        client.onNetworkChange(((Integer) o).intValue());
                    }
                } catch (RemoteException e) {
                    // A failing client is logged and the loop goes on to the next one.
                    log
                            .error(
                                    "AndroidPresentationService.publishEvent: error notifying client: ",
                                    e);
                }
            }
            cbs.finishBroadcast();
        }
    }
    
    /**
     * Marks shutdown so QueueProcessor exits the next time it wakes, and kills the callback list;
     * clients itself is not set to null.
     */
    public void stopWebService() {
      isShuttingDown = true;
      if (clients != null) {
        clients.kill();
      }
    }
    
    /**
     * Each call builds a fresh queue of 128 slots and a new low-priority publisher thread; the
     * timestamp only varies the thread name.
     */
    protected synchronized void startQprocessor() {
      isShuttingDown = false;
      blockingQueue = new LinkedBlockingQueue<MzIpcEvent>(128);
      queueThread = new LowPriThread(new QueueProcessor(), "EventPublisher-"+ System.currentTimeMillis());
      queueThread.start();
    }
       
    protected synchronized void stopQprocessor() {
      // add the special event with a null event to unblock the thread waiting on the blocking queue
      try {
        // The null event is the sentinel that makes QueueProcessor clear the queue and exit.
        MzIpcEvent ipce = new MzIpcEvent(null, null);
        // When the queue is full, pending events are discarded until the sentinel fits, so events
        // not yet delivered are lost on stop.
        while (!blockingQueue.offer(ipce)) {
          blockingQueue.clear();
        }
        // Waits for the publisher thread to finish; an interrupt ends the wait early and is
        // ignored.
        queueThread.join();
      } catch (InterruptedException e) {
        // don't care
      }
    }
    /**
     * Queues an event for the publisher thread. blockingQueue holds at most
     * 128 events; further events are dropped, which prevents spamming the UI
     * from out-of-control code elsewhere in RendaDor.
     */
    public void publishEvent(RendaDorIPC.RendadorIPCEvent event, Object o) {
      MzIpcEvent ipce = new MzIpcEvent(event, o);
      // blockingQueue comes from startQprocessor, which must have run first.
      blockingQueue.offer(ipce);
    }

    public Result updateTags(String fileLocation, String title, String album,
            String artist, String trackNumber, int releaseYear, String genre,
            float duration) {
        Result managerStatus = SUCCESS_RESULT;
        try {
            managerStatus = getManagerStatus();
            // Tag edits are forwarded to pres only when the manager is ready; otherwise the WAIT
            // or ERROR status is returned.
            if (managerStatus == SUCCESS_RESULT) {
                pres.processTagModified(fileLocation, title, album, artist,
                        trackNumber, releaseYear, genre, duration);
                managerStatus = SUCCESS_RESULT;
            }
        } catch (Exception e) {
            log.error(
                    "AndroidPresentationService.updateTags: exception:", e);
            managerStatus = ERROR_RESULT;
        }
        return managerStatus;
    }

    /**
     * One queued item, holding the event kind and its payload; a null event is the stop sentinel.
     */
    protected class MzIpcEvent {
      RendaDorIPC.RendadorIPCEvent event;
      Object o;
      
      public MzIpcEvent(RendaDorIPC.RendadorIPCEvent event, Object o) {
        this.event = event;
        this.o = o;
      }
    }
    
    /**
     * Body of the publisher thread: it blocks on the queue and forwards events to
     * publishEventInternal one at a time, in arrival order.
     */
    protected class QueueProcessor implements Runnable {
      public void run() {
        while (!isShuttingDown) {
          try {
            MzIpcEvent ipce = blockingQueue.take(); // wait for an ipc event
            // On the sentinel or the shutdown flag, the remaining events are discarded and the
            // thread ends.
            if ((ipce.event == null) || isShuttingDown) {
              blockingQueue.clear();
              break;
            }
            publishEventInternal(ipce);
          } catch (InterruptedException e) {
            // don't care. Something interrupted the waiting on an ipc event.
          }
        }
      }
    }
}
