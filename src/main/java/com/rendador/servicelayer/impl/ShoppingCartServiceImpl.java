/*
 * Manages a playlist's wishlist entries through the wishlist DAO. Entries that come out of this
 * service carry the GlobalSong object resolved from their global song id.
 */
package com.rendador.servicelayer.impl;

import com.rendador.musicobject.Wishlist;
import com.rendador.musicobject.dao.WishlistDAO;
import com.rendador.servicelayer.GlobalSongService;
import com.rendador.servicelayer.ShoppingCartService;

import java.util.ArrayList;

public class ShoppingCartServiceImpl extends BaseServiceImpl implements
        ShoppingCartService {

    private WishlistDAO wlDAO;

    private GlobalSongService gss;

    public ShoppingCartServiceImpl(WishlistDAO wlDAO, GlobalSongService gsService) {
        this.wlDAO = wlDAO;
        this.gss = gsService;
    }

    /**
     * Makes one song lookup per entry, so an empty result returns an empty list with no lookups.
     */
    public ArrayList<Wishlist> getShoppingCart(long plid) {

        ArrayList<Wishlist> wls = wlDAO.findWishlistForPlaylist(plid);

        for (Wishlist wl : wls)
            wl.setGlobalSong(gss.getSong(wl.getGlobalSongId()));

        return wls;
    }

    public void deleteWishlistForPlaylist(long plid) {
        wlDAO.deleteWishlistForPlaylist(plid);
    }

    public void addToCart(Wishlist w) {
        // Persists the entry first, then attaches the resolved song to the caller's own object.
        wlDAO.insert(w);
        w.setGlobalSong(gss.getSong(w.getGlobalSongId()));
    }

    public void deleteWishlist(Wishlist wish) {
        // Deletes by the entry's id, so only getId needs to be set on the argument.
        wlDAO.delete(wish.getId());

    }

    public void updateShoppingCartState(Wishlist wish) {
        wlDAO.updateIsInShoppingCart(wish);

    }

}
