/*
 * Shows a list of recommended videos passed in through the intent and plays the one the user taps.
 * onCreate merges the intent extras into the saved bundle, reads the video list and type, and
 * finishes at once if either is missing or the list is empty. Filling the list goes through
 * handler: MSG_INIT builds it after onCreate returns, and repopulate posts MSG_POPULATE to swap in
 * a new list. Each fill creates a new VideoRecCursor and VideoRecAdapter over the current videos
 * field.
 */
package com.rendador.video;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.data.ImageListActivityBase;
import com.rendador.log.Logger;
import com.rendador.music.MovieView;
import com.rendador.ui.data.Video;
import com.rendador.ui.data.VideoList;

import java.util.ArrayList;

public class VideoRecActivity extends ImageListActivityBase {

    public static final String INTENT_DATA = "data";
    public static final String INTENT_TYPE = "type";

    private static final Logger log = Logger.getRootLogger();
    
    private static final int MSG_INIT = 1;
    private static final int MSG_POPULATE = 2;
    
    private VideoList videos;
    private VideoType type;
    private VideoRecCursor cursor;

    @Override
    protected int getContentLayoutId() { return RendaDorR.layout.image_list; }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent(); 
        if (intent != null) {
            if (savedInstanceState != null) {
                // Intent extras are copied over the saved state, so for the same key the intent's
                // value wins.
                savedInstanceState.putAll(intent.getExtras());
            }
            else savedInstanceState = intent.getExtras();
        }
        if (savedInstanceState != null) {
            // The stored value is read as an ArrayList<Video> and wrapped in a new VideoList.
            videos = new VideoList((ArrayList<Video>) savedInstanceState.getSerializable(INTENT_DATA));
            try {
                // An ordinal outside the enum's range throws; it is logged and type stays null,
                // which makes the check below finish the activity.
                type = VideoType.values()[savedInstanceState.getInt(INTENT_TYPE)];
            }
            catch (Exception ex) {
                log.error(ex);
            }
        }
        if (type == null || videos == null || videos.size() == 0) {
            log.error("VideoListActivity: no videos");
            finish();
        }
        else {
            listView.setOnItemClickListener(itemClickListener);
            // Queued rather than called, so populate runs on a later pass of the message loop,
            // after onCreate has returned.
            handler.sendEmptyMessage(MSG_INIT);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the list is stored here; on recreation the type is read again from the intent
        // extras merged in onCreate.
        outState.putSerializable(INTENT_DATA, videos);
        super.onSaveInstanceState(outState);
    }
    
    private void populate() {
        cursor = new VideoRecCursor(this, listView, videos);
        VideoRecAdapter adapter = new VideoRecAdapter(this, R.layout.video_list_item, cursor, type);
        populateList(cursor, adapter, true, true);
    }

    public void repopulate(VideoList videos) {
        handler.sendMessage(Message.obtain(handler, MSG_POPULATE, videos));
    }
    
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_INIT:
                populate();
                break;
            case MSG_POPULATE:
                VideoList videos = (VideoList) msg.obj;
                // A null list keeps the previous videos and shows an error instead of rebuilding.
                if (videos != null) {
                    VideoRecActivity.this.videos = videos;
                    populate();
                }
                else showErrorCondition(R.string.server_data_error);
                // Progress is shown on both the success and the error path.
                showProgress(getDownloadingStringId());
                break;
            default:
                break;
            }
        }
    };
    
    private OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Moves the list cursor to the tapped row so onListItemClick reads that row's data.
            listCursor.moveToPosition(position);
            onListItemClick(position);
        }
    }; 
    
    public void rated() {
        showProgress(getDownloadingStringId());
    }
    
    @Override
    protected int getNoInfoMsgId() {
        return R.string.error_downloading;
    }

    @Override
    protected void onListItemClick(int position) {
        // Relies on the cursor already being on the tapped row; rows with no location are ignored,
        // and a failed launch is only logged.
        Video video = (Video) cursor.getData();
        String url = video.getLocation();
        if (url != null) {
            Intent intent = new Intent(VideoRecActivity.this, MovieView.class);
            intent.setData(Uri.parse(url));
            try {
                startActivity(intent);
            }
            catch (Exception ex) {
                log.error(ex);
            }
        }
    }
}
