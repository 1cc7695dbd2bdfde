/*
 * Supplies the artist parts of the generic paged list cursor: the default artist picture, the
 * button size, the artist thumbnail cache, and the parsing of each server page into one data
 * holder per artist, which carries its small image URL.
 */
package com.rendador.data;

import android.widget.ListView;

import com.rendador.basic.R;
import com.rendador.util.BitmapCache;
import com.rendador.util.FileBackedMemoryCacheMap;
import com.rendador.util.Server;
import com.rendador.widget.SelectItemsActivity;

import java.util.List;

import org.json.JSONObject;

public class ArtistListCursor extends ItemListCursor {
	
	public ArtistListCursor(SelectItemsActivity activity,
	                        ListView listView,
	                        ItemListCursor.DataListener dataListener,
	                        boolean targetSelect) {
		super(activity, listView, R.drawable.default_artist_list, dataListener, targetSelect);
	}

	@Override
	protected int getButtonSize() {
		return R.dimen.artist_list_button_dimension;
	}

	@Override
	protected BitmapCache getThumbCacheMap() {
		return FileBackedMemoryCacheMap.artistCache;
	}
	
	public Artist getArtist() {
		// Casts the current data to Artist, so it fails if the data held is of another type.
		return (Artist)getData();
	}
	
	@Override
	public int parseJson(JSONObject json, List<GenericColumnData> dataStorage, int currentCount, int requestedCount) {
		
		int count = 0;
		
		// A null json adds nothing, returns 0 and leaves the total untouched.
		if (json !=null) {
			Server.ArtistResponse artistResponse =  parseArtistResponse(json);
			if (artistResponse != null && artistResponse.artists != null) {
				count = artistResponse.artists.size();
		        for (Artist artist : artistResponse.artists) {
		        	GenericColumnData dataholder = new GenericColumnData(artist, artist.getImageURLSmall());
		        	dataStorage.add(dataholder);
		        }     
			}
			// The total is known once the server reports no more results, or when fewer results
			// than requested came back even though 'more' is set.
			boolean more = (artistResponse != null && artistResponse.more);
			if (!more || count < requestedCount) {
				// Example: getCount() of 40 and 12 artists returned for 20 requested give a total
				// of 52.
				totalResults.set(getCount() + count);
			}
		}
		return count;
	}

	/**
	 * Parsing sits in an overridable method, so a subclass can read a different response shape.
	 */
	protected Server.ArtistResponse parseArtistResponse(JSONObject json) {
		return Server.parseArtistResponse(json);
	}

}
