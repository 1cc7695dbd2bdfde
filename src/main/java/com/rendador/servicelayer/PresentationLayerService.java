package com.rendador.servicelayer;

import com.rendador.musicobject.EnumRatingValue;
import com.rendador.musicobject.Library;
import com.rendador.musicobject.Playlist;
import com.rendador.musicobject.RatingSong;
import com.rendador.musicobject.Recommendation;
import com.rendador.musicobject.Wishlist;

import java.util.HashMap;
import java.util.List;

/**
 * What the user interface asks of the manager.
 */
public interface PresentationLayerService extends BaseService {
    public void deleteRating(long plid, long trackId);

    public void processUserRating(long plid, EnumRatingValue rating, long recoId, long recoAltId,
            boolean onAlternate);

    public void processTagModified(String trackPath, String trackName, String albumName,
            String albumArtist, String trackArtist, int trackNo, String genre, float duration);

    public Library getLibraryStatus();

    public HashMap<Playlist, List<Recommendation>> getRecommendations(long plid);

    public HashMap<Playlist, List<RatingSong>> getRatings();

    public HashMap<Playlist, List<Wishlist>> getWishlist();

    public void playSong(long gsid);

    public void pauseSong(long gsid);

    public void addToShoppingCart(long plid, long wid);

    public void deleteFromShoppingCart(long plid, long cartid);

    public void deleteFromWishlist(long plid, long gsid);

    public void attachGui(String id, String handle, String iTunesloc);

    public void buySong(long gsid);

    public void createVirtualPlaylist(long seedtype);

    public void detachGUI(String appId);
}
