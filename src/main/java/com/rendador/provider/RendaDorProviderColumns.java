/*
 * Column names and the content URI that address the preferences provider.
 */
package com.rendador.provider;

import android.net.Uri;

public interface RendaDorProviderColumns {
	String _ID = "-id";
	String KEY_ID = "key_id";
	String VALUE_ID = "value_id";
	
	public final static Uri PREFS_URI = Uri.parse("content://com.rendador.basic.provider/preferences");
}
