/*
 * Presents a TrackList as an Android Cursor so list adapters can read tracks by column name. The
 * list comes from a TrackListHelper and is fetched again on each requery; onMove picks the current
 * track, and the typed getters map the chosen column's name to a Track accessor. Column sets are
 * checked against baseCols when set, so only names listed there can appear. trackLock guards the
 * list and reads of the current track across moves, deletes and getters.
 */
package com.rendador.ui.data;

import android.database.AbstractCursor;

import com.rendador.log.Logger;

import java.util.HashMap;

/**
 * Cursor over a track list that exposes MediaStore-style audio columns plus
 * some RendaDor columns.
 */
public class TrackListCursor extends AbstractCursor {

	private static Logger log = Logger.getRootLogger();

	public interface Columns {
		String GSID = "gsid";
		String GENRE = "mz_genre";
		String IMAGE_URL_SMALL = "mz_image_url_sm";
		String IMAGE_URL_LARGE = "mz_image_url_lg";
		String BUY_DATA = "mz_buy_data";
	}

	// Currently supported columns
	protected static final String[] baseCols = {

			// Standard MediaStore columns
			"_id", "artist", "album",
			"title", "duration", "year",
			"mime_type", "datetaken",
			"_data", "track",

			// Supplemental RendaDor columns
			Columns.GENRE, Columns.IMAGE_URL_LARGE, Columns.IMAGE_URL_SMALL, Columns.BUY_DATA,
			Columns.GSID, };

	/**
	 * Only the keys matter; each maps to a non-null value so setCols can test membership with get.
	 */
	private static HashMap<String, Object> supportedCols = new HashMap<String, Object>(baseCols.length);

	static {
		for (String s : baseCols) {
			supportedCols.put(s, baseCols);
		}
	}

	protected Track track;
	private String[] cols;
	private TrackList tracks;
	private TrackListHelper trackListHelper;

	protected Object trackLock = new Object(); // The syncro lock for changing tracks

	public TrackListCursor() {
		setCols(baseCols);
	}
	
	public TrackListCursor(final String[] cols) {
		setCols(cols);
	}

	public TrackListCursor(final TrackListHelper trackListHelper) {
		this(baseCols, trackListHelper);
	}
	
	public TrackListCursor(final String[] cols, final TrackListHelper trackListHelper) {
		setCols(cols);
		setHelper(trackListHelper);
	}
	
	protected void setCols(final String[] cols) {
		// Force subclasses to set cols to supported values only.
		for (String s : cols) {
			// An unknown name throws at once, e.g. new TrackListCursor(new String[] {"foo"}) fails
			// with "invalid column foo".
			if (supportedCols.get(s) == null) {
				throw new RuntimeException("invalid column " + s);
			}
		}
		
		this.cols = cols;
	}

	protected void setHelper(final TrackListHelper trackListHelper) {
		this.trackListHelper = trackListHelper;
		// The list is loaded here, so the cursor holds the helper's list from construction on.
		init();
	}

	private void init() {
		synchronized (trackLock) {
			// A helper returning null yields an empty list, so getCount reports 0 rather than
			// failing.
			tracks = trackListHelper.getTracks();
			if (tracks == null) {
				tracks = new TrackList(0);
			}
			// mPos is AbstractCursor's position; -1 puts the cursor before the first row, as after
			// a fresh query.
			mPos = -1;
		}
	}

	public String[] getColumnNames() {
		return cols;
	}

	public int getColumnIndex(final String s) {
		int ret = -1;
		// Scans from the end, so if a name appears twice the later index wins; an absent name
		// gives -1.
		for (int i = cols.length - 1; i >= 0; i--) {
			if (cols[i].equals(s)) {
				ret = i;
				break;
			}
		}
		return ret;
	}

	public int getCount() {
		synchronized (trackLock) {
			return tracks.size();
		}
	}

	public boolean onMove(final int oldPos, final int newPos) {
		boolean ret = true;
		synchronized (trackLock) {
			int sz = tracks.size();
			// Out-of-range positions are logged and refused, leaving the previous track current.
			if ((newPos >= 0) && (newPos < sz)) {
				track = tracks.get(newPos);
			} else {
				log.error("TrackListCursor.onMove: invalid newPos " + newPos + ", size = " + sz);
				ret = false;
			}
		}
		return ret;
	}

