/*
 * Exposes a filtered genre list as an in-memory Android cursor with columns id, name and track
 * count. init queries the media store for genres with a non-blank name that map to at least one
 * music track, optionally matching every filter word and the configured music directories. It
 * copies the results into a list and records the position of the preselected genre. The accessors
 * read the current GenreRow under the same lock that init and onMove hold, and requery reruns
 * init.
 */
package com.rendador.data;

import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelmevan.util.StackTrace;
import com.rendador.android.AndroidUtil;
import com.rendador.android.SdCardHandler;
import com.rendador.log.Logger;
import com.rendador.music.MusicUtils;
import com.rendador.ui.SearchListFragment;
import com.rendador.ui.data.QuerySelection;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * 
 * Cursor to provide access to genre list
 */
public class GenreCursor extends AbstractCursor {
	private static Logger log = Logger.getRootLogger();
	/**
	 * Shared counter behind each cursor's id, incremented under the class lock.
	 */
	private static int serial;

	public static final String COL_NUMBER = "number";

	private ArrayList<GenreRow> rows;
	private int id;
	private String[] cols = {
			MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME, COL_NUMBER
		};

	// number of music tracks in each genre
	private static final String MEMBER_COUNT = "(SELECT COUNT(DISTINCT audio_id) " +
    		"FROM audio_genres_map map WHERE map.genre_id = audio_genres._id AND map.audio_id " +
    		"IN (select _id FROM audio_meta meta WHERE meta.is_music=1))";
	
	private String[] countQueryCols = {
			MediaStore.Audio.Genres._ID,  MediaStore.Audio.Genres.NAME, MEMBER_COUNT
		};
	
	private String[] baseQueryCols = {
			MediaStore.Audio.Genres._ID,  MediaStore.Audio.Genres.NAME
		};
	
	private String filter;
	private Object lock = new Object();
	private GenreRow row;
	private long selectedGenreId;
	/**
	 * Column positions, matching the order of cols and of both query projections.
	 */
	private final int _ID = 0;
	private final int GENRE = 1;
	private final int NUMBER = 2;

	
	public GenreCursor(String filter, long selectedGenreId) throws SearchListFragment.InvalidCursorException {
		this.filter = filter;
		this.selectedGenreId = selectedGenreId;
		init();
	}

	private void init() throws SearchListFragment.InvalidCursorException {
    	synchronized (lock) {
    		// Reset so the position stays -1 when the selected genre is not among the results.
    		mPos = -1;
    		String[] params = null;

    		StringBuilder where = new StringBuilder();
    	    where.append("trim(" + MediaStore.Audio.Genres.NAME + ") != ''");
    	    if (filter != null && filter.length() != 0) {
				// Each whitespace-separated word adds its own LIKE, so all words must appear: "hip
				// hop" gives params "%hip%" and "%hop%". A leading space yields an empty first
				// word whose pattern "%%" matches any name.
				String[] words = filter.split("\\s+");
		    	params = new String[words.length];
		    	for (int i = 0; i < words.length; i += 1) {
		    		params[i] = "%" + words[i] + "%";
		    	    where.append(" AND ");
		    	    where.append(MediaStore.Audio.Genres.NAME + " LIKE ?");		    		
		    	}
    	    }
    	    
    	    where.append(" AND "); 
    	    where.append(MediaStore.Audio.Genres._ID + " IN (SELECT DISTINCT genre_id FROM audio_genres_map WHERE " +
    	    							 "audio_id IN (select _id FROM audio_meta WHERE is_music=1");
    	    
    	    String sMusicDirs = AndroidUtil.getMusicDirs();
    	    if (sMusicDirs != null) {
    	    	QuerySelection sel = MusicUtils.getTrackSelection(null, sMusicDirs, null, null);
    	    	where.append(" AND " + sel.where);
				String[] pathParams = sel.params;

				// Filter parameters come first and path parameters after them, matching the order
				// in which their placeholders appear in the where string.
				if (params == null) {
    				params = pathParams;
    			} else {
    				String[] oldParams = params;
    				int paramLen = pathParams.length;
    				int oldParamLen = oldParams.length;
    				params = new String[paramLen + oldParamLen];
    				System.arraycopy(oldParams, 0, params, 0, oldParamLen);
    				System.arraycopy(pathParams, 0, params, oldParamLen, paramLen);
    			}
    		}

			where.append("))");
    	    
    	    Uri uri = MediaStore.Audio.Genres.getContentUri(SdCardHandler.getVolume());
    	    boolean hasGenreSongCount = true;

			// The first attempt includes the member-count subquery; if it returns null, the plain
			// projection is used and every row gets number -1.
			Cursor cur = MusicUtils.query(uri, countQueryCols, where.toString(), params, "name COLLATE UNICODE");
        
			// fall back to a query without the member count
			if (cur == null) {
				cur = MusicUtils.query(uri, baseQueryCols, where.toString(), params, "name COLLATE UNICODE");
				hasGenreSongCount = false;
        	}
        
        // Both queries failing leaves no data, so construction fails and requery reports false.
        if (cur == null) {
          throw new SearchListFragment.InvalidCursorException();
        }

        rows = new ArrayList<GenreRow>(cur.getCount());
        if (cur.moveToFirst()) {
        	int pos = 0;
        	Pattern pat = Pattern.compile("^\\d+$");
        	
        	do {
        		long genreId = cur.getLong(_ID);
        		String sMoodName = cur.getString(GENRE);
        		sMoodName = MusicUtils.checkUnknown(sMoodName, ExplorerRow.UNKNOWN);

    			// skip purely numeric genre names
    			if (pat.matcher(sMoodName).matches()) {
    				// In a do-while, continue jumps to moveToNext without advancing pos, so pos
    				// always equals the row's index in the list.
    				continue;
    			}
        		
        		int number = (hasGenreSongCount) ? cur.getInt(NUMBER) : -1;
        		GenreRow row = new GenreRow((int)genreId, sMoodName, number);
        		rows.add(row);
        		
        		// A match makes this row current, so the cursor starts on the preselected genre.
        		if (selectedGenreId == genreId) {
        			mPos = pos;
        			this.row = row;
        		}
        		
        		pos += 1;
        	} while (cur.moveToNext());
        }
        cur.close();
        
        synchronized (GenreCursor.class) {
        	// Every successful init, including each requery, gives the cursor a new id.
        	id = ++serial;
        }
    	}
	}
    
