/*
 * Sorts a given track list in place by artist, then album, then track number, then title, and
 * hands the same list back through getTracks. Text fields compare case-insensitively, with nulls
 * first; a null list becomes an empty one.
 */
package com.rendador.ui.data;

import java.util.Collections;
import java.util.Comparator;

public class TrackHelper implements TrackListHelper {
    
    private TrackList tracks;

    public TrackHelper(TrackList tracks) {
    	if (tracks != null) {
    		Collections.sort(tracks, new Comparator<Track>() {
    			public int compare(Track t1, Track t2) {
    				int rc;
    				try {
    					rc = compareText(t1.getArtist(), t2.getArtist());
     					if (rc == 0) {
    						rc = compareText(t1.getAlbum(), t2.getAlbum());
    						if (rc == 0) {
    							// Plain subtraction of track numbers, e.g. 3 and 7 give -4, so
    							// track 3 comes first.
    							rc = t1.getTracknum() - t2.getTracknum();
    							if (rc == 0) {
    								rc = compareText(t1.getTitle(), t2.getTitle());
    							}
    						}
    					}
    				} catch (Exception e) {
    					// Any failure treats the pair as equal.
    					rc = 0;
    				}
    				return rc;
    			}
    		});
    	} else {
    		tracks = new TrackList(0);
    	}
    	this.tracks = tracks;
    }
    
    public TrackList getTracks() {
        return tracks;
    }

    private static int compareText(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareToIgnoreCase(b);
    }

}
