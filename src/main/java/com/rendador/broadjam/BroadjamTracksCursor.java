/*
 * Pages a genre's tracks from a server into the rows of a JSON-backed list cursor, with heading
 * rows between the groups. getDataUrl builds the request for each page. parseJson turns each
 * response into rows, and only while no rows are held yet does it first add the genre's source
 * tracks and then an entries heading. The total is fixed once the server reports no more tracks or
 * returns a short page. getTracks later flattens the held rows into a play list, dropping headings
 * and shifting the current position to match.
 */
package com.rendador.broadjam;

import android.app.Activity;
import android.net.Uri;
import android.widget.ListView;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.data.GenericColumnData;
import com.rendador.data.JSONDataCursor;
import com.rendador.log.Logger;
import com.rendador.ui.data.Track;
import com.rendador.ui.data.TrackList;
import com.rendador.util.Server;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadjamTracksCursor extends JSONDataCursor {

	/**
	 * Passed to the base cursor together with FETCH_SIZE; FETCH_SIZE is also the page size in the
	 * URL logged with parse errors.
	 */
	private static final int MAX_TRACKS = 400;
	private static final int FETCH_SIZE = 20;
	private static final Logger log = Logger.getRootLogger();
	private BroadjamGenre genre;

	private Server server;
	/**
	 * Row index just past the entries heading, set only when the first page parses without a
	 * server error; until then getBaseCount reports 0.
	 */
	private int firstEntry;
	
	public BroadjamTracksCursor(Activity activity, ListView listView,
			BroadjamGenre genre) {
		super(activity, listView, R.drawable.default_artist_list, FETCH_SIZE,
				MAX_TRACKS, 0);
		this.genre = genre;
		// The server base comes from the "BroadjamUrl" property rather than the default instance.
		server = Server.getInstance(AndroidUtil.getProperties().getProperty("BroadjamUrl"));
	}
	
	@Override
	public BroadjamTrack getData() {
		return (BroadjamTrack)super.getData();
	}

	/**
	 * Only headings before the current row shift the index; e.g. rows [heading, src, heading, t1,
	 * t2] at position 3 give the play list [src, t1, t2] at position 1.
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
		// The winners flag is sent only on the first request for a completed genre, because
		// rowData is empty then.
		if (genre.isCompleted() &&
				(rowData == null || rowData.size() == 0)) {
			nvps = new String[] { "id", Uri.encode(genre.getId()), "start", Integer.toString(start), 
					"count", Integer.toString(count), "winners", "true" };
			
		} else {
			nvps = new String[] { "id", Uri.encode(genre.getId()), "start", Integer.toString(start), 
					"count", Integer.toString(count) }; 
		}

		return server.getNewUrl("getBroadjamGenreTracks", nvps);
	}
	
	@Override
	public int parseJson(JSONObject response, List<GenericColumnData> rows,
			int start, int count) {
		// Decided before any rows are added, so source tracks and headings are added at most once,
		// on the first page.
		boolean first = rowData == null || rowData.size() == 0;
		
		if (first) {
			BroadjamTrackList sourceTracks = genre.getSourceTracks();
			if (sourceTracks != null) {
				int nTracks = sourceTracks.size();
				if (nTracks != 0) {
					// The heading is singular for exactly one source track and plural otherwise.
					int id = nTracks == 1 ? R.string.contest_source_track : R.string.contest_source_tracks;
					rows.add(new GenericColumnData(activity.getString(id)));
					for (BroadjamTrack sourceTrack : sourceTracks) {
						rows.add(toData(sourceTrack));
					}
				}
			}
		}
		
		int nTracks = 0;
		boolean more = false;
		if (response != null && response.length() != 0) {
			try {
				// With a null fallback, only a response that carries an "error" key takes the
				// error branch.
				String error = response.optString("error", null);
				if (error != null) {
					log
							.error("ContestCursor.parseJson: server error: "
									+ error, getDataUrl(0, FETCH_SIZE));
				} else {
					if (first) {
						int id = genre.isCompleted() ? R.string.broadjam_more_tracks : R.string.broadjam_entry_tracks;
						rows.add(new GenericColumnData(activity.getString(id)));
						firstEntry = rows.size();
					}
					JSONArray jTracks = response.getJSONArray("tracks");
					int len = jTracks.length();

					for (int i = 0; i < len; i++) {
						BroadjamTrack track = new BroadjamTrack(
								(JSONObject) jTracks.get(i), true);
						rows.add(toData(track));
					}
					nTracks = len;
					// A missing "more" throws after nTracks is set, so more stays false and the
					// total is fixed below.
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
		// E.g. 12 tracks returned for a count of 20 sets totalResults to getCount() plus 12; an
		// empty or failed response adds 0.
		if (!more || nTracks < count)
			totalResults.set(getCount() + nTracks);
		return nTracks;
	}
	
    private GenericColumnData toData(BroadjamTrack track) {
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
    
	@Override
	protected int getBaseCount() {
		return firstEntry;
	}
}
