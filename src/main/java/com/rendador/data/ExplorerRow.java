/*
 * Holds one entry of an explorer listing, a directory or a file, with optional media tags, folder
 * and media counts and a thumbnail, plus comparators for sorting such entries. The string
 * constants are key names paired with the fields of the same meaning. A file has its extension
 * split off its name at construction, and the type comparators sort on that extension. Every
 * comparator falls back to a case-insensitive name comparison, so it needs a non-null name.
 */
package com.rendador.data;

import android.graphics.drawable.Drawable;

import java.util.Comparator;
import java.util.Locale;

/**
 * Class for one row in explorer view.
 */
public class ExplorerRow {
    public static final short DIRECTORY	= 1;
    public static final short FILE		= 2;
    public static final short UNKNOWN	= 4;
    
    public static final String _ID = "_id";
    public static final String TYPE = "dir";
    public static final String EXTN = "extn";
    public static final String MODE = "mode";
    public static final String NAME = "name";
    public static final String PATH = "path";
    public static final String SIZE = "size";
    public static final String TIME = "time";
    
    public static final String TITLE = "title";
    public static final String TRACK_NUMBER = "trackNumber";
    public static final String ARTIST = "artist";
    public static final String ALBUM = "album";
    public static final String DURATION = "duration";
    
    public static final String FOLDERS = "folders";
    public static final String AUDIO_FILES = "audioFiles";
    public static final String VIDEO_FILES = "videoFiles";
    
    public static final Comparator<ExplorerRow> NAME_ORDER = new Comparator<ExplorerRow>() {
    	public int compare(ExplorerRow e1, ExplorerRow e2) {
    		return e1.name.compareToIgnoreCase(e2.name);
    	}
    };
    
    public static final Comparator<ExplorerRow> REVERSE_NAME_ORDER = new Comparator<ExplorerRow>() {
    	public int compare(ExplorerRow e1, ExplorerRow e2) {
    		return e2.name.compareToIgnoreCase(e1.name);
    	}
    };
    
    /**
     * Rows with no extension (directories, or files without a dot) sort before any row with one.
     * ret starts at -1 as a marker that both extensions exist, so extensions are compared only
     * then, and equal extensions fall through to name order.
     */
    public static final Comparator<ExplorerRow> TYPE_ORDER = new Comparator<ExplorerRow>() {
      	public int compare(ExplorerRow e1, ExplorerRow e2) {
    		int ret = -1;
    		if (e1.extension == null && e2.extension == null) {
    			ret = 0;
    		} else if (e1.extension == null) {
    			return -1;
    		} else if (e2.extension == null) {
    			return 1;
    		}
    		
    		if (ret == -1) {
    			ret = e1.extension.compareToIgnoreCase(e2.extension);
    		}
    		if (ret == 0) {
    			ret = e1.name.compareToIgnoreCase(e2.name);
    		}
    		return ret;
    	}
    };
    
    /**
     * Mirrors TYPE_ORDER with extension-less rows last and extensions descending, but ties still
     * break by ascending name, so this is not an exact reversal.
     */
    public static final Comparator<ExplorerRow> REVERSE_TYPE_ORDER = new Comparator<ExplorerRow>() {
       	public int compare(ExplorerRow e1, ExplorerRow e2) {
    		int ret = -1;
    		if (e1.extension == null && e2.extension == null) {
    			ret = 0;
    		} else if (e1.extension == null) {
    			return 1;
    		} else if (e2.extension == null) {
    			return -1;
    		}
    		
    		if (ret == -1) {
    			ret = e2.extension.compareToIgnoreCase(e1.extension);
    		}
    		if (ret == 0) {
    			ret = e1.name.compareToIgnoreCase(e2.name);
    		}
    		return ret;
    	}
    };

    /**
     * The difference stays a long and is reduced to its sign instead of being cast to int, which
     * could truncate and flip the sign for large sizes; e.g. sizes 5 and 3 give 2, returned as 1.
     */
    public static final Comparator<ExplorerRow> SIZE_ORDER = new Comparator<ExplorerRow>() {
       	public int compare(ExplorerRow e1, ExplorerRow e2) {
    		long ret = e1.size - e2.size;
    		if (ret == 0) {
    			ret = e1.name.compareToIgnoreCase(e2.name);
    		}
    		return (ret > 0) ? 1 : ((ret < 0) ? -1 : 0);
    	}
    };
    
    /**
     * Only the size operands are swapped; equal sizes still order by ascending name.
     */
    public static final Comparator<ExplorerRow> REVERSE_SIZE_ORDER = new Comparator<ExplorerRow>() {
       	public int compare(ExplorerRow e1, ExplorerRow e2) {
    		long ret = e2.size - e1.size;
    		if (ret == 0) {
    			ret = e1.name.compareToIgnoreCase(e2.name);
    		}
    		return (ret > 0) ? 1 : ((ret < 0) ? -1 : 0);
    	}
    };

    public static final Comparator<ExplorerRow> DATE_ORDER = new Comparator<ExplorerRow>() {
       	public int compare(ExplorerRow e1, ExplorerRow e2) {
    		long ret = e1.time - e2.time;
    		if (ret == 0) {
    			ret = e1.name.compareToIgnoreCase(e2.name);
    		}
    		return (ret > 0) ? 1 : ((ret < 0) ? -1 : 0);
    	}
    };

    public static final Comparator<ExplorerRow> REVERSE_DATE_ORDER = new Comparator<ExplorerRow>() {
       	public int compare(ExplorerRow e1, ExplorerRow e2) {
    		long ret = e2.time - e1.time;
    		if (ret == 0) {
    			ret = e1.name.compareToIgnoreCase(e2.name);
    		}
    		return (ret > 0) ? 1 : ((ret < 0) ? -1 : 0);
    	}
    };
    
    public int id;
    public short type;
    public String extension;
    public int mode;
    public String name;
    public String path;
    public long time;
    public long size;
    
    public String title;
    public int trackNumber;
    public String artist;
    public String album;
    public long duration;
    
    public int folders;
    public int audioFiles;
    public int videoFiles;
    
    public Drawable thumb;

    /**
     * For FILE rows the text after the last dot becomes the lower-cased extension and is cut from
     * the name: "Song.Live.MP3" gives name "Song.Live" and extension "mp3". A name with no dot, or
     * any other type, keeps its full name and a null extension. The counts and track number start
     * at -1.
     */
    public ExplorerRow(String path, String name, long size, long time, 
    		int id, short type, int mode) {
    	String extn = null;
    	
    	if (type == FILE) {
    		int nIndex = name.lastIndexOf('.');
    		if (nIndex != -1) {
    			extn = name.substring(nIndex+1).toLowerCase(Locale.US);
    			name = name.substring(0,nIndex);
    		}   		
    	}
    	
    	this.id = id;
        this.path = path;
        this.name = name;
        this.title = title;
        this.size = size;
        this.extension = extn;
        this.type = type;
        this.time = time;
        
        audioFiles = -1;
        videoFiles = -1;
        folders = -1;
        trackNumber = -1;
        
        this.mode = mode;
    }
    
    /**
     * Drops the string references; name is then null, so a cleaned row must not reach any
     * comparator here, which would throw a NullPointerException.
     */
    public void clean() {
    	extension = null;
    	name = null;
    	path = null;
    	artist = null;
    	album = null;
    }

    @Override
	public String toString() {
    	// Concatenates without separators; null fields appear as the text "null".
    	return extension + path + name + artist + album;
    }
}
