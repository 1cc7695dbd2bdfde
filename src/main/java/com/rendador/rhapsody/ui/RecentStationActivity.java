/*
 * Lists the user's recent stations of every type with no heading row. A valid user is required,
 * and a generic server error shows when nothing loads.
 */
package com.rendador.rhapsody.ui;

import com.rendador.basic.R;
import com.rendador.data.GenericDataCursor;

public class RecentStationActivity extends StationActivity {
     
    @Override
    protected GenericDataCursor getCursor() {
        return new RecentStationCursor(this, listView, false, false);
    }
    
    @Override
    protected int getNoInfoMsgId() {
        return R.string.server_data_error;
    }

    @Override
    protected boolean needsValidUser() {
        return true;
    }

}
