/*
 * Single-field form that edits the album_art_fname preference: show fills the field with the
 * stored value, and onOK trims the input and saves it, storing null when the text is blank so the
 * preference is cleared.
 */
package com.rendador.widget;

import android.app.Activity;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;

public class AlbumArtFname extends Form {
    
    protected boolean onOK() {
        String text = fields[0].getText().toString().trim();
        if (text.length() == 0) {
            text = null;
        }
        AndroidUtil.setStringPref(null, "album_art_fname", text);
        return true;
    }
    
    public static void show(Activity activity, int messageId) {
        String val = AndroidUtil.getStringPref(null, "album_art_fname", null);
        String[] vals = new String[1];
        if (val != null) {
            vals[0] = val;
        }
        show(activity, AlbumArtFname.class, 0, R.string.album_art_fname_message, 0,
             new String[1], new String[1], vals, messageId, false, 0);        
    }
}
