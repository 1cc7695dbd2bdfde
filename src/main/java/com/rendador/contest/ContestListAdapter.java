/*
 * Binds each contest row to a list line showing the contest's name.
 */
package com.rendador.contest;

import android.app.Activity;
import android.view.View;

import com.rendador.data.GenericDataCursor;
import com.rendador.data.ImageListCursorAdapter;

public class ContestListAdapter extends ImageListCursorAdapter {

	private ContestListCursor cursor;
	
	public ContestListAdapter(Activity context, int layout, ContestListCursor cursor) {
		super(context, layout, 0, cursor);
		this.cursor = cursor;
	}

	@Override
	protected void bindLineItem(View view, ImageLineItem lineItem, GenericDataCursor dataCursor) {
		// Reads the adapter's own cursor, not the dataCursor argument; binding is skipped if there
		// is no contest.
		Contest contest = (Contest)cursor.getData();
		if (contest != null) {
			lineItem.setPrimary(contest.getName());
		}
	}
}
