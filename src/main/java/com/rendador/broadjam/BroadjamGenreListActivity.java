/*
 * Shows the list of genres fetched from the server and opens BroadjamGenreTracksActivity for a
 * tapped genre. onCreate posts MSG_INIT to the handler, so populate runs after creation returns.
 * populate builds the cursor and adapter and hands both to the base class's populateList.
 */
package com.rendador.broadjam;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.data.ImageListActivityBase;
import com.rendador.log.Logger;
import com.rendador.widget.OKPrompt;

public class BroadjamGenreListActivity extends ImageListActivityBase {

    private final static Logger log = Logger.getRootLogger();
    
    private final static int MSG_INIT = 1;
    
    private BroadjamGenreListCursor cursor;
    private BroadjamGenre genre;
    
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_INIT:
                populate();
                break;
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler.sendEmptyMessage(MSG_INIT);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The tip flag is cleared before the prompt is shown, so the welcome dialog appears on the
        // first start only.
        if (AndroidUtil.getBooleanPref(null, "tipBroadjam", true)) {
            AndroidUtil.setBooleanPref(null, "tipBroadjam", false);
            OKPrompt.show(this, R.string.broadjam_welcome_title,
                    R.string.broadjam_welcome, android.R.drawable.ic_dialog_info);
        }
    }
    
    protected void getTracks() {
    }

    private void populate() {
        cursor = new BroadjamGenreListCursor(this, listView, genre);
        BroadjamGenreListAdapter adapter = new BroadjamGenreListAdapter(this, R.layout.broadjam_list_item, cursor);
        populateList(cursor, adapter, true, true);
    }

    /**
     * The genre comes from the cursor's current row rather than from position. It is passed as a
     * Parcelable extra under the key BroadjamGenreTracksActivity reads.
     */
    @Override
    protected void onListItemClick(int position) {
        Intent intent = new Intent(this, BroadjamGenreTracksActivity.class);
        BroadjamGenre genre = cursor.getData();
        intent.putExtra(BroadjamGenreTracksActivity.INTENT_BROADJAM_GENRE, genre);
        startActivity(intent);
    }
    
    @Override
    protected int getNoInfoMsgId() {
        return R.string.server_data_error;
    }
    
    @Override
    protected int getContentLayoutId() {
        return R.layout.broadjam_list;
    }
}
