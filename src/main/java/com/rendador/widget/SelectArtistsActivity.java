package com.rendador.widget;

import android.app.Activity;
import android.widget.ListView;

import com.rendador.basic.R;
import com.rendador.data.ArtistListCursor;
import com.rendador.data.ArtistListCursorAdapter;
import com.rendador.data.ItemListCursor;
import com.rendador.data.ItemListCursorAdapter;
import com.rendador.util.Server;

/**
 * Artist-list variant of the item selection screen. It supplies the artist cursor, adapter,
 * layout, strings and server URLs.
 */
public abstract class SelectArtistsActivity extends SelectItemsActivity {

  private final Server server = Server.getInstance();


  protected ItemListCursor getCursor(SelectItemsActivity activity,
                                               ListView owner,
                                               ItemListCursor.DataListener dataListener,
                                               boolean addDbLast) {
    return new ArtistListCursor(activity, owner, dataListener, addDbLast);
  }

  
  protected ItemListCursorAdapter getAdapter(Activity activity, ItemListCursor itemCursor) {
    return new ArtistListCursorAdapter(activity, itemCursor);
  }

  
  /**
   * Get the URL for accessing the list of relevant artists
   * @return The URL for accessing the list of relevant artists
   */
  public String getDataUrl(int firstItem, int numItems) {
    // If the dataUrl has been explicitly set, use it
    String dataUrl = super.getDataUrl(firstItem, numItems);
    // A null URL means none was set explicitly, so the requested page of the unfiltered artist
    // list is used.
    if (dataUrl == null) {
      // Generate a URL to get all artists
      dataUrl = server.getArtistsUrl(null, firstItem, numItems);
    }
    return dataUrl;
  }
  
  
  /**
   * Get the URL for accessing the source list of artists (for paging)
   * @return The URL for accessing the list of artists
   */
  protected String getSourceDataUrl(String filter, int firstItem, int numItems) {
    // Used for paging through the filtered source list. Unlike getDataUrl, it ignores any
    // explicitly set URL.
    return server.getArtistsUrl(filter, firstItem, numItems);
  }
  
  
  protected int getDefaultThumbId() {
    return R.drawable.default_artist_list;
  }

  
  protected int getContentLayoutId() {
    return R.layout.select_artists;
  }
  
  
  protected int getEmptyDataMessage() {
    return R.string.select_artists_no_data;
  }
}
