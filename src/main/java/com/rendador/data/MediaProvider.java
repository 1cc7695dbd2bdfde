/*
 * Android content provider that keeps audio track metadata in SQLite, storing each artist, album,
 * genre and directory name once in a lookup table that audio rows reference by id. insert turns
 * incoming names into ids through getId, which matches a row by Adler-32 checksum plus exact text
 * and creates it when absent. It then updates the row already stored for that file location or
 * inserts a new one. Reads use a view joining audio with album, artist and genre, or read the
 * directory table directly; update and delete touch audio rows only. Writes share one static lock,
 * and writeDb dumps every table as delimited text.
 */
package com.rendador.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.rendador.RendaDorApp;
import com.rendador.basic.R;
import com.rendador.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.zip.Adler32;

/**
 * The platform calls onCreate before any query, insert, update or delete reaches this provider, so
 * dbHelper and unknownAlbum are set by the time those run.
 */
public class MediaProvider extends ContentProvider 
{
    //<About>
    // This class creates an SQLite database for media files' metadata information.
    // It also provides access to a media metadata database from other clients.
    //</About>

	//<Fields>
	// Main logger object.
	private final static Logger log = Logger.getRootLogger();

	// Authority of this content provider (keep the same as in AndroidManifest.xml).
	public final static String AUTHORITY = "com.rendador.media";
	
	// Name of the SQLite database.
    private static final String DATABASE_NAME = "mzmedia.db";
    
    // Version of the SQLite database.
    // Whenever schema is changed this value needs to be increased.
    private static final int DATABASE_VERSION = 10;

    // Names of tables inside the database.  
    private static final String TABLE_AUDIO = "audio";
    /**
     * Album rows also carry an artist id, so the same album title under two artists gives two
     * rows.
     */
    private static final String TABLE_ALBUM = "album";
    private static final String TABLE_ARTIST = "artist";
    private static final String TABLE_GENRE = "genre";
    /**
     * Directory rows are created only by insert, from the parent path of each track's location;
     * update and delete never reach this table.
     */
    private static final String TABLE_DIR = "dir";
    
    // Name of the audio view (table + artist + album + genre tables).
    private static final String VIEW_AUDIO = "audio_view";
    
    // Unknown IDs.
    private static final long UNKNOWN_ALBUM_ID = 1;
    /**
     * These ids rely on the seed rows written by DatabaseHelper.onCreate being the first inserts
     * into fresh AUTOINCREMENT tables, which get id 1; insert uses them without any lookup.
     */
    private static final long UNKNOWN_ARTIST_ID = 1;
    private static final long UNKNOWN_GENRE_ID = 1;

    // This object is used to synchronize access to the database.
    private static final Object lock = new Object();
    
    // URI match codes.
    private static final int URI_AUDIO = 1;
    private static final int URI_AUDIO_ID = 2;
    private static final int URI_DIR = 3;
    private static final int URI_DIR_ID = 4;

    /**
     * Shared by every getHash call, which resets it first so each checksum covers exactly one
     * string.
     */
    private static Adler32 cksum = new Adler32();
    
    // Matcher object used to match URIs.
    private static final UriMatcher uriMatcher;
    static {
        // The '#' patterns match only numeric segments, so the id taken from path segment 1 in
        // query, update and delete is digits when it is spliced into SQL.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "audio", URI_AUDIO);
        uriMatcher.addURI(AUTHORITY, "audio/#", URI_AUDIO_ID);
        uriMatcher.addURI(AUTHORITY, "dir", URI_DIR);
        uriMatcher.addURI(AUTHORITY, "dir/#", URI_DIR_ID);
    }
	
	// Databse helper.
	private DatabaseHelper dbHelper;
	
	private Context context;
	private Resources res;
	/**
	 * Name given to a missing album title; with a known artist it becomes that artist's own album
	 * row, see insert.
	 */
	private String unknownAlbum;
	//</Fields>
	
	//<Methods>
	public boolean onCreate() 
	{
        context = getContext();
        res = context.getResources();
        // Creating the helper does not open the database; the file is opened, and built if new, on
        // the first getReadableDatabase or getWritableDatabase call.
        dbHelper = new DatabaseHelper(context);
		
		unknownAlbum = res.getString(R.string.unknown_album_name);
        return true;
	}

