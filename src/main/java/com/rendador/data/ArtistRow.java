/*
 * Mutable record for one artist row: id, name, song count, art path and thumbnail; cursors change
 * it in place.
 */
package com.rendador.data;

import android.graphics.drawable.Drawable;

public class ArtistRow {
	public long artistId;

	public String artist;

	public int numSongs;

	public String artistArt;

	public Drawable thumb;

	public ArtistRow(long id, String artist, int numSongs, String artistArt) {
		artistId = id;
		this.artist = artist;
		this.numSongs = numSongs;
		this.artistArt = artistArt;
	}
}
