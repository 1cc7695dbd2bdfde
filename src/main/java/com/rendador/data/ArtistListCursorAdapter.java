/*
 * Fills each list line with the artist name, read from the artist list cursor's current data
 * rather than from the cursor passed in.
 */
package com.rendador.data;

import android.app.Activity;
import android.view.View;

public class ArtistListCursorAdapter extends ItemListCursorAdapter {

	private ArtistListCursor alc = null;
	
	public ArtistListCursorAdapter(Activity aContext, ItemListCursor ilc) {
		super(aContext, ilc);
		this.alc = (ArtistListCursor) ilc;
	}

	@Override
	protected void bindLineItem(View view, ImageListCursorAdapter.ImageLineItem item, GenericDataCursor cursor) {
		Artist currentArtist = alc.getArtist();
		item.setPrimary(currentArtist.getArtistName());
	}
}
