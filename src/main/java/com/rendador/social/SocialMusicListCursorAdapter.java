/*
 * Binds social track rows to image list items, and opens a track's large image in a dialog
 * activity when its row thumbnail is tapped.
 */
package com.rendador.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.rendador.data.GenericDataCursor;
import com.rendador.data.ImageListCursorAdapter;
import com.rendador.ui.data.Track;
import com.rendador.widget.LargeImageDialog;

public class SocialMusicListCursorAdapter extends ImageListCursorAdapter {
    private SocialMusicListCursor smlc;
    private Context context;
    private boolean isArtist;

    public SocialMusicListCursorAdapter(Activity context, int layout, SocialMusicListCursor cursor) {
        super(context, layout, 0, cursor);
        this.smlc = cursor;
        this.context = context;
        isArtist = smlc.isArtist;
    }      
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Tags the thumbnail with its line item so the shared click listener can find which row
        // was tapped.
        View ret = super.newView(context, cursor, parent);
        ImageLineItem item = (ImageLineItem)ret.getTag();
        View v = item.getThumbView();
        v.setOnClickListener(thumbListener);
        v.setTag(item);
        return ret;
    }
    
    private View.OnClickListener thumbListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageLineItem item = (ImageLineItem)v.getTag();
            int pos = item.getRow();
            // Moves the shared cursor, so later reads through smlc see this row until something
            // moves it again.
            smlc.moveToPosition(pos);
            
            String url = smlc.getTrack().getImageURLLarge();
            // A track without a large image URL ignores the tap.
            if (url != null) {
                Intent intent = new Intent(context, LargeImageDialog.class);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            }
        }
    };
    
    

    /**
     * Reads the track from smlc rather than the cursor argument, so it depends on smlc sitting on
     * the row being bound. Artist lists lead with the artist and other lists with the title; a
     * null track leaves the fields unchanged.
     */
    @Override
    protected void bindLineItem(View view, ImageLineItem imageItem,
            GenericDataCursor cursor) {
        
        Track tr  = smlc.getTrack();
        if (tr != null) {
            if (isArtist) {
                imageItem.setPrimary(tr.getArtist());
                imageItem.setAux1(tr.getAlbum());
                imageItem.setAux2(tr.getTitle());
            } else {
                imageItem.setPrimary(tr.getTitle());
                imageItem.setAux1(tr.getArtist());
                imageItem.setAux2(tr.getAlbum());
            }
        }   
    }
}
