package com.rendador.servicelayer;

import com.rendador.message.messageobject.impl.GlobalSongSpec;
import com.rendador.musicobject.GlobalSong;

/**
 * Global songs by row id and by server gsid.
 */
public interface GlobalSongService extends BaseService {
    public GlobalSong getSong(long globalSongId);

    public void addTrackEquivalence(long lsid, long gsid);

    public GlobalSong createGlobalSong(GlobalSongSpec gss);

    public GlobalSong getGlobalSongByGsid(long gsid);

    public void updateGsidUsingOldGsid(long oldGsid, long newGsid);

    public int tracksWithGsid();
}
