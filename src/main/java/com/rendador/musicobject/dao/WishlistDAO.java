package com.rendador.musicobject.dao;

import com.rendador.musicobject.Wishlist;
import com.rendador.musicobject.impl.WishlistImpl;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Wished-for songs per playlist (table wishlist).
 */
public class WishlistDAO extends BaseDAO<Wishlist> {

    protected Wishlist fromRow(ResultSet rs) {
        return new WishlistImpl(rs);
    }

    public ArrayList<Wishlist> findWishlistForPlaylist(long plid) {
        return query("SELECT * FROM wishlist WHERE plid = ? ORDER BY id", plid);
    }

    public void deleteWishlistForPlaylist(long plid) {
        update("DELETE FROM wishlist WHERE plid = ?", plid);
    }

    /**
     * Stores the entry and sets its id.
     */
    public void insert(Wishlist w) {
        w.setId(insertRow("INSERT INTO wishlist (plid, globalsong_id, in_shopping_cart, time_added_to_cart,"
                + " time_modified) VALUES (?, ?, ?, ?, ?)",
                w.getPlid(), w.getGlobalSongId(), w.isInShoppingCart(), w.getTimeAddedToCart(),
                w.getTimeModified()));
    }

    public void delete(long id) {
        update("DELETE FROM wishlist WHERE id = ?", id);
    }

    public void updateIsInShoppingCart(Wishlist w) {
        update("UPDATE wishlist SET in_shopping_cart = ?, time_added_to_cart = ?, time_modified = ?"
                + " WHERE id = ?",
                w.isInShoppingCart(), w.getTimeAddedToCart(), w.getTimeModified(), w.getId());
    }
}
