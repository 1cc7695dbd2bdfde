package com.rendador.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Test double for the MediaStore ("media" authority): keeps the inserted rows per path
 * (external/audio/media, .../playlists, .../playlists/N/members ...) and answers queries with the
 * requested columns of every row of that path. Selections are ignored.
 */
public class FakeMediaProvider extends ContentProvider {
    private final HashMap<String, List<ContentValues>> tables = new HashMap<String, List<ContentValues>>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private List<ContentValues> table(Uri uri) {
        String path = uri.getPath();
        List<ContentValues> rows = tables.get(path);
        if (rows == null) {
            rows = new ArrayList<ContentValues>();
            tables.put(path, rows);
        }
        return rows;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection);
        List<ContentValues> rows = table(uri);
        // An item uri (.../playlists/5) answers the row of its parent path with that _id.
        String last = uri.getLastPathSegment();
        if (rows.isEmpty() && last != null && last.matches("\\d+")) {
            rows = new ArrayList<ContentValues>();
            String parent = uri.getPath().substring(0, uri.getPath().lastIndexOf('/'));
            for (ContentValues row : table(uri.buildUpon().path(parent).build())) {
                if (last.equals(row.getAsString("_id"))) {
                    rows.add(row);
                }
            }
        }
        for (ContentValues row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            c.addRow(values);
        }
        return c;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("_id")) {
            row.put("_id", nextId++);
        }
        table(uri).add(row);
        return ContentUris.withAppendedId(uri, row.getAsLong("_id"));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = 0;
        for (Iterator<ContentValues> it = table(uri).iterator(); it.hasNext();) {
            ContentValues row = it.next();
            if (selectionArgs == null || selectionArgs[0].equals(row.getAsString("_id"))) {
                it.remove();
                n++;
            }
        }
        return n;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = 0;
        for (ContentValues row : table(uri)) {
            if (selectionArgs == null || selectionArgs[0].equals(row.getAsString("_id"))) {
                row.putAll(values);
                n++;
            }
        }
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
