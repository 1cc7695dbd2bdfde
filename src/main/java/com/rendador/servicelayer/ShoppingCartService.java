package com.rendador.servicelayer;

import com.rendador.musicobject.Wishlist;

import java.util.ArrayList;

/**
 * Wishlist and shopping cart per playlist.
 */
public interface ShoppingCartService extends BaseService {
    public ArrayList<Wishlist> getShoppingCart(long plid);

    public void deleteWishlistForPlaylist(long plid);

    public void addToCart(Wishlist w);

    public void deleteWishlist(Wishlist wish);

    public void updateShoppingCartState(Wishlist wish);
}
