/*
 * Keeps an in-memory cache of playlists, loaded from the DAO when the service is built, and
 * coordinates playlist changes across the track, rating, wishlist, recommendation, global-song,
 * source and messaging services. The cache has three views: a map by playlist id, an ordered list,
 * and a map by source-specific id. Every add or remove of a cached playlist goes through
 * updateLocalCache, which holds the monitor of the id map. Adding or removing tracks records
 * inferred ratings. User ratings of recommendation alternates store a rating, drop the
 * recommendation, and for LIKE or LOVE either add the local track to a user source playlist or
 * create a wishlist entry. Server recommendation batches replace each known playlist's
 * recommendations and announce the changed source ids over IPC.
 */
package com.rendador.servicelayer.impl;

import com.pelmevan.util.StackTrace;
import com.rendador.android.AndroidUtil;
import com.rendador.message.messageobject.impl.TrackRecommendation;
import com.rendador.message.messages.impl.ServerRecommendations;
import com.rendador.musicobject.EnumPlaylistType;
import com.rendador.musicobject.EnumRatingSource;
import com.rendador.musicobject.EnumRatingValue;
import com.rendador.musicobject.GlobalSong;
import com.rendador.musicobject.Playlist;
import com.rendador.musicobject.PlaylistTrack;
import com.rendador.musicobject.RatingSong;
import com.rendador.musicobject.RecoAlternate;
import com.rendador.musicobject.Recommendation;
import com.rendador.musicobject.Track;
import com.rendador.musicobject.Wishlist;
import com.rendador.musicobject.dao.PlaylistDAO;
import com.rendador.musicobject.impl.PlaylistImpl;
import com.rendador.musicobject.impl.PlaylistTrackImpl;
import com.rendador.musicobject.impl.RatingSongImpl;
import com.rendador.musicobject.impl.WishlistImpl;
import com.rendador.osspecific.RendaDorIPC;
import com.rendador.servicelayer.GlobalSongService;
import com.rendador.servicelayer.MessagingService;
import com.rendador.servicelayer.PlaylistService;
import com.rendador.servicelayer.RatingService;
import com.rendador.servicelayer.RecommendationService;
import com.rendador.servicelayer.ShoppingCartService;
import com.rendador.servicelayer.SourceService;
import com.rendador.servicelayer.TrackService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Service over cached Playlist objects; the constructor fills the cache, so the DAO and track
 * service must be usable when it is constructed.
 */
public class PlaylistServiceImpl extends BaseServiceImpl implements PlaylistService {

    /**
     * Cached playlists in the order they were added; getPlaylists hands out this list itself, not
     * a copy.
     */
    protected ArrayList<Playlist> playlistList;

    /**
     * Cached playlists keyed by source-specific id; a playlist whose source id is null is left out
     * of this map but still kept in the other two views.
     */
    protected HashMap<String, Playlist> playlistSourceIdMap;

    /**
     * Cached playlists keyed by playlist id; its monitor guards changes to all three views in
     * updateLocalCache and the lookup in getPlaylistBySourceId.
     */
    protected HashMap<Long, Playlist> playlists;

    /**
     * Returned as is by getVirtualClientPlaylists.
     */
    ArrayList<Playlist> clientVirtual = new ArrayList<Playlist>();

    protected PlaylistDAO plDAO;

    protected TrackService trkService;

    protected RatingService ratService;

    protected ShoppingCartService scService;

    protected RecommendationService recService;

    protected GlobalSongService gsService;

    protected MessagingService ms;

    protected SourceService srcService;

    /**
     * IPC channel used to publish PlaylistDeleted and NewRecos events to other processes.
     */
    protected RendaDorIPC map;

    protected static final String MAGIC_SOURCE_PREFIX = "mz_autoplaylist_";

    protected static final String MAGIC_CLIENT_PREFIX = "mz_client_";

    /**
     * Chooses the inferred rating addRating stores: ADD gives INFERRED_ADD with LIKE, DELETE gives
     * INFERRED_REMOVE with NOT_HERE.
     */
    private enum RatingType {
        ADD, DELETE
    };

