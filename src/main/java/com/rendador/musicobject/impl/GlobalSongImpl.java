package com.rendador.musicobject.impl;

import com.rendador.musicobject.GlobalSong;
import com.rendador.musicobject.GlobalSongSource;
import com.rendador.musicobject.dto.impl.GlobalSongDTOImpl;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * A global song with its sources. A song is local when one of its sources is the device itself:
 * the purchase library "LOCAL", or the purchase URL "l" that TrackServiceImpl gives songs made
 * from device tracks.
 */
public class GlobalSongImpl extends GlobalSongDTOImpl implements GlobalSong {
    public static final String LOCAL_LIBRARY = "LOCAL";
    public static final String LOCAL_PURCHASE_URL = "l";

    private ArrayList<GlobalSongSource> globalSongSources = new ArrayList<GlobalSongSource>();

    public GlobalSongImpl() {
        super();
    }

    public GlobalSongImpl(ResultSet rs) {
        super(rs);
    }

    public ArrayList<GlobalSongSource> getGlobalSongSources() {
        return globalSongSources;
    }

    public void setGlobalSongSources(ArrayList<GlobalSongSource> globalSongSources) {
        this.globalSongSources = globalSongSources;
    }

    public boolean isLocal() {
        if (globalSongSources != null) {
            for (GlobalSongSource s : globalSongSources) {
                if (LOCAL_LIBRARY.equals(s.getPurchaseLibrary())
                        || LOCAL_PURCHASE_URL.equals(s.getPurchaseUrl())) {
                    return true;
                }
            }
        }
        return false;
    }
}
