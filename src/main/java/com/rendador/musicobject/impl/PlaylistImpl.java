package com.rendador.musicobject.impl;

import com.pelmevan.source.sourceobject.SourcePlaylist;
import com.rendador.musicobject.Playlist;
import com.rendador.musicobject.RatingSong;
import com.rendador.musicobject.Recommendation;
import com.rendador.musicobject.Track;
import com.rendador.musicobject.Wishlist;
import com.rendador.musicobject.dto.impl.PlaylistDTOImpl;
import com.rendador.servicelayer.RecommendationService;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * A playlist with its in-memory lists. Recommendations are loaded lazily through the recommendation
 * service that PlaylistServiceImpl registers before it loads any playlist.
 */
public class PlaylistImpl extends PlaylistDTOImpl implements Playlist {
    private static RecommendationService recoService;

    private ArrayList<Track> tracks = new ArrayList<Track>();
    private ArrayList<RatingSong> ratings = new ArrayList<RatingSong>();
    private ArrayList<Wishlist> wishList = new ArrayList<Wishlist>();
    private ArrayList<Recommendation> recommendation;
    private String positiveRatedArtist;
    private SourcePlaylist sourcePlaylist;

    public PlaylistImpl() {
        super();
    }

    public PlaylistImpl(ResultSet rs) {
        super(rs);
    }

    public static void setRecoService(RecommendationService service) {
        recoService = service;
    }

    public ArrayList<Track> getTracks() {
        return tracks;
    }

    public void setTracks(ArrayList<Track> tracks) {
        this.tracks = tracks;
    }

    public void setRatings(ArrayList<RatingSong> ratings) {
        this.ratings = ratings;
    }

    public ArrayList<Wishlist> getWishList() {
        return wishList;
    }

    public void setWishList(ArrayList<Wishlist> wishList) {
        this.wishList = wishList;
    }

    /**
     * The first call loads the list without holding this object's lock, so a thread waiting for
     * the database never blocks one that holds a transaction and needs this playlist.
     */
    public ArrayList<Recommendation> getRecommendation() {
        synchronized (this) {
            if (recommendation != null) {
                return recommendation;
            }
        }
        ArrayList<Recommendation> loaded = recoService == null
                ? new ArrayList<Recommendation>() : recoService.getAllRecommendations(getId());
        synchronized (this) {
            if (recommendation == null && recoService != null) {
                recommendation = loaded;
            }
            return recommendation != null ? recommendation : loaded;
        }
    }

    public synchronized void setRecommendation(ArrayList<Recommendation> recommendation) {
        this.recommendation = recommendation;
    }

    public synchronized boolean deleteRecommendation(Recommendation reco) {
        if (recommendation != null) {
            for (int i = 0; i < recommendation.size(); i++) {
                if (recommendation.get(i).getId() == reco.getId()) {
                    recommendation.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    public Recommendation locateRecommendtion(long recoId) {
        ArrayList<Recommendation> recos = getRecommendation();
        synchronized (this) {
            for (Recommendation r : recos) {
                if (r.getId() == recoId) {
                    return r;
                }
            }
        }
        return null;
    }

    public Recommendation locateRecommendtionByAsid(long asid) {
        ArrayList<Recommendation> recos = getRecommendation();
        synchronized (this) {
            for (Recommendation r : recos) {
                if (r.getArtsongId() == asid) {
                    return r;
                }
            }
        }
        return null;
    }

    public void setPositiveRatedArtist(String artist) {
        this.positiveRatedArtist = artist;
    }

    public void setSourcePlaylist(SourcePlaylist sourcePlaylist) {
        this.sourcePlaylist = sourcePlaylist;
    }
}
