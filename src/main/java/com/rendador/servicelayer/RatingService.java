package com.rendador.servicelayer;

import com.rendador.musicobject.RatingArtist;
import com.rendador.musicobject.RatingSong;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Song and artist ratings per playlist.
 */
public interface RatingService extends BaseService {
    public ArrayList<RatingSong> findCurrentRatingSongs(long plid);

    public HashMap<String, String> findCurrentIgnoredArtists(long plid);

    public HashMap<String, String> findCurrentHatedArtists();

    public void addRating(RatingSong rat);

    public void addRating(RatingArtist rat);

    public void deleteRatingsForPlaylist(long plid);

    public void deleteSongRating(RatingSong rat);

    public boolean hasPositiveRatingForGsid(long plid, long gsid);
}
