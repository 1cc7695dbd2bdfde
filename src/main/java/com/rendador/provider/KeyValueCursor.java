/*
 * Read-only cursor with one row per supplied preference key and three columns: "-id" (a sequential
 * id from 1), "key_id" (the key) and "value_id" (the preference's string value, possibly null).
 * init snapshots the preference values at construction and on requery. lock guards rows, row and
 * id between init and the readers. Values are read through getString and isNull.
 */
package com.rendador.provider;

import android.database.AbstractCursor;

import com.pelmevan.util.StackTrace;
import com.rendador.android.AndroidUtil;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KeyValueCursor extends AbstractCursor
{
    /**
     * These indices match the positions in cols.
     */
    private static final int _ID = 0;
    private static final int KEY_ID = 1;
    private static final int LIBRARY_ID = 2;
    private static Logger log =  Logger.getRootLogger();
    private int id;
    private KeyValueProviderRow row;
    private ArrayList<KeyValueProviderRow> rows = new ArrayList<KeyValueProviderRow>();
    private String[] queryCols = 
    {"-id", "key_id", "value_id"};
    private String[] cols =
    {"-id", "key_id", "value_id"};
    
    private Object lock = new Object();
    
    /**
     * The list is kept by reference, so requery re-reads current prefs for whatever keys it holds
     * then.
     */
    private ArrayList<String> keys;

    public KeyValueCursor(ArrayList<String> pKeys)
    {
        keys = pKeys;
        init();
    }

    /**
     * Resets the position to before the first row and restarts ids at 1; for keys ["a","b"] it
     * builds (1,"a",va) and (2,"b",vb). row is left pointing at the last row built.
     */
    private void init()
    {
        synchronized (lock)
        {
            mPos = -1;
            id = 0;
            rows.clear();
            for (String key : keys)
            {
                String val = AndroidUtil.getStringPref(null, key, null);
                row = new KeyValueProviderRow(++id, key, val);
                rows.add(row);
            }
        }
    }
    
    @Override
    public String[] getColumnNames()
    {
        return cols;
    }
    @Override
    public int getColumnIndex(String colName)
    {
        int ret = -1;
        // Scans from the end and returns -1 when the name is absent.
        for (int i = cols.length - 1; i >= 0; --i)
        {
            if (cols[i].equals(colName))
            {
                ret = i;
                break;
            }
        }
        return ret;
    }
    @Override
    public int getCount()
    {
        synchronized (lock)
        {
            return rows.size();
        }
    }

    /**
     * A valid position selects that row; an out-of-range one returns false and keeps the
     * previously selected row.
     */
    @Override
    public boolean onMove(int oldPos, int newPos)
    {
        boolean ret = true;
        synchronized (lock)
        {
            int size = rows.size();
            if (newPos >= 0 && newPos < size)
                row = rows.get(newPos);
            else
            {
                log.info("LibidCursor.onMove: invalid newPos " + newPos + ", size = " + size);
                ret = false;
            }
        }
        return ret;
    }

    public boolean deleteRow()
    {
        return false;
    }
    
    /**
     * Returns false, after logging with the caller's tag, when no row is selected or col lies
     * outside 0..2.
     */
    private boolean checkCol(int col, String tag)
    {
        boolean ret = true;
        if (row != null)
        {
            if (col < 0 || col >= cols.length)
            {
                log.info(String.format("LibidCursor.%s: invalid col index %d, cols length = %d",
                        tag, col, cols.length));
                ret = false;
            }
        }
        else
        {
            log.info(String.format("LibidCursor.%s: null row:\n%s",
                    tag, StackTrace.getStackTrace(false)));
            ret = false;
        }
        return ret;
    }

    @Override
    public long getLong(int col)
    {
    	return -1;
    }

    @Override
    public String getString(int col)
    {
        String ret = null;
        if (checkCol(col, "getString"))
        {
            synchronized (lock)
            {
                // Column 2 ("value_id") yields the preference value, which is null for an unset
                // key.
                if (col == _ID)
                    ret = Long.toString(row.id);
                else if (col == LIBRARY_ID)
                	ret = row.value;
                else if (col ==  KEY_ID)
                    ret = row.key;
                else
                    log.info("LibidCursor.getString: unsupported col " + col);
            }
        }
        return ret;
    }

    @Override
    public int getInt(int col)
    {
    	return -1;
    }
    @Override
    public double getDouble(int col)
    {
        log.info("LibidCursor.getDouble: unsupported col " + col);
        return 0.0;
    }
    @Override
    public float getFloat(int col)
    {
        log.info("LibidCursor.getFloat: unsupported col " + col);
        return 0.0f;
    }
    @Override
    public short getShort(int col)
    {
        log.info("LibidCursor.getShort: unsupported col " + col);
        return 0;
    }
    @Override
    public boolean isNull(int col)
    {
        // True for an unset preference, and also for a bad column or no selected row, because
        // getString returns null in those cases.
        return getString(col) == null;
    }
    
    @Override
    public boolean requery()
    {
        // Rows are rebuilt before super.requery so observers notified there see the new values.
        init();
        return super.requery();
    }

    /**
     * After init this equals the number of keys, since ids run from 1.
     */
    public int getId()
    {
        return id;
    }
}
