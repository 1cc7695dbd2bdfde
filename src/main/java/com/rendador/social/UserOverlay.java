/*
 * Wraps one UserOverlayData as a tappable map overlay whose items come straight from the data
 * list, drawn with the map's default marker anchored at its bottom center. For USER and CLUBS
 * overlays it indexes the matching items by user id. The update methods first reset one marker
 * kind on every item, then override that kind on the items whose ids match another overlay or a
 * given id.
 */
package com.rendador.social;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.rendador.log.Logger;
import com.rendador.social.UserItem.UserType;
import com.rendador.social.UserOverlayData.LocationType;

import java.util.HashMap;

public class UserOverlay extends ItemizedOverlay<UserItem> {
	
	private UserOverlayData data;
	private HashMap<Integer, UserItem> itemMap;
	protected static Logger log = Logger.getRootLogger();
	
	protected final UserMap userMap;
	protected final UserMapView map;

	public UserOverlay(UserOverlayData data, UserMap userMap) {
		super(boundCenterBottom(userMap.getDefaultDrawable()));
		this.data = data;
		this.userMap = userMap;
		map = this.userMap.map;
		if(data.getType() == LocationType.USER){
			// Non-user items are left out, and a repeated id keeps the last item; SONG overlays
			// get no map, so the update methods only clear markers on them.
			itemMap = new HashMap<Integer, UserItem>();
			for(UserItem item : data.getItems()) {
				if(item.isUser()) {
					itemMap.put(item.getUserId(), item);
				}
			}
		}
		else if(data.getType() == LocationType.CLUBS){
			itemMap = new HashMap<Integer, UserItem>();
			for(UserItem item : data.getItems()) {
				if(item.isClub()) {
					itemMap.put(item.getUserId(), item);
				}
			}
		}
		// Must run after data is set, because populate reads size and createItem.
		populate();
	}
	public UserOverlayData getData() {
		return data;
	}

	@Override
	protected UserItem createItem(int i) {
		return data.getItem(i);
	}

	@Override
	public int size() {
		return data.size();
	}

	/**
	 * Returning true marks the tap as handled.
	 */
	protected boolean onTap(int index) {
		UserItem item = data.getItem(index);
		userMap.onTapItem(item);
		return true;
	}
	
	public static Drawable centerBottom(Drawable drawable) {
		return boundCenterBottom(drawable);
	}
	
	protected void updateSongUsers(UserOverlay songOverlay) {
		clearSpecialMarkers(UserType.SONG);
		if(songOverlay != null && itemMap != null) {
			UserOverlayData songData = songOverlay.data;
			for(UserItem songItem : songData.getItems()) {
				UserItem item = itemMap.get(songItem.getUserId());
				if(item != null) {
					item.overrideUserMarker(UserType.SONG);
				}
			}
		}
	}
	
	protected void updateLocatedUser(int userId) {
		clearSpecialMarkers(UserType.LOCATED_USER);
		// An id of -1 means no located user, but the markers are still cleared.
		if(userId != -1 && itemMap != null) {
			UserItem item = itemMap.get(userId);
			if(item != null) {
				item.overrideUserMarker(UserType.LOCATED_USER);
			}
		}
	}
	
	protected void updateLocatedClub(int userId) {
		clearSpecialMarkers(UserType.LOCATED_BAR);
		if(userId != -1 && itemMap != null) {
			UserItem item = itemMap.get(userId);
			if(item != null) {
				item.overrideUserMarker(UserType.LOCATED_BAR);
			}
		}
	}
	
	private void clearSpecialMarkers(UserType type) {
		if(data != null) {
			for(UserItem item : data.getItems()) {
				item.resetUserMarker(type);
			}
		}
	}
	
	public LocationType getType() {
		return data.getType();
	}
	
}
