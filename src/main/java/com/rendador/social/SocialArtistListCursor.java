/*
 * Loads artist lists page by page and turns each JSON reply into list rows. The owning
 * SocialListActivityBase builds the request URL for a start index and result count. parseJson
 * turns the reply's artists into GenericColumnData entries that carry the small image URL, and the
 * shared artist cache holds the thumbnails.
 */
package com.rendador.social;

import android.widget.ListView;

import com.rendador.basic.R;
import com.rendador.data.Artist;
import com.rendador.data.GenericColumnData;
import com.rendador.data.JSONDataCursor;
import com.rendador.log.Logger;
import com.rendador.util.FileBackedMemoryCacheMap;
import com.rendador.util.Server;

import java.util.List;

import org.json.JSONObject;

public class SocialArtistListCursor
  extends JSONDataCursor
{
  private static final Logger log = Logger.getRootLogger();

  private static final int BATCH_SIZE = 20;
  
  public SocialArtistListCursor(SocialListActivityBase activity,
								ListView owner,
								int maxSize)
  {
	super(activity, owner, R.drawable.default_artist_list,
		  BATCH_SIZE, maxSize, 0);
	setThumbCache(FileBackedMemoryCacheMap.artistCache);
  }

  public Artist getArtist()
  {
	return (Artist) getData();
  }

  public String getDataUrl(int startIndex, int maxResults)
  {
	return ((SocialListActivityBase)activity).getDataUrl(startIndex, maxResults);
  }

  /**
   * Returns how many artists were appended; a null json adds nothing and returns 0.
   */
  public int parseJson(JSONObject json, List<GenericColumnData> dataStorage, 
					   int startIndex, int maxSize)
  {
	int amtParsedData = 0;
	
	if (json != null) 
	{
	  Server.ArtistResponse resp = Server.parseArtistResponse(json);
	  
	  if (resp != null && resp.artists != null) 
	  {
		amtParsedData = resp.artists.size();
		for (Artist artist : resp.artists) 
		{
		  GenericColumnData data = new GenericColumnData(artist, artist.getImageURLSmall());
		  dataStorage.add(data);
		}
	  }

	  boolean more = (resp != null) && resp.more;
	  // The total is fixed once the server reports no more or the batch comes back short: with
	  // maxSize 20, 12 parsed sets it to getCount() plus 12, while 20 parsed with more true leaves
	  // it open.
	  if (!more || amtParsedData < maxSize) 
	  {
		totalResults.set(getCount() + amtParsedData);
	  }	  
	}
	
	return amtParsedData;
  }

}
