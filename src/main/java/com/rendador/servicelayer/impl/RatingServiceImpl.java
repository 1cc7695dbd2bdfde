/*
 * Stores and removes song and artist ratings through their DAOs, filling in each song rating's
 * GlobalSong from the global song service. Adding or deleting a song rating is reported to the
 * messaging service after the DAO call, while artist ratings are only inserted. The three artist
 * lookup methods return null.
 */
package com.rendador.servicelayer.impl;

import com.rendador.musicobject.EnumRatingValue;
import com.rendador.musicobject.GlobalSong;
import com.rendador.musicobject.RatingArtist;
import com.rendador.musicobject.RatingSong;
import com.rendador.musicobject.dao.RatingArtistDAO;
import com.rendador.musicobject.dao.RatingSongDAO;
import com.rendador.servicelayer.GlobalSongService;
import com.rendador.servicelayer.MessagingService;
import com.rendador.servicelayer.RatingService;

import java.util.ArrayList;
import java.util.HashMap;

public class RatingServiceImpl extends BaseServiceImpl implements RatingService {
    private RatingSongDAO rsDAO;
    private RatingArtistDAO raDAO;
    private GlobalSongService gss;
    private MessagingService ms;

    public RatingServiceImpl(RatingSongDAO rsDAO, RatingArtistDAO raDAO, GlobalSongService gss, MessagingService ms) {
        super();
        this.rsDAO = rsDAO;
        this.raDAO = raDAO;
        this.gss = gss;
        this.ms = ms;
    }

    /**
     * Each returned rating gets its GlobalSong from a separate lookup, one per rating.
     */
    public ArrayList<com.rendador.musicobject.RatingSong> findCurrentRatingSongs(long plid) {
        ArrayList<com.rendador.musicobject.RatingSong> rss = rsDAO.findCurrentRatings(plid);
        for(com.rendador.musicobject.RatingSong rs : rss) {
            rs.setGlobalSong(gss.getSong(rs.getGlobalSongId()));
        }
        return rss;
    }

    protected ArrayList<String> findCurrentRatingArtists(long plid) {
        return null;
    }

    public HashMap<String,String> findCurrentIgnoredArtists(long plid) {
        return null;
    }

    public HashMap<String,String> findCurrentHatedArtists() {
        return null;
    }

    /**
     * The song is attached before messaging, so the listener receives the rating with its
     * GlobalSong set.
     */
    public void addRating(RatingSong rat) {
        rsDAO.insert(rat);
        GlobalSong gs= gss.getSong(rat.getGlobalSongId());
        rat.setGlobalSong(gs);
        ms.ratingAdded(rat);
    }

    public void addRating(RatingArtist rat) {
        raDAO.insert(rat);
    }

    /**
     * Clears both song and artist ratings for the playlist; no message is sent.
     */
    public void deleteRatingsForPlaylist(long plid) {
        rsDAO.deleteRatingsForPlaylist(plid);
        raDAO.deleteRatingsForPlaylist(plid);
    }

    public void deleteSongRating(RatingSong rat) {
        rsDAO.delete(rat);
        ms.ratingDeleted(rat);
    }

    /**
     * True only when a rating exists for this playlist and song and its value is LIKE; no rating
     * gives false.
     */
    public boolean hasPositiveRatingForGsid(long plid, long gsid) {
        RatingSong r = rsDAO.is_already_rated(plid, gsid);
        return (r != null) && (r.getRatingValue().equals(EnumRatingValue.LIKE));
    }
}
