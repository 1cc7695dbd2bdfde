/*
 * Builds an in-memory cursor with one row per artist from the media store's audio table, narrowed
 * by the filter words, the configured music folders and an optional genre. init runs the query,
 * folds tracks that share an artist id into an ArtistRow with a song count, and stamps the result
 * with a new serial id; requery runs init again. Moves made through AbstractCursor arrive in
 * onMove, which points the current row at the list entry that the getters then read. The list, the
 * current row and the position are guarded by one lock object.
 */
package com.rendador.data;

import android.database.AbstractCursor;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelmevan.util.StackTrace;
import com.rendador.android.AndroidUtil;
import com.rendador.android.SdCardHandler;
import com.rendador.log.Logger;
import com.rendador.music.MusicUtils;
import com.rendador.ui.SearchListFragment;
import com.rendador.ui.data.QuerySelection;

import java.text.Collator;
import java.util.ArrayList;

public class ArtistCursor extends AbstractCursor {
	private static Logger log = Logger.getRootLogger();

	public static final int _ID = 0;
	public static final int ARTIST_ID = 1;
	public static final int ARTIST = 2;
	public static final int NUM_SONGS = 3;
	public static final int ALBUM_ART = 4;

	/**
	 * Guards rows, row and mPos, so a rebuild, a move and a getter do not interleave.
	 */
	private Object lock = new Object();

	/**
	 * Projection for the media query; its order must stay in step with ARTIST_ID and ARTIST, which
	 * init also uses as indexes into the query's result.
	 */
	private String[] queryCols = { MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ARTIST, };

	/**
	 * Names exposed to callers; the name at position i belongs to the index constant whose value
	 * is i, and getColumnIndex searches this array.
	 */
	private String[] cols = { MediaStore.Audio.Artists._ID,
			MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Artists.ARTIST,
			"numsongs", "album_art", };

	private ArrayList<ArtistRow> rows;

	/**
	 * Current row, set by onMove, by deleteRow and by init when the selected artist is found; null
	 * until one of these happens.
	 */
	private ArtistRow row;

	private String filter;

	private long selectedArtistId;
	
	private long genreId;

	/**
	 * Shared by all instances and bumped under the class lock, so each build, from any instance,
	 * gets a new id.
	 */
	private static int serial = 0;

	private int id;

	public ArtistCursor(String filter, long selArtistId, long genreId) throws SearchListFragment.InvalidCursorException {
		this.filter = filter;
		selectedArtistId = selArtistId;
		this.genreId = genreId;
		init();
	}

