/*
 * Binds artist rows from a SocialArtistListCursor: each row shows the artist name and a track
 * count with singular or plural units. Tapping a row's thumbnail opens that artist's large image
 * in LargeImageDialog. The thumbnail view is tagged with its line item so the click listener can
 * find the row, move the cursor there and read that artist.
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
import com.rendador.data.Artist;
import com.rendador.data.GenericDataCursor;
import com.rendador.data.ImageListCursorAdapter;
import com.rendador.widget.LargeImageDialog;

public class SocialArtistListCursorAdapter 
  extends ImageListCursorAdapter
{
  private SocialArtistListCursor salc;

  private Context context;

  private String track_units;
  private String tracks_units;

  private View.OnClickListener thumbListener = new View.OnClickListener() 
  {
	public void onClick(View v) 
	{
	  ImageLineItem item = (ImageLineItem) v.getTag();
	  int row = item.getRow();
	  
	  // The cursor must be moved first because getArtist reads the current row; no dialog opens
	  // when the artist has no large image URL.
	  salc.moveToPosition(row);
	  String url = salc.getArtist().getImageURLLarge();
	  if (url != null) 
	  {
		Intent i = new Intent(context, LargeImageDialog.class);
		i.setData(Uri.parse(url));
		context.startActivity(i);
	  }	  
	}		
  };
  public SocialArtistListCursorAdapter(Activity context, int itemLayout,
									 SocialArtistListCursor albums) 
  {
	super(context, itemLayout, 0, albums);
	this.salc = albums;
	this.context = context;

	track_units = context.getString(R.string.units_track);
	tracks_units = context.getString(R.string.units_tracks);
  }

  public View newView(Context context, Cursor cursor, ViewGroup parent) 
  {
    View rv = super.newView(context, cursor, parent);
    ImageLineItem item = (ImageLineItem) rv.getTag();
    View thumb = item.getThumbView();
    thumb.setOnClickListener(thumbListener);
    // Without this tag thumbListener could not tell which row was tapped.
    thumb.setTag(item);
    return rv;
  }

  protected void bindLineItem(View v, ImageLineItem line, GenericDataCursor GPC) 
  {
	Artist artist = salc.getArtist();
	line.setPrimary(artist.getArtistName());
	
	StringBuilder sb = new StringBuilder();
	int count = artist.getTrackCount();
	sb.append(count);
	sb.append(' ');
	// Only a count of exactly 1 takes the singular unit, so 0 and 2 both use the plural string.
	if (count == 1) 
	{
	  sb.append(track_units);
	} else 
	{
	  sb.append(tracks_units);
	}
	line.setAux1(sb.toString());
	// The unused auxiliary fields are cleared so a reused row view keeps no earlier text.
	line.setAux2(null);
	line.setAux3(null);
	line.setAux4(null);
  }	
}
