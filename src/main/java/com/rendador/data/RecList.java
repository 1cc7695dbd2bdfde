/*
 * Keeps one RecSet per user-sourced playlist and indexes the sets two ways, by source playlist id
 * and by the gsid of each displayed track, so a caller holding a RecTrack can find the set that
 * owns it. update merges a batch of PlaylistRecommendations: it creates sets for playlists not
 * seen before and rebuilds existing ones only when the batch is newer, re-indexing their tracks.
 * The filter and surprise factor are stored here so new sets start with them, and are pushed down
 * to every existing set. The list and both maps change together under one lock.
 */
package com.rendador.data;

import com.rendador.RendaDorClient;
import com.rendador.external.android.Playlist;
import com.rendador.external.android.PlaylistRecommendation;
import com.rendador.external.android.Recommendation;
import com.rendador.log.Logger;
import com.rendador.musicobject.EnumPlaylistType;
import com.rendador.ui.data.RecTrack;
import com.rendador.ui.data.RecTrackList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecList extends ArrayList<RecSet> {
    private static final Logger log = Logger.getRootLogger();

    /**
     * Guards the list contents and both maps, so the two indexes never disagree with the list
     * while another thread reads them.
     */
    private Object                          lockObj;
    private RendaDorClient.RecFilter         filter;
    /**
     * Exactly one RecSet per source playlist id; removeRecSet refuses to drop a set that is not
     * registered here.
     */
    private HashMap<Long,RecSet>            recSetsBySourcePlid;
    /**
     * Gsid of every displayed track mapped to its owning set; getRecSet and insert depend on it
     * matching each set's getTracks().
     */
    private HashMap<Long,RecSet>            recSetsByGsid;               
    /**
     * Stays 0 until setSurpriseFactor is called, so sets created earlier are sorted by score
     * alone.
     */
    private float                           surpriseFactor;


    public RecList () {
        lockObj             = new Object();
        filter              = RendaDorClient.RecFilter.ALL;
        recSetsBySourcePlid = new HashMap<Long,RecSet>();
        recSetsByGsid       = new HashMap<Long,RecSet>();
    }

    public void update (List<PlaylistRecommendation> plrecs) {
        synchronized (lockObj) {
            int numPlrecs = plrecs.size();
            for (int i = 0; i < numPlrecs; i++) {
                PlaylistRecommendation plrec = plrecs.get(i);

                if (plrec == null ||
                    plrec.getRecommendations() == null ||
                    plrec.getRecommendations().size() == 0) {
                    continue;
                }

                Playlist       pl          = plrec.getPlaylist();
                EnumPlaylistType  pltype      = pl.getType();
                // Only playlists of type SOURCE_USER are tracked; recommendations for any other
                // type are dropped without a trace.
                if(pltype == EnumPlaylistType.SOURCE_USER) {
                	long        sourceId    = pl.getSourceId();
                	RecSet      recSet      = recSetsBySourcePlid.get(sourceId);
                	
                	boolean     modified    = false;
                	if (recSet != null) {
                		// The playlist object is refreshed on every update, even when the
                		// recommendations themselves are not newer.
                		recSet.setPlaylist(plrec.getPlaylist());
                		// Only a strictly newer batch rebuilds the set; after invalidate() the
                		// set's time is 0, so any batch with a positive time passes.
                		if (recSet.getTimeUpdated() < plrec.getTimeUpdated()) {
                			// Taken before setRecs, which clears and refills the set's track list,
                			// so the old gsids can still be unindexed.
                			RecTrackList oldTracks = recSet.getTracks();
                			// setRecs returns false when the recommendation ids match the current
                			// ones in the same order; the gsid index is then left as it was.
                			if (recSet.setRecs(plrec)) {
                				modified = true;
                				for (RecTrack track: oldTracks) {
                					RecSet removedSet = recSetsByGsid.remove(track.getGsid());
                					if (removedSet == null) {
                						log.error("RecList.update: old track not in recSetsByGsid: " + track);
                					}
                				}
                			}
                		}
                	} else {
                		recSet = new RecSet(plrec, filter, surpriseFactor);
                		add(recSet);
                		recSetsBySourcePlid.put(sourceId, recSet);
                		modified = true;
                	}
                	if (modified) {
                		// New or rebuilt sets re-register the gsid of every displayed track,
                		// replacing any entry another set held for the same gsid.
                		for (RecTrack track: recSet.getTracks()) {
                			recSetsByGsid.put(track.getGsid(), recSet);
                		}
                	}
                }
            }
        }
    }

    
    
    public boolean remove (Object obj) {
        boolean   removed = false;
        
        synchronized (lockObj) {
            int index = indexOf(obj); 
            if (index >= 0) {
                // removeRecSet returns null both for a bad index and for a set missing from the
                // source-id map, so either case reports false.
                removed = (removeRecSet(index) != null);
            }
        }

        return removed;
    }

    public RecSet remove (int index) {
        return removeRecSet(index);
    }

    private RecSet removeRecSet (int index) {
        RecSet recSet = null;
        
        synchronized (lockObj) {
            try {
                // An out-of-range index throws here and is caught below, so the method logs and
                // returns null instead of failing.
                recSet = get(index);
                long plid = recSet.getSourcePlid();
                if (recSetsBySourcePlid.containsKey(plid)) {
                	recSetsBySourcePlid.remove(plid);
                	for (RecTrack track: recSet.getTracks()) {
                		recSetsByGsid.remove(track.getGsid());
                	}
                	super.remove(index);
                } else {
                    log.error("RecList.removeRecSet: rec set to be removed not in recsBySourceId");
                    recSet = null;
                }
            } catch (IndexOutOfBoundsException ioobe) {
                log.error(String.format("RecList.removeRecSet: tried to remove item %d from list of %d", index, size()));
            }
        }
        
        return recSet;
    }
    
    public RecSet getRecSetBySourceId (long plid) {
        RecSet recSet = null;
        
        synchronized (lockObj) {
            // Negative ids are answered with null without consulting the map.
            recSet = (plid < 0) ? null : recSetsBySourcePlid.get(plid);
        }
        
        return recSet;
    }
    
    public void insert(RecSet recSet, Recommendation rec) {
        synchronized (lockObj) {
             // The set adds the track to its own list and re-sorts; only the gsid index needs
             // updating here because the set itself is already registered.
             RecTrack track = recSet.insert(rec);
             recSetsByGsid.put(track.getGsid(), recSet);
        }    	
    }
    
    public RecSet getRecSet(RecTrack track) {
        RecSet recSet = null;
        
        synchronized (lockObj) {
            recSet = (track == null) ? null : recSetsByGsid.get(track.getGsid());
        }
        
        return recSet;
    }

    /**
     * Each set's update time drops to 0, so the next update call rebuilds every set that receives
     * recommendations.
     */
    public void invalidate () {
        synchronized (lockObj) {
            for (RecSet r: this) {
                r.invalidate();
            }
        }
    }
    
    public RendaDorClient.RecFilter getFilter () {
        return filter;
    }

    public void setFilter(RendaDorClient.RecFilter filter) {
        synchronized (lockObj) {
            this.filter = filter;
            for (RecSet r: this) {
                r.setFilter(filter);
            }
        }
    }
    
    public void setSurpriseFactor (float surpriseFactor) {
        synchronized (lockObj) {
            this.surpriseFactor = surpriseFactor;
            for (RecSet r: this) {
                r.setSurpriseFactor(surpriseFactor);
            }
        }
    }

	public float getSurpriseFactor() {
		return surpriseFactor;
	}
}