    public PlaylistServiceImpl(PlaylistDAO plDAO, TrackService trkService, RatingService ratService,
            RecommendationService recService, ShoppingCartService scService, MessagingService ms,
            GlobalSongService gsService, SourceService srcService, RendaDorIPC map) {
        this.plDAO = plDAO;
        this.trkService = trkService;
        this.ratService = ratService;
        this.scService = scService;
        this.recService = recService;
        this.gsService = gsService;
        this.ms = ms;
        this.srcService = srcService;
        this.map = map;
        // Static hookup, done before init so PlaylistImpl has the recommendation service before
        // the cached playlists are built.
        PlaylistImpl.setRecoService(recService);
        // Runs last because loadPlaylists needs plDAO and trkService, which are assigned above.
        init();

    }

    /**
     * Creates the three views fresh, so calling it again drops any previously cached playlists
     * before reloading from the DAO.
     */
    protected void init() {
        playlists = new HashMap<Long, Playlist>();
        playlistList = new ArrayList<Playlist>();
        playlistSourceIdMap = new HashMap<String, Playlist>();
        ArrayList<Playlist> dbPlaylists = loadPlaylists();
        for (Playlist play : dbPlaylists) {
            updateLocalCache(play, true);
        }
    }

    /**
     * Only does work when trkService is a TrackServiceImpl. For each playlist id and track in its
     * deleted mappings, it records a NOT_HERE inferred-remove rating and then deletes the
     * playlist-track link. It returns true once at least one track is handled. Any exception is
     * logged and false is returned, even if some tracks were already handled.
     */
    protected boolean deleteHosedTrackMappings() {

        try {
            boolean didWork = false;
            if (trkService instanceof TrackServiceImpl) {
                TrackServiceImpl timp = (TrackServiceImpl) trkService;

                HashMap<Long, ArrayList<Track>> list = timp.getDeletedMappings();

                if (list != null) {
                    for (long plid : list.keySet()) {
                        ArrayList<Track> tracks = list.get(plid);

                        for (Track track : tracks) {
                            RatingSong rat = new RatingSongImpl();
                            rat.setDeleted(false);
                            rat.setGlobalSongId(track.getGlobalSongId());
                            GlobalSong gs = gsService.getSong(track.getGlobalSongId());

                            // A track whose global song cannot be found is skipped entirely, so it
                            // gets no rating and its mapping is left in place.
                            if (gs != null) {
                                rat.setGlobalSong(gs);
                                rat.setPlid(plid);
                                rat.setRatingSource(EnumRatingSource.INFERRED_REMOVE);
                                rat.setRatingValue(EnumRatingValue.NOT_HERE);
                                rat.setTimeRated(System.currentTimeMillis());
                                ratService.addRating(rat);

                                PlaylistTrack pt = new PlaylistTrackImpl();
                                pt.setLsid(track.getId());
                                pt.setPlid(plid);
                                timp.deletePlayTrackForFixup(pt);
                                didWork = true;
                            }

                        }

                    }
                }
            }
            return didWork;

        } catch (Exception e) {

            lgr.error("Got an exception while attempting to clean up messed up tracks. ", e);
        }
        return false;

    }

    /**
     * Adds a playlist to all three views or removes it from them, under the id map's lock.
     */
    private void updateLocalCache(Playlist play, boolean isAdded) {
        synchronized (playlists) {
            if (isAdded) {
                playlists.put(play.getId(), play);
                String s = play.getSourceSpecificId();
                // A null source id is only logged; the playlist is still cached by id and in the
                // list.
                if (s == null)
                    lgr.error("Updatelocalcache: add SourceId is null for playlist " + play.getId());
                else {
                    playlistSourceIdMap.put(s, play);
                }
                playlistList.add(play);
            } else {
                playlists.remove(play.getId());
                // List removal relies on Playlist equality, so the same object or an equal one
                // must be passed in.
                playlistList.remove(play);
                String s = play.getSourceSpecificId();
                if (s == null)
                    lgr.error("Updatelocalcache: remove SourceId is null for playlist " + play.getId());
                else
                    playlistSourceIdMap.remove(play.getSourceSpecificId());
            }
        }
    }

