/*
 * Turns free-text search results into a pageable list of stations. getDataUrl builds an "All"
 * search request for the current text at the given offset and size. parseJson maps each "metadata"
 * item to a song station if it has a trackId, or to an artist station if it has an artistId; album
 * items and items with neither id are dropped. Thumbnails go through the shared radio station
 * cache, and setSearchText changes the text used by later requests.
 */
package com.rendador.rhapsody.ui;

import android.app.Activity;
import android.widget.ListView;

import com.rendador.basic.R;
import com.rendador.data.GenericColumnData;
import com.rendador.data.JSONDataCursor;
import com.rendador.log.Logger;
import com.rendador.rhapsody.data.Station;
import com.rendador.rhapsody.net.RhapsodyServer;
import com.rendador.rhapsody.net.RhapsodyUrlManager;
import com.rendador.util.FileBackedMemoryCacheMap;
import com.rendador.util.Server;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchStationCursor extends JSONDataCursor {

	private static final Logger log = Logger.getRootLogger();
	
	/**
	 * 40 results per search request, capped at 400 rows overall.
	 */
	private static final int FETCH_SIZE = 40;
	private static final int MAX_ITEMS = 400;
	private final RhapsodyServer server = RhapsodyServer.getInstance();
	private String searchText;

	public SearchStationCursor(Activity activity, ListView listview, String searchText) {
		super(activity, listview, R.drawable.default_artist_list, FETCH_SIZE, MAX_ITEMS, 0);
		this.searchText = searchText;
		setThumbCache(FileBackedMemoryCacheMap.radioStationCache);
	}

	@Override
	public Station getData() {
		return (Station) super.getData();
	}
	
	@Override
	public String getDataUrl(int startIndex, int batchSize) {
		return server.getSearchUrl(RhapsodyUrlManager.FastFindType.All, searchText, startIndex, batchSize);
	}

	@Override
	public int parseJson(JSONObject json, List<GenericColumnData> list, int currentSize, int requestedCount) {
		int responseSize = 0;
		if (json != null && json.length() != 0) {

			try {
				JSONArray results = json.optJSONArray("metadata");
				if (results != null) {
					int length = results.length();
					for (int i = 0; i < length; i++) {
						JSONObject result = (JSONObject) results.get(i);
						// Item kind is decided by which id key is present, checked in order:
						// trackId, then albumId, then artistId.
						String id = result.optString("trackId", null);
						Server.PlaylistType type;
						String seed;
						String thumbUrl;
						if (id != null) {
							type = Server.PlaylistType.SONG_STATION;
							// Song stations take their seed from the formatted artist-name string
							// and their thumbnail key from albumId. getString throws if either key
							// is absent, which aborts the rest of the batch in the catch below.
							seed = activity.getString(R.string.song_station_artist, result.getString("displayArtistName"));
							thumbUrl = result.getString("albumId");
						}
						else {
							// albums are not offered as stations
							id = result.optString("albumId", null);
							if (id != null) {
								continue;
							}
							id = result.optString("artistId", null);
							if (id == null) {
								log.error(getClass(), "no id: " + result);
								continue;
							}
							// Artist stations use the type's own desc as seed and the artist id
							// itself as thumbnail key.
							type = Server.PlaylistType.ARTIST_STATION;
							seed = type.desc;
							thumbUrl = id;
						}
						String name = result.getString("name");
						list.add(toData(new Station(type, RhapsodyServer.getId(id), id, name, seed, thumbUrl)));
					}
					// length counts every server item, including skipped albums and id-less items.
					// So the value returned, and the getCount() + length total, can be larger than
					// the number of rows actually added.
					responseSize = length;

					int totalAvailable = json.getInt("fullArraySize");
					int currNum = json.getInt("rangeStart");

					boolean hasMore = currNum + length < totalAvailable;
					// Same end-of-results rule as the other cursors: no more items past rangeStart
					// + length, or a short batch, fixes the total.
					if (!hasMore || length < requestedCount) {
						totalResults.set(getCount() + length);
					}
					return length;
				}
				else {
					// A response without a "metadata" array adds nothing and returns 0.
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

	private GenericColumnData toData(Station type) {
		return new GenericColumnData(type, type.getImageURLSmall());
	}

	/**
	 * Only affects URLs built after the call; rows already parsed are not cleared here.
	 */
	public void setSearchText(String text) {
		this.searchText = text;
	}

}
