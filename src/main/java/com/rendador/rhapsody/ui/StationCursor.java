/*
 * Loads pages of radio stations from JSON into a list-view cursor. Each element of a response's
 * "stations" array is parsed by the Station JSON constructor and wrapped with its small image URL,
 * and thumbnails go through the shared radio station cache. "rangeStart" and "fullArraySize"
 * decide when the total row count is fixed.
 */
package com.rendador.rhapsody.ui;

import android.app.Activity;
import android.widget.ListView;

import com.rendador.basic.RendaDorR;
import com.rendador.data.GenericColumnData;
import com.rendador.data.JSONDataCursor;
import com.rendador.log.Logger;
import com.rendador.rhapsody.data.Station;
import com.rendador.util.FileBackedMemoryCacheMap;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class StationCursor extends JSONDataCursor {

	private static final Logger log = Logger.getRootLogger();
	
	/**
	 * 20 stations per request and at most 400 in all, passed to JSONDataCursor.
	 */
	private static final int FETCH_SIZE = 20;
	private static final int MAX_LISTS = 400;

	public StationCursor(Activity activity, ListView listview) {
		super(activity, listview, RendaDorR.drawable.default_station_list, FETCH_SIZE, MAX_LISTS, 0);
		setThumbCache(FileBackedMemoryCacheMap.radioStationCache);
	}

	@Override
	public Station getData() {
		return (Station) super.getData();
	}

	@Override
	public int parseJson(JSONObject json, List<GenericColumnData> list, int currentSize, int requestedCount) {
		int responseSize = 0;
		if (json != null && json.length() != 0) {

			try {
				// A response without a "stations" array is logged and yields 0 rows.
				JSONArray stations = json.optJSONArray("stations");
				if (stations != null) {
					int length = stations.length();
					for (int i = 0; i < length; i++) {
						JSONObject type = (JSONObject) stations.get(i);
						// Any exception from the cast or the Station constructor aborts the rest
						// of the batch; rows added before it remain, but 0 is returned.
						list.add(toData(new Station(type)));
					}
					responseSize = length;

					int totalAvailable = json.getInt("fullArraySize");
					int currNum = json.getInt("rangeStart");

					// Example: rangeStart 0, 20 stations, fullArraySize 20 gives 20 < 20, which is
					// false, so the total is fixed at getCount() + 20.
					boolean hasMore = currNum + length < totalAvailable;
					if (!hasMore || length < requestedCount) {
						totalResults.set(getCount() + length);
					}
					return length;
				}
				else {
					log.error(getClass(), "parseJson: bad response: " + json);
				}
			}
			catch (Exception e) {
				log.error(getClass(), "parseJson: " + json + ":");
				log.error(getClass(), e);
			}
		}

		return responseSize;
	}

	/**
	 * Protected so subclasses can change how a Station becomes a list row.
	 */
	protected GenericColumnData toData(Station type) {
		return new GenericColumnData(type, type.getImageURLSmall());
	}

}
