/*
 * Binds related-artist rows: the artist name as primary text, a fixed station description as the
 * secondary line, and the base class's buttons.
 */
package com.rendador.rhapsody.ui;

import android.app.Activity;
import android.view.View;

import com.rendador.basic.R;
import com.rendador.data.Artist;
import com.rendador.data.GenericDataCursor;
import com.rendador.data.ImageListCursorAdapter;

public class ArtistListAdapter extends BaseListAdapter {
    
    /**
     * Loaded once in the constructor rather than for each row.
     */
    private final String desc;

    public ArtistListAdapter(Activity activity, int itemLayout, int headingLayout, 
            GenericDataCursor cursor, View.OnClickListener playListener, View.OnClickListener plusListener) {
        super(activity, itemLayout, headingLayout, cursor, true, playListener, plusListener);
        
        desc = activity.getString(R.string.artist_station_desc);
    }
    
    @Override
    protected void bindLineItem(View view, ImageListCursorAdapter.ImageLineItem line, GenericDataCursor gcd) {
        // Reads the adapter's cursor field, not the gcd argument. A null row returns before any
        // view is touched, buttons included.
        Artist track = (Artist) cursor.getData();
        if (track == null) return;
        
        line.setPrimary(track.getArtistName());
        line.setAux1(desc);
        
        setButtons(view);
    }
}
