/*
 * Loads stored recommendations with their alternates and global songs, turns incoming track
 * recommendations into stored ones, and keeps per-playlist statistics in memory.
 * processRecommendations inserts a recommendation for each incoming track not already rated for
 * the playlist and stores at most one alternate per recommendation while STORE_ONLY_ONE_ALTERNATE
 * is true. It then invalidates previous recommendations and records the highest new score.
 * setRated marks a recommendation rated and stamps the playlist's last rating time. getRecoStats
 * exposes these statistics, which the presentation layer reads to decide on the refer-a-friend
 * prompt.
 */
package com.rendador.servicelayer.impl;

import com.rendador.message.messageobject.impl.GlobalSongSpec;
import com.rendador.message.messageobject.impl.TrackRecommendation;
import com.rendador.musicobject.GlobalSong;
import com.rendador.musicobject.RatingSong;
import com.rendador.musicobject.RecoAlternate;
import com.rendador.musicobject.Recommendation;
import com.rendador.musicobject.dao.RecoAlternateDAO;
import com.rendador.musicobject.dao.RecommendationDAO;
import com.rendador.musicobject.impl.RecoAlternateImpl;
import com.rendador.musicobject.impl.RecommendationImpl;
import com.rendador.servicelayer.GlobalSongService;
import com.rendador.servicelayer.RatingService;
import com.rendador.servicelayer.RecommendationService;
import com.rendador.servicelayer.TrackService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class RecommendationServiceImpl extends BaseServiceImpl implements RecommendationService {
    public static final boolean ARTIST_RATINGS_ENABLED = false;
    protected static final boolean STORE_ONLY_ONE_ALTERNATE = true;

    /**
     * Per-playlist statistics keyed by plid and created on first use by getStatForPlid; access is
     * synchronized on this map.
     */
    private HashMap<Long, RecoStatsImpl> stats = new HashMap<Long, RecoStatsImpl>();
    /**
     * Reused list returned by getRecoStats; each call clears and refills it.
     */
    private ArrayList<RecoStats> retStats = new ArrayList<RecoStats>();
    private RecommendationDAO recoDao;
    private RecoAlternateDAO         recAltDao;
    private GlobalSongService        gsService;
    private RatingService            ratingService;
    private TrackService             trackService;

    public RecommendationServiceImpl(
        RecommendationDAO     recoDao,
        RecoAlternateDAO recAltDao,
        GlobalSongService gsService,
        RatingService ratingService,
        TrackService     trackService) {

        super();
        this.recoDao = recoDao;
        this.recAltDao = recAltDao;
        this.gsService = gsService;
        this.ratingService = ratingService;
        this.trackService = trackService;

    }

    public ArrayList<Recommendation> getAllRecommendations() {
        return load();
    }

    public ArrayList<Recommendation> getAllRecommendations(long plid){
        return load(plid);
    }

    protected ArrayList<Recommendation> load() {
        ArrayList<Recommendation> recos = recoDao.findCurrentRecommendations();
        for(Recommendation rec : recos) {
            loadAlternates(rec);
        }
        return recos;
    }

    protected ArrayList<Recommendation> load(long plid) {
        ArrayList<Recommendation> recos = recoDao.findCurrentRecommendations(plid);
        for(Recommendation rec : recos) {
            loadAlternates(rec);
        }
        return recos;
    }

    /**
     * Fetches alternates by recommendation id, attaches each one's GlobalSong, sets the list on
     * the recommendation and returns it.
     */
    protected ArrayList<RecoAlternate> loadAlternates(Recommendation rec) {
        ArrayList<RecoAlternate> als = recAltDao.findAllAlternatesForReco(rec.getId());
        for(RecoAlternate alt : als) {
            GlobalSong g = loadGlobalSong(alt.getGlobalSongId());
            alt.setGlobalSong(g);
        }
        rec.setAlternates(als);
        return als;
    }

    protected GlobalSong loadGlobalSong(long id) {
        return gsService.getSong(id);
    }

    protected GlobalSong createGlobalSong(GlobalSongSpec gss) {
        return gsService.createGlobalSong(gss);
    }

    /**
     * Looks up by the spec's gsid and creates the song only when none exists, so a repeated spec
     * reuses one GlobalSong.
     */
    protected GlobalSong loadOrCreateGlobalSong(GlobalSongSpec gss) {
        GlobalSong gs = gsService.getGlobalSongByGsid(gss.getGsid());
        if(gs == null) {
            gs = createGlobalSong(gss);
        }
        return gs;
    }

    public ArrayList<Recommendation> getAllRecommendationsSince(long time) {
        return null;
    }

    public ArrayList<Recommendation> getAllRecommendationsSince(long plid, long time) {
        return null;
    }

    /**
     * Example: three incoming tracks, one already rated for plid and two new ones with scores 0.8
     * and 1.4. Two recommendations are inserted and returned, invalidatePreviousRecos is called
     * with plid and time, and the playlist's stored max score becomes 1.4. If every track was
     * already rated, nothing is invalidated and the stats stay unchanged.
     */
    public ArrayList<Recommendation> processRecommendations(long plid, List<TrackRecommendation> trl, long time) {
        float maxScore = Float.MIN_VALUE;
        ArrayList<Recommendation> newRecos = new ArrayList<Recommendation>();
        for(TrackRecommendation tr : trl) {
            // A non-empty result means this track was already rated for the playlist, so it is
            // skipped.
            ArrayList<Recommendation> reco = recoDao.findRatedRecoByPlidAsid(plid, tr.getAsid());
            if(reco.isEmpty()) {
                boolean skip = false;
                Recommendation rec = new RecommendationImpl(plid, tr, time);
                recoDao.insert(rec);
                ArrayList<RecoAlternate> alts = new ArrayList<RecoAlternate>();
                rec.setAlternates(alts);
                // An id still at Long.MIN_VALUE after the insert keeps the recommendation out of
                // the result and stores no alternates for it.
                if(rec.getId() != Long.MIN_VALUE) {
                    int rank = 0;
                    if(!skip) {
                        newRecos.add(rec);
                        if(rec.getScore() > maxScore) {
                            maxScore = rec.getScore();
                        }
                    }
                    // rank starts at 1 for the first alternate and counts up in this unlimited
                    // branch.
                    if(!STORE_ONLY_ONE_ALTERNATE) {
                        for(GlobalSongSpec gss : tr.getAlternates()) {
                            rank++;
                            GlobalSong gs = loadOrCreateGlobalSong(gss);
                            long gid = gs.getId();
                            RecoAlternate alt = createRecoAlternate(gss, rec.getId(), gid, rank);
                            alt.setGlobalSong(gs);
                            alts.add(alt);
                        }
                    }
                    else {
                        for(GlobalSongSpec gss : tr.getAlternates()) {
                            rank++;
                            GlobalSong gs = loadOrCreateGlobalSong(gss);
                            long gid = gs.getId();
                            RecoAlternate alt = createRecoAlternate(gss, rec.getId(), gid, rank);
                            alt.setGlobalSong(gs);
                            alts.add(alt);
                            // The break keeps only the first alternate, stored with rank 1.
                            break;
                        }
                    }
                }
                Thread.yield();
            }
        }
        // Previous recommendations are invalidated and the max score recorded only when at least
        // one new recommendation was kept.
        if(newRecos.isEmpty() == false) {
            disablePreviousRecos(plid, time);
            updateNewRecoStats(plid, maxScore);
        }
        return newRecos;
    }

    private void disablePreviousRecos(long plid, long time) {
        recoDao.invalidatePreviousRecos(plid, time);
    }

    private RatingSong insertAutomaticNegativeRating(long plid, GlobalSong gs, boolean skipIgnore, boolean skipHate, long time) {
        return null;
    }

    private RecoAlternate createRecoAlternate(GlobalSongSpec gss, long recoid, long gid, int rank) {
        RecoAlternate alt = new RecoAlternateImpl(gss, recoid, gid, rank);
        recAltDao.insert(alt);
        return alt;
    }

    public void deleteRecommendationsForPlaylist(long plid) {
    }

    /**
     * The DAO result goes straight to loadAlternates, which reads its id.
     */
    public Recommendation loadRecoById(long recoId) {
        Recommendation reco = recoDao.findById(recoId);
        loadAlternates(reco);
        return reco;
    }

    /**
     * Marks the row rated and stamps the playlist's stats with the current time, which the
     * refer-a-friend check compares against its five-minute window.
     */
    public void setRated(Recommendation reco) {
        recoDao.updateRecoAsRated(reco.getId());
        updateRatedRecoStats(reco);
    }

    protected TrackRecommendation fixUpForIncorrectExternal(long plid, TrackRecommendation in, long time, ArrayList<RatingSong> newRatings) {
        return null;
    }

    // ================ STATS UPDATE STUFF ============================
    private void updateRatedRecoStats(Recommendation reco) {
        RecoStatsImpl stat = getStatForPlid(reco.getPlid());
        stat.lastRatingTime = System.currentTimeMillis();
    }

    private void updateNewRecoStats(long plid, float maxScore) {
        RecoStatsImpl stat = getStatForPlid(plid);
        stat.maxRecoScore = maxScore;
    }

    /**
     * The lookup and insert share one lock, so two threads cannot create separate stats for the
     * same plid.
     */
    private RecoStatsImpl getStatForPlid(long plid) {
        RecoStatsImpl stat = null;
        synchronized(stats) {
            stat = stats.get(plid);
            if ( stat == null ) {
                stat = new RecoStatsImpl(plid);
                stats.put(plid, stat);
            }
        }
        return stat;
    }


    /**
     * Returns the same list object on every call, refilled with the map's current values.
     */
    public Collection<RecoStats> getRecoStats() {
        retStats.clear();
        synchronized(stats) {
            for(RecoStats rs : stats.values()) {
                retStats.add(rs);
            }
        }
        return retStats;
    }
    
    private class RecoStatsImpl implements RecoStats {
        private long   plid;
        
        protected long   lastRatingTime;
        protected float  maxRecoScore;
        
        /**
         * The defaults mean no rating yet (Long.MIN_VALUE) and a high score of Float.MAX_VALUE,
         * which fails the presentation layer's at-most-2 check until updateNewRecoStats sets a
         * real score.
         */
        public RecoStatsImpl(long plid) {
            this.plid = plid;
            lastRatingTime = Long.MIN_VALUE;
            maxRecoScore = Float.MAX_VALUE;
        }

        public float getHighScore() {
            return maxRecoScore; 
        }
        public long getLastUserRatingTime() {
            return lastRatingTime;
        }
        public long getPlid() {
            return plid;
        }
    }
}
