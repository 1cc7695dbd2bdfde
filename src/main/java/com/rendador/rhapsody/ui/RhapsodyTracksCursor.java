/*
 * Pages lists of tracks from a JSON service into a list-view cursor. Each response's "tracks"
 * array becomes RhapsodyTrack rows, all stamped with the station that subclasses put in the
 * protected station field. The response's "rangeStart" and "fullArraySize" then decide when the
 * total row count can be fixed in totalResults.
 */
package com.rendador.rhapsody.ui;

import android.app.Activity;
import android.widget.ListView;

import com.rendador.basic.R;
import com.rendador.data.GenericColumnData;
import com.rendador.data.JSONDataCursor;
import com.rendador.log.Logger;
import com.rendador.rhapsody.data.RhapsodyTrack;
import com.rendador.rhapsody.data.Station;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RhapsodyTracksCursor extends JSONDataCursor {

	private static final Logger log = Logger.getRootLogger();

	/**
	 * Default page size and row cap handed to JSONDataCursor by the two-argument constructor: 20
	 * tracks per request, 400 in all.
	 */
	private static final int FETCH_SIZE = 20;
	private static final int MAX_TRACKS = 400;

	protected Station station;

	public RhapsodyTracksCursor(Activity activity, ListView listview) {
		this(activity, listview, FETCH_SIZE, MAX_TRACKS);
	}

	public RhapsodyTracksCursor(Activity activity, ListView listview, int batchSize, int maxResults) {
		super(activity, listview, R.drawable.default_artist_list, batchSize, maxResults, 0);
	}

	@Override
	public RhapsodyTrack getData() {
		return (RhapsodyTrack) super.getData();
	}

	@Override
	public int parseJson(JSONObject json, List<GenericColumnData> list, int currentSize, int requestedCount) {
		int responseSize = 0;
		if (json != null && json.length() != 0) {

			try {
				// The field is read once, so every track in this batch gets the same station even
				// if the field is reassigned while parsing.
				Station currStation = station;
				JSONArray tracks = json.getJSONArray("tracks");
				int length = tracks.length();
				for (int i = 0; i < length; i++) {
					JSONObject track = (JSONObject) tracks.get(i);
					list.add(toData(new RhapsodyTrack(track, currStation)));
				}
				responseSize = length;
				int totalAvailable = json.getInt("fullArraySize");
				int currNum = json.getInt("rangeStart");

				// the total is known once the server has nothing more or returned a short batch
				boolean hasMore = currNum + length < totalAvailable;
				if (!hasMore || length < requestedCount) {
					totalResults.set(getCount() + length);
				}
				return length;
			}
			catch (Exception e) {
				log.error(getClass(), "parseJson: " + json + ":");
				log.error(getClass(), e);
			}
		}

		return responseSize;
	}

	private GenericColumnData toData(RhapsodyTrack track) {
		return new GenericColumnData(track, track.getImageURLSmall());
	}

}
