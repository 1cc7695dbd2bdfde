/*
 * Keeps an in-memory cache of tracks indexed by id, source id, Android id and global song id, plus
 * per-playlist track lists, and writes changes through to the track and playlist-track DAOs. The
 * constructor fills the id, source-id and global-song maps from the track DAO first, then builds
 * playlist lists from playlist rows, collecting rows whose track is absent into deletedMappings.
 * Adding a source track creates a global song under a temporary negative gsid, inserts the track,
 * renames the gsid to the negated track id, notifies messaging and indexes the track. Tag edits
 * are queued as JSON in the "tracksTagsChanged" string preference, replayed as trackAdded messages
 * and removed by sequence number, with editedTagsToProcess tracking whether the queue is
 * non-empty.
 */
package com.rendador.servicelayer.impl;

import com.pelmevan.source.sourceobject.SourceTrack;
import com.pelmevan.source.sourceobject.SourceTrackTag;
import com.rendador.android.AndroidUtil;
import com.rendador.message.messageobject.impl.GlobalSongSpec;
import com.rendador.message.messageobject.impl.MPXTags;
import com.rendador.musicobject.GlobalSong;
import com.rendador.musicobject.PlaylistTrack;
import com.rendador.musicobject.Track;
import com.rendador.musicobject.dao.PlaylistTrackDAO;
import com.rendador.musicobject.dao.TrackDAO;
import com.rendador.musicobject.impl.GlobalSongImpl;
import com.rendador.musicobject.impl.PlaylistTrackImpl;
import com.rendador.musicobject.impl.TrackImpl;
import com.rendador.servicelayer.GlobalSongService;
import com.rendador.servicelayer.MessagingService;
import com.rendador.servicelayer.TrackService;
import com.rendador.servicelayer.TrackTagChange;
import com.rendador.servicelayer.TrackTagChangeArray;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class TrackServiceImpl extends BaseServiceImpl implements TrackService {
    /**
     * Used both as the maps' load factor and to size their initial capacity in load.
     */
    private static final float HASH_LOAD_FACTOR = 0.75f;

    /**
     * True from construction if the stored queue already holds changes, set after each stored
     * change, and cleared only by markAsProcessed once the queue is empty.
     */
    private boolean editedTagsToProcess = false;

    private TrackDAO trkDAO;

    private PlaylistTrackDAO pltrkDAO;

    private GlobalSongService gsService;
    
    private MessagingService ms;
    
    private HashMap<Long, Track> trackIdMap;

    private HashMap<String, Track> trackSourceIdMap;

    /**
     * Filled only by reindexAndroidIds, since indexTrack never adds to it; its accessors and
     * deIndexTrack lock on this instance.
     */
    private HashMap<Integer, Track> trackAndroidSourceIdMap;
    
    /**
     * One track per global song id; a later track with the same id replaces the earlier one.
     */
    private HashMap<Long, Track> trackGsMap;

    /**
     * Playlist id to its tracks in row order; lists are created lazily by getListForPlid.
     */
    private HashMap<Long, ArrayList<Track>> playlistTracks = new HashMap<Long, ArrayList<Track>>();

    /**
     * Playlist id to tracks re-read from the DAO for rows whose lsid was missing from the cache.
     */
    private HashMap<Long, ArrayList<Track>> deletedMappings = new HashMap<Long, ArrayList<Track>>();    
    
    public TrackServiceImpl(TrackDAO trDAO, GlobalSongService gss,
            PlaylistTrackDAO pldao,MessagingService ms) {
        super();
        this.trkDAO = trDAO;
        this.pltrkDAO = pldao;
        this.gsService = gss;
        this.ms = ms;
        // Must run before loadPlaylistTrackMap, which resolves playlist rows through trackIdMap.
        load();
        loadPlaylistTrackMap();
        if(this.getModifiedTracks().size()>0){
            editedTagsToProcess=true;
        }
    }

    private void load() {
        ArrayList<Track> tracks = trkDAO.findAllTracks();
        // Example: 300 tracks give 300 / 0.75 * 1.2 = 480, so all tracks fit with 20% headroom
        // before a rehash.
        int num = (int) (tracks.size() / HASH_LOAD_FACTOR * 1.2);
        trackIdMap = new HashMap<Long, Track>(num, HASH_LOAD_FACTOR);
        trackSourceIdMap = new HashMap<String, Track>(num, HASH_LOAD_FACTOR);
        trackAndroidSourceIdMap = new HashMap<Integer, Track>(num, HASH_LOAD_FACTOR);
        trackGsMap = new HashMap<Long, Track>(num, HASH_LOAD_FACTOR);
        for (Track t : tracks) {
            indexTrack(t);
            // Cached tracks keep no location; getLocation and getTracksWithLocationForPlaylist
            // read it back from the DAO.
            t.setLocation(null);
        }
    }
    
    private Track loadDeletedTrack(long lsid) {
       return trkDAO.findById(lsid);
    }
    
    /**
     * The playlist key gets a list even when the DAO returned null for the track, so an entry may
     * be empty.
     */
    private void addToDeletedMappings(long plid, Track t) {
        ArrayList<Track> tracks = deletedMappings.get(plid);
        if (tracks == null) {
            tracks = new ArrayList<Track>();
            deletedMappings.put(plid, tracks);
        }
        if (t != null) {
            tracks.add(t);
        }
    }

    /**
     * Removes only the stored row; the cached playlist lists are left as they are.
     */
    protected void deletePlayTrackForFixup(PlaylistTrack pt) {
        pltrkDAO.delete(pt);
    }
    
    protected HashMap <Long, ArrayList<Track>> getDeletedMappings() {
        return deletedMappings;
    }
    
    private void buildDeletedTrackList(PlaylistTrack pt) {
        addToDeletedMappings(pt.getPlid(), loadDeletedTrack(pt.getLsid()));    
    }
    
    private void loadPlaylistTrackMap() {
        ArrayList<PlaylistTrack> pltrks = pltrkDAO.readAll();
        for (PlaylistTrack pt : pltrks) {
            Track t = trackIdMap.get(pt.getLsid());
            if (t == null) {
                lgr.warn("Why is track null for lsid: " + pt.getLsid()
                        + " for playlist: " + pt.getPlid());
                // Such rows go to deletedMappings and never into the playlist's cached list.
                buildDeletedTrackList(pt);
                continue;
            }
            // A playlist with several rows for one track holds that track several times.
            getListForPlid(pt.getPlid()).add(t);
        }
    }

    private ArrayList<Track> getListForPlid(long plid) {
        ArrayList<Track> tks = playlistTracks.get(plid);
        if (tks == null) {
            tks = new ArrayList<Track>();
            playlistTracks.put(plid, tks);
        }
        return tks;
    }

    @Override
    public ArrayList<Track> getTracksForPlaylist(long plid) {
        // return a copy of the cached list
        return new ArrayList<Track>(getListForPlid(plid));
    }

    @Override
    public ArrayList<Track> getTracksWithLocationForPlaylist(long plid) {
        // Read from the DAO rather than the cache, so locations are present here.
        return trkDAO.findTracksInAPlaylist(plid);
    }

    @Override
    public Track locateBySourceId(String sourceId) {
        return trackSourceIdMap.get(sourceId);
    }

    @Override
    public synchronized Track locateByAndroidSourceId(int tid) {
        return trackAndroidSourceIdMap.get(tid);
    }

    @Override
    public ArrayList<Track> getAllTracks() {
        // Built from the source-id map, so tracks sharing a source id appear once.
        return new ArrayList<Track>(trackSourceIdMap.values());
    }
    
    @Override
    public synchronized void reindexAndroidIds() {
        // Snapshot taken before clearing; only tracks with a positive Android id are put back.
        ArrayList<Track> tracks = new ArrayList <Track> (trackSourceIdMap.values());
        trackAndroidSourceIdMap.clear();
        for (Track t : tracks) {
            indexAndroid(t);
        }
    }
    
    @Override
    public Track addSourceTrack(SourceTrack s) {
        // The spec carries a negative current-time gsid, which stands until the rename at the next
        // steps.
        GlobalSong gs = gsService.createGlobalSong(createSongSpecFromSourceTrack(s));
        Track t = createTrackFromSourceTrack(s);
        t.setGlobalSongId(gs.getId());
        trkDAO.insert(t);
        // The gsid becomes the negated id the track holds after insert; for track id 42 it becomes
        // -42, which mapTrackLsidGsid later matches via -(lsid).
        gsService.updateGsidUsingOldGsid(gs.getGsid(),-t.getId());
        // The message is sent while the track still has its location; it is cleared only after
        // indexing.
        ms.trackAdded(t,gsService.getSong(t.getGlobalSongId()));
        indexTrack(t);
        t.setLocation(null);
        return t;
    }


    @Override
    public void deleteTrack(Track t) {
        // Marked deleted before removal from the indexes and the DAO; messaging is told last.
        t.setDeleted(true);
        deIndexTrack(t);
        trkDAO.delete(t);
        ms.trackDeleted(t);        
    }
    
    @Override
    public void addPlaylistTrack(long plid, Track track) {
        PlaylistTrack pltrk = new PlaylistTrackImpl();
        pltrk.setPlid(plid);
        // Checked only when assertions are enabled; the row is inserted regardless otherwise.
        assert track.getId() > 0;
        pltrk.setLsid(track.getId());
        pltrkDAO.insert(pltrk);
        getListForPlid(plid).add(track);
    }

    @Override
    public void deletePlaylistTrack(long plid, Track track) {
        PlaylistTrack pltrk = new PlaylistTrackImpl();
        pltrk.setPlid(plid);
        pltrk.setLsid(track.getId());
        pltrkDAO.delete(pltrk);
        // Removes only the first cached occurrence, unlike deIndexTrack, which removes all.
        getListForPlid(plid).remove(track);
    }
    
    private GlobalSongSpec createSongSpecFromSourceTrack(SourceTrack s) {
          GlobalSongSpec gss = new GlobalSongSpec();
          gss.setAudition_url(s.location());
          gss.setPurchase_url("l");
          gss.setGsid(-(System.currentTimeMillis()));
          MPXTags mpxt = new MPXTags();
          gss.setMpx_info(mpxt);
          mpxt.setAlbum(s.album());
          mpxt.setArtist(s.artist());
          mpxt.setTitle(s.name());
          mpxt.setDuration(s.duration());
          mpxt.setGenre(s.getTag(SourceTrackTag.GENRE));
          mpxt.setTrack_number(s.getTag(SourceTrackTag.TRACKNUMBER));
          mpxt.setYear(s.getTag(SourceTrackTag.YEAR));
          return gss;
      }
      
      private Track createTrackFromSourceTrack(SourceTrack st) {
          // The Track takes the internal id, while the composite id becomes its source id used by
          // trackSourceIdMap.
          Track t = new TrackImpl(st.id().getInternalId());
          t.setDeleted(false);
          t.setLocation(st.location());
          t.setSourceId(st.id().getCompositeId());
          return t;
      }

    @Override
    public Track findByGlobalSongId(long globalSongId) {
        return trackGsMap.get(globalSongId);
    }

    @Override
    public ArrayList<PlaylistTrack> mapTrackLsidGsid(long lsid, long gsid) {
        Track track = trackIdMap.get(lsid);
        // Renames the temporary gsid set in addSourceTrack to the real one, then returns the
        // playlist rows that reference the track.
        gsService.updateGsidUsingOldGsid(-(lsid), gsid);
        return pltrkDAO.findbyLsid(lsid);
    }

    @Override
    public void deleteAllTracksFromPlaylist(long plid) {
        pltrkDAO.deleteAllPlaylistTracks(plid);
        // Playlist rows and the cached list go, but any deletedMappings entry for the playlist
        // stays.
        playlistTracks.remove(plid);
    }
    
    private void indexTrack(Track t) {
        trackIdMap.put(t.getId(), t);
        trackGsMap.put(t.getGlobalSongId(), t);
        String sid = t.getSourceId();
        trackSourceIdMap.put(sid,t);
    }

    private void deIndexTrack(Track t) {
        trackIdMap.remove(t.getId());
        trackGsMap.remove(t.getGlobalSongId());
        String sid = t.getSourceId();
        trackSourceIdMap.remove(sid);
        // Only this map is touched under the lock, matching the synchronized methods that read and
        // rebuild it.
        synchronized (this) {
            trackAndroidSourceIdMap.remove((int) t.getAndroidId());
        }
        for (ArrayList<Track> tks : playlistTracks.values()) {
            // remove returns true while an equal track remains, so the loop strips every copy from
            // each playlist.
            while (tks.remove(t)) {
                // remove every occurrence
            }
        }
    }
    
    private void indexAndroid(Track t) {
        // Ids of zero or below are never indexed.
        int aid = (int)t.getAndroidId();
        if (aid > 0)  
            trackAndroidSourceIdMap.put(aid, t);
    }

    @Override
    public PlaylistTrack findPlaylistTrack(long plid, long lsid) {
        // Scans every row for the track and returns the first in the given playlist, or null if
        // none.
        ArrayList<PlaylistTrack> plTracks = pltrkDAO.findbyLsid(lsid);
        for (PlaylistTrack plt : plTracks) {
            if (plt.getPlid() == plid) {
                return plt;
            }
        }
        return null;
    }

    @Override
    public List<Track> locateLocalSongByLCD_ArtistTitle(String art, String tit) {
        // not implemented: always returns an empty list
        return new ArrayList <Track> ();
    }
    @Override
    public File getLocation(long lsid) {
        File file = null;
        // Unknown lsids return null without a DAO call; known ones are reloaded because cached
        // tracks have no location.
        Track t = trackIdMap.get(lsid);
        if (t != null) {
            Track found = trkDAO.findById(lsid);
            file = new File(found.getLocation());
        }
        return file;
    }

    @Override
    public Track findByLsid(long lsid) {
       return trackIdMap.get(lsid);
    }
    
    @Override
    public int tracksWithGsid() {
        return gsService.tracksWithGsid();
    }
    
    @Override
    public synchronized void processTagModified(String fileLocation, String title, String album, String artist, String trackNumber,
            int releaseYear, String genre, float duration){
        // The source id is the MD5 of the path, so files whose tracks carry another source id are
        // ignored.
        String srcId = AndroidUtil.getMd5Hash(fileLocation);
        Track t = locateBySourceId(srcId);
        if(t!=null){
            // Sequence number identifying this queue entry; with time 1,000 and track id 7 it is
            // 1,007.
            long seqno = System.currentTimeMillis()+t.getId();
            TrackTagChange tr = new TrackTagChange(seqno, t.getId(), fileLocation, title, album, artist, trackNumber, releaseYear, genre, duration);
            try {
                TrackTagChangeArray chgArray = new TrackTagChangeArray();
                // The whole JSON queue is read, extended and rewritten; synchronization shares the
                // lock with getModifiedTracks and markAsProcessed so concurrent edits are not
                // lost.
                String chgd = AndroidUtil.getStringPref(null, "tracksTagsChanged", null);
                if(chgd!=null){
                    JSONObject json = new JSONObject(chgd);
                    chgArray = new TrackTagChangeArray(json);
                }
                chgArray.getTagTracks().add(tr);
                JSONStringer stringer = new JSONStringer();
                chgArray.toJson(stringer);
                chgd = stringer.toString();
                AndroidUtil.setStringPref(null, "tracksTagsChanged", chgd);
                // The flag is set only once a change has been stored.
                this.editedTagsToProcess=true;
                }catch (JSONException e) {
                    //ignore
                }
        }
    }

    @Override
    public void resolveEditedTagTracks(){
        // A snapshot; changes queued while it is processed stay, as markAsProcessed removes only
        // matching sequence numbers.
        List<TrackTagChange> changes = this.getModifiedTracks();
        for(TrackTagChange change:changes){
            // Only id and location are set on the track; the tag values travel in the GlobalSong
            // passed with the same trackAdded message used for new tracks.
            Track t = new TrackImpl(0);
            t.setId(change.getLsid());
            t.setLocation(change.getFileLocation());
            GlobalSong gs = new GlobalSongImpl();
            gs.setAlbum(change.getAlbum());
            gs.setArtist(change.getArtist());
            gs.setDuration(change.getDuration());
            gs.setGenre(change.getGenre());
            gs.setReleaseYear(change.getReleaseYear());
            gs.setTitle(change.getTitle());
            gs.setTrackNumber(change.getTrackNumber());
            ms.trackAdded(t, gs);
        }
        this.markAsProcessed(changes);
        
    }
    
    /**
     * Returns an empty list when the preference is missing or fails to parse.
     */
    protected synchronized List<TrackTagChange> getModifiedTracks(){
        TrackTagChangeArray chgArray = new TrackTagChangeArray();
        try {
            String chgd = AndroidUtil.getStringPref(null, "tracksTagsChanged", null);
            if(chgd!=null){
                JSONObject json = new JSONObject(chgd);
                chgArray = new TrackTagChangeArray(json);
            }
        }catch (JSONException e) {
            //ignore
        }
        return chgArray.getTagTracks();
    }
    
    protected synchronized void markAsProcessed(List<TrackTagChange> processed){
        // A null or empty list changes neither the stored queue nor the flag.
        if(processed!=null && processed.size()>0){
            try {
            TrackTagChangeArray chgArray = new TrackTagChangeArray();
             String chgd = AndroidUtil.getStringPref(null, "tracksTagsChanged", null);
             if(chgd!=null){
                 JSONObject json = new JSONObject(chgd);
                 chgArray = new TrackTagChangeArray(json);
                 List<TrackTagChange> ts = chgArray.getTagTracks();
                 for(TrackTagChange ttc:processed){
                     int i=0;
                     for(TrackTagChange changed:ts){
                         if(changed.getSeqno()==ttc.getSeqno()){
                             ts.remove(i);
                             // Breaking right after remove avoids continuing the iteration over a
                             // list just modified.
                             break;
                         }
                         i++;
                     }
                 }
             }
             // Written back even when no queue was stored, which stores an empty array.
             JSONStringer stringer = new JSONStringer();
             chgArray.toJson(stringer);
             chgd = stringer.toString();
             AndroidUtil.setStringPref(null, "tracksTagsChanged", chgd);         
             // The flag clears only when nothing is left; unmatched entries keep it set.
             if(chgArray.getTagTracks().size()==0){
                 this.editedTagsToProcess=false;
             }
             } catch (JSONException e) {
               //ignore  
             }
        }
    }
    @Override
    public synchronized boolean haveTagsToProcess(){
        return this.editedTagsToProcess;
    }
}
