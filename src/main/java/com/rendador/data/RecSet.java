/*
 * Holds the recommended tracks for one playlist: it turns a PlaylistRecommendation into RecTrack
 * objects, drops ones the filter rejects or the user has removed, and indexes the rest by source
 * id (local tracks), location (external tracks) and gsid. Display order is by descending score;
 * with a nonzero surprise factor local tracks come first and the top part of each group is
 * reshuffled by gsid bits. A second, pending recommendation set can be stored with setNewRecs and
 * applied later with newRecs(). Every structure is read and changed under lockObj, and each
 * rebuild or insert ends in sort(), which also rebuilds sourceIds.
 */
package com.rendador.data;

import com.rendador.RendaDorClient;
import com.rendador.external.android.Playlist;
import com.rendador.external.android.PlaylistRecommendation;
import com.rendador.external.android.Recommendation;
import com.rendador.external.android.RecommendationAlternate;
import com.rendador.log.Logger;
import com.rendador.ui.data.RecTrack;
import com.rendador.ui.data.RecTrackList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class RecSet {
    private static final Logger  log = Logger.getRootLogger();

    private Playlist                        playlist;
    /**
     * The recommendations currently displayed; removeTrack prunes them and insert appends to them.
     */
    private PlaylistRecommendation          orgRecs;
    /**
     * Pending recommendations that differ from what is shown; null when nothing is pending.
     */
    private PlaylistRecommendation          newRecs;
    
    private HashMap<Integer,RecTrack>       tracksBySourceId;
    private HashMap<String,RecTrack>        tracksByLocation;
    private HashMap<Long,RecTrack>          tracksByGsid;
    /**
     * Source ids of local tracks the user removed; isValid rejects any recommendation with such an
     * alternate, so they stay out across rebuilds.
     */
    private HashMap<Long,Boolean>           removedTracks;
    private RecTrackList                    dispTracks;
    /**
     * Source ids of the local tracks in display order, rebuilt from dispTracks after every sort.
     */
    private ArrayList<Integer>              sourceIds;
    private Object                          lockObj;
    private RendaDorClient.RecFilter         filter;
    private boolean                         active;
    private float                           surpriseFactor;
    /**
     * numLocal and numExternal must sum to the size of dispTracks, because sort() cuts sublists at
     * these boundaries.
     */
    private int                             numLocal;
    private int                             numExternal;
    private long                            timeUpdated;
    
    private Comparator<RecTrack>            scoreSorter = new Comparator<RecTrack>() {
        // Descending score: the float difference is reduced to -1, 0 or 1, e.g. 0.9 against 0.4
        // gives signum(-0.5) = -1, so the 0.9 track comes first.
        public int compare (RecTrack t1, RecTrack t2) {
            return (int) Math.signum(t2.getScore() - t1.getScore());
        }
    };
    
    private Comparator<RecTrack>            localScoreSorter = new Comparator<RecTrack>() {
        public int compare (RecTrack t1, RecTrack t2) {
            boolean t1Local = t1.isLocal();
            boolean t2Local = t2.isLocal();
            if (t1Local == t2Local) {
                return (int) Math.signum(t2.getScore() - t1.getScore());
            } else {
                // Local tracks always precede external ones; score only orders tracks within the
                // same kind.
                return t1Local ? -1 : 1;
            }
        }
    };
    
    // pseudo-random order derived from bits of the gsid
    private Comparator<RecTrack>            randomSorter = new Comparator<RecTrack>() {
        public int compare (RecTrack t1, RecTrack t2) {
            // Uses bits 8 to 23 of the gsid, e.g. gsid 0x123456 gives 0x1234; equal keys compare
            // as 0, and since Collections.sort is stable they keep their score order.
            int h1 = (int) ((t1.getGsid() >> 8) & 0xFFFF);
            int h2 = (int) ((t2.getGsid() >> 8) & 0xFFFF);
            return (h1 > h2) ? +1 : ((h1 < h2) ? -1 : 0);
        }
    };
    
    public RecSet(PlaylistRecommendation recs, RendaDorClient.RecFilter filter, float surpriseFactor) {
        lockObj          = new Object();
        this.filter = filter;
        this.surpriseFactor = surpriseFactor;
        
        playlist         = recs.getPlaylist();
        dispTracks       = new RecTrackList();
        tracksBySourceId = new HashMap<Integer,RecTrack>();
        tracksByLocation = new HashMap<String,RecTrack>();
        tracksByGsid     = new HashMap<Long,RecTrack>();
        removedTracks    = new HashMap<Long,Boolean>();
        sourceIds        = new ArrayList<Integer>();
        
        // Forcing skips the equality check, so the first batch is always built.
        setRecs(recs, true);
    }

    public boolean setRecs(PlaylistRecommendation plrecs) {
    	return setRecs(plrecs, false);
    }
    
    private boolean setRecs(PlaylistRecommendation plrecs, boolean force) {
    	boolean updated = false;
    	
        synchronized (lockObj) {
        	// A batch with the same playlist id and the same rec ids in the same order as the
        	// shown one is ignored and false is returned.
        	if (force || !plrecsEqual(plrecs, orgRecs)) {
        		timeUpdated = plrecs.getTimeUpdated();
        		// Copy taken before clearing so existing RecTrack objects can be found and reused;
        		// for external tracks it also holds their alternates' gsids.
        		HashMap<Long,RecTrack> oldByGsid = (HashMap<Long, RecTrack>) tracksByGsid.clone();
        		dispTracks.clear();
                tracksBySourceId.clear();
                tracksByLocation.clear();
                tracksByGsid.clear();
                numExternal = 0;
                numLocal = 0;

                List<Recommendation> normrecs = plrecs.getRecommendations();
                if (normrecs != null) {
                    for (Recommendation r : normrecs) {
                        if (isValid(r)) {
                        	// The first alternate decides the track; every recommendation must
                        	// have at least one alternate or get(0) throws.
                        	RecommendationAlternate alt = r.getAlternates().get(0);
                        	RecTrack track = oldByGsid.get(alt.getSong().getGsid());
                        	if (track != null) {
                        		// Reusing the old object keeps track identity stable for holders
                        		// such as RecList's gsid index while its data is refreshed.
                        		track.update(r, playlist);
                        	} else {
                        		track = RecTrack.fromRec(r, playlist);
                        	}
                        	addTrack(track);
                        }
                    }

                    sort();
                } else {
                    // With no recommendations the display list is already empty, so this just
                    // clears sourceIds.
                    resetSourceIds();
                }
                
                // Applying a batch discards any pending one.
                newRecs       = null;
                orgRecs       = plrecs;
                updated = true;
        	}
        }
        
        return updated;
    }

    private void addTrack(RecTrack track) {
        dispTracks.add(track);
        if (track.isLocal()) {
        	numLocal++;
            // Local tracks are indexed by their own source id and gsid only.
            tracksBySourceId.put(track.getSourceId(), track);
            tracksByGsid.put(track.getGsid(), track);
        } else {
        	numExternal++;
            // External tracks are indexed under the location and gsid of every entry getAll()
            // returns, all pointing back to this track.
            for (RecTrack alt: track.getAll()) {
            	tracksByLocation.put(alt.getLocation(), track);
            	tracksByGsid.put(alt.getGsid(), track);
            }
        }
    }
    
    private void resetSourceIds() {
        sourceIds.clear();
        for (RecTrack track: dispTracks) {
            if (track.isLocal()) {
                sourceIds.add(track.getSourceId());
            }
        }
    }
    
    private void sort () {
        synchronized (lockObj) {
            // A factor of exactly 0 means plain score order with local and external mixed.
            if (surpriseFactor == 0.0f) {
                Collections.sort(dispTracks, scoreSorter);
            } else {
                Collections.sort(dispTracks, localScoreSorter);
                int start = 0;
                // Walks the local group first, then the external group, with start marking where
                // each group begins in dispTracks.
                for (int size: new int[]{numLocal, numExternal}) {
                    if (size > 1) {
                    	int limit;
                    	if (surpriseFactor == 1.0f) {
                    		limit = size;
                    	} else {
                    		// limit is floor(size * factor) + 1, e.g. 10 local tracks at 0.25 give
                    		// floor(2.5) + 1 = 3, so the top 3 are reshuffled; for factors below 1
                    		// it never exceeds size.
                    		limit = ((int) Math.floor(size * surpriseFactor)) + 1;
                    	}
                        // A limit of 1 leaves the group in score order, e.g. 3 tracks at 0.2 give
                        // floor(0.6) + 1 = 1.
                        if (limit > 1) {
                            int end = start + limit;
                            List<RecTrack> sub = dispTracks.subList(start, end);
                            // Sorting the subList view reorders those elements inside dispTracks
                            // itself.
                            Collections.sort(sub, randomSorter);
                        }
                    }
                    start += size;
                }
            }
            
            resetSourceIds();
        }
    }
    
    public void newRecs() {
        synchronized(lockObj) {
        	// Expects a pending set; setRecs returns false and leaves newRecs alone when it equals
        	// the shown set, so the next line clears it in every case.
        	setRecs(newRecs);
            setNewRecs(null);
        }
    }
    
    private boolean isValid (Recommendation rec) {
        boolean valid = false;
        
        // Filter NONE rejects every recommendation.
        if (filter != RendaDorClient.RecFilter.NONE) {
            List<RecommendationAlternate> alts = rec.getAlternates();
            RecommendationAlternate alt0 = alts.get(0);
            if (alt0.isLocal()) {
                // A local first alternate also needs a nonzero source id, since local tracks are
                // indexed by that id.
                valid = (filter != RendaDorClient.RecFilter.EXTERNAL) && (alt0.getSourceId() != 0);
            } else {
                valid = (filter != RendaDorClient.RecFilter.LOCAL);
            }

            if (valid) {
                for (RecommendationAlternate alt: alts) {
                    // Any local alternate the user has removed rejects the whole recommendation,
                    // not just that alternate.
                    if (alt.isLocal() && removedTracks.containsKey((long) alt.getSourceId())) {
                        valid = false;
                        break;
                    }
                }
            }
        }
        
        return valid;
    }
    
    private void filterRecs(PlaylistRecommendation plrecs) {
        if (plrecs != null) {
            List<Recommendation> recs = plrecs.getRecommendations();
            if (recs != null) {
                int numRecs = recs.size();
                ArrayList<Recommendation> filteredRecs = new ArrayList<Recommendation>(numRecs);
                for (Recommendation rec: recs) {
                    if (isValid(rec)) {
                        filteredRecs.add(rec);
                    }
                }
                // Replaces the list on the caller's object, so the passed PlaylistRecommendation
                // itself is changed.
                plrecs.setRecommendations(filteredRecs);
            }
        }
    }

    /**
     * Returns the track's former display index, or -1 when it is not shown, in which case nothing
     * changes.
     */
    public int removeTrack (RecTrack recTrack) {
        int dispIndex = -1;
        
        synchronized (lockObj) {
        	dispIndex = dispTracks.indexOf(recTrack);
            if (dispIndex != -1) {
            	dispTracks.remove(dispIndex);
            	boolean isLocal = recTrack.isLocal();
            	// Each entry from getAll() is unindexed; local entries are also recorded in
            	// removedTracks so later batches keep them out.
            	for (RecTrack track: recTrack.getAll()) {
            		if (isLocal) {
            			int sourceId = track.getSourceId();
            			removedTracks.put((long) sourceId, true);
            			RecTrack rt  = tracksBySourceId.remove(sourceId);
            			// Boxing makes this call remove(Object) rather than remove(int index),
            			// removing the id's value, not a position.
            			boolean  bb  = sourceIds.remove(new Integer(sourceId));
            			if (rt == null || !bb) {
            				log.error(String.format("RecSet.removeTrack: failed to remove %s: removedTrack = %s, removedSource = %s", track, rt, bb));
            			}
            		} else {
            			RecTrack rt = tracksByLocation.remove(track.getLocation());
            			if (rt == null) {
            				log.error("RecSet.removeTrack: failed to remove " + track);
            			}
            		}
            		
            		RecTrack rt = tracksByGsid.remove(track.getGsid());
        			if (rt == null) {
        				log.error("RecSet.removeTrack: failed to remove by gsid " + track);
        			}

        			if (newRecs != null) {
        				removeRec(newRecs, track);
        			}
            		// Dropping the rec from both the shown and the pending sets keeps a later
            		// newRecs() or rebuild from bringing it back.
            		removeRec(orgRecs, track);
            	}
            	if (isLocal) {
            		numLocal--;
            	} else {
            		numExternal--;
            	}
            }
        }
        
        return dispIndex;
    }

    /**
     * Does nothing for an unknown source id; the nested lock is fine because Java monitors are
     * reentrant.
     */
    public void removeTrack (int sourceId) {
        synchronized (lockObj) {
            RecTrack track = getTrackBySourceId(sourceId);
            if (track != null) {
                removeTrack(track);
            }
        }
    }

    private void removeRec(PlaylistRecommendation plrecs, RecTrack track) {
        if (plrecs != null) {
            List<Recommendation> recs = plrecs.getRecommendations();
            if (recs != null) {
                long songId = track.getSongId();
                ArrayList<Recommendation> filteredRecs = new ArrayList<Recommendation>(recs.size());
                // A recommendation is dropped if any of its alternates has the track's song id.
                for (Recommendation rec: recs) {
                	boolean found = false;
                	for (RecommendationAlternate rec1: rec.getAlternates()) {
                		if (rec1.getSong().getId() == songId) {
                			found = true;
                			break;
                		}
                	}
                    if (!found) {
                        filteredRecs.add(rec);
                    }

                }
                int numFilteredRecs = filteredRecs.size();
                int numRecs         = recs.size();
                // The list is replaced only when something was dropped.
                if (numFilteredRecs != numRecs) {
                    plrecs.setRecommendations(filteredRecs);
                }
            }
        }
    }
    
    private boolean recsEqual(Recommendation rec1, Recommendation rec2) {
        // Recommendations count as equal by rec id alone; score and other fields are ignored.
        return rec1.getRecId() == rec2.getRecId();
    }

    /**
     * True when both are null, or when they share a playlist id and their rec lists are both null
     * or have equal rec ids at every position; e.g. ids [4, 7] against [7, 4] are unequal.
     */
    private boolean plrecsEqual(PlaylistRecommendation plrecs1, PlaylistRecommendation plrecs2) {
        boolean result = false;

        if (plrecs1 == null && plrecs2 == null) {
            result = true;
        } else if (plrecs1 != null && plrecs2 != null) {
            Playlist pl1 = plrecs1.getPlaylist();
            Playlist pl2 = plrecs2.getPlaylist();
            if (pl1.getPlid() == pl2.getPlid()) {
                List<Recommendation> recs1 = plrecs1.getRecommendations();
                List<Recommendation> recs2 = plrecs2.getRecommendations();
                if (recs1 == null && recs2 == null) {
                    result = true;
                } else if (recs1 != null && recs2 != null) {
                    if (recs1.size() == recs2.size()) {
                        result = true;
                        for (int i = recs1.size()-1;  i >= 0; i--) {
                            if (!recsEqual(recs1.get(i), recs2.get(i))) {
                                result = false;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }
    
    private void dumpRec(String msg, Recommendation plrec) {
    }
    
    private void dumpRecs(String msg, PlaylistRecommendation plrecs, boolean all) {
        dumpRecs(msg, plrecs, all, false);
    }

    private void dumpRecs(String msg, PlaylistRecommendation plrecs, boolean all, boolean inDatabase) {
    }

    public void setNewRecs(PlaylistRecommendation plrecs) {
        synchronized(lockObj) {
            filterRecs(plrecs);
            // Compared against the pending set if one exists, otherwise against the shown one, so
            // a batch matching either is ignored.
            PlaylistRecommendation currRecs = (newRecs != null) ? newRecs : orgRecs;
            if (!plrecsEqual(plrecs, currRecs)) {
                newRecs = plrecs;
            }
        }
    }
    
    public void invalidate() {
        // A time of 0 makes RecList.update treat any later batch as newer.
        timeUpdated = 0;
    }
    
    public boolean hasNewRecs() {
        return newRecs != null;
    }

    public String getPlaylistName() {
        String name;
        
        synchronized (lockObj) {
            name = playlist.getName();
        }
        
        return name;
    }
    
    public long getPlaylistId() {
    	long id;
        
        synchronized (lockObj) {
            id = playlist.getPlid();
        }
        
        return id;
    }

    public long getSourcePlid() {
    	long id;
        
        synchronized (lockObj) {
            id = playlist.getSourceId();
        }
        
        return id;
    }

    public int getCount() {
        int count;
        
        synchronized(lockObj) {
            count = dispTracks.size(); 
        }
        
        return count;
    }
    
    public boolean isActive () {
        return active;
    }
    
    public void setPlaylist(Playlist playlist) {
    	this.playlist = playlist;
    }
    
    public void setDefunct(boolean bb) {
    }

    public RecTrack getTrackBySourceId(int sourceId) {
        synchronized (lockObj) {
            return tracksBySourceId.get(sourceId);
        }
    }
    
    public RecTrack getTrackByLocation(String location) {
        synchronized (lockObj) {
            return tracksByLocation.get(location);
        }
    }
    
    public RecTrack getTrackByGsid(long gsid) {
    	synchronized (lockObj) {
        	return tracksByGsid.get(gsid);
        }
    }

    public RecTrackList getTracks() {
        synchronized (lockObj) {
            // Callers receive a clone, not the live display list.
            return (RecTrackList) dispTracks.clone();
        }
    }
    
    public List<Recommendation> getPlrecs() {
        synchronized (lockObj) {
            return (List<Recommendation>) orgRecs.getRecommendations().clone();
        }
    }
    
    /**
     * Linear scan returning the first match, or null when no rec has that id.
     */
    public static Recommendation getPlrecByRecId(List<Recommendation> plrecs, long recId) {
        Recommendation recOut = null;
        
        for (Recommendation rec: plrecs) {
            if (rec.getRecId() == recId) {
                recOut = rec;
                break;
            }
        }
        
        return recOut;
    }
    
    public List<Integer> getSourceIds() {
    	synchronized (lockObj) {
    		return (ArrayList<Integer>) sourceIds.clone();
    	}
    }
    
    public RecTrack insert(Recommendation rec) {
    	synchronized(lockObj) {
    		// The new rec is appended to the shown recommendations and the list re-sorted by
    		// descending score, without passing isValid.
    		ArrayList<Recommendation> plrecs = orgRecs.getRecommendations();
    		plrecs.add(rec);
    		Collections.sort(plrecs, new Comparator<Recommendation>() {
    			public int compare (Recommendation r1, Recommendation r2) {
    				return (int) Math.signum(r2.getScore() - r1.getScore());
    			}
    		});
    		// A fresh RecTrack is always built here; old tracks are not reused as in setRecs.
    		RecTrack track = RecTrack.fromRec(rec, playlist);
    		addTrack(track);
    		sort();
    		return track;
    	}
    }
    
    public void setSurpriseFactor(float surpriseFactor) {
    	// Resorting happens only when the factor actually changes.
    	if (this.surpriseFactor != surpriseFactor) {
    		this.surpriseFactor = surpriseFactor;
    		sort();
    	}
    }
    
    public int getLocalCount() {
    	return numLocal;
    }
    
    public int getExternalCount() {
    	return numExternal;
    }

	public RendaDorClient.RecFilter getFilter() {
		return filter;
	}

	public void setFilter(RendaDorClient.RecFilter filter) {
		// Only stored; it takes effect at the next setRecs or setNewRecs, when isValid runs.
		this.filter = filter;
	}
	
	public Playlist getPlaylist() {
		return playlist;
	}
	
	public long getTimeUpdated() {
		return timeUpdated;
	}
	
	@Override public String toString() {
		return String.format("playlist = %s, local = %d, external = %d, timeUpdated = %d", playlist, numLocal, numExternal, timeUpdated);
	}
}
