package com.rendador.servicelayer.impl;

import com.pelmevan.util.StackTrace;
import com.rendador.message.messageobject.impl.GlobalSongSpec;
import com.rendador.musicobject.GlobalSong;
import com.rendador.musicobject.GlobalSongSource;
import com.rendador.musicobject.dao.GlobalSongDAO;
import com.rendador.musicobject.dao.GlobalSongSourceDAO;
import com.rendador.musicobject.impl.GlobalSongSourceImpl;
import com.rendador.servicelayer.GlobalSongService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * this class provides a lookup method to find a global song based on its id.
 *
 */
public class GlobalSongServiceImpl extends BaseServiceImpl implements GlobalSongService {
    private GlobalSongDAO gsDAO;                        // DAO for GlobalSongs
    private GlobalSongSourceDAO gssDAO;                 // GlobalSongSourceDAO
    /**
     * Two caches of the same objects, keyed by id and by gsid. Entries are added but only replaced
     * by updateGsidUsingOldGsid, never evicted.
     */
    private HashMap<Long, GlobalSong> globalSongIndex = new HashMap<Long, GlobalSong>();
    private HashMap<Long, GlobalSong> globalSongGsidIndex = new HashMap<Long, GlobalSong>();
    
    public GlobalSongServiceImpl() {
        
    }

    /**
     * this constructor creates the service instance with the given DAO parameters.
     * 
     * @param gsDao GlobalSongDAO instance to use
     * @param gssDao GlobalSongSourceDAO instance to use
     */
    public GlobalSongServiceImpl(GlobalSongDAO gsDao, GlobalSongSourceDAO gssDao) {
        this.gsDAO = gsDao;
        this.gssDAO = gssDao;
    }
    
    /**
     * A null song is skipped, so a lookup miss is never cached and the DAO is queried again next
     * time.
     */
    private GlobalSong indexSong(GlobalSong gs) {
        if (gs != null)
        {
            globalSongIndex.put(gs.getId(), gs);
            globalSongGsidIndex.put(gs.getGsid(), gs);
        }
        return gs;
    }

    private void load() {
    }
    /**
     * this method looks up the global track with the given ID.
     * 
     * @param globalSongId global song id to lookup
     * 
     * @return GlobalSong that corresponds to the give id
     */
    public GlobalSong getSong(long globalSongId) {
        return loadGlobalSong(globalSongId);
    }

    protected GlobalSong loadGlobalSong(long id) {
    	GlobalSong gs = (GlobalSong)globalSongIndex.get(id);
        if(gs == null) {
            gs = gsDAO.findById(id);
            // When findById returns null, addSource logs an error and returns, and null flows back
            // to the caller.
            addSource(gs);
            gs = indexSong(gs);
        }
        return gs;
    }
    
    protected void addSource(GlobalSong gs) {
        if(gs == null) {
            lgr.error("Got a null global song ?" + StackTrace.getStackTrace());
            return;
        }
        ArrayList<GlobalSongSource> gsss = gssDAO.findByGlobalSong(gs.getId());
        // The assert runs only when assertions are enabled; an empty source list is otherwise
        // stored as is.
        assert (!gsss.isEmpty());
        
        gs.setGlobalSongSources(gsss);
    }
    public void addTrackEquivalence(long lsid, long gsid) {
        
    }
    public GlobalSong createGlobalSong(GlobalSongSpec gss) {
        GlobalSong gs = gsDAO.createInstance(gss);
        // insert gs
        gsDAO.insert(gs);
        // The source is built from gs.getId() after the song row is inserted, then attached so the
        // cached object carries its source.
        GlobalSongSource gssrc = new GlobalSongSourceImpl(gs.getId(), gss, "I");
        // insert source. 
        gssDAO.insert(gssrc);
        ArrayList<GlobalSongSource> gsslist = new ArrayList<GlobalSongSource>();
        gsslist.add(gssrc);
        gs.setGlobalSongSources(gsslist);
        return indexSong(gs);        
    }
    
    public GlobalSong getGlobalSongByGsid(long gsid) {
        GlobalSong gs = globalSongGsidIndex.get(gsid);
        if(gs == null) {
            gs = gsDAO.findByServerGsid(gsid);
            if(gs == null) {
                gs = null;
            }
            else {
                addSource(gs);
                gs = indexSong(gs);
            }
        }
        return gs;
    }

    /**
     * @see com.rendador.servicelayer.GlobalSongService#updateGsidUsingOldGsid(long, long)
     */
    public void updateGsidUsingOldGsid(long oldGsid, long newGsid) {
        // get from cache.
        GlobalSong gs = (GlobalSong) globalSongGsidIndex.get(oldGsid);
        // update db
        gsDAO.updateGsidByLsid(oldGsid, newGsid);
        if(gs != null) {
            // update the cache.
            globalSongGsidIndex.remove(oldGsid);
            gs.setGsid(newGsid);
            indexSong(gs);
        }
    }

    /**
     * @see com.rendador.servicelayer.GlobalSongService#tracksWithGsid()
     */
    public int tracksWithGsid() {
        return gsDAO.tracksWithGsid();
    }
}
