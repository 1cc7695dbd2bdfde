/*
 * Supplies paged URLs for the top radio stations; start 0 with fetchSize 20 asks for the range 0
 * to 20.
 */
package com.rendador.rhapsody.ui;

import android.app.Activity;
import android.widget.ListView;

import com.rendador.rhapsody.net.RhapsodyServer;
import com.rendador.rhapsody.net.RhapsodyUrlManager;

public class PopularStationCursor extends StationCursor {
    private final RhapsodyUrlManager urlMgr = RhapsodyServer.getInstance().getUrlMgr();

    public PopularStationCursor(Activity activity, ListView listView) {
        super(activity, listView);
    }

    @Override
    public String getDataUrl(int start, int fetchSize) {
        return urlMgr.buildGetTopRadioStationsUrl(start, start + fetchSize);
    }
}