	private void init() throws SearchListFragment.InvalidCursorException  {
		synchronized (lock) {
			// Reset before rebuilding, so an old position cannot point into the new list.
			mPos = -1;

			StringBuilder where = new StringBuilder("is_music=1");
			String[] fselect = null;
			if (filter != null && filter.length() != 0) {
				String[] fs = filter.split("\\s+");
				ArrayList<String> als = new ArrayList<String>();
				Collator.getInstance().setStrength(Collator.PRIMARY);

				for (int i = 0; i < fs.length; i++) {
					// Every word must appear somewhere in the artist name; "foo bar" gives params
					// %foo% and %bar% and two "artist LIKE ?" clauses joined by AND.
					als.add('%' + fs[i] + '%');
					where.append(" AND ");
					where.append("artist LIKE ?");
				}
				fselect = new String[als.size()];
				als.toArray(fselect);
			}

			String musicDirs = AndroidUtil.getMusicDirs();
			if (musicDirs != null) {
				QuerySelection qs = MusicUtils.getTrackSelection(null,
						musicDirs, null, null);
				where.append(" AND " + qs.where);

				// Filter params go first because their placeholders come first in the where
				// string; two filter words plus one folder param give a three-element array.
				if (fselect == null) {
					fselect = qs.params;
				} else {
					int len = fselect.length;
					int lim = len + qs.params.length;
					String[] ss = new String[lim];
					System.arraycopy(fselect, 0, ss, 0, len);
					System.arraycopy(qs.params, 0, ss, len, qs.params.length);

					fselect = ss;
				}
			}
			
			// The genre id is written straight into the SQL text as a number; 0 means no genre
			// limit.
			if (genreId != 0) {
				where.append(" AND _id IN (SELECT audio_id FROM audio_genres_map WHERE genre_id = ");
				where.append(genreId);
				where.append(")");
			}

			final String swhere = where.toString();

			String inWhere = swhere;
			if (inWhere.startsWith(" AND ")) {
				inWhere = inWhere.substring(5);
			}
			String orderBy = android.provider.MediaStore.Audio.Media.ARTIST_KEY + ","
					+ android.provider.MediaStore.Audio.Media.ARTIST_ID;

			Uri uri = MediaStore.Audio.Media.getContentUri(SdCardHandler.getVolume());
			Cursor cursor = MusicUtils.query(uri,
					queryCols, inWhere, fselect, orderBy);
			// A null result from the query leaves rows as they were and fails the build.
			if (cursor == null) {
				throw new SearchListFragment.InvalidCursorException();
			}

			// The track count is an upper bound on the number of artists, so it serves as the list
			// capacity.
			rows = new ArrayList<ArtistRow>(cursor.getCount());

			if (cursor.moveToFirst()) {
				int numSongs = 1;
				// The -1 start value makes the first track open a group whenever its artist id is
				// not -1.
				int lastArtistId = -1;

				// one row per artist; tracks come sorted by artist, so consecutive ones are counted
				ArtistRow groupRow = null;
				int pos = 0;
				do {
					// Example: tracks with artist ids 7, 7, 9 give two rows, artist 7 with 2 songs
					// and artist 9 with 1.
					int artistId = (int) cursor.getLong(ARTIST_ID);
					if (artistId != lastArtistId) {
						if (groupRow != null) {
							// A group's song count is written back only when the next group
							// starts.
							groupRow.numSongs = numSongs;
						}
						// ignore album art for now.
						groupRow = new ArtistRow(artistId, cursor.getString(ARTIST),
								1, null);
						rows.add(groupRow);
						lastArtistId = artistId;
						numSongs = 1;
						// The selected artist's row becomes the starting position with row already
						// set, so getters work before any move; an id of 0 means no selection.
						if ((selectedArtistId != 0)
								&& (selectedArtistId == artistId)) {
							mPos = pos;
							row = groupRow;
						}
						pos++;
					} else {
						numSongs++;
					}
				} while (cursor.moveToNext());
				// The last group has no following group to close it, so its count is written after
				// the loop.
				if (groupRow != null) {
					groupRow.numSongs = numSongs;
				}
			}

			cursor.close();

			synchronized (ArtistCursor.class) {
				id = ++serial;
			}
		}
	}

	@Override
	public String[] getColumnNames() {
		return cols;
	}

	@Override
	public int getColumnIndex(String columnName) {
		int i = -1;
		// Searches from the end; when nothing matches, the loop leaves i at -1, which is returned.
		for (i = cols.length - 1; i >= 0; i--) {
			if (cols[i].equals(columnName)) {
				break;
			}
		}

		return i;
	}

	@Override
	public int getCount() {
		synchronized (lock) {
			return rows.size();
		}
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		boolean retval = true;
		synchronized (lock) {
			int size = rows.size();
			// An out-of-range target returns false and leaves the current row unchanged.
			if (newPosition < 0 || newPosition >= size) {
				log.error("ArtistCursor.onMove: invalid newPos "
						+ newPosition + ", size = " + size);
				retval = false;
			} else {
				row = rows.get(newPosition);
			}
		}
		return retval;
	}

	public boolean deleteRow() {
		synchronized (lock) {
			// Removes the row at the current position; the next row slides into that position and
			// becomes current, or row becomes null when the last row was removed. True is returned
			// even when nothing was removed.
			if (mPos >= 0 && mPos < rows.size()) {
				rows.remove(mPos);
				row = mPos < rows.size() ? rows.get(mPos) : null;
			}
		}
		return true;
	}

