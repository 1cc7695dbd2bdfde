/*
 * Pages the user's play history into list rows, using two requests per page. The history request
 * yields track event ids, and a tracks lookup turns those ids into track JSON, which is wrapped as
 * RhapsodyTrack objects tied to one fixed history Station. Only localFetch does the fetching; the
 * base cursor's URL and JSON-parsing hooks throw, and isQueryCursor returns false.
 */
package com.rendador.rhapsody.ui;

import android.app.Activity;
import android.widget.ListView;

import com.rendador.basic.R;
import com.rendador.data.GenericColumnData;
import com.rendador.log.Logger;
import com.rendador.rhapsody.data.RhapsodyTrack;
import com.rendador.rhapsody.data.Station;
import com.rendador.rhapsody.net.RhapsodyCaller;
import com.rendador.rhapsody.net.RhapsodyServer;
import com.rendador.rhapsody.net.RhapsodyUrlManager;
import com.rendador.util.Server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryCursor extends RhapsodyTracksCursor {

	private static final Logger log = Logger.getRootLogger();
	
	private final Station station;
	private final RhapsodyUrlManager urlMgr;
	private final RhapsodyCaller caller;
	
	public HistoryCursor(Activity activity, ListView listView) {
		super(activity, listView);
		// Every track built by this cursor shares this station, so each row carries the HISTORY
		// playlist type.
		this.station = new Station(Server.PlaylistType.HISTORY, 0L, "history", activity.getString(R.string.radio_menu_history), null, null);
		urlMgr = RhapsodyServer.getInstance().getUrlMgr();
		caller = RhapsodyCaller.getInstance();
	}

	@Override
	protected boolean isQueryCursor() {
		return false;
	}

	@Override
	protected int localFetch(int startIndex, int count, ArrayList<GenericColumnData> data) {

		boolean more = false;
		int numIds = 0;
		int numTracks = 0;
		JSONArray jtracks = null;
		// The end bound is startIndex + count + 1, one more than the page needs, so a surplus
		// event can show that more history exists.
		String url = urlMgr.buildGetHistoryUrl(startIndex, startIndex + count + 1);
		JSONObject json = null;
		try {
			json = caller.getJSONObject(url, urlMgr.getUserHeaders());
			if (json != null && json.length() != 0) {
				JSONArray jtrackIds = json.getJSONArray("trackEvents");
				numIds = jtrackIds.length();
				// A surplus sets more and is dropped, so only count ids go to the tracks lookup;
				// with count 20 and 21 events returned, 20 ids are used.
				if (numIds > count) {
					more = true;
					numIds = count;
				}
				String[] trackIds = new String[numIds];
				for (int i = 0; i < numIds; i++) {
					JSONObject jtrack = (JSONObject) jtrackIds.get(i);
					trackIds[i] = jtrack.getString("trackId");
				}
				
				url = urlMgr.buildGetTracksUrl(trackIds);
				jtracks = caller.getJSONArray(url);
				if (jtracks != null) {
					numTracks = jtracks.length();
					for (int i = 0; i < numTracks; i++) {
						JSONObject jtrack = (JSONObject) jtracks.get(i);
						RhapsodyTrack track1 = new RhapsodyTrack(jtrack, station); 
						GenericColumnData data1 = toData(track1);
						data.add(data1);
					}
				}
			}
		} catch (Exception e) {
			log.error(getClass(), "localFetch: " + json + ":");
			log.error(getClass(), e);
		}

		// When no surplus was seen, including when the request failed before more was set, the
		// total is fixed at the rows already loaded plus this page, so the list stops asking for
		// more.
		if (!more || numIds < count)
			totalResults.set(getCount() + numTracks);
		
		// This is the number of track objects returned by the lookup, which can be smaller than
		// the number of ids sent.
		int result = numTracks;
		return result;
	}

	private GenericColumnData toData(RhapsodyTrack track1) {
		GenericColumnData data1 = new GenericColumnData(track1, track1.getImageURLSmall());
		return data1;
	}

	@Override
	public String getDataUrl(int startIndex, int count) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int parseJson(JSONObject json, List<GenericColumnData> data, int prev, int needed) {
		throw new UnsupportedOperationException();
	}
}