    /**
     * Each current playlist gets its tracks from the track service; ratings and wishlist start as
     * empty lists, and recommendations are not loaded here.
     */
    protected ArrayList<Playlist> loadPlaylists() {
        ArrayList<Playlist> list = plDAO.findCurrentPlaylists();
        for (Playlist play : list) {
            ArrayList<Track> tracks = trkService.getTracksForPlaylist(play.getId());
            play.setTracks(tracks);
            play.setRatings(new ArrayList<RatingSong>());
            play.setWishList(new ArrayList<Wishlist>());
        }
        return list;
    }

    /**
     * The asserts only run when assertions are enabled. The playlist is cached after the DAO
     * insert, keyed on whatever getId returns at that point.
     */
    public Playlist addSourcePlaylist(Playlist play) {
        assert (play.getName() != null);
        assert (play.getSourceSpecificId() != null);
        assert (play.getPlaylistType() != null);
        play.setDeleted(false);
        plDAO.insert(play);
        updateLocalCache(play, true);
        ms.playlistAdded(play);
        return play;
    }

    /**
     * Only SOURCE_USER and SOURCE_GENIUS count as source playlists.
     */
    private boolean isSourcePlaylist(Playlist p) {
        EnumPlaylistType type = p.getPlaylistType();
        return type == EnumPlaylistType.SOURCE_USER || type == EnumPlaylistType.SOURCE_GENIUS;
    }

    /**
     * Returns the first cached non-source playlist with this name, whatever its type, before
     * creating one. For example, a cached MAGIC_SERVER "Party" is returned even when MAGIC_CLIENT
     * is asked for, while a SOURCE_USER "Party" does not block creating a new magic "Party". A new
     * playlist uses its name as its source-specific id.
     */
    public Playlist addMagicPlaylist(String name, EnumPlaylistType type) {

        Playlist play = null;

        for (Playlist p : playlistList) {
            if (p.getName().equals(name) && !isSourcePlaylist(p)) {
                play = p;
                break;
            }
        }

        if (play != null) {
            return play;
        } else {
            play = new PlaylistImpl();
            assert (type != null);
            assert (type.equals(EnumPlaylistType.MAGIC_CLIENT) || type.equals(EnumPlaylistType.MAGIC_SERVER));
            play.setName(name);
            play.setDeleted(false);
            play.setPlaylistType(type);
            play.setSourceSpecificId(name);
            plDAO.insert(play);
            updateLocalCache(play, true);
            ms.playlistAdded(play);
            return play;
        }

    }

    /**
     * Order matters here. File locations are saved while the tracks still exist, dependent
     * ratings, wishlist and recommendations are removed before the tracks and the playlist row,
     * and the cache is cleared before the PlaylistDeleted event carries the source id. A plid that
     * is not cached fails the assert or throws at getId.
     */
    public void deleteSourcePlaylist(long plid) {
        Playlist play = playlists.get(plid);
        assert (play != null);
        saveDeletedPlaylistForRestore(play);
        ms.playlistDeleted(play);
        ratService.deleteRatingsForPlaylist(plid);
        scService.deleteWishlistForPlaylist(plid);
        recService.deleteRecommendationsForPlaylist(plid);

        trkService.deleteAllTracksFromPlaylist(plid);
        play.setDeleted(true);
        plDAO.delete(play);
        updateLocalCache(play, false);
        map.publishEvent(RendaDorIPC.RendadorIPCEvent.PlaylistDeleted, play.getSourceSpecificId());
    }

    /**
     * Stores the playlist's track file locations under its name so the playlist can be restored;
     * if there are no tracks with a location, nothing is stored.
     */
    public void saveDeletedPlaylistForRestore(Playlist play) {
        ArrayList<Track> tracks = trkService.getTracksWithLocationForPlaylist(play.getId());
        if (tracks != null && tracks.size() > 0) {
            ArrayList<String> filenames = new ArrayList<String>();
            Iterator<Track> it = tracks.iterator();
            while (it.hasNext()) {
                filenames.add(((Track) it.next()).getLocation());
            }
            AndroidUtil.getDeletedPlaylistHandler().put(play.getName(), filenames);
        }
    }