	private boolean checkCol(int column, String method) {
		boolean retval = true;
		// Every getter depends on this check: false means no current row or a column outside 0 to
		// 4, and the getter then returns its default.
		if (row != null) {
			if (column < 0 || column >= cols.length) {
				log.error(String.format(
						"ArtistCursor.%s: invalid col index %d, cols length = %d",
						method, column, cols.length));
				retval = false;
			}
		} else {
			log.error(String.format("ArtistCursor.%s: null row:\n%s", method, StackTrace
					.getStackTrace(false)));
			retval = false;
		}
		return retval;
	}

	@Override
	public long getLong(int column) {
		long retval = -1;
		if (checkCol(column, "getLong")) {
			synchronized (lock) {
				// Both id columns return the artist id; any other column logs and gives -1.
				if (column == _ID) {
					retval = row.artistId;
				} else if (column == ARTIST_ID) {
					retval = row.artistId;
				} else {
					log.error("ArtistCursor.getLong: unsupported col "
							+ column);
				}
			}
		}
		return retval;
	}

	@Override
	public String getString(int column) {
		String retval = null;
		if (checkCol(column, "getString")) {
			synchronized (lock) {
				if (column == _ID) {
					retval = Long.toString(row.artistId);
				} else if (column == ARTIST_ID) {
					retval = Long.toString(row.artistId);
				} else if (column == ARTIST) {
					retval = row.artist;
				} else if (column == ALBUM_ART) {
					// Always null after init, which builds each row with no art.
					retval = row.artistArt;
				} else {
					log.error("ArtistCursor.getString: unsupported col "
							+ column);
				}
			}
		}
		return retval;
	}

	@Override
	public int getInt(int column) {
		int retval = -1;
		if (checkCol(column, "getInt")) {
			synchronized (lock) {
				// Only the song count is served as an int; every other column logs and gives -1.
				if (column == NUM_SONGS) {
					retval = row.numSongs;
				} else {
					log.error("ArtistCursor.getInt: unsupported col " + column);
				}
			}
		}
		return retval;
	}

	@Override
	public double getDouble(int column) {
		// Real-number and short reads are not served: each logs and returns 0.
		log.error("ArtistCursor.getDouble: unsupported col " + column);
		return 0;
	}

	@Override
	public float getFloat(int column) {
		log.error("ArtistCursor.getFloat: unsupported col " + column);
		return 0;
	}

	@Override
	public short getShort(int column) {
		log.error("ArtistCursor.getShort: unsupported col " + column);
		return 0;
	}

	@Override
	public boolean isNull(int column) {
		// Never reports a column as null.
		return false;
	}

	/**
	 * If the media query fails, the earlier rows stay in place and false is returned.
	 */
	@Override
	public boolean requery() {
		try {
			// Rebuilds with the same filter, selected artist and genre; a successful rebuild also
			// takes a new id.
			init();
		} catch (Exception e) {
			log.error("ArtistCursor.requery: init failed: " + e);
			return false;
		}
		return super.requery();
	}

	public Drawable getThumb() {
		Drawable thumb = null;
		// Returns the current row's thumbnail, or null, with a logged stack trace, when there is
		// no current row.
		if (row != null) {
			thumb = row.thumb;
		} else {
			log.error("ArtistCursor.getThumb: null row:\n"
					+ StackTrace.getStackTrace(false));
		}
		return thumb;
	}

	/**
	 * Addresses a row by list position, not by cursor position; the parameter hides the row field
	 * inside this method.
	 */
	public void setThumb(int row, Drawable thumb) {
		synchronized (lock) {
			if (row >= 0 && row < rows.size()) {
				ArtistRow r = rows.get(row);
				r.thumb = thumb;
			} else {
				log.error("ArtistCursor.setThumb: pos = " + row + ", size = "
						+ rows.size());
			}
		}
	}

	public int getId() {
		// Changes with each build, so a holder can tell whether the cursor was rebuilt.
		return id;
	}
}
