/*
 * Binds Station rows from a cursor into list line items, passing the play and plus click listeners
 * on to the base adapter.
 */
package com.rendador.rhapsody.ui;

import android.app.Activity;
import android.view.View;

import com.rendador.data.GenericDataCursor;
import com.rendador.data.ImageListCursorAdapter;
import com.rendador.rhapsody.data.Station;

public class StationListAdapter extends BaseListAdapter {
	
	public StationListAdapter(Activity activity, int layout, int headingLayout, 
			GenericDataCursor cursor, View.OnClickListener playListener, View.OnClickListener plusListener) {
		
		super(activity, layout, headingLayout, cursor, false, playListener, plusListener);
	}
	protected boolean hasThumbs() { return cursor.hasThumbs(); }
	/**
	 * Reads the station from the cursor field rather than gdc. A station with a description gets
	 * name and description on two lines. Without one, the name is set with the true flag. A null
	 * station leaves the item untouched.
	 */
	protected void bindLineItem(View view, ImageListCursorAdapter.ImageLineItem li, GenericDataCursor gdc) {
		final Station station = (Station)cursor.getData(); 
		if (station != null) {
			final String desc = station.getDesc();
			if (desc != null) {
				li.setPrimary(station.getName());
				li.setAux1(desc);
			} else {
				li.setPrimary(station.getName(), true);
			}
		}
	}
}