	public Cursor query(Uri uri, String[] projection, String selection, 
			            String[] selectionArgs, String sortOrder) 
	{
	    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
	    // Each match picks a table; the ID forms add an _id test, and the caller's selection is
	    // still applied on top by qb.query.
	    switch (uriMatcher.match(uri)) {
		    case URI_AUDIO_ID:
		        qb.setTables(VIEW_AUDIO);
		        qb.appendWhere(Audio._ID + '=' + uri.getPathSegments().get(1));
		        break;
		
		    case URI_AUDIO:
		        qb.setTables(VIEW_AUDIO);
		        break;

		    case URI_DIR_ID:
		        qb.setTables(TABLE_DIR);
		        qb.appendWhere(Directory._ID + '=' + uri.getPathSegments().get(1));
		        break;
		        
		    case URI_DIR:
		        qb.setTables(TABLE_DIR);
		        break;

	        default: throw new IllegalArgumentException("Invalid URI " + uri);
	    }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
	    Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	    // Registering the request URI lets observers learn of later changes announced by
	    // notifyChange in insert, update and delete.
	    cursor.setNotificationUri(getContext().getContentResolver(), uri);
	    return cursor;
	}
	
	public String getType(Uri uri) 
	{
        // No MIME type is reported for any URI.
        return null;
	}

	public Uri insert(Uri uri, ContentValues initialValues) 
	{
        Uri retUri = null;
        
        // Only the plain audio URI accepts inserts; these checks sit before the try, so their
        // IllegalArgumentException reaches the caller directly.
        if (uriMatcher.match(uri) != URI_AUDIO) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (initialValues == null) {
            throw new IllegalArgumentException("Null values");
        }
        // Get writable database.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The lock spans lookup and insert so two callers cannot both miss the same name and
        // create it twice; the nested update call takes it again, which Java monitors allow.
        synchronized (lock) {
            try {
                // Get ID of the artist.
                long artistId;
                String artist = initialValues.getAsString(Audio.ARTIST);
                // Missing or placeholder artist names map straight to the seeded row 1 without a
                // lookup.
                if (unknown(artist)) {
                    artistId = UNKNOWN_ARTIST_ID;
                }
                else {
                    artistId = getId(db, TABLE_ARTIST, Audio.ARTIST, artist, -1, true);
                }
                // The audio table has no artist column; a track reaches its artist only through
                // its album's artist_id.
                initialValues.remove(Audio.ARTIST);
                
                long albumId = -1;
                String album = initialValues.getAsString(Audio.ALBUM);
                // An untitled track goes to seeded album 1 only when the artist is unknown too;
                // for a known artist, say id 5, the placeholder name is looked up or created with
                // artist_id 5, giving each artist its own untitled album.
                if (unknown(album)) {
                    album = unknownAlbum;
                    if (artistId == UNKNOWN_ARTIST_ID) {
                    	albumId = UNKNOWN_ALBUM_ID;
                    }
                }
                // Get album ID.
                if (albumId == -1) {
                    albumId = getId(db, TABLE_ALBUM, Audio.ALBUM, album, artistId, true);
                }
                // Replace album with album ID in main entry.
                initialValues.put(Audio.ALBUM_ID, albumId);
                initialValues.remove(Audio.ALBUM);
                
                // Get ID of the genre.
                long genreId;
                String genre = initialValues.getAsString(Audio.GENRE);
                if (unknown(genre)) {
                    genreId = UNKNOWN_GENRE_ID;
                }
                else {
                    genreId = getId(db, TABLE_GENRE, Audio.GENRE, genre, -1, true);
                }
                // Replace genre with genre ID in main entry.
                initialValues.put(Audio.GENRE_ID, genreId);
                initialValues.remove(Audio.GENRE);
                
                // Location is the duplicate key; this throw and any failure below happen inside
                // the try, so the caller sees SQLException instead.
                String loc = initialValues.getAsString(Audio.LOCATION);
                if (loc == null) {
                    throw new IllegalArgumentException("No location value");
                }
                // Check for duplicate.
                long audioId = getId(db, TABLE_AUDIO, Audio.LOCATION, loc, -1, false);
                // A track already stored at this location has its values rewritten in place and
                // keeps its id; hash and dir_id are not set on this path.
                if (audioId != -1) {
                    retUri = ContentUris.withAppendedId(Audio.CONTENT_URI, audioId);
                    update(retUri, initialValues, null, null);
                    return retUri;
                }
                // The audio row's hash is the checksum of its location, matching the hash lookup
                // getId did just above.
                String hash = getHash(loc);
                initialValues.put(Audio.HASH, hash);
                // The directory is the text before the last separator: /sdcard/music/a.mp3 gives
                // /sdcard/music, /a.mp3 gives the root /, and a.mp3 with no separator is rejected.
                int i = loc.lastIndexOf(File.separatorChar);
                if (i == -1) {
                    log.error("MediaProvider.insert: bad location " + loc);
                    throw new IllegalArgumentException("Bad location path");
                }
                String dir = (i == 0) ? File.separator : loc.substring(0, i);
                long dirId = getId(db, TABLE_DIR, Directory.NAME, dir, -1, true);
                initialValues.put(Audio.DIR_ID, dirId);
                // TITLE is the null-column hack that lets SQLite insert a row even if no column
                // has a value; db.insert returns -1 on failure, which leaves retUri null.
                audioId = db.insert(TABLE_AUDIO, Audio.TITLE, initialValues);
                if (audioId > 0) {
                    retUri = ContentUris.withAppendedId(Audio.CONTENT_URI, audioId);
                    getContext().getContentResolver().notifyChange(retUri, null);
                }
            }
            catch (Exception ex) {
                // Errors are logged and swallowed here; the null retUri check below turns them
                // into one SQLException.
                log.error("MediaProvider.insert:", ex);
            }
        }
        
        if (retUri == null) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        else {
            return retUri;
        }
    }
	
