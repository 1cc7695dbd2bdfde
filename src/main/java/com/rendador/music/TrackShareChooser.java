/*
 * Share chooser whose link is the ShareURL property plus "?p=", followed by an encoded parameter
 * string. That string is built from the intent's text, gsid and optional url extras.
 */
package com.rendador.music;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.rendador.android.AndroidUtil;
import com.rendador.widget.ShareChooser;

public class TrackShareChooser extends ShareChooser {
    
    private static final String shareUrl;
    
    public static final String INTENT_TEXT = "text";
    public static final String INTENT_URL = "url";
    public static final String INTENT_GSID = "gsid";

    static {
        String url = AndroidUtil.getProperties().getProperty("ShareURL");
        if (url == null) {
            throw new RuntimeException("Undefined prop");
        }
        shareUrl = url + "?p=";
    }

    protected String getUrl() {
        final String text = intent.getStringExtra( INTENT_TEXT );
        final String altUrl  = intent.getStringExtra( INTENT_URL );
        // gsid becomes -1 when the extra is absent, and text appears as "null" in the parameters
        // if missing.
        final long gsId = intent.getLongExtra( INTENT_GSID, -1 );
        String params = "t=" + text + "&id=" + gsId;
        if (altUrl != null) {
            params += "&url=" + altUrl;
        }
        // The parameters are encoded once as the p value, and then the whole URL is encoded again
        // before return.
        return Uri.encode( shareUrl + Uri.encode( params ));
    }


    public TrackShareChooser(Context context, String title, Intent matchIntent, Intent[] initialIntents) {
        super(context, title, matchIntent, initialIntents);
 
    }
   
}
