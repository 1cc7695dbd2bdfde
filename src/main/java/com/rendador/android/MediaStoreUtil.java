package com.rendador.android;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.rendador.log.Logger;

/**
 * Media store queries that answer null instead of throwing (a card being unmounted, a provider
 * not there).
 */
public class MediaStoreUtil {

    private static final Logger log = Logger.getRootLogger();

    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        try {
            return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            log.error("MediaStoreUtil.query: " + uri, e);
            return null;
        }
    }
}
