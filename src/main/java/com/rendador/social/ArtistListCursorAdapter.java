/*
 * Binds an ArtistListCursor to list rows, showing each artist's name and thumbnail plus an action
 * button. A single click listener is shared by all buttons: each button's tag holds its line item,
 * whose row is used to position the cursor before asking it to run buttonAction.
 */
package com.rendador.social;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.rendador.data.GenericDataCursor;
import com.rendador.data.ImageListCursorAdapter;

public class ArtistListCursorAdapter extends ImageListCursorAdapter {
	private ArtistListCursor alc;
	private View.OnClickListener buttonListener = new View.OnClickListener() {
        public void onClick(View v) {
        	ImageLineItem tag = (ImageLineItem) v.getTag();
        	int clickedRow = tag.getRow();
        	// Positioning must come first, because buttonAction removes the row at the cursor's
        	// current position.
        	alc.moveToPosition(clickedRow);
        	alc.buttonAction();
        }
	};
	
	public ArtistListCursorAdapter(Context ctx, int layout, ArtistListCursor alc) {
		super(ctx, layout, alc, true);
		this.alc = alc;
	}
	
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		View v = super.newView(ctx, cursor, parent);
		ImageLineItem tag = (ImageLineItem) v.getTag();
		
		ImageButton button = (ImageButton) tag.getButton();
		if (button != null) {
			button.setTag(tag);
			button.setOnClickListener(buttonListener);
			// The bitmap is fixed when the view is created; a null bitmap hides the button.
			Bitmap bmp = alc.getButtonImage();
			if (bmp != null) { 
				button.setImageBitmap(bmp);
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.GONE);
			}
		}
		
		return v;
	}

	@Override
	protected void bindLineItem(View v, ImageLineItem tag, GenericDataCursor gdc) {
		// Relies on the cursor already being positioned on the row being bound.
		alc.bindThumb(tag.getThumbView());
    	Artist a = alc.getArtist();
    	tag.setPrimary(a.getArtistName());
	}

}
