/*
 * Cursor over the sponsored audio tracks that acts as its own TrackListHelper, so it serves the
 * cached list only while the license check is positive.
 */
package com.rendador.ads;

import com.rendador.ui.data.TrackList;
import com.rendador.ui.data.TrackListCursor;
import com.rendador.ui.data.TrackListHelper;
import com.rendador.util.License;

public class SponsoredTrackCursor extends TrackListCursor implements TrackListHelper {
	
	public SponsoredTrackCursor(String[] columns) {
		super(columns);
		setHelper(this);
	}
	
	public TrackList getTracks() {
		TrackList tracks = null;
		if (License.isLicensed(256) == License.LICENSE_POSITIVE) {
			// May also schedule a background refresh of the cached list.
			tracks = Sponsored.getTracks(true);
		}
		return tracks;
	}
}
