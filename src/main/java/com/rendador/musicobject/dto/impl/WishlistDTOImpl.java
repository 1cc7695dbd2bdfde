package com.rendador.musicobject.dto.impl;

import com.rendador.derby.UncheckedSQLException;
import com.rendador.musicobject.dto.WishlistDTO;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Bean behind WishlistDTO; the ResultSet constructor loads the current row.
 */
public class WishlistDTOImpl implements WishlistDTO {
    private long id;
    private long plid;
    private long globalSongId;
    private boolean inShoppingCart;
    private long timeAddedToCart;
    private long timeModified;

    public WishlistDTOImpl() {
    }

    public WishlistDTOImpl(ResultSet rs) {
        try {
            id = rs.getLong("id");
            plid = rs.getLong("plid");
            globalSongId = rs.getLong("globalsong_id");
            inShoppingCart = rs.getInt("in_shopping_cart") != 0;
            timeAddedToCart = rs.getLong("time_added_to_cart");
            timeModified = rs.getLong("time_modified");
        } catch (SQLException e) {
            throw new UncheckedSQLException(e, "WishlistDTOImpl");
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPlid() {
        return plid;
    }

    public void setPlid(long plid) {
        this.plid = plid;
    }

    public long getGlobalSongId() {
        return globalSongId;
    }

    public void setGlobalSongId(long globalSongId) {
        this.globalSongId = globalSongId;
    }

    public boolean isInShoppingCart() {
        return inShoppingCart;
    }

    public void setInShoppingCart(boolean inShoppingCart) {
        this.inShoppingCart = inShoppingCart;
    }

    public long getTimeAddedToCart() {
        return timeAddedToCart;
    }

    public void setTimeAddedToCart(long timeAddedToCart) {
        this.timeAddedToCart = timeAddedToCart;
    }

    public long getTimeModified() {
        return timeModified;
    }

    public void setTimeModified(long timeModified) {
        this.timeModified = timeModified;
    }
}
