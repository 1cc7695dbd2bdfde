package com.rendador.data;

import android.app.Activity;
import android.view.View;

import com.rendador.ui.data.Video;

/**
 * Rows of a video list: the video's title on each row.
 */
public class VideoListCursorAdapter extends ItemListCursorAdapter {

    private final ItemListCursor ilc;

    public VideoListCursorAdapter(Activity context, ItemListCursor ilc) {
        super(context, ilc);
        this.ilc = ilc;
    }

    @Override
    protected void bindLineItem(View view, ImageListCursorAdapter.ImageLineItem item, GenericDataCursor cursor) {
        // The cursor is positioned on the row being bound.
        Video video = (Video) ilc.getItem();
        item.setPrimary(video.getTitle());
    }
}
