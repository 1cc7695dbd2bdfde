/*
 * A tracks cursor for one artist's top tracks, fetching each page from a URL built from the artist
 * id.
 */
package com.rendador.rhapsody.ui;

import android.app.Activity;
import android.widget.ListView;

import com.rendador.data.Artist;
import com.rendador.rhapsody.net.RhapsodyServer;
import com.rendador.rhapsody.net.RhapsodyUrlManager;

public class TopArtistTracksCursor extends RhapsodyTracksCursor {
	private final String artistId;
	private final RhapsodyUrlManager urlMgr;
	
	public TopArtistTracksCursor(Activity activity, ListView listView, Artist artist) {
		super(activity, listView, 10, 20);
		this.artistId = artist.getArtistId();
		urlMgr = RhapsodyServer.getInstance().getUrlMgr();
	}
	@Override
	public String getDataUrl(int start, int count) {
		// The end index is exclusive of count: start 20 with count 20 asks for 20 to 40.
		return urlMgr.buildGetTopTracksForArtistUrl(artistId, start, start + count);
	}
}