	private boolean unknown(String value) {
	    // Null, empty and the literal <unknown> all count as no value.
	    return (value == null) || (value.length() == 0) || ("<unknown>".equals(value));
	}
	
	// Returns ID of a row with the same key value (or -1 if value is not found).
	// If no row with the same hash value is found and create flag is true than value 
	// is inserted into the table.
    private long getId(SQLiteDatabase db, String table, String key, String value, 
    		           long id2, boolean create)
    {
        long id = -1;
        // The checksum narrows the search through the hash indexes, and the text match separates
        // two names that happen to share a checksum.
        String where = Audio.HASH + "=? AND " + key + "=?";
        String hash = getHash(value);
        
        String argv[];
        // Identity comparison works because callers pass the TABLE_ALBUM constant itself; only
        // albums are also keyed by artist, so id2 matters for that table alone.
        if (table == TABLE_ALBUM) {
        	where += " AND " + Audio.ARTIST_ID + "=?"; 
        	argv = new String[3];
        	argv[0] = hash;
        	argv[1] = value;
        	argv[2] = Long.toString(id2);
        }
        else {
        	argv = new String[2];
        	argv[0] = hash;
        	argv[1] = value;
        }
        
        Cursor cursor = query(db, table, new String[] {Audio._ID}, where, argv, null); 
        // A null cursor from a failed query counts as not found, so with create set a new row is
        // inserted.
        if (cursor != null) {
            int n = cursor.getCount();
            if (n != 0) {
                cursor.moveToFirst();
                id = (long)cursor.getInt(0);
            }
            cursor.close();
            // Several matches mean the table holds duplicates; the first row's id is used and the
            // rest are only logged.
            if (n > 1) {
                log.error("MediaProvider.ensureExists: got " + n + " rows for table = " + 
                		  table +", value = <" + value + ">");
            }
        }

        // If no id was found and create flag is true then insert value into the table.
        if ((id == -1) && create) {
            ContentValues values = new ContentValues(argv.length);
            values.put(Audio.HASH, hash);
            values.put(key, value);
            if (table == TABLE_ALBUM) {
                values.put(Audio.ARTIST_ID, id2);
            }
            // The new row's id comes from db.insert, or -1 if that insert fails.
            id = db.insert(table, key, values);
        }
        
        return id;
    }
	
    private static String getHash(String str) {
        cksum.reset();
        try {
            cksum.update(str.getBytes("utf-8"));
        }
        catch(UnsupportedEncodingException e) {
            log.error("MediaProvider.getHash:", e);
            cksum.update(str.getBytes()); // default encoding
        }
        // The checksum goes out as a decimal string, which is how it is bound as a query argument
        // and written into the seed SQL.
        return Long.toString(cksum.getValue());
    }
    
