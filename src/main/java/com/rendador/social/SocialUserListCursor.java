/*
 * A paged, JSON-fed list of users: it asks the owning activity for each page URL, turns each user
 * in the response into a row whose thumbnail is the user's small image, and fixes the total once
 * the server reports no more rows or returns a short page. Rows can afterwards be replaced or
 * removed by user id.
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

public class SocialUserListCursor extends JSONDataCursor {

	private static final Logger log = Logger.getRootLogger();
    private static final int BATCH_SIZE = 20;

    public SocialUserListCursor(SocialListActivityBase activity, ListView owner, int maxSize) {
    	// Thumbnails default to the user placeholder drawable and go through the shared user image
    	// cache.
    	super(activity, owner, R.drawable.default_user_list, BATCH_SIZE, maxSize, 0);
		setThumbCache(FileBackedMemoryCacheMap.userCache);
    }
    
    public UserData getUserData() {
    	return (UserData)getData();
    }
    
	@Override
	public String getDataUrl(int start, int count) {
		return  ((SocialListActivityBase)activity).getDataUrl(start, count);
	}

	/**
	 * Returns how many users were added; a null response adds nothing and leaves the total
	 * untouched. Example: if getCount() is 40, asking for 20 and getting 12 sets the total to 52.
	 */
	@Override
	public int parseJson(JSONObject json, List<GenericColumnData> dataStorage, int currentSize,
		int requestedCount) {
    	int responseSize = 0;
    	
    	if (json != null) {
    		SocialServer.UserDataResponse resp = SocialServer.parseUserDataResponse(json);
	        if (resp != null && resp.userData != null) {
	            responseSize = resp.userData.size();
	        	for(UserData ud : resp.userData) {
	        		GenericColumnData data = new GenericColumnData(ud, ud.getImageURLSmall());
        			dataStorage.add(data);
	        	}
	        }
    		// A response that fails to parse counts as having no more rows.
    		boolean more = resp != null && resp.more;
    		
    		// If there are no more or this response is smaller than what we asked for, set total
    		if (!more || responseSize < requestedCount)
    			totalResults.set(getCount() + responseSize);
    	}
    	return responseSize;
	}

	
	/**
	 * Only the first row with the same id is replaced; with no match nothing changes.
	 */
	public void updateUserData(UserData updatedData) {
		int id = updatedData.getId();
		for (GenericColumnData row : rowData) {
			UserData currentData = (UserData)row.getCoreData();
			if (currentData.getId() == id) {
				row.setCoreData(updatedData);
				break;
			}
		}
	}


    /**
     * Linear scan that skips rows without user data; -1 means not found.
     */
    private int getRowForId(int id) {
        int len = rowData.size();
        for (int row = 0; row < len; row++) {
        	GenericColumnData colData = rowData.get(row);
        	UserData userData = (UserData)colData.getCoreData();
        	if (userData != null && userData.getId() == id) {
	            return row;
	        }
        }
        return -1;
    }
    
    public GenericColumnData removeRowById(int id) {
        int row = getRowForId(id);
        if (row != -1) {
            return removeRow(row);
        }
        return null;
    }
	
}
