/*
 * Binds each genre row of the list by showing the genre name as the row's primary text.
 */
package com.rendador.broadjam;

import android.app.Activity;
import android.view.View;

import com.rendador.data.GenericDataCursor;
import com.rendador.data.ImageListCursorAdapter;

public class BroadjamGenreListAdapter extends ImageListCursorAdapter {

    private BroadjamGenreListCursor cursor;
    
    public BroadjamGenreListAdapter(Activity context, int layout, BroadjamGenreListCursor cursor) {
        super(context, layout, 0, cursor);
        this.cursor = cursor;
    }

    @Override
    protected void bindLineItem(View view, ImageLineItem item, GenericDataCursor cursor) {
        // Reads the typed BroadjamGenreListCursor field rather than the cursor argument; a null
        // result leaves the item's text unset.
        BroadjamGenre data = this.cursor.getData();
        if(data != null) {
            item.setPrimary(data.getName());
        }
    }
}
