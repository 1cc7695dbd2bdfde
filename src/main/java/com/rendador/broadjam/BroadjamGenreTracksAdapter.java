/*
 * Binds each track row with its title, artist and share button, reading the current row's data
 * from the typed BroadjamTracksCursor. Each share button gets shareListener and carries its line
 * item as a tag, which the listener uses to move the cursor to that row.
 */
package com.rendador.broadjam;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.rendador.data.GenericDataCursor;
import com.rendador.data.ImageListCursorAdapter;
import com.rendador.log.Logger;

public class BroadjamGenreTracksAdapter extends ImageListCursorAdapter {

	private static final Logger log = Logger.getRootLogger();
	
	private Context context;
	private BroadjamGenre genre;
	
	private BroadjamTracksCursor cursor;
	
	public BroadjamGenreTracksAdapter(Activity context, int layout, BroadjamGenre contest,
			BroadjamTracksCursor cursor) {
		super(context, layout, 0, cursor);
		this.context = context;
		this.genre = contest;
		this.cursor = cursor;
	}
	
    @Override
    protected void bindLineItem(View view, ImageLineItem item, GenericDataCursor gdc) {
        BroadjamTrack data = cursor.getData();
        if(data != null) {
        	String title = data.getTitle();
        	String artist = data.getArtist();
        	// With an artist, the title shares the row with an auxiliary artist line; without one,
        	// setPrimary gets true instead of false.
        	if (artist != null && artist.length() != 0) {
        		item.setPrimary(title, false);
        		item.setAux1(data.getArtist());
        	}
        	else {
        		item.setPrimary(title, true);
        	}
            View share = item.getButton();
        	if (data.isShareable()) {
        		if (share != null) {
        			share.setOnClickListener(shareListener);
        			share.setTag(item);
        		}
        	}
        	else if (share != null) {
        		share.setVisibility(View.GONE);
        	}
        }
    }
    
    private View.OnClickListener shareListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The tag set during binding links the button back to its row number through getRow.
            ImageLineItem item = (ImageLineItem)v.getTag();
            if (item != null) {
				cursor.moveToPosition(item.getRow());
                cursor.getData();
            }
        }
    };
}
