/*
 * A paged cursor over artists fetched as JSON, used in pairs: a supply list and a target list,
 * linked through setTargetCursor and setSupplyCursor. A row's button calls buttonAction, which
 * removes the row at the current position and hands it to the other list. The overridden addRow
 * skips an artist already held by the linked target and removes it from the linked supply. The
 * isTarget flag chooses both which URL getDataUrl asks the activity for and which button bitmap
 * the adapter shows.
 */
package com.rendador.social;

import android.graphics.Bitmap;
import android.widget.ListView;

import com.rendador.basic.R;
import com.rendador.data.GenericColumnData;
import com.rendador.data.JSONDataCursor;
import com.rendador.log.Logger;
import com.rendador.music.AlbumArt;
import com.rendador.music.MusicUtils;
import com.rendador.util.FileBackedMemoryCacheMap;
import com.rendador.widget.FavoriteArtistsActivity;

import java.util.List;

import org.json.JSONObject;

public class ArtistListCursor extends JSONDataCursor {
	/**
	 * Static, so all cursors share one scaled pair, loaded by the first constructor that finds
	 * addImage unset.
	 */
	private static Bitmap addImage;
	private static Bitmap removeImage;
	
	public static final int MAX_SIZE = 500;
	
	private static final int BATCH_SIZE = 10;
	
	protected boolean modified;
	
	// If false, button clicks are ignored.
	protected boolean buttonsEnabled = true;

	public static interface DataListener {
		public void onDataChanged();
	}
	
	private DataListener dataListener;
	
	/**
	 * Linked partners; either may be null, in which case a moved row is simply dropped from this
	 * list.
	 */
	private ArtistListCursor targetCursor; 
	private ArtistListCursor supplyCursor;
	
	private boolean isTarget;
	
	private static final Logger log = Logger.getRootLogger();
	
	private FavoriteArtistsActivity favoriteArtistsActivity;

	public ArtistListCursor(FavoriteArtistsActivity favo, ListView listView,
							   DataListener dataListener, 
							   boolean isTarget) {
		super(favo, listView, R.drawable.default_artist_list, BATCH_SIZE, MAX_SIZE, 0);
		this.favoriteArtistsActivity = favo;
		this.dataListener = dataListener;
		this.isTarget = isTarget;
		setThumbCache(FileBackedMemoryCacheMap.artistCache);
		
		// Only addImage is tested, so if the like bitmap cannot be loaded, both bitmaps are
		// reloaded by the next constructor.
		if (addImage == null) {
			int d = favo.getResources().getDimensionPixelSize(R.dimen.artist_list_button_dimension);
			Bitmap b = AlbumArt.getBitmapFromDrawableId(R.drawable.ic_rate_like);
			if (b != null) {
				addImage = MusicUtils.scaleBitmap(b, d);
			}
			b = AlbumArt.getBitmapFromDrawableId(R.drawable.ic_rate_dislike);
			if (b != null) {
				removeImage = MusicUtils.scaleBitmap(b, d);
			}
		}
	}

	public Artist getArtist() {
		return (Artist) getData();
	}

	
	public void setTargetCursor(ArtistListCursor targetCursor) {
		this.targetCursor = targetCursor;
	}
	
	public void setSupplyCursor(ArtistListCursor supplyCursor) {
		this.supplyCursor = supplyCursor;
	}
	
	
	@Override
	public String getDataUrl(long start, long count) {
		return isTarget ? favoriteArtistsActivity.getTargetDataUrl(start, count) : favoriteArtistsActivity.getDataUrl(start, count);
	}	 

	/**
	 * Linear scan that returns -1 when no row holds the id; rows whose core data is null are
	 * skipped.
	 */
	private int getRowForId(int artistId) {
		int len = rowData.size();
		for (int i = 0; i < len; ++i) {
			GenericColumnData gcd = (GenericColumnData) rowData.get(i);
			Artist a = (Artist) gcd.getCoreData();
			if (a != null && a.getArtistId() == artistId) {
				return i;
			}
		}
		return -1;
	}
	
	private boolean containsId(int artistId) {
		return getRowForId(artistId) != -1;
	}
	
	private GenericColumnData removeRowById(int artistId) {
		int i = getRowForId(artistId);
		return (i != -1) ? removeRow(i) : null;
	}	

	protected Bitmap getButtonImage() {
		return isTarget ? removeImage : addImage;
	}
	
	public void setButtonsEnabled(boolean enabled) {
		this.buttonsEnabled = enabled;
	}	
	
	/**
	 * Acts on mPos, so the cursor must first be moved to the clicked row, as the adapter does.
	 */
	protected void buttonAction() {
		if (this.buttonsEnabled) {
			GenericColumnData gcd = removeRow(mPos);
			if (gcd != null) {
				// The row is removed from this list before it is handed over, so the supply's
				// addRow check against this target no longer finds it and accepts it.
				if (isTarget) {
					if (supplyCursor != null) {
						// Move the row back to the supply list.
						supplyCursor.addRow(gcd);
					}
				} else {
					if (targetCursor != null) {
						// Move the row to the target list.
						targetCursor.addRow(gcd, true);
					}
				}
				// Listener is called only when a row was actually removed.
				dataListener.onDataChanged();
			}
		}
	}	

	@Override
	public void addRow(GenericColumnData gcd) {
		// The row's core data must be a non-null Artist, or this line throws.
		int artistId = ((Artist) gcd.getCoreData()).getArtistId();
		// Move from source, add to target. Only do this if not yet present in target
		if (targetCursor == null || !targetCursor.containsId(artistId)) {
			super.addRow(gcd);
			if (supplyCursor != null) {
				supplyCursor.removeRowById(artistId);
			}
		}
	}
	
	
	/**
	 * Returns how many artists the page held and appends one row per artist, keyed by its small
	 * image URL.
	 */
	public int parseJson(JSONObject json, List<GenericColumnData> into, int index, long count) {
		int parsed = 0;
		if (json != null) {
			SocialServer.ArtistResponse resp = SocialServer.parseArtistResponse(json);
			if (resp != null && resp.artists != null) {
				parsed = resp.artists.size();
				for (Artist a : resp.artists) {
					GenericColumnData gcd = new GenericColumnData(a, a.getImageURLSmall());
					into.add(gcd);
				}
			}
			boolean more = (resp != null) ? resp.more : false;
			// A short or final page fixes the total: with 20 rows loaded, a request for 10 and 7
			// parsed, the total becomes 27.
			if (!more || parsed < count) {
				totalResults.set(getCount() + parsed);
			}
		}		
		return parsed;
	}

}
