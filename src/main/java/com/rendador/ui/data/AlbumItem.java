/*
 * An album entry that can be kept in an ItemList. It requests art by its image id and path. It
 * plays by building a track cursor from its id and passing it to the shared Item playback helper.
 */
package com.rendador.ui.data;

import android.app.Activity;
import android.os.Parcel;

import com.rendador.music.AlbumArtHandler;
import com.rendador.music.MusicUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumItem extends Item {
	
	public AlbumItem(long id, String name, long imageId, String path) {
		super(id, name, imageId, path);		
	}

	protected AlbumItem(JSONObject json) throws JSONException {
		super(json);
	}
	
	protected AlbumItem(Parcel parcel) {
		super(parcel);
	}
	
	@Override
	public AlbumArtHandler.ArtRequest getArtRequest(int index, int size) {
		return new AlbumArtHandler.ArtRequest(0L, imageId, path, -1L, false, null, index, size, true);
	}

	@Override
	public ItemType getType() {
		return ItemType.ALBUM;
	}

	@Override
	public void play(Activity activity, ItemListener listener) {
		// Item.play closes this cursor. A null or empty cursor is reported with a toast and a
		// false result.
		play(activity, listener, MusicUtils.getTrackCursor(null, 0, 0, id, 0), 2);			
	}
}
