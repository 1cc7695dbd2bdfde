/*
 * Lists popular stations under a fixed title through the popular station cursor. The list is never
 * requeried, and a generic server error shows when nothing loads.
 */
package com.rendador.rhapsody.ui;

import android.os.Bundle;

import com.rendador.basic.R;
import com.rendador.data.GenericDataCursor;

public class PopularStationActivity extends StationActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.popular_stations));
    }

    @Override
    protected GenericDataCursor getCursor() {
        return new PopularStationCursor(this, listView);
    }

    @Override
    protected boolean shouldRequery() {
        return false;
    }

    @Override
    protected int getNoInfoMsgId() {
        return R.string.server_data_error;
    }
}
