/*
 * Holds recommendation tracks in order and adds lookups and an order-sensitive equality check on
 * top of ArrayList.
 */
package com.rendador.ui.data;

import com.rendador.log.Logger;

import java.util.ArrayList;

public class RecTrackList extends ArrayList<RecTrack> {
    private static final Logger log = Logger.getRootLogger();

    /**
     * Lists are equal only if they have the same size and each position holds the same object, or
     * tracks that RecTrack.isEqual accepts. A null argument gives false, and any exception during
     * the walk is logged and also gives false.
     */
    public boolean isEqual(RecTrackList that) {
        boolean ret = false;
        
        if (that != null) {
            int len = this.size();
            if (len == that.size()) {
            	try {
            		for (int i = 0; i < len; i++) {
            			RecTrack thisTrack = this.get(i);
            			RecTrack thatTrack = that.get(i);
            			if (thisTrack != thatTrack && !thisTrack.isEqual(thatTrack)) {
            				return ret;
            			}
            		}
            		ret = true;
            	} catch (Exception e) {
            		log.error("TrackList.isEqual:", e);
            	}
            }
        }
        return ret;
    }
    
    /**
     * Linear scan that returns the first track with this source id, or null when none matches.
     */
    public RecTrack getBySourceId(int sourceId) {
        RecTrack ret = null;
        
        for (RecTrack hit : this) {
            if (hit.getSourceId() == sourceId) {
                ret = hit;
                break;
            }
        }

        return ret;
    }

    /**
     * Same scan on gsid; RecTrack.update relies on it to find old alternates to reuse.
     */
    public RecTrack getByGsid(long gsid) {
        RecTrack ret = null;
        
        for (RecTrack hit : this) {
            if (hit.getGsid() == gsid) {
                ret = hit;
                break;
            }
        }

        return ret;
    }

    public RecTrackList() {
        super();
    }

    public RecTrackList(int capacity) {
        super(capacity);
    }

    public void dump(String prefix, boolean verbose) {
        for (RecTrack rt : this) {
            if (!verbose || rt.isLocal()) {
            }
        }
    }
    
    public String toString() {
        return "TrackList@" + this.hashCode() + ": size = " + this.size();
    };
}
