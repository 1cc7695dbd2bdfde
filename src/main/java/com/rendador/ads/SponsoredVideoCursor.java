/*
 * Cursor over the sponsored video tracks that acts as its own helper and serves the cached list
 * only while the license check is positive.
 */
package com.rendador.ads;

import com.rendador.ui.data.TrackList;
import com.rendador.ui.data.TrackListCursor;
import com.rendador.ui.data.TrackListHelper;
import com.rendador.util.License;

public class SponsoredVideoCursor extends TrackListCursor implements TrackListHelper {
	
	public SponsoredVideoCursor(String[] columns) {
		super(columns);
		setHelper(this);
	}
	
	public TrackList getTracks() {
		TrackList tracks = null;
		if (License.isLicensed(256) == License.LICENSE_POSITIVE) {
			tracks = Sponsored.getTracks(false);
		}
		return tracks;
	}
	
	public String getString(int column) {
		String ret = null;
		String k = getKey(column, "getString");
		if (k != null) {
			synchronized (trackLock) {
				if (k == "mime_type") {
					ret = "video/*";
				} else {
					ret = super.getString(column);
				}
			}
		}
		return ret;
	}	
}
