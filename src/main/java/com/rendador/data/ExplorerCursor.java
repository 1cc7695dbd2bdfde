/*
 * Presents a caller-supplied list of file-browser entries as a cursor, keeping only entries whose
 * name contains the filter text, ignoring case. init rebuilds the visible rows from that list,
 * records where the first file entry sits and takes a new serial id; requery repeats this, so
 * changes made to the list show up. Moves made through AbstractCursor arrive in onMove, which sets
 * the current row that the getters read. The row list and the current row share one lock.
 */
package com.rendador.data;

import android.database.AbstractCursor;
import android.graphics.drawable.Drawable;
import android.provider.BaseColumns;

import com.pelmevan.util.StackTrace;
import com.rendador.log.Logger;

import java.util.ArrayList;

public class ExplorerCursor extends AbstractCursor {
	private static Logger log = Logger.getRootLogger();

	private static final int _ID = 0;

	private static final int PATH = 1;

	private static final int NAME = 2;

	private static final int ARTIST = 3;

	private static final int ALBUM = 4;

	private static final int SIZE = 5;

	private static final int EXTN = 6;

	private static final int DIR = 7;

	private static final int TIME = 8;

	private static final int DURATION = 9;

	private static final int MODE = 10;

	private static final int AUDIO_FILES = 11;

	private static final int VIDEO_FILES = 12;

	private static final int FOLDERS = 13;

	private static final int TRACK_NUMBER = 14;

	private static final int TITLE = 15;

	private Object lock = new Object();

	/**
	 * The name at position i belongs to the index constant whose value is i; getColumnIndex
	 * searches this array.
	 */
	private String[] cols = { BaseColumns._ID, "path", "name", "artist",
			"album", "size", "extn", "dir", "time", "duration", "mode",
			"audioFiles", "videoFiles", "folders", "trackNumber", "title", };

	private ArrayList<ExplorerRow> rows;

	private ExplorerRow curRow;

	private String filter;

	/**
	 * Stays -1 when no entry has type 2.
	 */
	private int fileIndex;
	
	private String dir;
	
	private static int serial = 0;

	private int id;
	
	/**
	 * Source list; rows holds references to its entries, so a change to an entry shows through
	 * both.
	 */
	private ArrayList<ExplorerRow> directoryList;

