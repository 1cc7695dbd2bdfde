/*
 * Declares shutdown and a Cursor query over a Uri taking projection, selection, projection2 and
 * sort order.
 */
package com.rendador.source.impl.android;

import android.database.Cursor;
import android.net.Uri;

public interface StoreUtils {

	public abstract void shutdown();

	public abstract Cursor query( Uri uri, String[] projection, String selection, String[] projection2, String sortOrder );

}
