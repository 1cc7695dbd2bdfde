/*
 * Adapter for station rows. When a click listener is given, each new row shows button2 and wires
 * it to that listener; the activity's listener opens the row's context menu. Row binding reads the
 * Station from the stored StationListCursor's current row rather than from dc, and skips binding
 * when there is no station.
 */
package com.rendador.radio;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.rendador.basic.R;
import com.rendador.data.GenericDataCursor;
import com.rendador.data.ImageListCursorAdapter;

public class StationListAdapter extends ImageListCursorAdapter
{
	private StationListCursor	cursor;
	private View.OnClickListener btnListener;
	
	public StationListAdapter(Activity context, int itemLayout,
			StationListCursor cursor, View.OnClickListener listener)
	{	
		super(context, itemLayout, 0, cursor);
		this.cursor = cursor;
		btnListener = listener;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		View view = super.newView(context, cursor, parent);
		if (btnListener != null) {
			View btn = view.findViewById(R.id.image_list_button2);
			if (btn != null) {
				btn.setOnClickListener(btnListener);
				btn.setVisibility(View.VISIBLE);
			}
		}
		return view;
	}
	
	@Override
	protected void bindLineItem(View view, ImageListCursorAdapter.ImageLineItem items, GenericDataCursor dc)
	{
		Station station = cursor.getData();
		if (station != null) 
			station.bindLineItem(items);
	}
}
