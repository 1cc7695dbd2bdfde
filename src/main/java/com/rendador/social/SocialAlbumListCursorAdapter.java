/*
 * Shows each album row with its name, its track count with a singular or plural unit, and its
 * year, and opens a large-image screen when the thumbnail is tapped. Every read goes through the
 * shared SocialAlbumListCursor, so its position must be on the row being bound or tapped.
 */
package com.rendador.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.rendador.basic.R;
import com.rendador.data.Album;
import com.rendador.data.GenericDataCursor;
import com.rendador.data.ImageListCursorAdapter;
import com.rendador.widget.LargeImageDialog;

public class SocialAlbumListCursorAdapter extends ImageListCursorAdapter 
{   
    private SocialAlbumListCursor salc;
    private Context context;
    private String track_units;
    private String tracks_units;
    
    public SocialAlbumListCursorAdapter(Activity context, int layout, SocialAlbumListCursor sla) {
        super(context, layout, 0, sla);
        this.salc = sla;
        this.context = context;
        // Both unit strings are looked up once here rather than for each row.
        track_units = context.getString(R.string.units_track);
        tracks_units = context.getString(R.string.units_tracks);
        
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = super.newView(context, cursor, parent);
        ImageLineItem lineItem = (ImageLineItem)v.getTag();
        
        View iview = lineItem.getThumbView();
        // The line item is stored as the thumbnail's tag so the click listener can recover the row
        // number.
        iview.setOnClickListener(thumbListener);
        iview.setTag(lineItem);
        return v;
    }

    
    protected void bindLineItem(View v, ImageLineItem lineItem, GenericDataCursor gdc) {
        // getAlbum reads the cursor's current row, so the cursor must already be on this row when
        // binding.
        Album album = salc.getAlbum();
        lineItem.setPrimary(album.getAlbumName());
        StringBuilder sb = new StringBuilder();
        int trackCount = album.getTrackCount();
        sb.append(trackCount);
        sb.append(' ');
        // A count of 1 gives "1 " plus the singular unit; any other count, including 0, uses the
        // plural, such as "12 " plus the plural unit.
        if (trackCount == 1) {
            sb.append(track_units);
        } else {
            sb.append(tracks_units);
        }
        lineItem.setAux1(sb.toString());
        
        int year = album.getYear();
        // A year of 0 or less is treated as unknown, and the second line is cleared.
        if (year > 0) {
            lineItem.setAux2(Integer.toString(year));
        } else {
            lineItem.setAux2(null);
        }
        
        // The third and fourth lines are not used for albums and are set to null.
        lineItem.setAux3(null);
        lineItem.setAux4(null);
    }
    
    private View.OnClickListener thumbListener = new View.OnClickListener() {
        public void onClick(View v) {
            ImageListCursorAdapter.ImageLineItem lineItem = (ImageListCursorAdapter.ImageLineItem)v.getTag();
            int rowNum = lineItem.getRow();
            // Repositions the shared cursor to the tapped row before its album is read.
            salc.moveToPosition(rowNum);
            String imageUrl = salc.getAlbum().getImageURLLarge();
            // When an album has no large image, the tap does nothing.
            if (imageUrl != null) {
                Intent intent = new Intent(context, LargeImageDialog.class);
                intent.setData(Uri.parse(imageUrl));
                context.startActivity(intent);
            }
        }
    };
}
