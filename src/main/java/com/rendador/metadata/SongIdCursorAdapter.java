/*
 * List adapter for song-id matches: each row shows the title, the artist, and the album with the
 * year when it is known. Tapping a row's thumbnail opens the match's large image in
 * LargeImageDialog. newView stores the row's ImageLineItem as the thumbnail's tag, and the shared
 * listener uses it to move the cursor to that row.
 */
package com.rendador.metadata;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.rendador.data.GenericDataCursor;
import com.rendador.data.ImageListCursorAdapter;
import com.rendador.data.SongIdData;
import com.rendador.widget.LargeImageDialog;

public class SongIdCursorAdapter extends ImageListCursorAdapter {
    private SongIdCursor cursor;

    private Context context;

    public SongIdCursorAdapter(Activity context, int layout, SongIdCursor cursor) {
        super(context, layout, 0, cursor);
        this.context = context;
        this.cursor = cursor;
    }

    /**
     * One listener serves every row. It finds the row through the tag set in newView, moves the
     * cursor there and starts LargeImageDialog with the large image URL as intent data. It does
     * nothing when the row has no data or no large image URL.
     */
    private View.OnClickListener thumbListener = new View.OnClickListener() {
        public void onClick(View v) {
            ImageLineItem item = (ImageLineItem) v.getTag();
            cursor.moveToPosition(item.getRow());
            SongIdData data = cursor.getSongIdData();
            if (data != null) {
                String url = data.getImageURLLarge();
                if (url != null) {
                    Intent intent = new Intent(context, LargeImageDialog.class);
                    intent.setData(Uri.parse(url));
                    context.startActivity(intent);
                }
            }
        }
    };

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        ImageLineItem item = (ImageLineItem) view.getTag();

        // hook up a listener for clicking on the thumb
        View thumbView = item.getThumbView();
        thumbView.setOnClickListener(thumbListener);
        // The tag is the only link from a tapped thumbnail back to its row position.
        thumbView.setTag(item);
        return view;
    }

    @Override
    protected void bindLineItem(View view, ImageLineItem item, GenericDataCursor cursor) {
        // Reads the current row from the SongIdCursor field, which is the same cursor handed to
        // the base adapter in the constructor.
        SongIdData data = this.cursor.getSongIdData();
        if (data != null) {
            item.setPrimary(data.getTitle());

            item.setAux1(data.getArtist());

            String s = data.getAlbum();
            int year = data.getYear();
            // A year of 0 counts as unknown and is left off. Example: album "Blue" with year 1971
            // shows "Blue (1971)".
            if (year != 0) {
                s += " (" + year + ")";
            }

            item.setAux2(s);
        }
    }
}