	public ExplorerCursor(String filter, ArrayList<ExplorerRow> directoryList,
			String dir) {
		this.filter = filter;
		this.directoryList = directoryList;
		this.dir = dir;
		init();
	}

	
	private void init() {
		synchronized (lock) {
			mPos = -1;

			rows = new ArrayList<ExplorerRow>();
			fileIndex = -1;
			// Both sides are lower-cased, so the match ignores case; an empty filter counts as no
			// filter.
			String mfilter = ((filter != null && filter.length() != 0) ? filter
					.toLowerCase()
					: null);
			
			int index = 0;
			for (ExplorerRow r : directoryList) {				
				if (mfilter != null) {
					if (r.name.toLowerCase().contains(mfilter)) {
						rows.add(r);
					}
					// Here index advances before the type check and counts every entry, matched or
					// not, so a file at list position 3 gives fileIndex 4.
					index++;
					if(fileIndex == -1) {
						// type 2 marks a file entry
						if(r.type == 2) {
							fileIndex = index; 
						}
					}
				} else {
					rows.add(r);
					
					if(fileIndex == -1) {
						// Without a filter, index is checked before it advances, so two folders
						// followed by a file give fileIndex 2.
						if(r.type == 2) {
							fileIndex = index; 
						}
					}
					index++;

				}
			}
			synchronized (ExplorerCursor.class) {
				// Shared by all instances and bumped under the class lock, so each build gets a
				// new id.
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
		// Searches from the end; when nothing matches, the loop leaves i at -1.
		for (i = cols.length-1; i >=0; i--) {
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
		synchronized (lock) {
			int size = rows.size();
			// An out-of-range target returns false and leaves the current row unchanged.
			if ((newPosition < 0) || (newPosition >= size)) {
				log.error("ExplorerCursor.onMove: invalid newPos "
						+ newPosition + ", size = " + size);
				return false;
			} else {
				curRow = rows.get(newPosition);
				return true;
			}
		}
	}

	public boolean deleteRow() {
		synchronized (lock) {
			// Removes the entry only from the visible rows, not from directoryList, so a requery
			// brings it back; the current row stays the removed entry.
			if (mPos >= 0 && mPos < rows.size()) {
				rows.remove(mPos);
			}
		}
		return true;
	}

	private boolean checkCol(int column, String method) {
		boolean retval = true;
		// Every getter depends on this check: false means no current row or a column outside 0 to
		// 15, and the getter then returns its default.
		if (curRow != null) {
			if (column < 0 || column >= cols.length) {
				log
						.error(String
								.format(
										"ExplorerCursor.%s: invalid col index %d, cols length = %d",
										method, column, cols.length));
				retval = false;
			}
		} else {
			log.error(String.format("ExplorerCursor.%s: null row:\n%s", method,
					StackTrace.getStackTrace(false)));
			retval = false;
		}
		return retval;
	}

	@Override
	public long getLong(int column) {
		long retval = -1;
		if (checkCol(column, "getLong")) {
			synchronized (lock) {
				// Size, time, duration and id are served as longs; any other column logs and gives
				// -1.
				if (column == SIZE) {
					retval = curRow.size;
				} else if (column == TIME) {
					retval = curRow.time;
				} else if (column == DURATION) {
					retval = curRow.duration;
				} else if (column == _ID) {
					retval = curRow.id;
				} else {
					log.error("ExplorerCursor.getLong: unsupported col "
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
				if (column == PATH) {
					retval = curRow.path;
				} else if (column == NAME) {
					retval = curRow.name;
				} else if (column == EXTN) {
					retval = curRow.extension;
				} else if (column == _ID) {
					retval = Integer.toString(curRow.id);
				} else if (column == DIR) {
					// The entry type is served as text under the dir column.
					retval = Short.toString(curRow.type);
				} else if (column == SIZE) {
					retval = Long.toString(curRow.size);
				} else if (column == ALBUM) {
					retval = curRow.album;
				} else if (column == TITLE) {
					retval = curRow.title;
				} else if (column == ARTIST) {
					retval = curRow.artist;
				} else {
					log.error("ExplorerCursor.getString: unsupported col "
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
				// Id, file and folder counts, mode and track number are served as ints; any other
				// column gives -1.
				if (column == _ID) {
					retval = curRow.id;
				} else if (column == AUDIO_FILES) {
					retval = curRow.audioFiles;
				} else if (column == VIDEO_FILES) {
					retval = curRow.videoFiles;
				} else if (column == MODE) {
					retval = curRow.mode;
				} else if (column == FOLDERS) {
					retval = curRow.folders;
				} else if (column == TRACK_NUMBER) {
					retval = curRow.trackNumber;
				} else {
					log.error("ExplorerCursor.getInt: unsupported col " + column);
				}
			}
		}
		return retval;
	}

	@Override
	public double getDouble(int column) {
		log.error("ExplorerCursor.getDouble: unsupported col " + column);
		return 0;
	}

	@Override
	public float getFloat(int column) {
		log.error("ExplorerCursor.getFloat: unsupported col " + column);
		return 0;
	}

	@Override
	public short getShort(int column) {
		short retval = -1;
		if (checkCol(column, "getShort")) {
			synchronized (lock) {
				// Only the dir column, holding the entry type, is served as a short; any other
				// column gives -1.
				if (column == DIR) {
					retval = curRow.type;
				} else {
					log.error("ExplorerCursor.getInt: unsupported col " + column);
				}
			}
		}
		return retval;
	}

	@Override
	public boolean isNull(int column) {
		return false;
	}

	@Override
	public boolean requery() {
		// Filters the same directoryList again, so entries added, removed or changed there show
		// up.
		init();
		return super.requery();
	}

	public ExplorerRow getCurRow() {
		// Null until the first successful move.
		return curRow;
	}

	public Drawable getThumb() {
		Drawable thumb = null;
		if (curRow != null) {
			thumb = curRow.thumb;
		} else {
			log.error("ExplorerCursor.getThumb: null row:\n"
					+ StackTrace.getStackTrace(false));
		}
		return thumb;
	}

	public int getId() {
		return id;
	}

	public int getFileIndex() {
		// Value from the most recent init.
		return fileIndex;
	}

	public String getDir() {
		return dir;
	}
	
	public void clear() {
		synchronized (lock) {
			// Empties only the visible rows; curRow and directoryList stay as they are, and
			// requery refills the rows.
			rows.clear();
		}
	}
	
	
}