    /**
     * Links the track first, then records a LIKE only when its global song is known with a
     * positive gsid and the playlist has no positive rating for that gsid yet. The cached track
     * list is updated in every case.
     */
    public void addPlaylistTrack(Playlist play, Track track) {
        long plid = play.getId();
        trkService.addPlaylistTrack(plid, track);
        GlobalSong gs = gsService.getSong(track.getGlobalSongId());
        // areAllGsidsReceived treats a negative gsid as not yet received, so such tracks, and
        // tracks with gsid 0, get no inferred rating here.
        if (gs != null && gs.getGsid() > 0) {

            if (!hasUserPositiveRatedThisTrack(play, track)) {
                addRating(play, track, RatingType.ADD);
            }
        }

        play.getTracks().add(track);
    }

    private boolean hasUserPositiveRatedThisTrack(Playlist play, Track track) {
        long gsid = track.getGlobalSongId();

        boolean rated = ratService.hasPositiveRatingForGsid(play.getId(), gsid);

        return rated;
    }

    /**
     * Finds the track by local id in the cached track list. Unlike addPlaylistTrack, it adds a
     * LIKE without checking for an existing positive rating, and missing playlists or tracks are
     * only logged.
     */
    public void addPositiveRating(long plid, long lsid) {
        Playlist play = getPlaylistById(plid);
        if (play != null) {
            Track track = null;
            for (Track t : play.getTracks()) {
                if (t.getId() == lsid) {
                    track = t;
                    break;
                }
            }

            if (track != null) {
                addRating(play, track, RatingType.ADD);
            } else {
                lgr.error("Could not locate track : " + lsid + " for playlist :" + plid
                        + StackTrace.getStackTrace());
            }
        } else {
            lgr.error("Could not locate playlist for :" + plid);
        }

    }

    /**
     * The global song attached to the rating may be null if the global-song service does not know
     * the id; the stored rating is returned.
     */
    private RatingSong addRating(Playlist play, Track track, RatingType type) {

        RatingSong rat = new RatingSongImpl();

        rat.setDeleted(false);
        rat.setGlobalSongId(track.getGlobalSongId());
        rat.setGlobalSong(gsService.getSong(track.getGlobalSongId()));
        rat.setPlid(play.getId());

        if (type == RatingType.ADD) {
            rat.setRatingSource(EnumRatingSource.INFERRED_ADD);
            rat.setRatingValue(EnumRatingValue.LIKE);
        } else {
            rat.setRatingSource(EnumRatingSource.INFERRED_REMOVE);
            rat.setRatingValue(EnumRatingValue.NOT_HERE);
        }

        rat.setTimeRated(System.currentTimeMillis());
        ratService.addRating(rat);

        return rat;

    }

    /**
     * Always records a NOT_HERE inferred rating, with no gsid check, then removes the track from
     * the cached list by equality.
     */
    public void deletePlaylistTrack(Playlist play, Track track) {
        long plid = play.getId();
        trkService.deletePlaylistTrack(plid, track);
        addRating(play, track, RatingType.DELETE);
        play.getTracks().remove(track);
    }

    /**
     * These loaders replace the playlist's recommendations, wishlist or tracks with fresh service
     * results; init does not call them.
     */
    protected void loadRecos(Playlist play) {
        play.setRecommendation(recService.getAllRecommendations(play.getId()));
    }

    protected void loadWishlist(Playlist play) {
        play.setWishList(scService.getShoppingCart(play.getId()));
    }

    protected void loadTracks(Playlist play) {
        play.setTracks(trkService.getTracksForPlaylist(play.getId()));

    }

    /**
     * Synchronizes on the service itself, not on the id map, and returns the live list, so callers
     * see later cache changes.
     */
    public synchronized List<Playlist> getPlaylists() {
        return playlistList;
    }