	public boolean deleteRow() {
		synchronized (trackLock) {
			// Removes the current row when it is in range; the position and current track are left
			// as they were, and true is returned either way.
			if ((mPos >= 0) && (mPos < tracks.size())) {
				tracks.remove(mPos);
			}
			return true;
		}
	}

	public Track getTrack() {
		return track;
	}

	protected String getKey(final int column, final String method) {
		return getKey(column, method, false);
	}

	private String getKey(final int column, final String method, final boolean err) {
		String key = null;
		// Returns the column name only when a track is current and the index is valid; otherwise
		// it logs and returns null, which makes each getter return its default. The err flag logs
		// the key as unsupported but still returns it.
		if (track != null) {
			if ((column >= 0) && (column < cols.length)) {
				key = cols[column].intern();
				if (err) {
					log.error(String.format("TrackListCursor.%s: unsupported key %s", method, key));
				}
			} else {
				log.error(String.format("TrackListCursor.%s: invalid col index %d, cols length = %d", method,
						column, cols.length));
			}
		} else {
			log.error(String.format("TrackListCursor.%s: null track", method));
		}
		return key;
	}

	public int getInt(final int column) {
		// -1 is returned for a null key or an unsupported column.
		int ret = -1;
		String key = getKey(column, "getInt");
		if (key != null) {
			synchronized (trackLock) {
				// Keys are compared by identity. getKey interns them, so an equal string built at
				// runtime matches the literals and Columns constants.
				if (key == "_id") {
					ret = (int) track.getGsid();
				} else if (key == "track") {
					ret = track.getTracknum();
				} else if (key == "year") {
					ret = track.getYear();
				} else {
					log.error("TrackListCursor.getInt: unsupported key " + key);
				}
			}
		}
		return ret;
	}

	public long getLong(final int column) {
		long ret = -1;
		String key = getKey(column, "getLong");
		if (key != null) {
			synchronized (trackLock) {
			    if (key == "_id") {
					ret = track.getGsid();
				} else if (key == Columns.GSID) {
					ret = track.getGsid();
				} else if (key == "duration") {
					// Duration is multiplied by 1000, so 215 becomes 215000.
					ret = track.getDuration() * 1000L;
				} else if (key == "datetaken") {
					ret = 0; // rendador doesn't have this data.
				} else {
					log.error("TrackListCursor.getLong: unsupported key " + key);
				}
			}
		}
		return ret;
	}

	public String getString(final int column) {
		String s = null;
		String key = getKey(column, "getString");
		if (key != null) {
			synchronized (trackLock) {
				if (key == "artist") {
					s = track.getArtist();
				} else if (key == "album") {
					s = track.getAlbum();
				} else if (key == "title") {
					s = track.getTitle();
				} else if (key == "_data") {
					s = track.getLocation();
				} else if (key == Columns.BUY_DATA) {
					s = track.getBuyURL();
				} else if (key == Columns.IMAGE_URL_SMALL) {
					s = track.getImageURLSmall();
				} else if (key == Columns.IMAGE_URL_LARGE) {
					s = track.getImageURLLarge();
				} else if (key == Columns.GENRE) {
					s = track.getGenre();
				} else {
					log.error("TrackListCursor.getString: unsupported key " + key);
				}
			}
		}
		return s;
	}

	public double getDouble(final int column) {
		// Only logs; no column is read, and 0 is returned for any index.
		getKey(column, "getDouble", true);
		return 0;
	}

	public float getFloat(final int column) {
		getKey(column, "getFloat", true);
		return 0;
	}

	public short getShort(final int column) {
		getKey(column, "getShort", true);
		return 0;
	}

	public boolean isNull(final int column) {
		// Every column reports non-null, even when a string getter returns null.
		return false;
	}

    @Override
    public boolean requery() {
    	// Fetches the list from the helper again and resets the position before the base class
    	// handles the requery.
    	init();
    	return super.requery();
    }
    
}
