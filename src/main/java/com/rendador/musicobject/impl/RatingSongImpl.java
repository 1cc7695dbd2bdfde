package com.rendador.musicobject.impl;

import com.rendador.musicobject.GlobalSong;
import com.rendador.musicobject.RatingSong;
import com.rendador.musicobject.dto.impl.RatingSongDTOImpl;

import java.sql.ResultSet;

public class RatingSongImpl extends RatingSongDTOImpl implements RatingSong {
    /**
     * Not read from the ResultSet; stays null until setGlobalSong is called.
     */
    private GlobalSong globalSong;

    public RatingSongImpl() {
        super();
    }

    public RatingSongImpl(ResultSet rs) {
        super(rs);
    }

    public GlobalSong getGlobalSong() {
        return globalSong;
    }

    public void setGlobalSong(GlobalSong globalSong) {
        this.globalSong = globalSong;
    }
}
