/*
 * Fills image list rows from the Item at the cursor's current position. The item name is the
 * primary text, and the detail is a relative time when showTime is set, the station's own binding
 * for radio items, or the item's description otherwise.
 */
package com.rendador.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;

import com.rendador.data.GenericDataCursor;
import com.rendador.data.ImageListCursorAdapter;
import com.rendador.ui.data.Item;
import com.rendador.ui.data.RadioItem;

public class ItemAdapter extends ImageListCursorAdapter {
    
    private GenericDataCursor cursor;
    private boolean showTime;

    public ItemAdapter(Activity context, int layout, 
            GenericDataCursor c, boolean showTime) {
        super(context, layout, 0, c);
        this.cursor = c;
        this.showTime = showTime;
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = super.newView(context, cursor, parent);
        ImageListCursorAdapter.ImageLineItem li = (ImageListCursorAdapter.ImageLineItem) v.getTag();
        // New rows start with aux fields 2 to 4 cleared; bindLineItem sets only the primary text
        // and aux1, except for radio items, which the station binds itself.
        li.setAux2(null);
        li.setAux3(null);
        li.setAux4(null);
        return v;
    }
    
    @Override
    protected void bindLineItem(View v, ImageListCursorAdapter.ImageLineItem li, GenericDataCursor c) {
        // Reads the stored cursor rather than the c parameter; a null item leaves the row's
        // previous text in place.
        Item item = (Item)this.cursor.getData();
        if (item != null) {
            li.setPrimary(item.getName());
            if (showTime) {
                long now = System.currentTimeMillis();
                // A one-minute resolution gives output such as "5 minutes ago" rather than
                // seconds.
                li.setAux1(DateUtils.getRelativeTimeSpanString(item.getTime(), now, 60 * 1000).toString());
            } else if (item instanceof RadioItem) {
                ((RadioItem)item).getStation().bindLineItem(li);
            } else {
                li.setAux1(item.getDescription());
            }
        }
    }
}
