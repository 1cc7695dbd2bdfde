/*
 * Binds each list row to a video from a YouTubeCursor: title as the primary text, then publish
 * date, duration in seconds, view count, and a star line with the rater count.
 * ImageListCursorAdapter calls bindLineItem for each row, and the row data is read through the
 * stored ytc reference rather than the cursor argument.
 */
package com.rendador.video;

import android.app.Activity;
import android.view.View;

import com.rendador.data.GenericDataCursor;
import com.rendador.data.ImageListCursorAdapter;

public class YouTubeCursorAdapter extends ImageListCursorAdapter {
    
    private YouTubeCursor ytc;
    public YouTubeCursorAdapter(Activity activity, int layout, YouTubeCursor mgc) {
        super(activity, layout, 0, mgc);
        ytc = mgc;
    }
    
        
    @Override
    protected void bindLineItem(View view, ImageLineItem lineItem, GenericDataCursor cursor) {
        
        // Read from ytc, the same cursor passed to the constructor, instead of the cursor
        // parameter.
        YouTubeCursor.YouTubeData ytd = ytc.getYouTubeData();
        lineItem.setPrimary(ytd.getTitle());
        String date = ytd.getDate();
        if (ytd != null) {
            lineItem.setAux1(date);
        }
        lineItem.setAux2(ytd.getDuration() + " seconds"); 
        String vc = ytd.getViews();
        if (vc != null) {
            lineItem.setAux3(vc + " views");
        }
        
        double rating = ytd.getRating();
        if (rating != Double.NaN) {
            StringBuilder sb = new StringBuilder();
            // Rounds half up: a rating of 3.5 gives 4 stars and 3.49 gives 3.
            int stars = (int)(0.5 + rating);
            for (int i = 0; i < stars; i++) {
                sb.append((char) 0x2605); // unicode black star
            }
            String tmp = ytd.getNumRaters();
            if (tmp != null) {
                sb.append(" (");
                sb.append(ytd.getNumRaters());
                sb.append(')');
            }
            lineItem.setAux4(sb.toString());
        }
    }

    
}
