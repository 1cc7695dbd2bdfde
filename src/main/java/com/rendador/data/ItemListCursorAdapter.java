/*
 * Adapter for an ItemListCursor that uses one fixed row layout with no headings. newView shows and
 * wires the row button only when the cursor supplies a button image, and target rows are made
 * unclickable so that only the button acts. A button click moves the cursor to the holder's stored
 * row and runs the cursor's buttonAction.
 */
package com.rendador.data;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rendador.basic.R;

public abstract class ItemListCursorAdapter extends ImageListCursorAdapter {
    
    
    
    private ItemListCursor ilc;
    private boolean isTarget;

    public ItemListCursorAdapter(Activity context,ItemListCursor ilc) {
        super(context,R.layout.image_artist_list_item,0,ilc);
        this.ilc = ilc;
        isTarget = ilc.isTarget();
    }

    
    /**
     * The holder is set as the button's tag so the shared listener can find the row; with no image
     * the button stays hidden.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent){
        View view = super.newView(context, cursor, parent);
        ImageLineItem item = (ImageLineItem) view.getTag();
        View areaView = item.getButton();
        if(areaView!=null) {
            ImageView button = (ImageView) areaView;
            Drawable bmp = ilc.getButtonImage();
            if(bmp!=null) {
                button.setImageDrawable(bmp);
                button.setVisibility(View.VISIBLE);
                button.setTag(item);
                button.setOnClickListener(buttonListener);
            } else {
                button.setVisibility(View.GONE);
            }
        }
        // Target rows do nothing when tapped; only their remove button acts.
        if(isTarget) {
            view.setClickable(false);
            view.setEnabled(false);
        }
        return view;
    }
    
    /**
     * One listener serves every button and relies on the row that bindView last stored in the
     * holder.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        
        public void onClick(View v) {
            ImageLineItem item = (ImageLineItem) v.getTag();
            
            int row = item.getRow();
            ilc.moveToPosition(row);
            ilc.buttonAction();
            
        }
    };


}
