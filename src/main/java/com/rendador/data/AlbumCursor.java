/*
 * Presents the music albums as an Android Cursor that is built in memory from the MediaStore track
 * table, not from its album table. init queries one row per music track, optionally narrowed by
 * search words, the music folders and an artist id. It sorts the tracks so that each album's
 * tracks sit together, then folds each run of the same artist and album into one AlbumRow with a
 * song count. With the album_dirs preference on, tracks of one album by several artists merge into
 * a single various-artists row when their folder holds no other album. The getters read the
 * current row under a lock, and requery runs init again.
 */
package com.rendador.data;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;

import com.pelmevan.util.StackTrace;
import com.rendador.RendaDorApp;
import com.rendador.android.AndroidUtil;
import com.rendador.android.SdCardHandler;
import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.music.MusicUtils;
import com.rendador.ui.SearchListFragment;
import com.rendador.ui.data.QuerySelection;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class AlbumCursor extends AbstractCursor {
    /**
     * Guards rows, curRow and mPos across init, moves, deletions and the getters.
     */
    private Object lock = new Object();
    /**
     * Columns fetched from the track table; _ID through DATA, ALBUM_KEY and ARTIST_KEY index into
     * this array.
     */
    private String[] queryCols = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.ALBUM_KEY,
            MediaStore.Audio.Media.ARTIST_KEY,
    };
    /**
     * Columns this cursor reports. getColumnNames returns this array and getColumnIndex searches
     * it, while NUM_SONGS, ALBUM_ART and VARIOUS index into it.
     */
    private String[] cols = new String[] {
            MediaStore.Audio.Albums._ID, 
            MediaStore.Audio.Albums.ALBUM_ID, 
            MediaStore.Audio.Albums.ALBUM, 
            MediaStore.Audio.Albums.ARTIST_ID, 
            MediaStore.Audio.Albums.ARTIST, 
            MediaStore.Audio.Albums.NUMBER_OF_SONGS,
            MediaStore.Audio.Albums.ALBUM_ART,
            
            // Custom columns
            COL_VARIOUS,
    };
    public static final String COL_VARIOUS = "various";

    /**
     * _ID to ARTIST have the same position in both arrays, so they serve the query and the getters
     * alike.
     */
    private static final int _ID = 0;
    private static final int ALBUM_ID = 1;
    private static final int ALBUM = 2;
    private static final int ARTIST_ID = 3;
    private static final int ARTIST = 4;
    private static final int DATA = 5;
    private static final int ALBUM_KEY = 6;
    private static final int ARTIST_KEY = 7;


    /**
     * Same value as DATA in queryCols, but in cols it is the song count column.
     */
    private static final int NUM_SONGS = 5;
    private static final int ALBUM_ART = 6; // index into cols, same value as ALBUM_KEY in queryCols
    private static final int VARIOUS = 7; // index into cols, same value as ARTIST_KEY in queryCols

    private String filter;
    private ArrayList<AlbumRow> rows;
    private AlbumRow curRow;
    /**
     * 0 means no artist restriction.
     */
    private long artistIdFilter;
    private int id;
    /**
     * Class-wide counter behind id. Each completed init takes the next value, so a new id marks a
     * rebuilt row list.
     */
    private static int serial;
    /**
     * Combined artist-album id to position on after init; 0 means none.
     */
    private long selectedAlbumId;
    private Context context;
    private static Logger log = Logger.getRootLogger();
    
    public AlbumCursor(String filter, long artistIdFilter, long selectedAlbumId)
            throws SearchListFragment.InvalidCursorException {
        this.filter = filter;
        this.artistIdFilter = artistIdFilter;
        this.selectedAlbumId = selectedAlbumId;
        this.context = RendaDorApp.getInstance();
        init();
    }

    private void init() throws SearchListFragment.InvalidCursorException {
    	
    	// Folder-based various-artists merging stays on unless the preference turns it off.
    	boolean albumDirs = AndroidUtil.getBooleanPref(null, "album_dirs", true);
    	
    	synchronized(lock) {
            // Reset first, so the cursor is unpositioned unless the selected album is found below.
            mPos = -1;
            StringBuilder where = new StringBuilder("is_music=1");
            String[] wildcards = null;

            // Each search word adds one ARTIST||ALBUM LIKE condition bound to the word wrapped in
            // percent signs. So "abbey road" needs both %abbey% and %road% somewhere in the joined
            // artist and album text.
            if (filter != null && filter.length() != 0) {
                // every search word must match the concatenated artist and album
                String[] tokens = filter.split("\\s+");
                wildcards = new String[tokens.length];
                Collator col = Collator.getInstance();
                col.setStrength(Collator.PRIMARY);
                for (int i = 0; i < tokens.length; i++) {
                    wildcards[i] = '%' + tokens[i] + '%';
                    where.append(" AND ");
                    where.append(MediaStore.Audio.Albums.ARTIST + "||");
                    where.append(MediaStore.Audio.Albums.ALBUM + " LIKE ?");
                }
            }

            //append the music dir
            String mscDirs = AndroidUtil.getMusicDirs();
            if(mscDirs != null) {
                QuerySelection query = MusicUtils.getTrackSelection(null,mscDirs,null, null);
                where.append(" AND " + query.where);

                // The folder parameters go after the search-word parameters because their
                // conditions were appended later, and placeholders bind in order.
                String[] dirParams = query.params;
                if (wildcards == null) {
                    wildcards = dirParams;
                }
                else {
                    String[] params = new String[wildcards.length + dirParams.length];
                    System.arraycopy(wildcards, 0, params, 0, wildcards.length);
                    System.arraycopy(dirParams, 0, params, wildcards.length, dirParams.length);
                    wildcards = params;
                }
            }
                        			
            // artist id filter 
            if (this.artistIdFilter != 0) {
                where.append(" AND " + MediaStore.Audio.Media.ARTIST_ID + "=" + this.artistIdFilter);
            }

            String s = where.toString();
            if (s.startsWith(" AND ")) {
                s = s.substring(5);
            }
            // The query reads the track table, so c holds one row per track, not one per album.
            Cursor c = MusicUtils.query(MediaStore.Audio.Media.getContentUri(SdCardHandler.getVolume()),
                    queryCols, s, wildcards, null);
            
            // A null cursor is reported as InvalidCursorException, and the existing row list is
            // left untouched.
            if (c == null) {
                throw new SearchListFragment.InvalidCursorException();
            }
            
            if (c.getCount() != 0) {
                ArrayList<AlbumRow> rows = new ArrayList<AlbumRow>(c.getCount());
                c.moveToFirst();
                do { 
                    // Every track starts as a provisional row with one song, no album art and no
                    // various flag. Null keys and names become empty strings, so the sort below
                    // never meets null.
                    rows.add(new AlbumRow(-1, 
                            c.getLong(ARTIST_ID), 
                            c.getLong(ALBUM_ID), 
                            nonull(c.getString(ARTIST_KEY)),
                            nonull(c.getString(ALBUM_KEY)),
                            nonull(c.getString(ARTIST)), 
                            nonull(c.getString(ALBUM)), 
                            c.getString(DATA),
                            1, 
                            null,
                            0));
                } while (c.moveToNext());
                c.close();
                
         
                // Orders rows by album key, then album name, then artist key, then artist name.
                // This keeps each album's tracks together, with each artist's tracks grouped
                // inside the album, and both loops below depend on that adjacency. A null at any
                // level counts as equal and defers to the next level.
                Collections.sort(rows, new Comparator<AlbumRow>() {
                    public int compare(AlbumRow a1, AlbumRow a2) {
                        String k1 = a1.albumKey;
                        String k2 = a2.albumKey;
                        int res = 0;
                        if (k1 == null || k2 == null) {
                        }
                        else {
                            res = k1.compareTo(k2);
                        }
                        
                        if (res == 0) {
                            k1 = a1.album;
                            k2 = a2.album;
                            if (k1 == null || k2 == null) {
                            }
                            else {
                                res = k1.compareTo(k2);
                            }
                            if (res == 0) {
                                k1 = a1.artistKey;
                                k2 = a2.artistKey;
                                if (k1 == null || k2 == null) {
                                }
                                else {
                                    res = k1.compareTo(k2);
                                                                
                                }
                                if (res == 0) {
                                    k1 = a1.artist;
                                    k2 = a2.artist;
                                    if (k1 == null || k2 == null) {
                                    }
                                    else {
                                        res = k1.compareTo(k2);
                                    }
                                }
                            }
                        }
                        return res;
                    }
                });
                
                
                // Maps each folder to theone when only one album run starts there, and to
                // multiples when more than one does.
                HashMap<String, Integer> allAlbums = new HashMap<String, Integer>();
                Integer theone = 1;
                Integer multiples = 2;
                char dirSep = File.separatorChar;
                
                if (albumDirs) {
    		        long lastAlbumId = -1;
    		        
    		        // preprocess locations so we can decide to show sub-folder albums under folder
                    for (AlbumRow a : rows) {
                        // Only the first row of each run of the same album id is counted, so a
                        // folder holding 12 tracks of one album still maps to theone.
                        long albumId = a.albumId;
                        if (albumId != lastAlbumId) {
                            lastAlbumId = albumId;
                            String location = a.location;
                            if (location != null) {
                                // The folder is the location up to its last separator:
                                // /music/Hits/01.mp3 gives /music/Hits.
                                String loc = a.location.substring(0, location.lastIndexOf(dirSep));
                                Integer twoPlus = allAlbums.get(loc);
                                if (twoPlus == null) {
                                    allAlbums.put(loc, theone);
                                }
                                else {
                                    allAlbums.put(loc, multiples);
                                }
                            }
                        }
                    }
                }
                ArrayList<AlbumRow> albumRows = new ArrayList<AlbumRow>(128);
                int position = 0;
                long lastId = -1;
                long count = -1;
                long artistid = -1;
                long albumid = -1;
                long infoId = -1;
                int albumSongs = 1;
                long lastInfoId = -1;

                AlbumRow curAlbum = null;
                boolean va = false;

                for (AlbumRow a : rows) {
                    artistid  = a.artistId;
                    albumid = a.albumId;
                    // Combined artist-album id; it becomes the _ID of the grouped row.
                    infoId = MusicUtils.genArtistAlbumId((int)artistid, (int)albumid);
                    
                    if (infoId != lastInfoId) {
                        if (albumDirs) {
            	            // Handles a track with the previous run's album id but a different
            	            // artist. Worked through: album 7 in /music/Hits has tracks by A, A,
            	            // B, and the first two form one row by A. B's track then finds its
            	            // folder mapped to theone, takes A's infoId and sets va, so the row
            	            // ends with 3 songs and various artists.
            	            if (albumid == lastId) {
            	                String folder = a.location.substring(0, a.location.lastIndexOf(dirSep));
            	                // The identity comparison works because the map stores this same
            	                // theone object.
            	                if (allAlbums.get(folder) == theone) {
            	                    // folder holds a single album: merge into the previous row as various artists
            	                    infoId = lastInfoId;
            	                    va = true;
            	                }
            	            }
            	            else {
            	                lastId = albumid;
            	            }
                        }
                    }
                    // A new combined id closes the previous group: its song count and va flag are
                    // written before the next group starts, then va is cleared.
                    if (infoId != lastInfoId) {
                        if (curAlbum != null) {
                            count = albumSongs;
                            updateRow(curAlbum, (int)count, va);
                            va = false;
                        }
                        curAlbum = a;
                        a.artistAlbumId = infoId;
                        // Dropping these fields is safe because later iterations read only the
                        // location and keys of their own row.
                        a.clean();
                        albumRows.add(a);
                        lastInfoId = infoId;
                        albumSongs = 1;
                        // Positions the cursor on the selected album, using its index in the
                        // grouped list rather than in the track list.
                        if (selectedAlbumId != 0 && selectedAlbumId == infoId) {
                            mPos = position;
                            this.curRow = a;
                        }
                        position++;
                    }
                    else {
                        albumSongs++;
                    }
                }

                // Finishes the last group, which no later change of id would close.
                if (curAlbum != null) {
                    count = albumSongs;
                    updateRow(curAlbum, (int)count, va);
                }
                this.rows = albumRows;
            }
            else {
                // Assigns the field, because the local list declared above is out of scope here.
                rows = new ArrayList<AlbumRow>(0);
                c.close();
            }
            // serial is static, so it is bumped under the class lock instead of the instance lock.
            synchronized(AlbumCursor.class) {
                this.id = ++serial;
            }
    	}
    }
    
    private String nonull(String s) {
        return (s == null) ? "" : s;
    }

    /**
     * Stores the group's song count. For a merged group it also replaces the artist with the
     * localized various-artists text and sets the flag column to 1.
     */
    private void updateRow(AlbumRow row, int count, boolean va) {
        row.numSongs = count;
        if (va) {
            row.artist = context.getString(R.string.various_artists);
            row.various = 1;
        }
    }


    public String[] getColumnNames() {
        return cols;
    }

    /**
     * Searches cols from the end and returns -1 for an unknown name; COL_VARIOUS gives 7.
     */
    public int getColumnIndex(String colName) {
        int ret = -1;
        for (int i=cols.length-1;i>=0;i--) {
            if (cols[i].equals(colName)) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    public int getCount() {
    	synchronized(lock) {
            return rows.size();
    	}
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        boolean ret = true;
    	synchronized(lock) {
            int size = rows.size();
            if (newPosition >= 0 && newPosition < size) {
                curRow = rows.get(newPosition);
            }
            else {
                log.error("AlbumCursor.onMove: invalid newPos " + newPosition + ", size = " + size);
                ret = false;
            }
    	}
        return ret;
    }

    /**
     * Deletes the row at the current position from the list
     * 
     * @return always true
     */
    public boolean deleteRow() {
        // Removes the row from this in-memory list only. mPos stays where it is, so the following
        // row slides into the current position, while curRow still refers to the removed row until
        // the next move.
        synchronized (lock) {
            if(mPos >= 0 && mPos < rows.size()) {
                rows.remove(mPos);
            }
        }
        return true;
    }


    
    /**
     * Requires a current row and a column index from 0 to 7. Otherwise it logs, adding a stack
     * trace when no row is current, and the calling getter returns its fallback value.
     */
    private boolean checkCol(int col, String tag) {
        boolean ret = true;
        if (curRow != null) {
            if (col < 0 || col >= cols.length) {
                log.error(String.format("AlbumCursor.%s: invalid col index %d, cols length = %d", tag, col, cols.length));
                ret = false;
            }
        }
        else {
            log.error(String.format("AlbumCursor.%s: null row:\n%s", tag, StackTrace.getStackTrace(false)));
            ret = false;
        }
        return ret;
    }
    
    @Override
    public long getLong(int col) {
        // Only _ID, ARTIST_ID and ALBUM_ID hold longs, and any other column returns -1. _ID gives
        // the combined artist-album id, not a MediaStore id.
        long ret = -1;
        if (checkCol(col, "getLong")) {
            synchronized(lock) {
                if (col == _ID) {
                    ret = curRow.artistAlbumId;
                }
                else if (col == ARTIST_ID) {
                    ret = curRow.artistId;
                }
                else if (col == ALBUM_ID) {
                    ret = curRow.albumId;
                }
                else {
                    log.error("AlbumCursor.getLong: unsupported col " + col);
                }
            }
        }
        return ret;
    }

    @Override
    public String getString(int col) {
        // Supports the three id columns, ARTIST, ALBUM and ALBUM_ART; any other column returns
        // null. ALBUM_ART is null for every row that init builds.
        String ret = null;
        if (checkCol(col, "getString")) {
            synchronized(lock) {
                if (col == _ID) {
                    ret = Long.toString(curRow.artistAlbumId);
                }
                else if (col == ARTIST_ID) {
                    ret = Long.toString(curRow.artistId);
                }
                else if (col == ALBUM_ID) {
                    ret = Long.toString(curRow.albumId);
                }
                else if (col == ARTIST) {
                    ret = curRow.artist;
                }
                else if (col == ALBUM) {
                    ret = curRow.album;
                }
                else if (col == ALBUM_ART) {
                    ret = curRow.albumArt;
                }
                else {
                    log.error("AlbumCursor.getString: unsupported col " + col);
                }
            }
        }
        return ret;
    }

    @Override
    public int getInt(int col) {
        // Only NUM_SONGS and VARIOUS are ints. The ids must be read with getLong, because getInt
        // returns -1 for them.
        int ret = -1;
        if (checkCol(col, "getInt")) {
            synchronized(lock) {
                if (col == NUM_SONGS) {
                    ret = curRow.numSongs;
                }
                else if (col == VARIOUS) {
                    ret = curRow.various; // use as a flag, different than NUM_SONGS
                }
                else {
                    log.error("AlbumCursor.getInt: unsupported col " + col);
                }
            }
        }
        return ret;
    }

    @Override
    public double getDouble(int col) {
        // No column holds a floating or short value, so these getters log and return 0.
        log.error("AlbumCursor.getDouble: unsupported col " + col);
        return 0;
    }
    
    @Override
    public float getFloat(int col) {
        log.error("AlbumCursor.getFloat: unsupported col " + col);
        return 0;
    }
    
    @Override
    public short getShort(int col) {
        log.error("AlbumCursor.getShort: unsupported col " + col);
        return 0;
    }

    @Override
    public boolean isNull(int col) {
        // Reports false for every column, including the null album art.
        return false;
    }

    @Override
    public boolean requery() {
        // Rebuilds the rows before the base class runs its own requery handling. If init fails,
        // the old rows stay and false is returned, but mPos has already been reset to -1.
        try {
            init();
        } catch (Exception e) {
            log.error("AlbumCursor.requery: init failed: " + e);
            return false;
        }
        return super.requery();
    }
    
    /**
     * Reads curRow without taking the lock, and returns null when no row is current.
     */
    public Drawable getThumb() {
        Drawable d;
        if (curRow != null) {
            d = curRow.thumb;
        }
        else {
            d = null;
            log.error("AlbumCursor.getThumb: null row:\n" + StackTrace.getStackTrace(false));
        }
        return d;
    }

    /**
     * Stores a thumbnail by list position instead of on the current row, so rows other than the
     * one under the cursor can receive one.
     */
    public void setThumb(int pos, Drawable d) {
        synchronized(lock) {
            if (pos >= 0 && pos < rows.size()) {
                AlbumRow a = rows.get(pos);
                a.thumb = d;
            }
            else {
                log.error("AlbumCursor.setThumb: pos = " + pos + ", size = " + rows.size());
            }
        }
    }
    
    /**
     * Serial of the latest completed build; two differing values mean the rows were rebuilt in
     * between.
     */
    public int getId() {
        return id;
    }
}
