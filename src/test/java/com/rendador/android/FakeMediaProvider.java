package com.rendador.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test double for the MediaStore ("media" authority), backed by an in-memory SQLite database per
 * volume with the media store's own table names (audio_meta, audio_genres, audio_genres_map,
 * audio_playlists, audio_playlists_map, video), so the selections, arguments, sub-queries and sort
 * orders the app sends are honoured. Paths:
 * audio/media[/ID[/genres]], audio/artists[/ID[/albums]], audio/albums[/ID],
 * audio/genres[/ID[/members]], audio/playlists[/ID[/members[/ID]]], video/media[/ID]; any other
 * path is a plain table of its own. Artists and albums are grouped from the music rows; missing
 * keys (title_key ...) and artist/album ids are filled in on insert. A column nobody inserted
 * reads as null.
 */
public class FakeMediaProvider extends ContentProvider {
    private static final Pattern NO_COLUMN = Pattern.compile("no such column: (?:\\w+\\.)?(\\w+)");

    private final HashMap<String, SQLiteDatabase> volumes = new HashMap<String, SQLiteDatabase>();

    @Override
    public boolean onCreate() {
        return true;
    }

    private SQLiteDatabase db(String volume) {
        SQLiteDatabase db = volumes.get(volume);
        if (db == null) {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio_meta (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                    + " _size INTEGER, mime_type TEXT, title TEXT, title_key TEXT, artist TEXT, artist_key TEXT,"
                    + " artist_id INTEGER, album TEXT, album_key TEXT, album_id INTEGER, composer TEXT,"
                    + " duration INTEGER, track INTEGER, year INTEGER, bookmark INTEGER,"
                    + " is_music INTEGER DEFAULT 1, is_podcast INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                    + " is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                    + " date_added INTEGER, date_modified INTEGER)");
            db.execSQL("CREATE VIEW audio AS SELECT * FROM audio_meta");
            db.execSQL("CREATE TABLE audio_genres (_id INTEGER PRIMARY KEY, name TEXT)");
            db.execSQL("CREATE TABLE audio_genres_map (_id INTEGER PRIMARY KEY, audio_id INTEGER, genre_id INTEGER)");
            db.execSQL("CREATE TABLE audio_playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT,"
                    + " date_added INTEGER, date_modified INTEGER)");
            db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY, audio_id INTEGER,"
                    + " playlist_id INTEGER, play_order INTEGER)");
            db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER,"
                    + " mime_type TEXT, title TEXT, artist TEXT, album TEXT, duration INTEGER, resolution TEXT,"
                    + " datetaken INTEGER, bucket_id TEXT, bucket_display_name TEXT, bookmark INTEGER,"
                    + " date_added INTEGER, date_modified INTEGER)");
            volumes.put(volume, db);
        }
        return db;
    }

    /** Where a path's rows live: what to select from, the table written to, and the row scope. */
    private static class Route {
        String from;
        String table;
        String where;
        Long parentId;
        String parentColumn;
    }

    private static String artistsView() {
        return "(SELECT artist_id AS _id, artist, artist_key, COUNT(DISTINCT album_id) AS number_of_albums,"
                + " COUNT(*) AS number_of_tracks FROM audio_meta WHERE is_music=1 GROUP BY artist_id)";
    }

    private static String albumsView() {
        return "(SELECT album_id AS _id, album_id, album, album_key, artist, artist_id, artist_key,"
                + " MIN(year) AS minyear, MAX(year) AS maxyear, COUNT(*) AS numsongs, NULL AS album_art"
                + " FROM audio_meta WHERE is_music=1 GROUP BY album_id)";
    }

    /** The audio columns after the map's own, so a members row has the map's _id (playlists) or the song's. */
    private String membersView(SQLiteDatabase db, String map, String mapColumns) {
        StringBuilder sb = new StringBuilder("(SELECT ").append(mapColumns);
        Cursor c = db.rawQuery("PRAGMA table_info(audio_meta)", null);
        while (c.moveToNext()) {
            String col = c.getString(1);
            if (!col.equals("_id")) {
                sb.append(", a.").append(col);
            }
        }
        c.close();
        return sb.append(" FROM ").append(map).append(" m JOIN audio_meta a ON a._id = m.audio_id)").toString();
    }

    private Route route(SQLiteDatabase db, Uri uri) {
        List<String> s = uri.getPathSegments();
        Route r = new Route();
        String kind = s.size() > 2 ? s.get(1) + "/" + s.get(2) : "";
        int n = s.size();
        if (kind.equals("audio/media")) {
            r.from = r.table = "audio_meta";
            if (n >= 5 && s.get(4).equals("genres")) {
                r.from = r.table = "audio_genres";
                r.where = "_id IN (SELECT genre_id FROM audio_genres_map WHERE audio_id = " + Long.parseLong(s.get(3)) + ")";
                return r;
            }
        } else if (kind.equals("audio/artists")) {
            r.from = artistsView();
            r.table = "audio_meta";
            if (n >= 5 && s.get(4).equals("albums")) {
                r.from = albumsView();
                r.where = "artist_id = " + Long.parseLong(s.get(3));
                return r;
            }
        } else if (kind.equals("audio/albums")) {
            r.from = albumsView();
            r.table = "audio_meta";
        } else if (kind.equals("audio/genres") || kind.equals("audio/playlists")) {
            boolean genres = kind.equals("audio/genres");
            r.from = r.table = genres ? "audio_genres" : "audio_playlists";
            if (n >= 5 && s.get(4).equals("members")) {
                String map = genres ? "audio_genres_map" : "audio_playlists_map";
                r.table = map;
                r.from = membersView(db, map, genres ? "m.audio_id AS _id, m.audio_id, m.genre_id"
                        : "m._id AS _id, m.audio_id, m.playlist_id, m.play_order");
                r.parentColumn = genres ? "genre_id" : "playlist_id";
                r.parentId = Long.parseLong(s.get(3));
                r.where = r.parentColumn + " = " + r.parentId;
                if (n >= 6) {
                    r.where += " AND _id = " + Long.parseLong(s.get(5));
                }
                return r;
            }
        } else if (kind.equals("video/media")) {
            r.from = r.table = "video";
        } else {
            String t = uri.getPath().replaceAll("[^A-Za-z0-9]", "_");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + t + " (_id INTEGER PRIMARY KEY)");
            r.from = r.table = t;
            return r;
        }
        if (n >= 4) {
            r.where = "_id = " + Long.parseLong(s.get(3));
        }
        return r;
    }

    private static String and(String a, String b) {
        if (a == null || a.length() == 0) {
            return b;
        }
        if (b == null || b.length() == 0) {
            return a;
        }
        return "(" + a + ") AND (" + b + ")";
    }

    /**
     * Runs the statement, adding any column it names that is missing as a null column (of the
     * songs for a read of members, else of the table the path reads or writes).
     */
    private <T> T withColumns(SQLiteDatabase db, Route r, Uri uri, boolean read, java.util.concurrent.Callable<T> run) {
        for (int tries = 0;; tries++) {
            try {
                return run.call();
            } catch (SQLiteException e) {
                Matcher m = NO_COLUMN.matcher(String.valueOf(e.getMessage()));
                if (tries > 20 || !m.find()) {
                    throw e;
                }
                String grow = read && r.parentColumn != null ? "audio_meta" : r.table;
                db.execSQL("ALTER TABLE " + grow + " ADD COLUMN " + m.group(1));
                Route fresh = route(db, uri);
                r.from = fresh.from;
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public synchronized Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        final SQLiteDatabase db = db(uri.getPathSegments().get(0));
        final Route r = route(db, uri);
        return withColumns(db, r, uri, true, new java.util.concurrent.Callable<Cursor>() {
            public Cursor call() {
                StringBuilder sql = new StringBuilder("SELECT ");
                if (projection == null) {
                    sql.append('*');
                } else {
                    for (int i = 0; i < projection.length; i++) {
                        sql.append(i == 0 ? "" : ", ").append(projection[i]);
                    }
                }
                sql.append(" FROM ").append(r.from);
                String where = and(r.where, selection);
                if (where != null && where.length() != 0) {
                    sql.append(" WHERE ").append(where);
                }
                if (sortOrder != null && sortOrder.length() != 0) {
                    sql.append(" ORDER BY ").append(sortOrder);
                }
                Cursor c = db.rawQuery(sql.toString(), selectionArgs);
                c.getCount();
                return c;
            }
        });
    }

    private static String key(String name) {
        return name == null ? null : name.trim().toLowerCase(Locale.ROOT);
    }

    /** The id of the first row whose column holds the value, or a new one past every id in use. */
    private long idFor(SQLiteDatabase db, String column, String value) {
        Cursor c = db.rawQuery("SELECT " + column + " FROM audio_meta WHERE " + column.replace("_id", "")
                + (value == null ? " IS NULL" : " IS ?") + " LIMIT 1", value == null ? null : new String[] { value });
        try {
            if (c.moveToFirst() && !c.isNull(0)) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        c = db.rawQuery("SELECT IFNULL(MAX(" + column + "), 0) + 1 FROM audio_meta", null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    @Override
    public synchronized Uri insert(final Uri uri, ContentValues values) {
        final SQLiteDatabase db = db(uri.getPathSegments().get(0));
        final Route r = route(db, uri);
        final ContentValues row = new ContentValues(values);
        if (r.table.equals("audio_meta")) {
            List<String> s = uri.getPathSegments();
            if (s.size() >= 4 && !row.containsKey("_id")) {
                row.put("_id", Long.parseLong(s.get(3)));
            }
            for (String name : new String[] { "title", "artist", "album" }) {
                if (!row.containsKey(name + "_key")) {
                    row.put(name + "_key", key(row.getAsString(name)));
                }
            }
            if (!row.containsKey("artist_id")) {
                row.put("artist_id", idFor(db, "artist_id", row.getAsString("artist")));
            }
            if (!row.containsKey("album_id")) {
                row.put("album_id", idFor(db, "album_id", row.getAsString("album")));
            }
        }
        if (r.parentColumn != null) {
            row.put(r.parentColumn, r.parentId);
        }
        long id = withColumns(db, r, uri, false, new java.util.concurrent.Callable<Long>() {
            public Long call() {
                return db.insertWithOnConflict(r.table, null, row, SQLiteDatabase.CONFLICT_REPLACE);
            }
        });
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    /** Scope of a write: the path's rows, and the selection on the written table. */
    private String writeWhere(Route r, String selection) {
        String scope = r.where;
        if (r.parentColumn != null) {
            // members are written through their map table, whose _id is the map row
            scope = r.parentColumn + " = " + r.parentId;
            if (r.where.contains("AND _id")) {
                scope = r.where;
            }
        }
        return and(scope, selection);
    }

    @Override
    public synchronized int delete(Uri uri, final String selection, final String[] selectionArgs) {
        final SQLiteDatabase db = db(uri.getPathSegments().get(0));
        final Route r = route(db, uri);
        int n = withColumns(db, r, uri, false, new java.util.concurrent.Callable<Integer>() {
            public Integer call() {
                return db.delete(r.table, writeWhere(r, selection), selectionArgs);
            }
        });
        if (r.table.equals("audio_playlists") || r.table.equals("audio_genres")) {
            String map = r.table + "_map";
            String col = r.table.equals("audio_playlists") ? "playlist_id" : "genre_id";
            db.execSQL("DELETE FROM " + map + " WHERE " + col + " NOT IN (SELECT _id FROM " + r.table + ")");
        } else if (r.table.equals("audio_meta")) {
            db.execSQL("DELETE FROM audio_playlists_map WHERE audio_id NOT IN (SELECT _id FROM audio_meta)");
            db.execSQL("DELETE FROM audio_genres_map WHERE audio_id NOT IN (SELECT _id FROM audio_meta)");
        }
        notifyChange(uri);
        return n;
    }

    @Override
    public synchronized int update(Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        final SQLiteDatabase db = db(uri.getPathSegments().get(0));
        final Route r = route(db, uri);
        int n = withColumns(db, r, uri, false, new java.util.concurrent.Callable<Integer>() {
            public Integer call() {
                return db.update(r.table, values, writeWhere(r, selection), selectionArgs);
            }
        });
        notifyChange(uri);
        return n;
    }

    private void notifyChange(Uri uri) {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
