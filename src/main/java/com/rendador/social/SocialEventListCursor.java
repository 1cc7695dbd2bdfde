/*
 * Pages the event feed into list rows, each holding an Event and its small image URL, with
 * thumbnails drawn from the shared user cache. Paging is keyed by the event id returned with each
 * response rather than by row offset.
 */
package com.rendador.social;

import android.widget.ListView;

import com.rendador.basic.R;
import com.rendador.data.GenericColumnData;
import com.rendador.data.JSONDataCursor;
import com.rendador.log.Logger;
import com.rendador.util.FileBackedMemoryCacheMap;

import java.util.List;

import org.json.JSONObject;

public class SocialEventListCursor extends JSONDataCursor {
	private static final Logger log = Logger.getRootLogger();
	private static final int BATCH_SIZE = 25;
	
	/**
	 * Event id to continue from; -1 requests the first page.
	 */
	private int nextEventId = -1;

	public SocialEventListCursor(SocialListActivityBase activity, ListView owner, int maxSize) {
		
		super(activity, owner, R.drawable.default_user_list, BATCH_SIZE, maxSize, 0);
		setThumbCache(FileBackedMemoryCacheMap.userCache);
	}
	
	public Event getEvent() {
		return (Event)getData();
	}
	
	/**
	 * The offset only detects a restart. The activity's getDataUrl receives nextEventId in its
	 * offset argument.
	 */
	public String getDataUrl(int offset, int count) {
		if (offset == 0) {
			nextEventId = -1;
		}
		return ((SocialListActivityBase)activity).getDataUrl(nextEventId, count);
	}

	public int parseJson(JSONObject JSONData, List<GenericColumnData> dataStorage, int currentSize, int requestedCount) {
		int rval = 0;
		if (JSONData != null) {
			SocialServer.EventResponse resp = SocialServer.parseEventResponse(JSONData);
			if (resp != null && resp.events != null) {
				nextEventId = resp.next;
				rval = resp.events.size();
				for (Event ev : resp.events) {
					GenericColumnData data = new GenericColumnData(ev, ev.getImageURLSmall());
					dataStorage.add(data);
				}
			}
			// Fixes the total once the server reports no more, the response can't be parsed, or a
			// page comes back short. With 25 rows held and 10 of 25 requested returned, the total
			// becomes 35.
			if (resp == null || !resp.more || rval < requestedCount) {
				totalResults.set(getCount() + rval);
			}
		}
		return rval;
	}

}
