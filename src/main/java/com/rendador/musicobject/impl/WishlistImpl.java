/*
 * Wishlist record, built empty or from a JDBC ResultSet row through WishlistDTOImpl. It also holds
 * a GlobalSong reference in memory, which is stored and read only through setGlobalSong and
 * getGlobalSong.
 */
package com.rendador.musicobject.impl;

import com.rendador.musicobject.GlobalSong;
import com.rendador.musicobject.Wishlist;
import com.rendador.musicobject.dto.impl.WishlistDTOImpl;

import java.sql.ResultSet;

public class WishlistImpl extends WishlistDTOImpl implements Wishlist
{
    private GlobalSong globalSong;
        
    
    public WishlistImpl() {
        super();
    }
    
    public WishlistImpl( ResultSet rs ) {
        super(rs);
    }

    @Override
    public GlobalSong getGlobalSong() 
    {
        return this.globalSong;
    }

    @Override
    public void setGlobalSong(GlobalSong globalSong) 
    {
        this.globalSong = globalSong;
    }
}
