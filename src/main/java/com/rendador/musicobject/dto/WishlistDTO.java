package com.rendador.musicobject.dto;

/**
 * A song wished for in a playlist, possibly in the shopping cart (table wishlist).
 */
public interface WishlistDTO {
    long getId();
    void setId(long id);
    long getPlid();
    void setPlid(long plid);
    long getGlobalSongId();
    void setGlobalSongId(long globalSongId);
    boolean isInShoppingCart();
    void setInShoppingCart(boolean inShoppingCart);
    long getTimeAddedToCart();
    void setTimeAddedToCart(long timeAddedToCart);
    long getTimeModified();
    void setTimeModified(long timeModified);
}
