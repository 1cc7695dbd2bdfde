package com.rendador.music;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Test double for the MediaStore ("media" authority) that honours selections: each path
 * (external/audio/media, external/video/media ...) is a table of an in-memory SQLite database
 * whose columns grow with what is inserted and asked for; a path ending in a number is that row of
 * its parent table. A column that a selection or sort order names and nothing has yet is added
 * (empty). A row's file (its _data) opens through its uri.
 */
public class SqlMediaProvider extends ContentProvider
{
    private SQLiteDatabase db;
    private final HashMap<String, HashSet<String>> columns = new HashMap<String, HashSet<String>>();

    @Override
    public boolean onCreate()
    {
        db = SQLiteDatabase.create(null);
        return true;
    }

    /** The table of the uri, and the selection with the row id of a ".../N" uri added. */
    private String[] target(Uri uri, String selection)
    {
        List<String> seg = uri.getPathSegments();
        String last = seg.get(seg.size() - 1);
        String path = uri.getPath();
        if (last.matches("\\d+"))
        {
            path = path.substring(0, path.lastIndexOf('/'));
            String byId = "_id=" + last;
            selection = (selection == null || selection.length() == 0) ? byId : "(" + selection + ") AND " + byId;
        }
        String table = "t" + path.replaceAll("[^A-Za-z0-9]", "_");
        ensure(table, null);
        return new String[] { table, selection };
    }

    private void ensure(String table, Iterable<String> cols)
    {
        HashSet<String> have = columns.get(table);
        if (have == null)
        {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
            have = new HashSet<String>();
            have.add("_id");
            columns.put(table, have);
        }
        if (cols != null)
        {
            for (String c : cols)
            {
                if (c.matches("[A-Za-z_][A-Za-z0-9_]*") && have.add(c))
                {
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + c);
                }
            }
        }
    }

    /** Adds the column a "no such column" error names; false for any other error. */
    private boolean addMissing(String table, SQLiteException e)
    {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("no such column: (\\w+)").matcher(String.valueOf(e.getMessage()));
        if (!m.find())
        {
            return false;
        }
        ensure(table, java.util.Collections.singletonList(m.group(1)));
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
    {
        String[] t = target(uri, selection);
        if (projection != null)
        {
            ensure(t[0], java.util.Arrays.asList(projection));
        }
        while (true)
        {
            try
            {
                // filled at once, as a cursor handed across from the media process is
                Cursor c = db.query(t[0], projection, t[1], args, null, null, sort);
                c.getCount();
                return c;
            }
            catch (SQLiteException e)
            {
                if (!addMissing(t[0], e))
                {
                    return new MatrixCursor(projection == null ? new String[] { "_id" } : projection);
                }
            }
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values)
    {
        String[] t = target(uri, null);
        ensure(t[0], values.keySet());
        long id = db.insertOrThrow(t[0], null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args)
    {
        String[] t = target(uri, selection);
        while (true)
        {
            try
            {
                return db.delete(t[0], t[1], args);
            }
            catch (SQLiteException e)
            {
                if (!addMissing(t[0], e))
                {
                    return 0;
                }
            }
        }
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args)
    {
        String[] t = target(uri, selection);
        ensure(t[0], values.keySet());
        while (true)
        {
            try
            {
                return db.update(t[0], values, t[1], args);
            }
            catch (SQLiteException e)
            {
                if (!addMissing(t[0], e))
                {
                    return 0;
                }
            }
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        Cursor c = query(uri, new String[] { "_data" }, null, null, null);
        String path = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        if (path == null)
        {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }
}
