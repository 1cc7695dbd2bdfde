/*
 * Pages a contest's tracks from the server into heading and track rows for a JSON-backed list
 * cursor. The first page is parsed while no rows are held. It adds the contest's source tracks
 * under a heading, then each winner group from the response under the winner's name, then an
 * entries heading whose index is kept as firstEntry. Later pages add winner groups only if a
 * response carries them, then the entry tracks. getDataUrl asks for winners only on that first
 * request for a completed contest. getTracks flattens the rows into a play list for
 * ContestActivity, dropping headings and shifting the current position by the number of headings
 * before it.
 */
package com.rendador.contest;

import android.app.Activity;
import android.widget.ListView;

import com.rendador.basic.R;
import com.rendador.data.GenericColumnData;
import com.rendador.data.JSONDataCursor;
import com.rendador.log.Logger;
import com.rendador.ui.data.Track;
import com.rendador.ui.data.TrackList;
import com.rendador.util.FileBackedMemoryCacheMap;
import com.rendador.util.Server;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContestCursor extends JSONDataCursor {

	private static final int MAX_TRACKS = 400;
	private static final int FETCH_SIZE = 20;
	private static final Logger log = Logger.getRootLogger();
	private Contest contest;

	private Server server;
	private int firstEntry;
	
	public ContestCursor(Activity activity, ListView listView,
			Contest contest) {
		super(activity, listView, R.drawable.default_artist_list, FETCH_SIZE,
				MAX_TRACKS, 0);
		this.contest = contest;
		// Thumbnails use the shared contestTrackCache map.
		setThumbCache(FileBackedMemoryCacheMap.contestTrackCache);
		server = Server.getInstance();
	}
	
	@Override
	public ContestTrack getData() {
		return (ContestTrack)super.getData();
	}

	/**
	 * E.g. rows [heading, src, winner, w1, heading, t1] at position 5 count three earlier
	 * headings, so play starts at index 2 of [src, w1, t1].
	 */
	public PlayTracks getTracks() {
		List<GenericColumnData> rowData = this.rowData;
		int nEntries = rowData.size();
		TrackList tracks = new TrackList(nEntries);
		int position = getPosition();
		int nHeadings = 0;
		for (int i = 0; i < nEntries; i++) {
			GenericColumnData entry = rowData.get(i);
			if (entry.isHeading()) {
				if (i < position)
					nHeadings++;
				continue;
			}
			tracks.add((Track) entry.getCoreData());
		}
		return new PlayTracks(tracks, position - nHeadings);
	}

	@Override
	public String getDataUrl(int start, int count) {
		String[] nvps;
		// Winners are requested only while rowData is empty, so only the first page for a
		// completed contest asks for them.
		if (contest.isCompleted() &&
				(rowData == null || rowData.size() == 0)) {
			nvps = new String[] { "id", contest.getId(), "start", Integer.toString(start), 
					"count", Integer.toString(count), "winners", "true" };
			
		} else {
			nvps = new String[] { "id", contest.getId(), "start", Integer.toString(start), 
					"count", Integer.toString(count) }; 
		}

		return server.getNewUrl("getContestTracks", nvps);
	}
	
	@Override
	public int parseJson(JSONObject response, List<GenericColumnData> rows,
			int start, int count) {
		// Decided before any rows are added, so source tracks and the entries heading are added at
		// most once.
		boolean first = rowData == null || rowData.size() == 0;
		
		if (first) {
			ContestTrackList sourceTracks = contest.getSourceTracks();
			if (sourceTracks != null) {
				int nTracks = sourceTracks.size();
				if (nTracks != 0) {
					int id = nTracks == 1 ? R.string.contest_source_track : R.string.contest_source_tracks;
					rows.add(new GenericColumnData(activity.getString(id)));
					for (ContestTrack sourceTrack : sourceTracks) {
						rows.add(toData(sourceTrack));
					}
				}
			}
		}
		
		int nTracks = 0;
		boolean more = false;
		if (response != null && response.length() != 0) {
			try {
				String error = response.optString("error", null);
				if (error != null) {
					log
							.error("ContestCursor.parseJson: server error: "
									+ error, getDataUrl(0, FETCH_SIZE));
				} else {
					String contestName = contest.getName();
					// Winners are optional. Each winner needs "name" and "tracks", or a
					// JSONException ends parsing of this response and is logged below.
					JSONArray jWinners = response.optJSONArray("winners");
					if (jWinners != null) {
						int nWinners = jWinners.length();
						for (int i = 0; i < nWinners; i++) {
							JSONObject jWinner = jWinners.getJSONObject(i);
							// A row built from a string alone serves as a heading that getTracks
							// skips.
							GenericColumnData header = new GenericColumnData(jWinner.getString("name"));
							rows.add(header);
							JSONArray jWinnerTracks = jWinner.getJSONArray("tracks");
							int nWinnerTracks = jWinnerTracks.length();
							for (int j = 0; j < nWinnerTracks; j++) {
								ContestTrack track = new ContestTrack(
										(JSONObject) jWinnerTracks.get(j),
										contestName);
								rows.add(toData(track));
							}
						}
					}
					if (first) {
						int id = contest.isCompleted() ? R.string.contest_more_tracks : R.string.contest_entry_tracks;
						rows.add(new GenericColumnData(activity.getString(id)));
						// Set after the entries heading is added, so it indexes the first entry
						// track.
						firstEntry = rows.size();
					}
					JSONArray jTracks = response.getJSONArray("tracks");
					int len = jTracks.length();

					for (int i = 0; i < len; i++) {
						ContestTrack track = new ContestTrack(
								(JSONObject) jTracks.get(i), contestName);
						rows.add(toData(track));
					}
					// Only the "tracks" entries count, not winner or source tracks, so start and
					// count refer to the entries list.
					nTracks = len;
					more = response.getBoolean("more");
				}
			} catch (JSONException je) {
				log.error("ContestCursor.parseJson: malformed json:", je,
						getDataUrl(0, FETCH_SIZE), response);
			} catch (Exception e) {
				log.error("ContestCursor.parseJson:", e, 
						getDataUrl(0, FETCH_SIZE), response);
			}
		}
		// A short page, e.g. 12 of 20, or no "more", fixes the total at getCount() plus this
		// page's tracks.
		if (!more || nTracks < count)
			totalResults.set(getCount() + nTracks);
		return nTracks;
	}
	
    private GenericColumnData toData(ContestTrack track) {
    	return new GenericColumnData(track, track.getImageURLSmall());
    }

    /**
     * Holds the play list together with the tapped track's index within it.
     */
    static class PlayTracks {
        public PlayTracks(TrackList tracks, int position) {
            this.tracks   = tracks;
            this.position = position;
        }
        public TrackList tracks;
        public int       position;
    }

	/**
	 * Stays 0 until a first page parses without a server error.
	 */
	@Override
	protected int getBaseCount() {
		return firstEntry;
	}
}
