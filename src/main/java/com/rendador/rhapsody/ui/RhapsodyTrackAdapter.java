/*
 * Binds track rows for a list without thumbnails, filling each row's title, artist and formatted
 * duration from the cursor's current RhapsodyTrack.
 */
package com.rendador.rhapsody.ui;

import android.app.Activity;
import android.view.View;

import com.rendador.data.GenericDataCursor;
import com.rendador.data.ImageListCursorAdapter;
import com.rendador.music.MusicUtils;
import com.rendador.rhapsody.data.RhapsodyTrack;

public class RhapsodyTrackAdapter extends BaseListAdapter {

  public RhapsodyTrackAdapter(Activity activity, int textViewResourceId, GenericDataCursor cursor,
      View.OnClickListener playListener, View.OnClickListener plusListener) {
    super(activity, textViewResourceId, 0, cursor, false, playListener, plusListener);
  }

  @Override
  protected boolean hasThumbs() {
    return false;
  }

  @Override
  protected void bindLineItem(View view, ImageListCursorAdapter.ImageLineItem li, GenericDataCursor gdc) {
    // When the cursor has no data for the row, the line item is left as it is.
    RhapsodyTrack track = (RhapsodyTrack) gdc.getData();
    if (track != null) {
      li.setPrimary(track.getTitle());
      li.setAux1(track.getArtist());
      li.setAux2(MusicUtils.makeTimeString(track.getDuration()));
    }
  }


}
