/*
 * Adapts an in-memory list of Items to the JSON-backed list cursor, so no remote query is made.
 * The URL and JSON parsing hooks throw, and isQueryCursor returns false. Rows are built in
 * localFetch from the list passed to the constructor. Each row wraps its item and, for radio
 * items, the station logo used with the station thumbnail cache. Removing a row also removes its
 * item from History.
 */
package com.rendador.ui;

import android.app.Activity;
import android.widget.ListView;

import com.rendador.basic.R;
import com.rendador.data.GenericColumnData;
import com.rendador.data.JSONDataCursor;
import com.rendador.ui.data.History;
import com.rendador.ui.data.Item;
import com.rendador.ui.data.RadioItem;
import com.rendador.util.FileBackedMemoryCacheMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RecentItemCursor extends JSONDataCursor {
	private static final int FETCH_SIZE = 30;
	private static final int MAX_ITEMS = 400;
	private List<Item> items;
	
	public RecentItemCursor(Activity activity, ListView list, List<Item> items) {
		super(activity, list, R.drawable.default_artist_list, FETCH_SIZE, MAX_ITEMS, 0);
		this.items = items;
		this.setThumbCache(FileBackedMemoryCacheMap.stationCache);
	}
	
	@Override
	protected int localFetch(int start, int count, ArrayList<GenericColumnData> data) {
		// start and count are ignored, so every item is appended on each call. totalResults is
		// then set to the full size of data after appending.
		for (Item item : items) {
			data.add(toData(item));
		}
		
		int size = data.size();
		totalResults.set(size);
		return size;
	}
	
	public void removeFromList() {
		// Removes the current row's item from History first, then drops the row at mPos. The
		// caller must already have positioned the cursor on that row.
		History.getInstance().removeItem((Item)this.getData());
		this.removeRow(mPos);
	}
	
	private GenericColumnData toData(Item item) {
		// Items that are not radio items get a null logo.
		String logo = null;
		if (item instanceof RadioItem) {
			logo = ((RadioItem)item).getStation().getLogo();
		}
		return new GenericColumnData(item, logo);
	}
	@Override
	protected boolean isQueryCursor() {
		return false;
	}
	
	// unsupported: the data is supplied locally
	@Override
	public String getDataUrl(int resultsRequested, int resultsOffset) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int parseJson(JSONObject res, List<GenericColumnData> pList, int baseIndex, int NUM_QUERY_ITEMS) {
		throw new UnsupportedOperationException();
	}
}
