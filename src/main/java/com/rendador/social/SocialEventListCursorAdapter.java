/*
 * Binds event rows, showing message and time. When a thumb listener is given, it also makes each
 * row's thumbnail clickable. A thumbnail click moves the shared event cursor to that row before
 * notifying the listener, so the listener reads the tapped event through getEvent().
 */
package com.rendador.social;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.rendador.data.GenericDataCursor;
import com.rendador.data.ImageListCursorAdapter;

public class SocialEventListCursorAdapter extends ImageListCursorAdapter {
	private SocialEventListCursor selc;
	private EventListThumbListener thumbListener;
	Resources res;
	
	public interface EventListThumbListener {
		public void onThumbClicked();
	}
	
	public SocialEventListCursorAdapter(Activity context, int layout, SocialEventListCursor selc, EventListThumbListener thumbListener) {
		super(context, layout, 0, selc);
		
		this.selc = selc;
		this.thumbListener = thumbListener;
		res = context.getResources();
	}
	
	private View.OnClickListener thumbClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// newView sets the thumbnail's tag to its line item, which carries the row index.
			ImageLineItem item = (ImageLineItem)v.getTag();
			int row = item.getRow();
			selc.moveToPosition(row);
			if (thumbListener != null) {
				thumbListener.onThumbClicked();
			}
		}
	};
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View rval = super.newView(context, cursor, parent);
		// Without a listener, thumbnails get no click handler.
		if (thumbListener != null) {
			ImageLineItem item = (ImageLineItem)rval.getTag();
			View thumb = item.getThumbView();
			thumb.setOnClickListener(thumbClickListener);
			thumb.setTag(item);
		}
		return rval;
	}

	@Override
	protected void bindLineItem(View view, ImageLineItem item, GenericDataCursor c) {
		// Reads the event from selc's current row, fills message and time, and clears the other
		// auxiliary fields.
		Event ev = selc.getEvent();
		if (ev != null) {
			item.setPrimary(ev.getMessage());				//<<< The message line
			item.setAux1(ev.getTime());
			item.setAux2(null);
			item.setAux3(null);
			item.setAux4(null);
		}
	}
	
	
}
