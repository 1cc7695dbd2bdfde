/*
 * A playlist entry with no image id or path. It requests art by playlist type and id, and plays by
 * passing its id to MusicUtils.playPlaylist and reporting the result to the optional listener.
 */
package com.rendador.ui.data;

import android.app.Activity;
import android.os.Parcel;

import com.rendador.music.AlbumArtHandler;
import com.rendador.music.MusicUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistItem extends Item {
	
	public PlaylistItem(long id, String name) {
		super(id, name, 0L, "");
	}
	
	public PlaylistItem(JSONObject json) throws JSONException {
		super(json);
	}
	
	protected PlaylistItem(Parcel parcel) {
		super(parcel);
	}
	
	@Override
	public AlbumArtHandler.ArtRequest getArtRequest(int index, int size) {
		// Ids of zero or below get no art request at all, so callers must handle null.
		if (id <= 0) {
			return null;
		}
		else {
			return new AlbumArtHandler.ArtRequest(AlbumArtHandler.ArtType.PLAYLIST, id, size, index, true);
		}
	}

	@Override
	public ItemType getType() {
		return ItemType.PLAYLIST;
	}

	@Override
	public void play(Activity activity, ItemListener listener) {
		boolean ret = MusicUtils.playPlaylist(activity, id);
		if (listener!=null)
			listener.onResult(ret);		
	}
}
