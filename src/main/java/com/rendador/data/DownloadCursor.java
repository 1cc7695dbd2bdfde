/*
 * Read-only cursor over the user's download tracks, fetched from Server and held in memory as
 * DownloadRow objects. init fetches, sorts and wraps the tracks, places the cursor on the row
 * whose id matches selectedId, and stamps the cursor with a fresh serial id; requery repeats this.
 * onMove swaps the current row, and the typed getters read from it after checkCol validates the
 * column. The row list and current row are guarded by lock, while the serial counter is shared by
 * all instances under the class lock.
 */
package com.rendador.data;

import android.database.AbstractCursor;

import com.pelmevan.util.StackTrace;
import com.rendador.log.Logger;
import com.rendador.ui.data.Track;
import com.rendador.ui.data.TrackList;
import com.rendador.util.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DownloadCursor extends AbstractCursor {
    /**
     * Counter shared by all instances; each init call increments it to give that load a distinct
     * id.
     */
    private static int serial;

    private static Logger log = Logger.getRootLogger();

    public static final int ID = 0;

    public static final int ARTIST = 1;

    public static final int ALBUM = 2;

    public static final int TITLE = 3;

    public static final int DOWNLOAD_URL = 4;

    public static final int PREVIEW_URL = 5;

    private static final String[] cols = new String[] { "_id", "artist",
            "album", "title", "downloadURL", "previewURL" };

    private ArrayList<DownloadRow> rows;

    private DownloadRow row;

    private int id;

    /**
     * True only when every loaded row has a download URL; an empty list counts as unlimited.
     */
    private boolean unlimited;

    private Object lock = new Object(); // guards rows and the current row

    /**
     * Track id to preselect after loading; -1 means none.
     */
    private long selectedId;

    public DownloadCursor(String filter, long selectedId) {
        this.selectedId = selectedId;
        init();
    }

    private void init() {
        synchronized (lock) {
            // Reset before loading, so the cursor sits before the first row unless the selected id
            // is found.
            mPos = -1;
            TrackList tracks = null;
            // Without a library id, or when the server call throws, tracks stays null and the
            // cursor comes out empty.
            if (Server.hasLibId()) {
                try {
                    Server server = Server.getInstance();
                    tracks = server.getDownloadTracks();
                } catch (Exception ex) {
                    log.error("DownloadCursor.init: server error:", ex);
                }
            }
            int num = (tracks == null) ? 0 : tracks.size();
            rows = new ArrayList<DownloadRow>(num);
            unlimited = true;
            int pos = 0;
            if (num != 0) {
                // sort by artist, then album, then title
                Collections.sort(tracks, new Comparator<Track>() {
                    public int compare(Track o1, Track o2) {
                        int ret = o1.getArtist().compareTo(o2.getArtist());
                        if (ret == 0) {
                            ret = o1.getAlbum().compareTo(o2.getAlbum());
                            if (ret == 0) {
                                ret = o1.getTitle().compareTo(o2.getTitle());
                            }
                        }
                        return ret;
                    }
                });
                for (Track track : tracks) {
                    DownloadRow dlrow = new DownloadRow(track);
                    rows.add(dlrow);
                    // Setting mPos and row together places the cursor on the selected track
                    // without going through onMove; if no id matches, row keeps whatever value it
                    // had.
                    if (selectedId != -1 && selectedId == dlrow.id) {
                        mPos = pos;
                        row = dlrow;
                    }
                    // A single row lacking a download URL is enough to make the whole list
                    // limited.
                    if (dlrow.downloadURL == null) {
                        unlimited = false;
                    }
                    pos++;
                }
            }
            synchronized (DownloadCursor.class) {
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
        int ret = -1;
        for (int i = cols.length - 1; i >= 0; i--) {
            if (cols[i].equals(columnName)) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    @Override
    public int getCount() {
        synchronized (lock) {
            return rows.size();
        }
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        boolean ret = true;
        synchronized (lock) {
            int size = rows.size();
            // Out-of-range positions are logged and refused, leaving the previous row current.
            if (newPosition >= 0 && newPosition < size) {
                row = rows.get(newPosition);
            } else {
                log.error("DownloadCursor.onMove: invalid newPos " + newPosition
                        + ", size = " + size);
                ret = false;
            }
        }
        return ret;
    }

    public boolean deleteRow() {
        synchronized (lock) {
            // Removes the row at the current position; an out-of-range position removes nothing,
            // yet true is still returned.
            if (mPos >= 0 && mPos < rows.size()) {
                rows.remove(mPos);
            }
            return true;
        }
    }

    private boolean checkCol(int col, String methodName) {
        boolean ret = true;
        // Fails when no row is current, logging a stack trace, or when col is outside 0..5, since
        // cols has six names.
        if (row != null) {
            if (col < 0 || col >= cols.length) {
                log.error(String.format("DownloadCursor.%s: invalid col index %d, " + "cols length = %d",
                                        methodName, col, cols.length));
                ret = false;
            }
        } else {
            log.error(String.format("DownloadCursor.%s: null row:\n%s",
                    methodName, StackTrace.getStackTrace(false)));
            ret = false;
        }
        return ret;
    }

    @Override
    public long getLong(int col) {
        long ret = -1;
        if (checkCol(col, "getLong")) {
            synchronized (lock) {
                // Only the ID column is numeric; any other valid column logs an error and returns
                // -1.
                if (col == ID) {
                    ret = row.id;
                } else {
                    log.error("DownloadCursor.getLong: unsupported col " + col);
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
                if (col == ID) {
                    // Every column can be read as text, the id included; for example, id 42
                    // becomes "42".
                    ret = Long.toString(row.id);
                } else if (col == ARTIST) {
                    ret = row.artist;
                } else if (col == ALBUM) {
                    ret = row.album;
                } else if (col == TITLE) {
                    ret = row.title;
                } else if (col == DOWNLOAD_URL) {
                    ret = row.downloadURL;
                } else if (col == PREVIEW_URL) {
                    ret = row.previewURL;
                } else {
                    log.error("DownloadCursor.getString: unsupported col " + col);
                }
            }
        }
        return ret;
    }

    @Override
    public int getInt(int col) {
        // These typed getters support no column at all: each one logs and returns zero.
        log.error("DownloadCursor.getInt: unsupported col " + col);
        return 0;
    }

    @Override
    public double getDouble(int col) {
        log.error("DownloadCursor.getDouble: unsupported col " + col);
        return 0.0;
    }

    @Override
    public float getFloat(int col) {
        log.error("DownloadCursor.getFloat: unsupported col " + col);
        return 0.0F;
    }

    @Override
    public short getShort(int col) {
        log.error("DownloadCursor.getShort: unsupported col " + col);
        return 0;
    }

    @Override
    public boolean isNull(int col) {
        return false;
    }

    @Override
    public boolean requery() {
        // Reloads rows from the server before the superclass requery notifies observers, so the
        // new data and a new id are already in place.
        init();
        return super.requery();
    }

    public int getId() {
        // Distinct for each load, including after a requery.
        return id;
    }

    public boolean isUnlimited() {
        return unlimited;
    }
}