    // Queries the _id column of a table; returns null on failure.
    private Cursor query(SQLiteDatabase db, String table, String[] projection, String where, 
                         String[] argv, String orderBy) 
    {
        Cursor cursor = null;
        try {
            cursor = db.query(table, new String[] {Audio._ID}, where, argv, null, null, orderBy);
        }
        catch (Exception ex) {
            log.error("MediaProvider.query: table = " + table + ", cols = " + 
                      Arrays.toString(projection) + ", where = <" + where + ">, args = " + 
                      Arrays.toString(argv) + ", sort = " + orderBy + ":", ex);
        }
        return cursor;
    }
    
    private static void execSQL(SQLiteDatabase db, String sql) 
    {
        db.execSQL(sql);
    }

    public int delete(Uri uri, String where, String[] whereArgs) 
    {
        int count;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        synchronized (lock) {
            try {
                switch (uriMatcher.match(uri)) {
                    case URI_AUDIO:
                        count = db.delete(TABLE_AUDIO, where, whereArgs);
                        break;

                    case URI_AUDIO_ID:
                        String segment = uri.getPathSegments().get(1);
                        String delwhere = Audio._ID + "=" + segment;
                        // The caller's clause is parenthesized so an OR inside it cannot widen the
                        // match: id 7 with a=1 OR b=2 becomes _id=7 AND (a=1 OR b=2).
                        if (where != null) {
                        	delwhere += " AND (" + where + ")";
                        }
                        count = db.delete(TABLE_AUDIO, delwhere, whereArgs);
                        break;

                    default: 
                    	throw new IllegalArgumentException("Unknown URI " + uri);
                }
            }
            catch (Exception ex) {
                // Any failure, including an unmatched URI, is rethrown as SQLException without the
                // original cause.
                throw new SQLException("Failed to delete row " + uri);
            }
        }
        // Observers are notified after the lock is released, even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Same URI handling and error handling as delete; insert also calls this for a location that
     * is already stored.
     */
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) 
    {
        int count;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        synchronized (lock) {
            try {
                switch (uriMatcher.match(uri)) {
                    case URI_AUDIO:
                        count = db.update(TABLE_AUDIO, values, where, whereArgs);
                        break;

                    case URI_AUDIO_ID:
                        String segment = uri.getPathSegments().get(1);
                        String updwhere = Audio._ID + "=" + segment;
                        if (where != null) {
                        	updwhere += " AND (" + where + ")";
                        }
                        count = db.update(TABLE_AUDIO, values, updwhere, whereArgs);
                        break;

                    default: 
                    	throw new IllegalArgumentException("Unknown URI " + uri);
                }
            }
            catch (Exception ex) {
                throw new SQLException("Failed to update row " + uri);
            }
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

	
    /**
     * Opens its own helper from the application instance, so it works without a provider instance,
     * and reads without taking the lock.
     */
    public static boolean writeDb(OutputStream os, String fldDelim) throws IOException 
    {
        boolean success = false;
        Context context = RendaDorApp.getInstance();
        // Delimiters inside values are escaped with a backslash: with fldDelim | the value a|b is
        // written as a\|b.
        String fldDelimEsc = "\\" + fldDelim;
        
        OutputStreamWriter out = null; 
        try {
            out = new OutputStreamWriter(os, "UTF-8");

            // Each table is written as its name line, a header of column names joined by fldDelim,
            // one line per row and a blank line; audio comes last, after every table it
            // references.
            String[] tables = 
            {
                TABLE_ARTIST, TABLE_ALBUM, TABLE_GENRE, TABLE_DIR, TABLE_AUDIO,
            };
            SQLiteDatabase db = (new DatabaseHelper(context)).getReadableDatabase();
            for (String table : tables) {
                 out.write(table); out.write("\n");
                 // Rows come out in _id order.
                 Cursor cursor = db.query(table, null, null, null, null, null, BaseColumns._ID);
                 if (cursor != null) {
                     int n = cursor.getColumnCount();
                     String[] cols = cursor.getColumnNames();
                     for (int i = 0; i < n; i++) {
                         if (i > 0) {
                             out.write(fldDelim);
                         }
                         out.write(cols[i]);
                     }
                     out.write("\n");
                     for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                     {
                         for (int i = 0; i < n; i++) {
                             String data = cursor.getString(i);
                             // NULL columns become empty fields.
                             if (data == null) {
                                 data = "";
                             }
                             else {
                                 data = data.replace(fldDelim, fldDelimEsc);
                             }
                             if (i > 0) {
                                 out.write(fldDelim);
                             }
                             out.write(data);
                         }
                         out.write("\n");
                     }
                     cursor.close();
                     out.write("\n");
                 }
            }
            success = true;
        }
        catch (Exception ex) {
            log.error("MusicUtils.writeMediaDb:", ex);
        }
        finally {
            // Closing the writer also closes os; a close failure turns an otherwise finished dump
            // into a false result.
            if (out != null) {
                try {
                    out.close();
                }
                catch (Exception ex) {
                    log.error("MusicUtils.writeMediaDb:", ex);
                    success = false;
                }
            }
        }
        return success;
    }

	/**
	 * Builds the schema on first open and rebuilds it when the stored version is lower than
	 * DATABASE_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
    {
	    private Context context;
	    
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            // Kept for the string resources read while seeding placeholder rows.
            this.context = context;
        }

        public void onCreate(SQLiteDatabase db) 
        {
			// Create tables.
			//<ARTIST>
            try {
                execSQL(db, "CREATE TABLE " + TABLE_ARTIST + " (" + 
                        Audio._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + "" +
        	            Audio.ARTIST + " TEXT," + 
        	            Audio.HASH + " INTEGER NOT NULL)");
        	    execSQL(db, "CREATE INDEX " + TABLE_ARTIST + "_" + Audio.HASH + 
        	                " ON " + TABLE_ARTIST + "(" + Audio.HASH + ")");
        	
        	    //<ALBUM>
        	    execSQL(db, "CREATE TABLE " + TABLE_ALBUM + " (" + 
        	            Audio._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + "" +
        	            Audio.ARTIST_ID + " INTEGER NOT NULL REFERENCES " + TABLE_ARTIST + 
        	                              "(" + Audio._ID + ")," + 
        	            Audio.ALBUM + " TEXT," + 
        	            Audio.HASH + " INTEGER NOT NULL)");
        	    // This index leads with artist_id, matching getId's album lookup, which filters on
        	    // artist id and hash together.
        	    execSQL(db, "CREATE INDEX " + TABLE_ALBUM + "_" + Audio.ARTIST_ID + 
        	                " ON " + TABLE_ALBUM + "(" + Audio.ARTIST_ID + "," + Audio.HASH + ")");
        	            
        	    //<GENRE>
        	    execSQL(db, "CREATE TABLE " + TABLE_GENRE + " (" + 
        	            Audio._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + "" +
        	            Audio.GENRE + " TEXT," + 
        	            Audio.HASH + " INTEGER NOT NULL)");
        	    execSQL(db, "CREATE INDEX " + TABLE_GENRE + "_" + Audio.HASH + 
        	                " ON " + TABLE_GENRE + "(" + Audio.HASH + ")");
        	    
        	    //<AUDIO>
                execSQL(db, "CREATE TABLE " + TABLE_AUDIO + " (" + 
                        Audio._ID             + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
                        Audio.LOCATION        + " TEXT NOT NULL," + 
                        Audio.HASH            + " INTEGER NOT NULL," + 
                        Audio.TITLE           + " TEXT," + 
                        Audio.ALBUM_ID        + " INTEGER NOT NULL REFERENCES " + TABLE_ALBUM + "(" + Audio._ID + ")," +
                        Audio.GENRE_ID        + " INTEGER NOT NULL REFERENCES " + TABLE_GENRE + "(" + Audio._ID + ")," +
                        Audio.DIR_ID          + " INTEGER NOT NULL REFERENCES " + TABLE_DIR   + "(" + Audio._ID + ")," +
                        Audio.DURATION        + " INTEGER NOT NULL," + 
                        Audio.TRACKNUM        + " INTEGER," + 
                        Audio.YEAR            + " INTEGER)");

                // Create addtional indexes on TABLE_AUDIO.
                execSQL(db, "CREATE INDEX " + TABLE_AUDIO + "_" + Audio.HASH + 
                            " ON " + TABLE_AUDIO + "(" + Audio.HASH + ")");
                execSQL(db, "CREATE INDEX " + TABLE_AUDIO + "_" + Audio.DIR_ID + 
                            " ON " + TABLE_AUDIO + "(" + Audio.DIR_ID + ")");
                
                // DIR
                execSQL(db, "CREATE TABLE " + TABLE_DIR + " (" + 
                        Directory._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + "" +
                        Directory.NAME + " TEXT," + 
                        Directory.HASH + " INTEGER NOT NULL," + 
                        Directory.MTIME + " INTEGER)");
                execSQL(db, "CREATE INDEX " + TABLE_DIR + "_" + Directory.HASH + 
                            " ON " +          TABLE_DIR + "(" + Directory.HASH + ")");

                // Create VIEW_AUDIO. 
                execSQL(db, "CREATE VIEW " + VIEW_AUDIO + " AS SELECT * FROM " + TABLE_AUDIO + 
                            " INNER JOIN " + TABLE_ALBUM + 
                                " ON " + TABLE_AUDIO + "." + Audio.ALBUM_ID + "=" +  TABLE_ALBUM + "." + Audio._ID +
                            " INNER JOIN " + TABLE_ARTIST + 
                                " ON " + TABLE_ALBUM + "." + Audio.ARTIST_ID + "=" + TABLE_ARTIST + "." + Audio._ID + 
                            " INNER JOIN " + TABLE_GENRE + 
                                " ON " + TABLE_AUDIO + "." + Audio.GENRE_ID + "=" + TABLE_GENRE + "." + Audio._ID);
         
				// Create unknown artist.
				Resources res = context.getResources();
				// These seed rows are the first inserts into fresh tables and so get id 1, the
				// value behind the UNKNOWN ids; names are bound as arguments while the digit-only
				// hash is written into the SQL.
				String unknown = res.getString(R.string.unknown_artist_name);
				String hash = MediaProvider.getHash(unknown);
				db.execSQL("INSERT INTO " + TABLE_ARTIST + "(" + Audio.ARTIST + "," + Audio.HASH + 
						              ") VALUES (?," + hash + ")", new Object[] {unknown});
				
				// Create unknown album.
				unknown = res.getString(R.string.unknown_album_name);
                hash = MediaProvider.getHash(unknown);
		        // The placeholder album belongs to the placeholder artist, row 1.
		        db.execSQL("INSERT INTO " + TABLE_ALBUM + "(" + Audio.ARTIST_ID + "," + Audio.ALBUM + "," + Audio.HASH + 
		                      ") VALUES (" + UNKNOWN_ARTIST_ID + ",?," + hash + ")", new Object[] {unknown});
		        
				// Create unknown genre.
				unknown = res.getString(R.string.unknown_genre);
				hash = MediaProvider.getHash(unknown);
				db.execSQL("INSERT INTO " + TABLE_GENRE + "(" + Audio.GENRE + "," + Audio.HASH + 
					              ") VALUES (?," + hash + ")", new Object[] {unknown});
            }
            catch (Exception ex) {
                // A failure is logged without rethrowing, and the statements after it are not run.
                log.error("MediaProvider.onCreate:", ex);
            }
        }

        /**
         * Any version change drops every table and view and builds the schema again, so all
         * stored rows are lost. The open database cannot delete its own file.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            // The view is dropped too because onCreate creates it without IF NOT EXISTS.
            execSQL(db, "DROP VIEW IF EXISTS " + VIEW_AUDIO);
            for (String table : new String[] { TABLE_AUDIO, TABLE_ALBUM, TABLE_ARTIST, TABLE_GENRE, TABLE_DIR })
            {
                execSQL(db, "DROP TABLE IF EXISTS " + table);
            }
            onCreate(db);
        }
    }
	//</Methods>
	
	//<Classes>
    
    //<Audio/>
    public final static class Audio implements BaseColumns
    {
        public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_AUDIO);
        
        private Audio() {} 
        public final static String DIR_ID     = "dir_id";
        public final static String LOCATION   = "location";    // full path of a track
        /**
         * Checksum of the row's key text from getHash, used to find rows through the hash indexes.
         */
        public final static String HASH       = "hash";
        public final static String TITLE      = "title";
        public final static String TRACKNUM   = "tracknum";
        public final static String ALBUM      = "album";
        public final static String ARTIST     = "artist";
        public final static String ALBUM_ID   = "album_id";
        public final static String ARTIST_ID  = "artist_id";
        public final static String GENRE      = "genre";
        public final static String GENRE_ID   = "genre_id";
        public final static String YEAR       = "year";
        public final static String DURATION   = "duration";
    }
    //</Audio>
    
    //<Directory/>
    public final static class Directory implements BaseColumns
    {
        public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_DIR);

        private Directory() {}
        
        public final static String NAME  = "name";
        public final static String HASH  = "hash";
        /**
         * getId creates directory rows with NAME and HASH only, so MTIME starts null.
         */
        public final static String MTIME = "mtime";
    }
	//</Directory>
    
	//</Classes>
	
}