    /**
     * Handles a rating of one alternate of a recommendation. It stores the rating, marks the
     * recommendation as rated, and for LIKE or LOVE acts on the alternate. A missing
     * recommendation or alternate logs and returns without storing anything.
     */
    public synchronized void processUserRating(long plid, EnumRatingValue value, long recoId,
            long recoAltId, boolean implied) {

        // -200 is not a real playlist; it only wakes up the messaging service
        if (plid == -200L)
            ms.wakeup();
        else {
            Playlist play = playlists.get(plid);
            assert (play != null);

            if (play != null) {

                // Checks the playlist's own recommendations first, then loads it by id from the
                // recommendation service.
                Recommendation reco = locateRecommendation(play, recoId);
                if (reco == null) {
                    lgr.error("Cannot locate recommendation, for recoId " + recoId + " was it deleted ?");
                    return;
                }

                RecoAlternate alt = null;
                for (RecoAlternate alternate : reco.getAlternates()) {
                    if (alternate.getId() == recoAltId) {
                        alt = alternate;
                        break;
                    }
                }

                assert (alt != null);

                if (alt == null) {

                    lgr
                            .error("Cannot locate recommendation alternate, for recoId "
                                    + recoId + " was it deleted ?");
                    return;
                }

                long globalSongId = alt.getGlobalSongId();
                RatingSong rat = new RatingSongImpl();
                rat.setPlid(plid);
                rat.setGlobalSongId(globalSongId);
                // Implied ratings come from listening; explicit ones are user selections.
                if (implied) {
                    rat.setRatingSource(EnumRatingSource.INFERRED_LISTEN);
                } else {
                    rat.setRatingSource(EnumRatingSource.USER_SELECTION);
                }
                rat.setRatingValue(value);
                rat.setDeleted(false);
                rat.setTimeRated(System.currentTimeMillis());
                rat.setGlobalSong(gsService.getSong(globalSongId));
                ratService.addRating(rat);
                // Runs for every rating value, so even a disliked recommendation leaves the
                // playlist's list.
                markRecommendationAsRated(reco, play);

                // Only LIKE and LOVE go further; for any other value the work ends here.
                if (value.equals(EnumRatingValue.LIKE) || value.equals(EnumRatingValue.LOVE)) {
                    if (alt.isLocal()) {
                        // the alternate is already local, so it is not added to the wishlist
                        String posArtist = reco.getArtsongArtist();
                        play.setPositiveRatedArtist(posArtist);
                        // Only user source playlists get the local track pushed back to the
                        // source; genius and magic playlists only record the positive artist.
                        if (play.getPlaylistType().equals(EnumPlaylistType.SOURCE_USER))
                            addSourceTrackToSourcePlaylist(play, alt.getGlobalSongId());
                    } else {
                        // A non-local alternate becomes a wishlist entry, which is also appended
                        // to the cached wishlist.
                        Wishlist w = addToWishlist(plid, alt.getGlobalSongId());
                        play.getWishList().add(w);
                    }

                }

            } else {
                lgr.error("Cannot locate playlist, for plid " + plid + " was it deleted ?");
            }
        }

    }

    /**
     * The new entry is not in the cart yet and shares one timestamp for its add and modify times.
     */
    private Wishlist addToWishlist(long plid, long globalSongId) {
        Wishlist w = new WishlistImpl();
        w.setGlobalSongId(globalSongId);
        w.setInShoppingCart(false);
        w.setPlid(plid);
        long time = System.currentTimeMillis();
        w.setTimeAddedToCart(time);
        w.setTimeModified(time);
        scService.addToCart(w);
        return w;
    }

    /**
     * srcService can be null when the constructor gets none and setSourceService has not been
     * called, so it is checked first; errors are not ignored on this path.
     */
    private void addSourceTrackToSourcePlaylist(Playlist play, long globalSongId) {
        if (srcService != null)
            addSourceTrackToSourcePlaylist(play, globalSongId, false);
        else
            lgr.error("PlaylistServiceImpl.addSourceTrackToSourcePlaylist: source service is not initialized");
    }

    /**
     * Looks up the local track for a global song id and adds it to the source playlist.
     * 
     * @param play
     * @param globalSongId
     * @param ignoreError
     */
    private void addSourceTrackToSourcePlaylist(Playlist play, long globalSongId, boolean ignoreError) {
        // Resolves the global song id to a local track, then asks the source to add that track's
        // source id to the playlist's source-specific id.
        Track t = trkService.findByGlobalSongId(globalSongId);
        if (t != null)
            srcService.addTrackToPlaylist(play.getSourceSpecificId(), t.getSourceId());
        else if (ignoreError == false)
            lgr.error("Local Track not found for plid: " + play.getId() + " globalsongId:"
                    + globalSongId + StackTrace.getStackTrace());
    }

