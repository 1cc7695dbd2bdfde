/*
 * A genre entry with no image id or path. Its art is requested by genre type and id, and playing
 * it delegates to MusicUtils.playGenre and passes the result to the optional listener.
 */
package com.rendador.ui.data;

import android.app.Activity;
import android.os.Parcel;

import com.rendador.music.AlbumArtHandler;
import com.rendador.music.MusicUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GenreItem extends Item {
	
	public GenreItem(long id, String name) {
		super(id, name, 0, "");	
	}
	
	public GenreItem(JSONObject json) throws JSONException {
		super(json);
	}
	
	protected GenreItem(Parcel parcel) {
		super(parcel);
	}
	
	@Override
	public AlbumArtHandler.ArtRequest getArtRequest(int index, int size) {
		return new AlbumArtHandler.ArtRequest(AlbumArtHandler.ArtType.GENRE, id, size, index, true);
	}

	@Override
	public ItemType getType() {
		return ItemType.GENRE;
	}

	@Override
	public void play(Activity activity, ItemListener listener) {
		// No cursor is involved, so the base helper's toasts for a null or empty cursor do not
		// apply here.
		boolean ret = MusicUtils.playGenre(activity, id, name);
		if (listener!=null)
			listener.onResult(ret);
	}
}
