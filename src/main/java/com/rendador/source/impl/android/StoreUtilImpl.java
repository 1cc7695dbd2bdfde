package com.rendador.source.impl.android;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.rendador.log.Logger;

/**
 * Queries the device's content providers (the MediaStore) for the manager. After shutdown every
 * query answers null, so a scan still running when the manager stops ends quietly. A failing
 * query (a missing provider, an unmounted card) also answers null.
 */
public class StoreUtilImpl implements StoreUtils {
    private static final Logger lgr = Logger.getRootLogger();

    private final Context context;
    private volatile boolean isShutDown = false;

    public StoreUtilImpl(Context context) {
        this.context = context;
    }

    public void shutdown() {
        isShutDown = true;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (isShutDown) {
            return null;
        }
        try {
            return context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    sortOrder);
        } catch (Exception e) {
            lgr.warn("StoreUtilImpl.query " + uri + ": " + e);
            return null;
        }
    }
}