    /**
     * If this exact recommendation was not in the playlist's list, for example one loaded by id
     * from the service, a cached recommendation with the same artsong id is marked rated and
     * removed in its place.
     */
    private void markRecommendationAsRated(Recommendation reco, Playlist play) {
        boolean removed = play.deleteRecommendation(reco);
        recService.setRated(reco);

        // if the reco was not in the playlist, mark and remove one with the same artsong id
        if (removed == false) {
            Recommendation reco2 = play.locateRecommendtionByAsid(reco.getArtsongId());
            if (reco2 != null) {
                recService.setRated(reco2);
                play.deleteRecommendation(reco2);
            }
        }

    }

    /**
     * Can return null when the service also has no such id and assertions are off;
     * processUserRating checks for that.
     */
    private Recommendation locateRecommendation(Playlist play, long recoId) {
        Recommendation reco = play.locateRecommendtion(recoId);
        if (reco == null) {
            reco = recService.loadRecoById(recoId);
            assert (reco != null);
        }
        return reco;
    }

    /**
     * Replaces the recommendations of each cached playlist named in the batch and publishes
     * NewRecos with their source ids. Unknown plids are skipped, and a null batch publishes an
     * empty list. An exception is wrapped in RuntimeException, so no event is published for that
     * batch.
     */
    synchronized public void processRecommendations(ServerRecommendations recos) {
        ArrayList<String> idlist;
        if (recos != null) {
            HashMap<Long, List<TrackRecommendation>> recoMap = recos.getServer_recommendations();
            int num = recoMap.size();
            idlist = new ArrayList<String>(num);
            try {
                // One timestamp is shared by every playlist in the batch.
                long time = System.currentTimeMillis();
                for (long plid : recoMap.keySet()) {
                    Playlist play = playlists.get(plid);

                    if (play != null) {
                        List<TrackRecommendation> trackRecos = recoMap.get(plid);
                        ArrayList<Recommendation> recommendations = recService.processRecommendations(plid,
                                trackRecos, time);
                        play.setRecommendation(recommendations);
                        idlist.add(play.getSourceSpecificId());
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else
            idlist = new ArrayList<String>(0);

        map.publishEvent(RendaDorIPC.RendadorIPCEvent.NewRecos, idlist);
    }

    public void commitMagicPlaylist(long plid) {
    }

    public Playlist getPlaylistById(long plid) {
        return playlists.get(plid);
    }

    public void deleteRating(long plid, long ratingId) {

    }

    public void updateWishlist(long plid, long wishlistId, WISHLIST_OPERATION operation) {

    }

    /**
     * Persists the name and publishes NewRecos with the single source id as a String, not a list.
     */
    public void updatePlaylistName(Playlist p) {
        plDAO.updateName(p);
        map.publishEvent(RendaDorIPC.RendadorIPCEvent.NewRecos, p.getSourceSpecificId());
    }

    /**
     * Persists the type and publishes the same NewRecos event as a name change.
     */
    public void updatePlaylistType(Playlist p) {
        plDAO.updateType(p);
        map.publishEvent(RendaDorIPC.RendadorIPCEvent.NewRecos, p.getSourceSpecificId());
    }

    /**
     * Returns false at the first cached track whose global song is known but has a negative gsid;
     * tracks with unknown songs do not count, and no playlists gives true.
     */
    public boolean areAllGsidsReceived() {
        for (Playlist play : playlists.values()) {
            List<Track> tracks = play.getTracks();
            for (Track t : tracks) {
                GlobalSong gs = gsService.getSong(t.getGlobalSongId());
                if (gs != null && gs.getGsid() < 0) {
                    return false;
                }
            }
        }

        return true;
    }

    public List<Playlist> getVirtualClientPlaylists() {
        return clientVirtual;
    }

    public void addVirtualClientPlaylist(String name, ArrayList<Recommendation> recos) {
    }

    /**
     * Reads under the same lock that guards updates to the source-id map.
     */
    public Playlist getPlaylistBySourceId(String source) {
        synchronized (playlists) {
            Playlist p = playlistSourceIdMap.get(source);
            return p;
        }
    }

    /**
     * Sets or replaces the source service used when positive ratings push tracks to user source
     * playlists.
     */
    public void setSourceService(SourceService service) {
        this.srcService = service;
    }

}
