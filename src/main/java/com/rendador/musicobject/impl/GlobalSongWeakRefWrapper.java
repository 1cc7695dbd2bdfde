package com.rendador.musicobject.impl;

import com.rendador.musicobject.GlobalSong;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Weakly held global songs by row id, so GlobalSongDAO hands out the object already in memory
 * instead of loading a second copy. The service empties it when the system runs low on memory.
 */
public class GlobalSongWeakRefWrapper {
    private static final HashMap<Long, WeakReference<GlobalSong>> cache =
            new HashMap<Long, WeakReference<GlobalSong>>();

    private GlobalSongWeakRefWrapper() {
    }

    public static synchronized GlobalSong get(long id) {
        WeakReference<GlobalSong> ref = cache.get(id);
        GlobalSong gs = ref == null ? null : ref.get();
        if (ref != null && gs == null) {
            cache.remove(id);
        }
        return gs;
    }

    public static synchronized void put(GlobalSong gs) {
        cache.put(gs.getId(), new WeakReference<GlobalSong>(gs));
    }

    /**
     * Keeps songs in memory in step with GlobalSongDAO.updateGsidByLsid.
     */
    public static synchronized void replaceGsid(long oldGsid, long newGsid) {
        for (WeakReference<GlobalSong> ref : cache.values()) {
            GlobalSong gs = ref.get();
            if (gs != null && gs.getGsid() == oldGsid) {
                gs.setGsid(newGsid);
            }
        }
    }

    public static synchronized void emptyCache() {
        cache.clear();
    }
}
