package com.rendador.servicelayer;

import com.rendador.message.messages.impl.ServerRecommendations;
import com.rendador.musicobject.EnumPlaylistType;
import com.rendador.musicobject.EnumRatingValue;
import com.rendador.musicobject.Playlist;
import com.rendador.musicobject.Recommendation;
import com.rendador.musicobject.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * Playlists mirrored from the device and made by the manager, with their tracks, ratings and
 * recommendations.
 */
public interface PlaylistService extends BaseService {

    /**
     * What updateWishlist does with a wishlist entry.
     */
    public enum WISHLIST_OPERATION {
        ADD_TO_CART,
        DELETE_FROM_CART,
        DELETE_FROM_WISHLIST;
    }

    public Playlist addSourcePlaylist(Playlist play);

    public Playlist addMagicPlaylist(String name, EnumPlaylistType type);

    public void deleteSourcePlaylist(long plid);

    public void saveDeletedPlaylistForRestore(Playlist play);

    public void addPlaylistTrack(Playlist play, Track track);

    public void addPositiveRating(long plid, long lsid);

    public void deletePlaylistTrack(Playlist play, Track track);

    public List<Playlist> getPlaylists();

    public void processUserRating(long plid, EnumRatingValue value, long recoId, long recoAltId,
            boolean implied);

    public void processRecommendations(ServerRecommendations recos);

    public void commitMagicPlaylist(long plid);

    public Playlist getPlaylistById(long plid);

    public void deleteRating(long plid, long ratingId);

    public void updateWishlist(long plid, long wishlistId, WISHLIST_OPERATION operation);

    public void updatePlaylistName(Playlist p);

    public void updatePlaylistType(Playlist p);

    public boolean areAllGsidsReceived();

    public List<Playlist> getVirtualClientPlaylists();

    public void addVirtualClientPlaylist(String name, ArrayList<Recommendation> recos);

    public Playlist getPlaylistBySourceId(String source);

    public void setSourceService(SourceService service);
}
