package com.rendador.musicobject;

import com.pelmevan.source.sourceobject.SourcePlaylist;
import com.rendador.musicobject.dto.PlaylistDTO;

import java.util.ArrayList;

/**
 * Playlist record that carries its tracks, ratings, wishlist and recommendations, plus the device
 * playlist it mirrors. Used as a HashMap key by identity.
 */
public interface Playlist extends PlaylistDTO {

    public ArrayList<Track> getTracks();

    public void setTracks(ArrayList<Track> tracks);

    public void setRatings(ArrayList<RatingSong> ratings);

    public ArrayList<Wishlist> getWishList();

    public void setWishList(ArrayList<Wishlist> wishList);

    /**
     * The current recommendations, loaded from the recommendation service on first use.
     */
    public ArrayList<Recommendation> getRecommendation();

    public void setRecommendation(ArrayList<Recommendation> recommendation);

    /**
     * Removes the recommendation with the same id; true if one was removed.
     */
    public boolean deleteRecommendation(Recommendation reco);

    public Recommendation locateRecommendtion(long recoId);

    public Recommendation locateRecommendtionByAsid(long asid);

    public void setPositiveRatedArtist(String artist);

    public void setSourcePlaylist(SourcePlaylist sourcePlaylist);
}
