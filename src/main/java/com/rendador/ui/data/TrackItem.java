/*
 * An Item for one local track: it reports ItemType.TRACK, builds an album-art request from its id,
 * image id and path, and plays by passing its id, cast to int, to MusicUtils.playAll, then reports
 * the boolean result to the listener when one is given.
 */
package com.rendador.ui.data;

import android.app.Activity;
import android.os.Parcel;

import com.rendador.music.AlbumArtHandler;
import com.rendador.music.MusicUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackItem extends Item {

	public TrackItem(final long id, final String track, final long imageId, final String path) {
		super(id, track, imageId, path);
	}

	protected TrackItem(final JSONObject json) throws JSONException {
		super(json);
	}

	protected TrackItem(final Parcel in) {
		super(in);
	}

	public AlbumArtHandler.ArtRequest getArtRequest(final int index, final int size) {
		return new AlbumArtHandler.ArtRequest(id, imageId, path, -1L, false, null, index, size, true);
	}
	
	@Override
	public void play(final Activity act, final ItemListener il) {
		boolean result = MusicUtils.playAll(act, new int[] { (int) id }, -1, 3, name);
		if (il != null) {
			il.onResult(result);
		}
	}

	public ItemType getType() {
		return ItemType.TRACK;
	}
}
