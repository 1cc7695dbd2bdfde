/*
 * An artist entry. Its art is requested by artist type and id rather than by image id or path.
 * Playing it builds a track cursor from the artist id and passes it to the shared Item playback
 * helper.
 */
package com.rendador.ui.data;

import android.app.Activity;
import android.os.Parcel;

import com.rendador.music.AlbumArtHandler;
import com.rendador.music.MusicUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ArtistItem extends Item {

	public ArtistItem(long id, String name, long imageId, String path) {
		super(id, name, imageId, path);
	}

	protected ArtistItem(JSONObject json) throws JSONException {
		super(json);
	}
	
	protected ArtistItem(Parcel parcel) {
		super(parcel);
	}
	
	@Override
	public AlbumArtHandler.ArtRequest getArtRequest(int index, int size) {
		return new AlbumArtHandler.ArtRequest(AlbumArtHandler.ArtType.ARTIST, id, size, index, true);
	}

	@Override
	public ItemType getType() {
		return ItemType.ARTIST;
	}

	@Override
	public void play(Activity activity, ItemListener listener) {
		// The id goes in a different cursor argument than in AlbumItem, and the last argument here
		// is 1 rather than 2.
		play(activity, listener, MusicUtils.getTrackCursor(null, 0, id, 0, 0), 1);		
	}
}