    public String[] getColumnNames() {
    	return cols;
    }
    
    /**
     * Searches from the last column down; returns -1 for an unknown name.
     */
    public int getColumnIndex(String name) {
    	int i = cols.length-1;
    	int cnt = -1;
    	for (; i >= 0; i -= 1) {
    		if (cols[i].equals(name)) {
    			cnt = i;
    			break;
    		}
    	}
    	return cnt;
    }

	public int getCount() {
    	synchronized (lock) {
    		return rows.size();
    	}
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
    	synchronized (lock) {
    		boolean ret = true;
    		
    		int len = rows.size();
    		if (newPosition >= 0 && newPosition < len) {
    			row = rows.get(newPosition); 
    		} else {
    			log.error("GenreCursor.onMove: invalid newPos " + newPosition + ", size = " + len);
    			ret = false;
    		}
    		return ret;
    	}
	}

	/**
	 * Removes the row at the current position from the in-memory list only, leaving the media
	 * store untouched, and returns true even when the position was invalid.
	 */
	public boolean deleteRow() {
    	synchronized (lock) {
    		if (mPos >= 0 && mPos < rows.size()) {
    			rows.remove(mPos);
    		}
    		return true;
    	}
	}

	/**
	 * Checks that a row is current and that col is one of the three columns; a failure is logged
	 * and the caller returns its default.
	 */
	private boolean checkCol(int col, String func) {
		boolean ret = true;
		if (row == null) {
			log.error(String.format("GenreCursor.%s: null row:\n%s", func, StackTrace.getStackTrace(false)));
			ret = false;
		} else if (col < 0 || col >= cols.length) {
			log.error(String.format("GenreCursor.%s: invalid col index %d, cols length = %d", func, col, cols.length));
			ret = false;
		}
		return ret;
	}
	
	@Override
	public long getLong(int col) {
		long ret = -1;
		if (checkCol(col, "getLong")) {
			synchronized (lock) {
				switch (col) {
					case _ID: ret = row.genreId; break;
					default: {
						log.error("GenreCursor.getLong: unsupported col " + col); 
						break;
					}
				}
			}
		}
		return ret;
	}

	@Override
	public String getString(int col) {
		String ret = null;
		if (checkCol(col, "getString")) {
			synchronized (lock) {
				switch (col) {
					case _ID: ret = Long.toString(row.genreId); break;
					case GENRE: ret = row.genre; break;
					case NUMBER: ret = Integer.toString(row.number); break;
					default: {
						log.error("GenreCursor.getString: unsupported col " + col);
						break;
					}
				}
			}
		}
		return ret;
	}

	@Override
	public short getShort(int col) {
		log.error("GenreCursor.getShort: unsupported col " + col);
		return 0;
	}

	@Override
	public int getInt(int col) {
		int ret = 0;
		if (checkCol(col, "getInt")) {
			synchronized (lock) {
				switch (col) {
					case NUMBER: ret = row.number; break;
					default: {
						log.error("GenreCursor.getInt: unsupported col " + col);
						break;
					}
				}
			}
		}
		return ret;
	}

	@Override
	public float getFloat(int col) {
		log.error("GenreCursor.getFloat: unsupported col " + col);
		return 0;
	}

	@Override
	public double getDouble(int col) {
		log.error("GenreCursor.getDouble: unsupported col " + col);
		return 0;
	}

	@Override
	public boolean isNull(int col) {
		return false;
	}

	@Override
	public boolean requery() {
		try {
			init();
		} catch (Exception ex) {
			log.error("GenreCursor.requery: init failed: " + ex);
			return false;
		}
		return super.requery();
	}

	public int getId() {
		return id;
	}
}
